/*
 * Runs plate recognition on a captured frame and sends each result on to the child nodes. handle
 * first looks in the plate cache for a plate already recognised for the same channel and capture
 * time. Only when there is no cache hit does it call the model service through getResult. Plates
 * with a number become the output's result list and are published with the boxes rebuilt by
 * getOutput. process calls handle and, unless the output is terminated or has no results, hands
 * each result to every child through the scheduler.
 */
package com.valdanix.ai.mts.handler;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.valdanix.ai.commons.dto.Box;
import com.valdanix.ai.commons.dto.DetectedObj;
import com.valdanix.ai.commons.dto.HandlerDto;
import com.valdanix.ai.commons.dto.OcrDetectionObj;
import com.valdanix.ai.commons.dto.Result;
import com.valdanix.ai.commons.dto.handler.config.OcrDetectionConfig;
import com.valdanix.ai.commons.dto.handler.input.DetectionImageInput;
import com.valdanix.ai.commons.dto.handler.output.ObjectPositionImageOutput;
import com.valdanix.ai.commons.dto.handler.output.OcrDetectionOutput;
import com.valdanix.ai.commons.enums.HandlerResultCodeEnum;
import com.valdanix.ai.mts.cache.CarNumberCache;
import com.valdanix.ai.mts.enums.HandlerEnum;
import com.valdanix.ai.mts.scheduler.HandlerScheduler;
import com.valdanix.ai.mts.service.PredictServiceImpl;
import com.valdanix.ai.mts.util.BoxUtil;
import com.valdanix.ai.mts.util.SpringContextHolder;
import com.valdanix.ai.util.image.ImageUtil;
import org.apache.commons.lang3.StringUtils;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.core.ParameterizedTypeReference;

/**
 * 图像关键区域分析处理节点
 */
public class OcrDetectionHandler extends AbstractHandler<DetectionImageInput, OcrDetectionOutput> implements IModelHandler{
    /**
     * Resolved from the Spring context once, when the class is initialised, and shared by every
     * instance.
     */
    public static CarNumberCache carNumberCache = SpringContextHolder.getBean(CarNumberCache.class);

    /**
     * Model-serving client used by getResult; like the cache it is a shared static bean.
     */
    public static PredictServiceImpl modelService = SpringContextHolder.getBean(PredictServiceImpl.class);

    public OcrDetectionHandler(HandlerDto node, DetectionImageInput detectionImageInput, String config,
            HandlerScheduler handlerScheduler){
        super(node, detectionImageInput, config, handlerScheduler);
    }

