/*
 * Sends an image and its detection areas to a prediction service, which returns a list of numbers.
 * It then decides which alerts apply, using either fixed threshold and range rules on the first
 * number or a formula config. Raising an alert is gated twice: by how many recent frames produced
 * an alert, tracked in a bounded queue of true and false per channel and handler, and by a minimum
 * number of seconds since the last push. handle must call checkQueue before reading the queue,
 * because checkQueue creates the queue and the last-push time and resizes the queue to the
 * configured allCount.
 */
package com.valdanix.ai.mts.handler;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdanix.ai.commons.dto.DataRecognizeObj;
import com.valdanix.ai.commons.dto.DataRecognizePushDetailDto;
import com.valdanix.ai.commons.dto.DetectionAreaDto;
import com.valdanix.ai.commons.dto.HandlerDto;
import com.valdanix.ai.commons.dto.PointDto;
import com.valdanix.ai.commons.dto.PushDetailDto;
import com.valdanix.ai.commons.dto.Result;
import com.valdanix.ai.commons.dto.handler.config.DataRecognizeConfig;
import com.valdanix.ai.commons.dto.handler.config.DataRecognizeParamConfig;
import com.valdanix.ai.commons.dto.handler.config.DataRecognizePublishConfig;
import com.valdanix.ai.commons.dto.handler.config.ParamAreaConfig;
import com.valdanix.ai.commons.dto.handler.input.DetectionImageInput;
import com.valdanix.ai.commons.dto.handler.output.DataRecognizeOutput;
import com.valdanix.ai.commons.enums.HandlerResultCodeEnum;
import com.valdanix.ai.commons.enums.HandlerTypeEnum;
import com.valdanix.ai.mts.enums.HandlerEnum;
import com.valdanix.ai.mts.scheduler.HandlerScheduler;
import com.valdanix.ai.mts.service.PredictServiceImpl;
import com.valdanix.ai.mts.util.BoxUtil;
import com.valdanix.ai.mts.util.FormulaResultUtil;
import com.valdanix.ai.mts.util.SpringContextHolder;
import com.valdanix.ai.util.image.ImageUtil;

import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.springframework.core.ParameterizedTypeReference;

/**
 * The push state is static and keyed by channel plus handler, so it is shared by every instance.
 * It lives in concurrent maps, as handlers of several channels run at the same time.
 */
public class DataRecognizeHandler extends AbstractHandler<DetectionImageInput, DataRecognizeOutput> {
    /**
     * Resolved once, from the Spring context, when the class initialises.
     */
    public static PredictServiceImpl modelService = SpringContextHolder.getBean(PredictServiceImpl.class);
    /**
     * Holds the last push time in milliseconds for each key. It starts at 0, so the first
     * qualifying frame always passes the interval check.
     */
    private static Map<String, Long> lastPushTimeMap = Maps.newConcurrentMap();
    /**
     * For each key, records whether each recent frame produced at least one alert detail. When the
     * queue is full, the oldest entry is dropped.
     */
    private static Map<String, CircularFifoQueue<Boolean>> pushQueueMap = Maps.newConcurrentMap();

    public DataRecognizeHandler(HandlerDto node, DetectionImageInput detectionImageInput, String config, HandlerScheduler handlerScheduler) {
        super(node, detectionImageInput, config,handlerScheduler);
    }

