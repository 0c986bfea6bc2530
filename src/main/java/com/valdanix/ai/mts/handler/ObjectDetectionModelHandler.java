/*
 * Runs object detection for one node of a handler tree and passes its detections to the child
 * nodes. process calls handle, which parses the node's JSON config, crops the image to the input
 * box if one is given, and sends the image to the prediction service. handle then filters the
 * detections through the process, publish and manual-review rule sets, and sends results to the
 * training, alarm, realtime and review channels as each set matches. The detections kept by the
 * process filter become the result list. process hands each one to every child through the
 * scheduler, unless the terminate flag is set.
 */
package com.valdanix.ai.mts.handler;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.valdanix.ai.commons.dto.DetectedObj;
import com.valdanix.ai.commons.dto.DetectionAreaDto;
import com.valdanix.ai.commons.dto.HandlerDto;
import com.valdanix.ai.commons.dto.PushDetailDto;
import com.valdanix.ai.commons.dto.Result;
import com.valdanix.ai.commons.dto.handler.config.ObjectDetectionConfig;
import com.valdanix.ai.commons.dto.handler.config.PredictConfig;
import com.valdanix.ai.commons.dto.handler.input.DetectionImageInput;
import com.valdanix.ai.commons.dto.handler.output.ObjectDetectionImageOutput;
import com.valdanix.ai.commons.dto.handler.output.ObjectPositionImageOutput;
import com.valdanix.ai.commons.enums.HandlerResultCodeEnum;
import com.valdanix.ai.commons.enums.HandlerTypeEnum;
import com.valdanix.ai.mts.config.publish.opposite.PublishOppositeConfig;
import com.valdanix.ai.mts.enums.HandlerEnum;
import com.valdanix.ai.mts.scheduler.HandlerScheduler;
import com.valdanix.ai.mts.service.MtsFileServiceImpl;
import com.valdanix.ai.mts.service.PredictServiceImpl;
import com.valdanix.ai.mts.util.BoxUtil;
import com.valdanix.ai.mts.util.PolygonUtil;
import com.valdanix.ai.mts.util.PredictResultUtil;
import com.valdanix.ai.mts.util.SpringContextHolder;
import com.valdanix.ai.util.image.ImageUtil;
import org.apache.commons.lang3.StringUtils;

import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.core.ParameterizedTypeReference;

/**
 * 目标检测
 */
public class ObjectDetectionModelHandler extends AbstractHandler<DetectionImageInput, ObjectDetectionImageOutput> implements IModelHandler {

    /**
     * The service beans are looked up once, when the class is initialized, and every handler
     * instance shares them.
     */
    public static PredictServiceImpl modelService = SpringContextHolder.getBean(PredictServiceImpl.class);
    public static MtsFileServiceImpl fileService = SpringContextHolder.getBean(MtsFileServiceImpl.class);
    public static PublishOppositeConfig publishOppositeConfig = SpringContextHolder.getBean(PublishOppositeConfig.class);

    public ObjectDetectionModelHandler(HandlerDto node, DetectionImageInput input, String config, HandlerScheduler handlerScheduler) {
        super(node, input, config, handlerScheduler);
    }

    /**
     * Children get input only when handle returned an output, terminate is not set, the node has
     * children, and at least one detection passed the process filter.
     */
    @Override
    public void process() throws Exception {
        logger.debug("treeId[{}] handler[{}], process begin", node.getTreeId(), node.getName());
        ObjectDetectionImageOutput output = handle(in);
        if (output == null) {
            logger.error("treeId[{}] handler[{}], no output", node.getTreeId(), node.getName());
            return;
        }
        if (output.getTerminate() != null && output.getTerminate()) {
            logger.error("treeId[{}] handler[{}], terminate flag is true", node.getTreeId(), node.getName());
            return;
        }
        // 无子图
        if (CollectionUtils.isEmpty(node.getChildList())) {
            return;
        }
        if (CollectionUtils.isEmpty(output.getResultList())) {
            return;
        }
        // Children form the outer loop and detections the inner one. With 2 children and 3
        // results, the scheduler is called 6 times, and each child sees every detection in result
        // order.
        for (HandlerDto childNode : node.getChildList()) {
            int resultListSize = output.getResultList().size();
            DetectedObj item = null;
            for(int i=0; i<resultListSize; i++) {
                item = output.getResultList().get(i);
                ObjectPositionImageOutput imageInput = new ObjectPositionImageOutput();
                copyImageInfo(output, imageInput);
                // Each child input carries the parent's detection areas plus one detection's image
                // id, label, score and box.
                imageInput.setDetectionList(output.getAreaList());
                imageInput.setImageId(item.getImageId());
                imageInput.setLabel(item.getLabel());
                imageInput.setConfidence(item.getScore());
                imageInput.setBox(item.getBox());
                handlerScheduler.handle(imageInput, childNode);
            }
        }
    }

