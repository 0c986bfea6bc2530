/*
 * Runs a human-pose model on an incoming detection image, filters the returned poses against the
 * process and publish filters from the JSON config, and passes each kept pose on to every child
 * node. process calls handle; handle may crop to the input box, calls the shared
 * PredictServiceImpl through getResult, and builds a label-to-score map with getDataMap to decide
 * whether each filter matches. It then publishes a copy of the publishable poses, with boxes
 * rebased by getOutput. The process-filter outcome becomes the terminate flag, which stops process
 * before any child is scheduled.
 */
package com.valdanix.ai.mts.handler;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdanix.ai.commons.dto.DetectedHumanPose;
import com.valdanix.ai.commons.dto.DetectedObj;
import com.valdanix.ai.commons.dto.HandlerDto;
import com.valdanix.ai.commons.dto.PushDetailDto;
import com.valdanix.ai.commons.dto.Result;
import com.valdanix.ai.commons.dto.handler.config.HumanPoseConfig;
import com.valdanix.ai.commons.dto.handler.config.PredictConfig;
import com.valdanix.ai.commons.dto.handler.input.DetectionImageInput;
import com.valdanix.ai.commons.dto.handler.output.HumanPoseImageOutput;
import com.valdanix.ai.commons.dto.handler.output.ObjectPositionImageOutput;
import com.valdanix.ai.commons.enums.HandlerResultCodeEnum;
import com.valdanix.ai.commons.enums.HandlerTypeEnum;
import com.valdanix.ai.mts.enums.HandlerEnum;
import com.valdanix.ai.mts.scheduler.HandlerScheduler;
import com.valdanix.ai.mts.service.PredictServiceImpl;
import com.valdanix.ai.mts.util.BoxUtil;
import com.valdanix.ai.mts.util.PredictResultUtil;
import com.valdanix.ai.mts.util.SpringContextHolder;
import com.valdanix.ai.util.image.ImageUtil;
import org.apache.commons.lang3.StringUtils;

import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.core.ParameterizedTypeReference;

public class HumanPoseHandler extends AbstractHandler<DetectionImageInput, HumanPoseImageOutput> implements IModelHandler {

	


    /**
     * Static, so it is fetched from the Spring context once, when the class is initialised, and
     * shared by every handler instance; the context must be ready before this class is first
     * loaded.
     */
    public static PredictServiceImpl modelService= SpringContextHolder.getBean(PredictServiceImpl.class);
	

	

    public HumanPoseHandler(HandlerDto node, DetectionImageInput detectionImageInput, String config, HandlerScheduler handlerScheduler) {
        super(node, detectionImageInput, config, handlerScheduler);
    }

    @Override
    public void process() throws Exception {
        logger.debug("treeId[{}] handler[{}], process begin", node.getTreeId(), node.getName());

        // handle works from the base-class field in rather than from its parameter, so passing in
        // here keeps the two the same.
        HumanPoseImageOutput output = this.handle(in);

        if (output == null) {
            logger.error("treeId[{}] handler[{}], no output", node.getTreeId(), node.getName());

            return;
        }

        // handle sets terminate when the process filter does not match, so such an image ends this
        // branch here without scheduling any child.
        if (output.getTerminate() != null && output.getTerminate()) {
            logger.error("treeId[{}] handler[{}], terminate flag is true", node.getTreeId(), node.getName());

            return;
        }

        if (CollectionUtils.isEmpty(node.getChildList())) {
            return;
        }

        if (CollectionUtils.isEmpty(output.getResultList())) {
            return;
        }

        // Each child gets one ObjectPositionImageOutput per kept pose, so 2 children and 3 poses
        // give 6 scheduler calls; all of them share the area list, while imageId, label, score and
        // box come from each pose.
        for (HandlerDto childNode : node.getChildList()) {
            int resultListSize = output.getResultList().size();
            DetectedObj item = null;
            for (int i = 0; i < resultListSize; i++) {
                item = output.getResultList().get(i);

                ObjectPositionImageOutput imageInput = new ObjectPositionImageOutput();
                copyImageInfo(output, imageInput);

                imageInput.setDetectionList(output.getAreaList());
                imageInput.setImageId(item.getImageId());
                imageInput.setLabel(item.getLabel());
                imageInput.setConfidence(item.getScore());
                // This is the pose box as the model returned it, not rebased against the captured
                // box the way getOutput does for published results.
                imageInput.setBox(item.getBox());

                handlerScheduler.handle(imageInput, childNode);
            }
        }
    }