    /**
     * 按照 预警规则处理
     */
    @Override
    public DataRecognizeOutput handle(DetectionImageInput in) {

        // Outputs returned before the rule checks carry only the image info and the crop. The push
        // codes are set before the happenCount and interval gates, so an output can list codes
        // even when nothing was published.
        DataRecognizeOutput output = new DataRecognizeOutput();
        copyImageInfo(in, output);

        String channelId = getChannelId();

        //配置校验
        DataRecognizeConfig config = JSON.parseObject(this.config, DataRecognizeConfig.class);
        if (config == null) {
            logger.error("no config. channelId[{}]", channelId);
            return output;
        }

        //截取图片
        if(in.getBox() != null){
            // The output carries the cropped image and a captured box adjusted to the crop;
            // recognition below still reads the image from the input.
            BufferedImage bufferedImage=ImageUtil.cut(in.getImage(),in.getBox());
            output.setImage(bufferedImage);
            output.setCapturedBox(BoxUtil.getAdjustBoxByBox(in.getCapturedBox(),in.getBox()));
        }

        // Channel "c1" and handler "h7" give the key "c1_h7".
        String key = getKeyOfChannelAndHandler(channelId, node.getId());

        // When the publish config is null, checkQueue creates nothing. That is harmless because
        // handle returns at the publish-config check before it reads the queue.
        checkQueue(key, config);

        String algorithmCode = getAlgorithmCode();
        String pictureClassCode = getPictureClassCode();

        logger.debug("predict start. channelId[{}], handler[{}], pictureClassCode[{}], capturedImageId[{}], capturedTime[{}]",
                channelId, node.getName(), pictureClassCode, output.getCapturedImageId(), output.getCapturedImageTime());

        //识别
        DataRecognizeObj resultDto = null;
        try {
            // Writes the detection areas into the freshly parsed param before the predict call. A
            // failure here or a nonzero service code terminates the output.
            fillParamAreaList(in.getImage(),config.getParam(),in.getDetectionList());
            resultDto = getResult(in.getImage(), algorithmCode, pictureClassCode, config.getParam());
        } catch (Exception e) {
            logger.error("channelId[{}] algorithmCode:{}, exception:{}",
                    channelId, algorithmCode, e);
            output.setTerminate(true);
            return output;
        }

        // An empty result returns before the queue is updated, so such frames count neither as hit
        // nor as miss.
        if (resultDto == null || CollectionUtils.isEmpty(resultDto.getDataValList())) {
            logger.error("result is null. channelId[{}]", channelId);
            return output;
        }

        //预警规则配置
        DataRecognizePublishConfig publishConfig = config.getPublishConfig();
        if (publishConfig == null) {
            logger.error("publish config is null. channelId[{}]", channelId);
            return output;
        }

        //设置推送参数
        List<Double> dataValList = resultDto.getDataValList();
        logger.debug("result dataValList is [{}]. channelId[{}], handler[{}], pictureClassCode[{}], capturedImageId[{}], capturedTime[{}]",
                dataValList, channelId, node.getName(), pictureClassCode, output.getCapturedImageId(), output.getCapturedImageTime());

        output.setDataValList(dataValList);

        List<PushDetailDto> detailList = Lists.newArrayList();

       if(config.getFormulaFilterConfig()==null) {
           //越上限 越下限 区间值
           if (publishConfig.getBeyondPush() && dataValList.get(0) > publishConfig.getBeyondVal()) {
               detailList.add(new PushDetailDto(publishConfig.getBeyondPushCode(), pictureClassCode, dataValList.get(0), publishConfig.getBeyondPushBoard(), publishConfig.getBeyondPushChannel(), null));
           }

           if (publishConfig.getBelowPush() && dataValList.get(0) < publishConfig.getBelowVal()) {
               detailList.add(new PushDetailDto(publishConfig.getBelowPushCode(), pictureClassCode, dataValList.get(0), publishConfig.getBelowPushBoard(), publishConfig.getBelowPushChannel(), null));
           }

           if (publishConfig.getRangePush() && dataValList.get(0) > publishConfig.getRangeStart() && dataValList.get(0) < publishConfig.getRangeEnd()) {
               detailList.add(new PushDetailDto(publishConfig.getRangePushCode(), pictureClassCode, dataValList.get(0), publishConfig.getRangePushBoard(), publishConfig.getRangePushChannel(), null));
           }
       }else {

           if(!FormulaResultUtil.isValidFormulaConfig(config.getFormulaFilterConfig())){
               logger.error("FormulaFilterConfig is invalid. channelId[{}]", channelId);
               return output;
           }
           List<List<Double>> formulaValLists;
           // Builds one or more candidate value lists; the first one that matches the formula
           // filter decides the alert.
           if(FormulaResultUtil.needRepeatFormula(config.getFormulaFilterConfig(),dataValList)){
               formulaValLists =  FormulaResultUtil.getFormulaValLists(config.getFormulaFilterConfig(),dataValList);
           }else {
               formulaValLists=Collections.singletonList(FormulaResultUtil.getFormulaValList(config.getFormulaFilterConfig(),dataValList));
           }

           //重复公式取其中一个结果
           List<Double> formulaValList = formulaValLists.stream().filter(l -> FormulaResultUtil.match(config.getFormulaFilterConfig(), l)).findFirst().orElse(null);
           boolean matched=formulaValList!=null;
           // When no candidate matches, the output still shows the first candidate's values, but
           // no detail is added.
           output.setFormulaValList(matched?formulaValList:formulaValLists.get(0));

           if (matched) {

               logger.debug("handler[{}], channelId[{}], matched[{}], dataValList{} ,formulaValList{}", node.getName(), channelId, matched, dataValList, formulaValList);
           } else {
               logger.debug("handler[{}], channelId[{}], matched[{}], dataValList{} ,formulaValLists{}", node.getName(), channelId, matched, dataValList, formulaValLists);

           }

           if (matched) {
               DataRecognizePushDetailDto detail = new DataRecognizePushDetailDto(publishConfig.getFormulaPushCode(), pictureClassCode, output.getFormulaValList(), publishConfig.getFormulaPushBoard(), publishConfig.getFormulaPushChannel(), getPictureClassName());
               detail.setFormulaDtoList(FormulaResultUtil.getFormulaDtoList(config.getFormulaFilterConfig(),formulaValList));
               detailList.add(detail);
           }
       }
        logger.debug("result list size is [{}]. channelId[{}], handler[{}], pictureClassCode[{}], capturedImageId[{}], capturedTime[{}]",
                detailList.size(), channelId, node.getName(), pictureClassCode, output.getCapturedImageId(), output.getCapturedImageTime());

        //判断push
        CircularFifoQueue<Boolean> pushQueue = pushQueueMap.get(key);
        if (CollectionUtils.isEmpty(detailList)) {
            pushQueue.add(false);
            return output;
        }

        // A frame with at least one detail counts as a hit, whether or not it is later published.
        pushQueue.add(true);

        output.setPushCodeList(detailList.stream().map(PushDetailDto::getPushCode).collect(Collectors.toList()));

        // Counts the hits in the window. Example: allCount 5 and happenCount 3 with a queue of
        // [true, false, true, false, true] gives 3, which passes.
        int happenCount = pushQueue.stream().filter(e -> e == true).collect(Collectors.toList()).size();
        if (happenCount < publishConfig.getHappenCount()) {
            logger.debug("happenCount[{}] < expect happenCount[{}]. channelId[{}]",
                    happenCount, publishConfig.getHappenCount(), channelId);
            return output;
        }

        long now = System.currentTimeMillis();

        // Integer division rounds the gap down to whole seconds. With a stored time of 0, the gap
        // is huge and always passes.
        long intervalSeconds = (now - lastPushTimeMap.get(key)) / 1000;
        if (intervalSeconds < publishConfig.getNotRepeatSecond()) {
            logger.debug("intervalSeconds[{}] < expect notRepeatSecond[{}]. channelId[{}]",
                    intervalSeconds, publishConfig.getNotRepeatSecond(), channelId);
            return output;
        }

        logger.debug(">>>>> business data is generated[{}]", channelId);

        // The push time is stored before publishing, so the next push for this key is held back
        // for notRepeatSecond from this moment.
        lastPushTimeMap.put(key, now);

        publish(HandlerResultCodeEnum.DataRecognize, output, publishConfig);
        publishRealtime(HandlerTypeEnum.dataRecognize,detailList);

        return  output;

    }

