/*
 * Runs an object-detection model on an image, then filters, publishes and fans out its detections.
 * handle optionally crops the output image to the input box, calls the model service through
 * getResult and summarizes the detections with getDataMap. It then applies the process filter,
 * which sets the kept results and the terminate flag, and the publish filter, which sets the
 * published and realtime-pushed results. process calls handle and, unless the output is terminated
 * or has no results, sends one ObjectPositionImageOutput per kept detection to each child node
 * through the scheduler. getOutput, and getTrainOutput when cut is false, build copies whose boxes
 * are mapped through the captured box.
 */
package com.valdanix.ai.mts.handler;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdanix.ai.commons.dto.DetectedObj;
import com.valdanix.ai.commons.dto.HandlerDto;
import com.valdanix.ai.commons.dto.PushDetailDto;
import com.valdanix.ai.commons.dto.Result;
import com.valdanix.ai.commons.dto.handler.config.ObjectTrackingConfig;
import com.valdanix.ai.commons.dto.handler.config.PredictConfig;
import com.valdanix.ai.commons.dto.handler.input.DetectionImageInput;
import com.valdanix.ai.commons.dto.handler.output.ObjectDetectionImageOutput;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.core.ParameterizedTypeReference;

/**
 * 目标跟踪
 */
public class ObjectTrackingHandler extends AbstractHandler<DetectionImageInput, ObjectDetectionImageOutput>
        implements IModelHandler{
    /**
     * Looked up once from the Spring context when the class is initialized, and shared by every
     * instance.
     */
    public static PredictServiceImpl modelService = SpringContextHolder.getBean(PredictServiceImpl.class);

    public ObjectTrackingHandler(HandlerDto node, DetectionImageInput detectionImageInput, String config, HandlerScheduler handlerScheduler) {
        super(node, detectionImageInput, config, handlerScheduler);
    }

    @Override
    public void process() throws Exception {
        logger.debug("treeId[{}] handler[{}], process begin",node.getTreeId(),node.getName());
        ObjectDetectionImageOutput output = handle(in);
        if(output == null){
            logger.error("treeId[{}] handler[{}], no output",node.getTreeId(),node.getName());
            return;
        }
        // Terminate is true when the process filter in handle did not match, and that stops all
        // children.
        if(output.getTerminate() != null && output.getTerminate().booleanValue() ){
            logger.error("treeId[{}] handler[{}], terminate flag is true",node.getTreeId(),node.getName());
            return;
        }
        if(CollectionUtils.isEmpty(node.getChildList())){
            return;
        }
        if(CollectionUtils.isEmpty(output.getResultList())){
            return;
        }
        // Children form the outer loop and detections the inner one, so 2 children and 3
        // detections give 6 scheduler calls, grouped by child.
        for(HandlerDto childNode: node.getChildList()){
            int resultListSize = output.getResultList().size();
            DetectedObj item = null;
            for(int i = 0; i < resultListSize; i++){
                item = output.getResultList().get(i);
                // Each detection and child gets a fresh carrier object, but its box and detection
                // list are the same instances held in the output, not copies.
                ObjectPositionImageOutput imageInput = new ObjectPositionImageOutput();
                copyImageInfo(output,imageInput);//图片相关字段赋值
                imageInput.setDetectionList(output.getAreaList());
                imageInput.setImageId(item.getImageId());
                imageInput.setLabel(item.getLabel());
                imageInput.setConfidence(item.getScore());
                imageInput.setBox(item.getBox());
                handlerScheduler.handle(imageInput,childNode);
            }
        }
    }

    @Override
    public ObjectDetectionImageOutput handle(DetectionImageInput in) {
        // The output gets the image fields and area list before the config check, so an invalid
        // config still returns an output with the image and areas and no model call.
        ObjectDetectionImageOutput output = new ObjectDetectionImageOutput();
        copyImageInfo(in,output);//图片相关字段赋值
        output.setAreaList(in.getDetectionList());
        ObjectTrackingConfig config = JSON.parseObject(this.config, ObjectTrackingConfig.class);
        if(config == null || ! PredictResultUtil.isValidPredictConfig(config.getProcessFilterConfig())){
            logger.warn("no config or not valid: {}",JSON.toJSONString(config));
            return output;
        }
        // When the input carries a box, the output image becomes that crop and its captured box is
        // shifted by BoxUtil; getOutput later uses that captured box to map detection boxes.
        if(in.getBox() != null){
            BufferedImage image = ImageUtil.cut(in.getImage(),in.getBox());
            output.setImage(image);
            output.setCapturedBox(BoxUtil.getAdjustBoxByBox(in.getCapturedBox(),in.getBox()));
        }
        String algorithmCode = getAlgorithmCode();
        String pictureClassCode = getPictureClassCode();
        List<DetectedObj> predictList = Collections.emptyList();
        // A blank algorithm code and a failed model call both leave predictList empty, and the
        // filters below still run on the resulting empty map.
        if(StringUtils.isNotBlank(algorithmCode)){
            try {
                predictList = getResult(in.getImage(),algorithmCode,pictureClassCode);
            } catch (Exception e) {
                String errMsg = "algorithmCode:%s, pictureClassCode:%s, exception:%s";
                errMsg = String.format(errMsg,algorithmCode,pictureClassCode,e.toString());
                logger.error(errMsg,e);
            }
            logger.debug("##### result is {}",JSON.toJSONString(predictList));
        }else{
            logger.debug("algorithmCode is blank, return empty predictList");
        }
        Map<String, Double> dataMap = getDataMap(predictList);
        boolean matched = PredictResultUtil.match(config.getProcessFilterConfig(), dataMap);
        logger.debug("##### matched[{}]",matched);
        // A failed process match sets terminate, which makes process skip all children.
        output.setTerminate(!matched);
        boolean pubMatched = PredictResultUtil.match(config.getPublishFilterConfig(), dataMap);
        logger.debug("##### pubMatched[{}]",pubMatched);
        // Configs are keyed by label code; when codes repeat, the first entry wins.
        Map<String, PredictConfig> matchConfigMap = config.getProcessFilterConfig().getConfigList().stream().collect(Collectors.toMap(PredictConfig :: getCode, Function.identity(), (a,b)->a));
        Map<String, PredictConfig> pubConfigMap = config.getPublishFilterConfig().getConfigList().stream().collect(Collectors.toMap(PredictConfig :: getCode, Function.identity(), (a,b)->a));
        List<DetectedObj> matchList = Lists.newArrayList();
        List<DetectedObj> pubList = Lists.newArrayList();
        List<PushDetailDto> realtimePubList = Lists.newArrayList();
        if(CollectionUtils.isNotEmpty(predictList)){
            for(DetectedObj item: predictList){
                // A detection is kept only when the whole filter matched, its label has a config
                // and its score lies in the inclusive range; with low 0.5 and high 1.0, a score of
                // 0.7 is kept, while 0.4 or an unconfigured label is dropped.
                if(matched){
                    PredictConfig predictCfg = matchConfigMap.get(item.getLabel());
                    if(predictCfg != null &&
                            (item.getScore().floatValue() >= predictCfg.getLowValue()
                                    && item.getScore().floatValue() <= predictCfg.getHighValue()) ){
                        matchList.add(item);
                    }
                }
                // The image label map supplies the label text placed in each realtime push entry.
                Map<String, String> imageLabelMap = getImageLabelMap() ;
                if(pubMatched){
                    PredictConfig predictCfg = pubConfigMap.get(item.getLabel());
                    if(predictCfg != null &&
                            (item.getScore().floatValue() >= predictCfg.getLowValue()
                                    && item.getScore().floatValue() <= predictCfg.getHighValue()) ){
                        pubList.add(item);
                        realtimePubList.add(new PushDetailDto(predictCfg.getPushCode(), pictureClassCode,
                                item.getScore().doubleValue(),predictCfg.getPushBoard(),predictCfg.getPushChannel(),
                                imageLabelMap.get(item.getLabel())));
                    }
                }
            }
        }
        output.setResultList(matchList);
        // Publishing also happens with no matching detections when publishNoResult allows it, and
        // the last argument then tells publish that the list is empty.
        if(CollectionUtils.isNotEmpty(pubList) || publishNoResult(config.getPublishFilterConfig())){
            publish(HandlerResultCodeEnum.Detection, getOutput(output,pubList), config.getPublishConfig(),
                    CollectionUtils.isEmpty(pubList));
        }
        // Realtime pushes go out only for detections that passed the publish range check.
        if(CollectionUtils.isNotEmpty(realtimePubList)){
            publishRealtime(HandlerTypeEnum.objectDetection,realtimePubList);
        }
        return output;
    }

    /**
     * 调用算法模型，获取识别结果
     * @param image 输入图像
     * @param algorithmCode 服务编号
     * @param pictureClassCode 类别编号
     * @return 识别结果
     * @throws Exception 异常
     */
    private List<DetectedObj> getResult(BufferedImage image, String algorithmCode,String pictureClassCode) throws Exception {
        // The type reference keeps the generic Result<List<DetectedObj>> type, so the service can
        // decode the response into it.
        ParameterizedTypeReference<Result<List<DetectedObj>>> ptr = new ParameterizedTypeReference<Result<List<DetectedObj>>>() { };
        Map param = new HashMap();
        param.put("channelId",getChannelId());
        // Along with the two codes, the request passes the channel id and the objectDetection type
        // name.
        Result<List<DetectedObj>> result = modelService.process(image, HandlerEnum.objectDetection.getTypeEnum().name(),
                algorithmCode, pictureClassCode,param, ptr);
        // A non-zero rc becomes an exception carrying the service's error text, which handle
        // catches and logs.
        if (result.getRc() != 0) {
            throw new Exception(result.getErr());
        }
        return result.getRet();
    }

    /**
     * 转换识别结果
     * @param dtoList 识别结果
     * @return 识别结果map
     */
    private Map<String, Double> getDataMap(List<DetectedObj> dtoList){
        // The first detection of a label is stored under the label and later ones under
        // label_index, so no score is lost; car 0.9, person 0.8, car 0.6 gives car=0.9,
        // person=0.8, car_2=0.6.
        Map<String, Double> map = Maps.newHashMap();
        if(CollectionUtils.isNotEmpty(dtoList)){
            for(int i =0; i < dtoList.size();i++){
                DetectedObj dto = dtoList.get(i);
                if (!map.containsKey(dto.getLabel())){
                    map.put(dto.getLabel(), dto.getScore().doubleValue());
                }else{
                    map.put(dto.getLabel()+"_"+i, dto.getScore().doubleValue());
                }
            }
        }
        return map;
    }

    /**
     * Builds the published output by copying each detection and mapping its box into the
     * captured-box frame, so the items in the handler's own result list keep their boxes.
     */
    private ObjectDetectionImageOutput getOutput(ObjectDetectionImageOutput in, List<DetectedObj> dataList){
        ObjectDetectionImageOutput output = new ObjectDetectionImageOutput();
        copyImageInfo(in,output);
        output.setResultList(
                dataList.stream()
                        .map(p ->{
                                    try {
                                        DetectedObj o = new DetectedObj();
                                        BeanUtils.copyProperties(o,p);
                                        o.setBox(BoxUtil.getAdjustBoxByBox(in.getCapturedBox(),p.getBox()));
                                        return o;
                                    } catch (Exception e) {
                                    }
                                    // If copying fails, the original detection is used with its
                                    // box unchanged.
                                    return p;
                                }
                        )
                        .collect(Collectors.toList())
        );
        output.setAreaList(in.getAreaList());
        return output;
    }

    /**
     * With cut true, detections pass through as they are; otherwise each copy gets a label ending
     * in _whole and a box mapped through the captured box, and a failed copy falls back to the
     * original.
     */
    private ObjectDetectionImageOutput getTrainOutput(ObjectDetectionImageOutput in, List<DetectedObj> dataList,boolean cut){
        ObjectDetectionImageOutput out = new ObjectDetectionImageOutput();
        copyTrainOutput(in, out, cut);
        out.setResultList(dataList.stream()
                .map(
                        p -> {
                            try {
                                if(cut){
                                    return p;
                                }else{
                                    DetectedObj o = new DetectedObj();
                                    BeanUtils.copyProperties(o,p);
                                    o.setLabel(o.getLabel() + "_whole");
                                    o.setBox(BoxUtil.getAdjustBoxByBox(in.getCapturedBox(),p.getBox()));
                                    return o;
                                }
                            } catch (Exception e) {
                            }
                            return p;
                        }
                )
                .collect(Collectors.toList())
        );
        return out;
    }
}