    @Override
    public HumanPoseImageOutput handle(DetectionImageInput detectionImageInput) {
        HumanPoseImageOutput output = new HumanPoseImageOutput();
        copyImageInfo(in, output);
        output.setAreaList(in.getDetectionList());

        // The config is parsed again on every call; a missing or invalid process filter returns an
        // output with no result list and no terminate flag, so process stops at its empty-list
        // check and schedules nothing.
        HumanPoseConfig config = JSON.parseObject(this.config, HumanPoseConfig.class);
        if (config == null || !PredictResultUtil.isValidPredictConfig(config.getProcessFilterConfig())) {
            logger.warn("no config or not valid: {}", JSON.toJSONString(config));

            return output;
        }

        // When a box is given, the output carries the cropped image, which the model runs on, and a
        // captured box adjusted by that box; getOutput uses it to rebase result boxes.
        if (in.getBox() != null) {
            BufferedImage image = ImageUtil.cut(in.getImage(), in.getBox());
            output.setImage(image);

            output.setCapturedBox(BoxUtil.getAdjustBoxByBox(in.getCapturedBox(), in.getBox()));
        }

        String algorithmCode = getAlgorithmCode();
        String pictureClassCode = getPictureClassCode();

        // Starts empty so that a blank algorithm code or a failed prediction still runs the
        // filters below, against an empty data map.
        List<DetectedHumanPose> predictList = Collections.emptyList();
        if(StringUtils.isNotBlank(algorithmCode)) {
            try {
            		//此处执行算法
                predictList = getResult(output.getImage(), algorithmCode, pictureClassCode);
            } catch (Exception e) {
                String errMsg = "algorithmCode:%s, pictureClassCode:%s, exception:%s";
                errMsg = String.format(errMsg, algorithmCode, pictureClassCode, e.toString());
                logger.error(errMsg, e);
                // The exception is logged and swallowed, so filtering goes on with the empty list
                // instead of failing the handler.
                logger.error("predict image failed, algorithmCode[{}], pictureClassCode[{}], error[{}]"
                        , algorithmCode, pictureClassCode, e.getMessage());
            }

            logger.debug("##### result is {}", JSON.toJSONString(predictList));
        }else {
            logger.debug("algorithmCode is blank, return empty predictList");
        }

        Map<String, Double> dataMap = this.getDataMap(predictList);

        boolean matched = PredictResultUtil.match(config.getProcessFilterConfig(), dataMap);
        logger.debug("##### matched[{}]", matched);
        // terminate is the inverse of the process-filter match; process reads it to decide whether
        // children run.
        output.setTerminate(!matched);

        boolean pubMatched = PredictResultUtil.match(config.getPublishFilterConfig(), dataMap);
        logger.debug("##### pubMatched[{}]", pubMatched);

        // Configs are keyed by code, and the first wins on a duplicate code; a pose is looked up
        // by its label, so a pose whose label has no config is left out of that list.
        Map<String, PredictConfig> matchConfigMap = config.getProcessFilterConfig().getConfigList().stream()
                .collect(Collectors.toMap(PredictConfig::getCode, Function.identity(), (a,b) -> a));
        Map<String, PredictConfig> pubConfigMap = config.getPublishFilterConfig().getConfigList().stream()
                .collect(Collectors.toMap(PredictConfig::getCode, Function.identity(), (a,b) -> a));

        List<DetectedHumanPose> matchList = Lists.newArrayList();
        List<DetectedHumanPose> pubList = Lists.newArrayList();
        List<PushDetailDto> realtimePubList = Lists.newArrayList();

        if (CollectionUtils.isNotEmpty(predictList)) {
            for (DetectedHumanPose item : predictList) {
                if (matched) {
                    PredictConfig predictCfg = matchConfigMap.get(item.getLabel());
                    // Both bounds are inclusive: with lowValue 0.5 and highValue 1.0 a score of
                    // 0.5 is kept and 0.49 is not.
                    if (predictCfg != null
                            && item.getScore().floatValue() >= predictCfg.getLowValue()
                            && item.getScore().floatValue() <= predictCfg.getHighValue()) {
                        matchList.add(item);
                    }
                }

                // Supplies the last field of each realtime push, looked up by the pose label.
                Map<String, String> imageLabelMap = getImageLabelMap();
                if (pubMatched) {
                    PredictConfig predictCfg = pubConfigMap.get(item.getLabel());
                    if (predictCfg != null
                            && item.getScore().floatValue() >= predictCfg.getLowValue()
                            && item.getScore().floatValue() <= predictCfg.getHighValue()) {
                        pubList.add(item);
                        // Each published pose also yields one realtime push detail with the
                        // config's push code, board and channel and the pose score.
                        realtimePubList.add(new PushDetailDto(predictCfg.getPushCode(), pictureClassCode
                                , item.getScore().doubleValue()
                                , predictCfg.getPushBoard(), predictCfg.getPushChannel(), imageLabelMap.get(item.getLabel())));
                    }
                }
            }
        }

        output.setResultList(matchList);

        // Publishes when there are poses, or with an empty list when publishNoResult allows it for
        // the publish filter; the last argument tells publish that the result is empty.
        if (CollectionUtils.isNotEmpty(pubList) || publishNoResult(config.getPublishFilterConfig())) {
            this.publish(HandlerResultCodeEnum.HumanPose, getOutput(output, pubList), config.getPublishConfig(), CollectionUtils.isEmpty(pubList));
        }

        if (CollectionUtils.isNotEmpty(realtimePubList)) {
            publishRealtime(HandlerTypeEnum.humanPose, realtimePubList);
        }

        return output;
    }