    /**
     * handle builds a fresh output, and the only change it makes to its input is the image ids
     * written into the prediction items. It returns early, with no result list and no terminate
     * flag, when the config is missing or its process filter fails the validity check.
     */
    @Override
    public ObjectDetectionImageOutput handle(DetectionImageInput in) {
        ObjectDetectionImageOutput output = new ObjectDetectionImageOutput();
        copyImageInfo(in, output);
        output.setAreaList(in.getDetectionList());
        ObjectDetectionConfig config = JSON.parseObject(this.config, ObjectDetectionConfig.class);
        if (config == null || !PredictResultUtil.isValidPredictConfig(config.getProcessFilterConfig())) {
            logger.warn("no config or not valid: {}", JSON.toJSONString(config));
            return output;
        }
        // image starts as the full input image and becomes the crop when a box is given; the
        // prediction below runs on whichever results.
        BufferedImage image = in.getImage();
        // 1. 截取图片
        if (in.getBox() != null) {
            if (in.getBox().getLeft() + in.getBox().getWidth() > 1f || in.getBox().getTop() + in.getBox().getHeight() > 1f) {
                logger.error("cut image failed, wrong box, box[{}]", JSON.toJSONString(in.getBox()));
            }
            image = ImageUtil.cut(in.getImage(), in.getBox());
            output.setImage(image);
            // The crop box is combined with the incoming captured box through BoxUtil, and
            // getOutput later uses this captured box to adjust each detection's box.
            output.setCapturedBox(BoxUtil.getAdjustBoxByBox(in.getCapturedBox(), in.getBox()));
        }
        // 2. 调用识别服务
        String algorithmCode = getAlgorithmCode();
        String pictureClassCode = getPictureClassCode();
        // The empty list is the fallback both for a blank algorithm code and for a failed
        // prediction, since the exception is logged and not rethrown. Every later step then runs
        // with no detections.
        List<DetectedObj> predictList = Collections.emptyList();
        if (StringUtils.isNotBlank(algorithmCode)) {
            try {
                predictList = getResult(image, algorithmCode, pictureClassCode);
            } catch (Exception e) {
                String errMsg = "algorithmCode:%s, pictureClassCode:%s, exception:%s";
                errMsg = String.format(errMsg, algorithmCode, pictureClassCode, e.toString());
                logger.error(errMsg, e);
                logger.error("predict image failed, algorithmCode[{}], pictureClassCode[{}], error[{}]", algorithmCode, pictureClassCode, e.getMessage());
            }
            logger.info("##### result is {}, channelId[{}] pictureClassCode[{}]", JSON.toJSONString(predictList), getChannelId(), pictureClassCode);
        } else {
            logger.debug("algorithmCode is blank, return empty predictList");
        }
        // 3. 发布检测结果，供模型训练使用
        if (CollectionUtils.isNotEmpty(predictList)) {
            // Each detection gets an image id built from the captured image id and its position in
            // predictList. This is done before the training publishes and before the items reach
            // the children.
            int i = 0;
            for(DetectedObj item : predictList) {
                item.setImageId(in.getCapturedImageId() + i++);
            }
            publish2TrainingCenter(HandlerResultCodeEnum.Detection, getOutput(output, predictList));
            // cut is true here, so the training items keep their label and box as they are.
            publish2Train(HandlerResultCodeEnum.Detection, getTrainOutput(output, predictList, true));
        }
        // 4. 过滤算法高级配置
        Map<String, Double> dataMap = getDataMap(predictList);
        boolean matched = PredictResultUtil.match(config.getProcessFilterConfig(), dataMap);
        logger.debug("##### matched[{}]", matched);
        output.setTerminate(!matched);

        // 5. 发布相关配置
        boolean pubMatched = PredictResultUtil.match(config.getPublishFilterConfig(), dataMap);
        logger.debug("##### pubMatched[{}]", pubMatched);
        // Config entries are keyed by code, which is compared with detection labels; when two
        // entries share a code, the first one is kept.
        Map<String, PredictConfig> matchConfigMap = config.getProcessFilterConfig().getConfigList().stream().collect(Collectors.toMap(PredictConfig::getCode, Function.identity(), (a, b) -> a));
        Map<String, PredictConfig> pubConfigMap = config.getPublishFilterConfig().getConfigList().stream().collect(Collectors.toMap(PredictConfig::getCode, Function.identity(), (a, b) -> a));
        List<DetectedObj> matchList = Lists.newArrayList();
        List<DetectedObj> pubList = Lists.newArrayList();
        List<PushDetailDto> realtimePubList = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(predictList)) {
            for (DetectedObj item : predictList) {
                // An item is kept when its filter set matched overall and its label has a config
                // whose inclusive score range holds it. For example, with low 0.5 and high 1.0,
                // scores 0.5 and 1.0 pass and 0.49 does not.
                if (matched) {
                    // 进入下级的结果
                    PredictConfig predictCfg = matchConfigMap.get(item.getLabel());
                    if (predictCfg != null && item.getScore() >= predictCfg.getLowValue() && item.getScore() <= predictCfg.getHighValue()) {
                        matchList.add(item);
                    }
                }
                // imageLabelMap supplies the last field of each realtime push, looked up by the
                // item's label.
                Map<String, String> imageLabelMap = getImageLabelMap();
                if (pubMatched) {
                    // 待发布的结果
                    PredictConfig predictCfg = pubConfigMap.get(item.getLabel());
                    if (predictCfg != null && item.getScore() >= predictCfg.getLowValue() && item.getScore() <= predictCfg.getHighValue()) {
                        pubList.add(item);
                        realtimePubList.add(new PushDetailDto(predictCfg.getPushCode(), pictureClassCode, item.getScore().doubleValue(),
                            predictCfg.getPushBoard(), predictCfg.getPushChannel(), imageLabelMap.get(item.getLabel())));
                    }
                }
            }
        }
        output.setResultList(matchList);
        // 发布告警
        boolean pubListIsEmpty = CollectionUtils.isEmpty(pubList);
        if (!pubListIsEmpty || publishNoResult(config.getPublishFilterConfig())) {
            // 需要对若干检测区域存在对立标签的情况进行异常布控
            boolean needToPublishOpposite = needToPublishOpposite(output.getAreaList(), predictList, pubList);
            // The image upload is skipped only when nothing passed the publish filter and every
            // area that has opposite labels configured is covered by one of them.
            boolean needNotUploadImage = pubListIsEmpty && !needToPublishOpposite;
            publish(HandlerResultCodeEnum.Detection, getOutput(output, pubList), config.getPublishConfig(), needNotUploadImage);
        }
        if (CollectionUtils.isNotEmpty(realtimePubList)) {
            // 实时布控平台调用发送
            publishRealtime(HandlerTypeEnum.objectDetection, realtimePubList);
        }
        // 6. 人工验证
        boolean artificialMatched = false;
        ObjectDetectionConfig.ArtificialFilterConfig artificialFilterConfig = config.getArtificialFilterConfig();
        // Manual review comes from two exclusive cases. With no detections and publishOnNoResult
        // set, the image is sent at once. With detections and publishOnResult set, the review
        // filter is applied to dataMap. Otherwise nothing is sent.
        if (artificialFilterConfig != null) {
            // When publishOnNoResult is set, an image with no detection goes to manual review.
            if (artificialFilterConfig.getPublishOnNoResult() != null && artificialFilterConfig.getPublishOnNoResult() && CollectionUtils.isEmpty(predictList)) {
                artificialMatched = true;
            } else if (!CollectionUtils.isEmpty(predictList) && artificialFilterConfig.getPublishOnResult() != null && artificialFilterConfig.getPublishOnResult()) {
                artificialMatched = PredictResultUtil.match(artificialFilterConfig.getFilterConfig(), dataMap);
            }
        }
        logger.debug("##### artificialMatched[{}]", artificialMatched);
        if (artificialMatched) {
            // 【算法识别离线】 向人工验证平台发送待验证数据
            publish2Artificial(HandlerResultCodeEnum.Detection, getOutput(output, predictList), config.getArtificialPublishConfig());
        }
        return output;
    }

    /**
     * The file is named from the current millisecond time and the channel id, as
     * millis_channelId.jpg, and is passed to the file service with default as the second argument.
     */
    private String uploadFile(BufferedImage image) {
        String fileName = System.currentTimeMillis() + "_" + getChannelId() + ".jpg";
        return fileService.upload(null, "default", fileName, image);
    }

    // 【算法识别离线】 向模型识别服务发送识别信息，得到识别结果描述一个集合
    private List<DetectedObj> getResult(BufferedImage image, String algorithmCode, String pictureClassCode) throws Exception {
        // The anonymous subclass keeps the full generic type Result<List<DetectedObj>>, so the
        // response can be read into it.
        ParameterizedTypeReference<Result<List<DetectedObj>>> ptr = new ParameterizedTypeReference<Result<List<DetectedObj>>>() {
        };
        Result<List<DetectedObj>> result = modelService.process(image, HandlerEnum.objectDetection.getTypeEnum().name(), algorithmCode, pictureClassCode, ptr);
        // A non-zero return code is thrown as an exception carrying the service's error text;
        // handle catches it and goes on with an empty list.
        if (result.getRc() != 0) {
            throw new Exception(result.getErr());
        }
        return result.getRet();
    }

    // 【算法识别离线】得到处理后的数据结构
    private Map<String, Double> getDataMap(List<DetectedObj> dtoList) {
        // The first occurrence of a label is stored under the label itself, and each later one
        // under label_index, where index is the position in the whole list. For example, car 0.9,
        // person 0.8, car 0.7 gives {car=0.9, person=0.8, car_2=0.7}. Null or empty input gives an
        // empty map.
        Map<String, Double> map = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(dtoList)) {
            for (int i=0; i<dtoList.size(); i++) {
                DetectedObj dto = dtoList.get(i);
                // 通用规则
                if (!map.containsKey(dto.getLabel())) {
                    map.put(dto.getLabel(), dto.getScore().doubleValue());
                } else {
                    map.put(dto.getLabel() + "_" + i, dto.getScore().doubleValue());
                }
            }
        }
        return map;
    }

    /**
     * Each item is bean-copied and its box adjusted through the captured box, so the items passed
     * in keep their own boxes. If copying fails, the original item is used without adjustment.
     */
    private ObjectDetectionImageOutput getOutput(ObjectDetectionImageOutput in, List<DetectedObj> dataList) {
        ObjectDetectionImageOutput output = new ObjectDetectionImageOutput();
        copyImageInfo(in, output);
        output.setResultList(dataList.stream().map(p -> {
            try {
                DetectedObj o = new DetectedObj();
                BeanUtils.copyProperties(o, p);
                o.setBox(BoxUtil.getAdjustBoxByBox(in.getCapturedBox(), p.getBox()));
                return o;
            } catch (Exception e) {
                return p;
            }
        }).collect(Collectors.toList()));
        output.setAreaList(in.getAreaList());
        return output;
    }

    /**
     * With cut true, the items are returned as they are. Otherwise each is copied, its label gets
     * the suffix _whole and its box is adjusted through the captured box; if copying fails, the
     * original item is used.
     */
    private ObjectDetectionImageOutput getTrainOutput(ObjectDetectionImageOutput in, List<DetectedObj> dataList, boolean cut) {
        ObjectDetectionImageOutput out = new ObjectDetectionImageOutput();
        copyTrainOutput(in, out, cut);
        out.setResultList(dataList.stream().map(p -> {
            try {
                if (cut) {
                    return p;
                }
                DetectedObj o = new DetectedObj();
                BeanUtils.copyProperties(o, p);
                o.setLabel(o.getLabel() + "_whole");
                o.setBox(BoxUtil.getAdjustBoxByBox(in.getCapturedBox(), p.getBox()));
                return o;
            } catch (Exception e) {
                return p;
            }
        }).collect(Collectors.toList()));
        return out;
    }

    /**
     * Returns true when any area whose violation code has opposite labels configured has no
     * qualifying detection covering it. A detection qualifies when its score is at least the
     * configured low value and its label is in that area's set. It covers the area when its
     * intersect-over-box with the area polygon reaches the configured threshold. Areas with no
     * opposite labels are skipped, and an empty area list gives false. Every qualifying detection
     * is appended to pubList once per label id, even when it covers no area.
     */
    private boolean needToPublishOpposite(List<DetectionAreaDto> areaList, List<DetectedObj> predictList, List<DetectedObj> pubList) {
        boolean needToPublishOpposite = false;
        Set<String> pubLabelIds = Sets.newHashSet();
        for (DetectedObj detectedObj : pubList) {
            pubLabelIds.add(detectedObj.getLabelId());
        }
        if (CollectionUtils.isNotEmpty(areaList)) {
            for (DetectionAreaDto area : areaList) {
                Set<String> oppositeLabels = publishOppositeConfig.getLabels(area.getViolationCode());
                if (CollectionUtils.isNotEmpty(oppositeLabels)) {
                    boolean areaHasOppositeLabel = false;
                    if (CollectionUtils.isNotEmpty(predictList)) {
                        for (DetectedObj detectedObj : predictList) {
                            if (detectedObj.getScore() >= publishOppositeConfig.getLowValue() && oppositeLabels.contains(detectedObj.getLabel())) {
                                // A labelId is added once, however many areas see it.
                                if (pubLabelIds.add(detectedObj.getLabelId())) {
                                    pubList.add(detectedObj);
                                }
                                if (PolygonUtil.intersectOverBox(area.getPointList(), detectedObj.getBox()) >= publishOppositeConfig.getIou()) {
                                    areaHasOppositeLabel = true;
                                }
                            }
                        }
                    }
                    if (!areaHasOppositeLabel) {
                        needToPublishOpposite = true;
                    }
                }
            }
        }
        return needToPublishOpposite;
    }

}
