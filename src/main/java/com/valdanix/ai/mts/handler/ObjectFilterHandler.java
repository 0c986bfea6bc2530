/*
 * Decides from per-frame object detection whether the handler tree's processing of a frame ends
 * with this node. handle parses the JSON config into the config field, crops the image to the
 * input box if one is given, and runs the prediction service. It then keeps the detections that
 * pass the process filter as the result list. The terminate flag comes from
 * objectMayExistsInGivenFrames, which counts consecutive non-matching frames per channel in a
 * shared cache. That method reads the config stored by handle, so it must run after the
 * assignment.
 */
package com.valdanix.ai.mts.handler;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdanix.ai.commons.dto.DetectedObj;
import com.valdanix.ai.commons.dto.HandlerDto;
import com.valdanix.ai.commons.dto.Result;
import com.valdanix.ai.commons.dto.handler.config.ObjectFilterConfig;
import com.valdanix.ai.commons.dto.handler.config.PredictConfig;
import com.valdanix.ai.commons.dto.handler.input.DetectionImageInput;
import com.valdanix.ai.commons.dto.handler.output.ObjectDetectionImageOutput;
import com.valdanix.ai.mts.enums.HandlerEnum;
import com.valdanix.ai.mts.handler.cache.ObjectFilterCache;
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

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.core.ParameterizedTypeReference;

/**
 * 目标过滤
 */
public class ObjectFilterHandler extends AbstractHandler<DetectionImageInput, ObjectDetectionImageOutput> {

    /**
     * This field is set on every handle call and read later in the same call by
     * objectMayExistsInGivenFrames.
     */
    private ObjectFilterConfig config;

    public static ObjectFilterCache objectFilterCache = SpringContextHolder.getBean(ObjectFilterCache.class);
    public static PredictServiceImpl modelService = SpringContextHolder.getBean(PredictServiceImpl.class);

    public ObjectFilterHandler(HandlerDto node, DetectionImageInput detectionImageInput, String config, HandlerScheduler handlerScheduler) {
        super(node, detectionImageInput, config, handlerScheduler);
    }

    /**
     * A missing or invalid config returns the output without a result list or a terminate flag.
     */
    @Override
    public ObjectDetectionImageOutput handle(DetectionImageInput in) {
        ObjectDetectionImageOutput output = new ObjectDetectionImageOutput();
        copyImageInfo(in, output);
        output.setAreaList(in.getDetectionList());
        config = JSON.parseObject(super.config, ObjectFilterConfig.class);
        if (config == null || !PredictResultUtil.isValidPredictConfig(config.getProcessFilterConfig())) {
            logger.warn("no config or not valid: {}", JSON.toJSONString(config));
            return output;
        }
        // 1. 截取图片
        if (in.getBox() != null) {
            BufferedImage image = ImageUtil.cut(in.getImage(), in.getBox());
            output.setImage(image);
            output.setCapturedBox(BoxUtil.getAdjustBoxByBox(in.getCapturedBox(), in.getBox()));
        }
        // 2. 调用识别服务
        String algorithmCode = getAlgorithmCode();
        String pictureClassCode = getPictureClassCode();
        // predictList stays null when the prediction call throws; getDataMap and the filtering
        // loop both treat null as no detections.
        List<DetectedObj> predictList = null;
        if (StringUtils.isNotBlank(algorithmCode)) {
            try {
                // The prediction runs on the output's image, the cut one when a box is given.
                predictList = getResult(output.getImage(), algorithmCode, pictureClassCode);
            } catch (Exception e) {
                String errMsg = "algorithmCode:%s, pictureClassCode:%s, exception:%s";
                errMsg = String.format(errMsg, algorithmCode, pictureClassCode, e.toString());
                logger.error(errMsg, e);
            }
            logger.debug("##### result is {}", JSON.toJSONString(predictList));
        } else {
            logger.debug("algorithmCode is blank, return empty predictList");
            predictList = Collections.emptyList();
        }
        // 3. 过滤算法高级配置
        Map<String, Double> dataMap = getDataMap(predictList);
        boolean matched = PredictResultUtil.match(config.getProcessFilterConfig(), dataMap);
        logger.debug("##### matched[{}]", matched);

        // 4. 结果
        Map<String, PredictConfig> matchConfigMap = config.getProcessFilterConfig().getConfigList().stream().collect(Collectors.toMap(PredictConfig::getCode, Function.identity(), (a, b) -> a));
        List<DetectedObj> matchList = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(predictList)) {
            for (DetectedObj item : predictList) {
                if (matched) {
                    // 进入下级的结果
                    PredictConfig predictCfg = matchConfigMap.get(item.getLabel());
                    if (predictCfg != null && item.getScore() >= predictCfg.getLowValue() && item.getScore() <= predictCfg.getHighValue()) {
                        matchList.add(item);
                    }
                }
            }
        }
        output.setResultList(matchList);
        output.setTerminate(objectMayExistsInGivenFrames(matched));
        return output;
    }

    // 【算法识别离线】 向模型识别服务发送识别信息，得到识别结果描述一个集合
    private List<DetectedObj> getResult(BufferedImage image, String algorithmCode, String pictureClassCode) throws Exception {
        ParameterizedTypeReference<Result<List<DetectedObj>>> ptr = new ParameterizedTypeReference<Result<List<DetectedObj>>>() {
        };
        Result<List<DetectedObj>> result = modelService.process(image, HandlerEnum.objectDetection.getTypeEnum().name(), algorithmCode, pictureClassCode, ptr);
        // A non-zero return code is thrown as an exception with the service's error text, which
        // handle logs before going on without detections.
        if (result.getRc() != 0) {
            throw new Exception(result.getErr());
        }
        return result.getRet();
    }

    // 【算法识别离线】得到处理后的数据结构
    private Map<String, Double> getDataMap(List<DetectedObj> dtoList) {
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
     * With notMatchCnt N above zero, a match clears the channel's counter and returns true. A miss
     * increments the counter and returns true until the count reaches N; then the counter is
     * cleared and false is returned. For example, with N=3, three misses in a row give true, true,
     * false, and a match in between starts the count again. When notMatchCnt is null or not
     * positive, the result is false and the cache is left alone.
     */
    private boolean objectMayExistsInGivenFrames(boolean matched) {
        if (config.getNotMatchCnt() != null && config.getNotMatchCnt() > 0) {
            // The counter key is the channel id, so all filter handlers on the same channel share
            // one count.
            String key = getObjectFilterKey();
            if (matched) {
                objectFilterCache.remove(key);
                logger.debug("##### objectFilterCache channelId[{}] cleaned", getChannelId());
            } else {
                Integer count = objectFilterCache.get(key);
                count = count == null ? 0 : count;
                count++;
                objectFilterCache.put(key, count);
                logger.debug("##### objectFilterCache channelId[{}] notMatchCnt[{}]", getChannelId(), count);
                if (count >= config.getNotMatchCnt()) {
                    objectFilterCache.remove(key);
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private String getObjectFilterKey() {
        return getChannelId();
    }

}