    /**
     * The anonymous type reference keeps the generic type Result<List<DetectedHumanPose>> at
     * runtime so the service can bind the response to it; a non-zero rc becomes an exception
     * carrying err, which handle catches like any call failure.
     */
    private List<DetectedHumanPose> getResult(BufferedImage image,String algorithmCode, String pictureClassCode) throws Exception {
        ParameterizedTypeReference<Result<List<DetectedHumanPose>>> ptr
                = new ParameterizedTypeReference<Result<List<DetectedHumanPose>>>() {};

        Result<List<DetectedHumanPose>> result = modelService.process(image 	,HandlerEnum.humanPose.getTypeEnum().name(), algorithmCode,pictureClassCode,ptr);

        if (result.getRc() != 0) {
            throw new Exception(result.getErr());
        }

        return result.getRet();
    }

    /**
     * Keys are labels; a repeated label is stored as label_index instead, so the first pose of
     * each label keeps the bare key. Example: labels [stand, sit, stand] give keys stand, sit and
     * stand_2.
     */
    private Map<String, Double> getDataMap(List<DetectedHumanPose> dtoList) {
        Map<String, Double> map = Maps.newHashMap();

        if (CollectionUtils.isNotEmpty(dtoList)) {
            for (int i=0; i<dtoList.size(); i++) {
                DetectedObj dto = dtoList.get(i);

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
     * Builds the published copy: each pose is copied property by property and its box rebased
     * against the captured box, so the poses left in handle's output keep their model boxes. If
     * copying fails, the original pose is returned with its box unchanged.
     */
    private HumanPoseImageOutput getOutput(HumanPoseImageOutput in, List<DetectedHumanPose> dataList) {
        HumanPoseImageOutput output = new HumanPoseImageOutput();
        copyImageInfo(in, output);

        output.setResultList(dataList.stream().map(p -> {
            try {
                DetectedHumanPose o = new DetectedHumanPose();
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

}