    @Override
    public void process() throws Exception {
        logger.debug("treeId[{}] handler[{}], process begin", node.getTreeId(), node.getName());
        OcrDetectionOutput output = handle(this.in);
        if(output == null){
            logger.error("treeId[{}] handler[{}], no output", node.getTreeId(), node.getName());
            return;
        }
        // handle sets this flag when neither the cache nor the model produced a prediction, so no
        // child runs for this frame.
        if(output.getTerminate() != null && output.getTerminate()){
            logger.error("treeId[{}] handler[{}], terminate flag is true", node.getTreeId(), node.getName());
            return;
        }

        if(CollectionUtils.isEmpty(node.getChildList())){
            return;
        }

        // The list can be empty without termination: when every prediction has a blank plate
        // number, handle leaves terminate false but keeps no results.
        if(CollectionUtils.isEmpty(output.getResultList())){
            return;
        }
        
        // Children form the outer loop and results the inner one, so two children and three
        // results give six dispatches, and each child sees the results in list order.
        for (HandlerDto childNode : node.getChildList()) {
            int resultListSize = output.getResultList().size();
            DetectedObj item = null;
            for (int i = 0; i < resultListSize; i++) {
                item = output.getResultList().get(i);
                // A new input object is built for each dispatch, so children never share one. Each
                // carries the full area list plus one result's id, label, score and box.
                ObjectPositionImageOutput imageInput = new ObjectPositionImageOutput();
                copyImageInfo(output, imageInput);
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
     * in对象是否在out对象内部
     */
    private boolean boxIn(Box in, Box out) {
        // Containment is inclusive on every edge: a box with left 10 and width 20 ends at 30, so
        // it still fits inside a box with left 0 and width 30.
        return in.getLeft() >= out.getLeft() && in.getLeft() + in.getWidth() <= out.getLeft() + out.getWidth()
                && in.getTop() >= out.getTop() && in.getTop() + in.getHeight() <= out.getTop() + out.getHeight();
    }

    @Override
    public OcrDetectionOutput handle(DetectionImageInput in) {
        OcrDetectionOutput output = new OcrDetectionOutput();
        copyImageInfo(in, output);
        output.setAreaList(in.getDetectionList());
        // The config is parsed from the raw JSON string on every call. Without it the output keeps
        // only image info and areas, and terminate stays unset.
        OcrDetectionConfig config = JSON.parseObject(this.config, OcrDetectionConfig.class);
        if(config == null){
            logger.warn("no config");
            return output;
        }
        // 保存原始抓拍框
        if(in.getBox() != null) {
            // The captured box is adjusted against the crop box by BoxUtil. It stays null when no
            // crop box is given, and that later lets any cached plate through.
            output.setCapturedBox(BoxUtil.getAdjustBoxByBox(in.getCapturedBox(), in.getBox()));
        }
        
        List<OcrDetectionObj> predictList = Lists.newArrayList();
        // 先从缓存判断该设备设否存在，根据设备和时间查询，如果没有则处理NPR
        String channelId = this.getChannelId();
        // A cache hit skips the model call entirely, so only the cached object can become a
        // result.
        OcrDetectionObj cachedObj = carNumberCache.get(channelId, in.getCapturedImageTime());
        if (cachedObj != null) {
            logger.info("channel[{}] capturedImageTime[{}] find cachedObj[{}] outBox[{}]", channelId, in.getCapturedImageTime(),
                    JSON.toJSONString(cachedObj), JSON.toJSONString(output.getCapturedBox()));
            // 如果小车框是否在过车框之内，在内部取缓存中的数据
            if(output.getCapturedBox() == null) {
                predictList.add(cachedObj);
            } else if(boxIn(cachedObj.getBox(), output.getCapturedBox())) {
                predictList.add(cachedObj);
            }
        } else {
            // 这里有小箱子裁剪一下图片
            if(in.getBox() != null) {
                BufferedImage image = ImageUtil.cut(in.getImage(), in.getBox());
                output.setImage(image);
            }

            String algorithmCode = getAlgorithmCode();
            String pictureClassCode = getPictureClassCode();
            if (StringUtils.isNotBlank(algorithmCode)) {
                try {
                    // Exceptions, including a non-zero return code from getResult, are logged and
                    // leave predictList as the empty list, which marks the output terminated
                    // below.
                    predictList = getResult(in.getImage(), algorithmCode, pictureClassCode);
                } catch (Exception e) {
                    String errMsg = "algorithmCode:%s, pictureClassCode:%s, exception:%s";
                    errMsg = String.format(errMsg, algorithmCode, pictureClassCode, e.toString());
                    logger.error(errMsg, e);
                }
                logger.debug("##### result is {}", JSON.toJSONString(predictList));
            } else {
                logger.debug("algorithmCode is blank, return empty predictList");
            }
        }
        
        boolean matched = CollectionUtils.isNotEmpty(predictList);
        logger.debug("##### matched[{}]", matched);
        // Termination is decided on the raw prediction list, before entries with a blank plate
        // number are dropped.
        output.setTerminate(!matched);

        boolean pubMatched = CollectionUtils.isNotEmpty(predictList);
        logger.debug("##### pubMatched[{}]", pubMatched);
        List<OcrDetectionObj> matchList = Lists.newArrayList();
        List<OcrDetectionObj> pubList = Lists.newArrayList();
        if(CollectionUtils.isNotEmpty(predictList)) {
            // Each kept item is changed in place. Its label is replaced by the input label when
            // one is set, and its score always becomes the input confidence, so the model's own
            // score is not kept.
            for(OcrDetectionObj item : predictList) {
                if(StringUtils.isBlank(item.getCarNumber())){
                    continue;
                }
                // 根据抓图的label赋值车牌的label
                if(StringUtils.isNotBlank(in.getLabel())) {
                    item.setLabel(in.getLabel());
                }
                item.setScore(in.getConfidence());
                matchList.add(item);
                pubList.add(item);
            }
        }
        // 将最终的结果放入output
        output.setResultList(matchList);
        // 存在结果时发布结果
        if(CollectionUtils.isNotEmpty(pubList)){
            // getOutput publishes separate copies, so the boxes it rewrites do not change the
            // objects held in the result list.
            publish(HandlerResultCodeEnum.Detection, getOutput(in, output, pubList), config.getPublishConfig());
        }
        return output;
    }

    private List<OcrDetectionObj> getResult(BufferedImage image, String algorithmCode, String pictureClassCode)
            throws Exception {

        ParameterizedTypeReference<Result<List<OcrDetectionObj>>> ptr = new ParameterizedTypeReference<Result<List<OcrDetectionObj>>>() {
        };
        // The model type name comes from the ocrDetection handler enum. The typed reference lets
        // the service deserialise the generic Result<List<OcrDetectionObj>> body.
        Result<List<OcrDetectionObj>> result = modelService.process(image, HandlerEnum.ocrDetection.getTypeEnum().name(),
                algorithmCode, pictureClassCode, ptr);
        // A non-zero rc becomes an exception carrying the service's error text. With rc 0, ret may
        // still be null, which the caller treats as no match.
        if (result.getRc() != 0) {
            throw new Exception(result.getErr());
        }
        return result.getRet();
    }

    private OcrDetectionOutput getOutput(DetectionImageInput in, OcrDetectionOutput out, List<OcrDetectionObj> dataList) {
        OcrDetectionOutput output = new OcrDetectionOutput();
        // 复制拍摄图片的输出
        copyImageInfo(out, output);
        output.setResultList(
                dataList.stream()
                        .map(p -> {
                            try {
                                OcrDetectionObj o = new OcrDetectionObj();
                                // Commons BeanUtils takes the destination first, so this copies p
                                // into o. If the copy or the box adjustment throws, p is returned
                                // with its original box.
                                BeanUtils.copyProperties(o, p);
                                // 抓拍图截了子box，需要以截取后的图为坐标系，不以原图为坐标系
                                if(StringUtils.isNotBlank(in.getLabel()) && in.getBox() != null) {
                                    // 以截取后的图片为坐标系
                                    o.setBox(copyBox(out.getCapturedBox()));
                                } else {
                                    // 计算相对抓拍图的坐标
                                    o.setBox(BoxUtil.getAdjustBoxByBox(out.getCapturedBox(), p.getBox()));
                                }
                                return o;
                            } catch (Exception e) {
                                return p;
                            }
                        })
                        .collect(Collectors.toList()));
        // 过车图的区域复制到抓拍图
        output.setAreaList(out.getAreaList());
        return output;
    }
}