    /**
     * Creates missing state for the key and rebuilds the queue when allCount differs from its
     * capacity. The rebuild copies the entries from oldest to newest, so when the queue shrinks,
     * the newest ones survive: a full queue of 20 resized to 5 keeps its last 5 entries.
     * CircularFifoQueue rejects a capacity below 1, so allCount must be positive.
     */
    private void checkQueue(String key, DataRecognizeConfig config) {

        DataRecognizePublishConfig publishConfig = config.getPublishConfig();
        if (publishConfig == null) {
            return;
        }

        if (!lastPushTimeMap.containsKey(key)) {
            lastPushTimeMap.put(key, 0L);
        }

        if (!pushQueueMap.containsKey(key)) {//如果不包含key
            pushQueueMap.put(key, new CircularFifoQueue<>(20));//默认为20
        }
        CircularFifoQueue<Boolean> pushQueue = pushQueueMap.get(key);

        //allCount(记录最多条数) 修改后，队列重构一下
        if (publishConfig.getAllCount() != pushQueue.maxSize()) {
            CircularFifoQueue<Boolean> tempQueue = pushQueue;
            pushQueue = new CircularFifoQueue<>(publishConfig.getAllCount());
            Iterator<Boolean> it = tempQueue.iterator();
            while (it.hasNext()) {
                pushQueue.add(it.next());
            }
            pushQueueMap.put(key, pushQueue);
        }
    }


    private DataRecognizeObj getResult(BufferedImage image, String algorithmCode, String pictureClassCode, DataRecognizeParamConfig param) throws Exception {
        ParameterizedTypeReference<Result<DataRecognizeObj>> ptr = new ParameterizedTypeReference<Result<DataRecognizeObj>>() {};
        Result<DataRecognizeObj> result = modelService.process(image, HandlerEnum.dataRecognize.getTypeEnum().name(),
                algorithmCode, pictureClassCode, param, ptr);
        // A nonzero return code becomes an exception carrying the service's error text, which
        // handle turns into a terminated output. A null payload is passed through to handle's
        // empty check.
        if (result.getRc() != 0) {
            throw new Exception(result.getErr());
        }
        return result.getRet();
    }

    /**
     * Replaces the param's area list with one area per detection. Each area gets paramK 1 and
     * paramB 0, and its normalised points are scaled to pixels: on a 640x480 image, (0.5, 0.25)
     * becomes (320, 120).
     */
    private void fillParamAreaList(BufferedImage image,DataRecognizeParamConfig param,List<DetectionAreaDto> detectionList){
        int width = image.getWidth();
        int height = image.getHeight();
        param.setAreaList(detectionList.stream().map(a ->{
            ParamAreaConfig area=new ParamAreaConfig();
            area.setParamB(0D);
            area.setParamK(1D);
            area.setPointList(a.getPointList().stream().map(p -> new PointDto(p.getX() * width, p.getY() * height)).collect(Collectors.toList()));
            return  area;
        }).collect(Collectors.toList()));
    }

    private String getKeyOfChannelAndHandler(String channelId, String handlerId) {
        return channelId + "_" + handlerId;
    }

}
