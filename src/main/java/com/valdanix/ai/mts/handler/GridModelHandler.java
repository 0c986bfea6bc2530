/*
 * Sends an image to the grid model, gets a count per label, and judges the counts with three
 * filter configs. The process filter decides whether the chain goes on and which items go into the
 * result list. The publish filter decides which items are published. The artificial filter decides
 * whether the whole unfiltered list goes to manual review. PredictResultUtil.match tests each
 * filter config against a map from label to count.
 */
package com.valdanix.ai.mts.handler;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdanix.ai.commons.dto.GridResultDto;
import com.valdanix.ai.commons.dto.HandlerDto;
import com.valdanix.ai.commons.dto.Result;
import com.valdanix.ai.commons.dto.handler.config.GridConfig;
import com.valdanix.ai.commons.dto.handler.config.PredictConfig;
import com.valdanix.ai.commons.dto.handler.input.ImageInput;
import com.valdanix.ai.commons.dto.handler.output.GridImageOutput;
import com.valdanix.ai.commons.enums.HandlerResultCodeEnum;
import com.valdanix.ai.mts.enums.HandlerEnum;
import com.valdanix.ai.mts.scheduler.HandlerScheduler;
import com.valdanix.ai.mts.service.PredictServiceImpl;
import com.valdanix.ai.mts.util.PredictResultUtil;
import com.valdanix.ai.mts.util.SpringContextHolder;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.core.ParameterizedTypeReference;

/**
 * 网格比率
 */
public class GridModelHandler extends AbstractHandler<ImageInput, GridImageOutput> implements IModelHandler {
    public static PredictServiceImpl modelService = SpringContextHolder.getBean(PredictServiceImpl.class);

    public GridModelHandler(HandlerDto node, ImageInput input, String config, HandlerScheduler handlerScheduler) {
        super(node, input, config, handlerScheduler);
    }

    @Override
    public GridImageOutput handle(ImageInput in) {
        GridImageOutput output = new GridImageOutput();

        copyImageInfo(in, output);

        // 解析配置
        GridConfig config = JSON.parseObject(this.config, GridConfig.class);
        // Only the process filter is validated here. The publish filter config and its config list
        // are still dereferenced further down, so they must be present too.
        if (config == null || !PredictResultUtil.isValidPredictConfig(config.getProcessFilterConfig())) {
            logger.warn("no config or not valid: {}", JSON.toJSONString(config));

            return output;
        }

        String algorithmCode = getAlgorithmCode();
        String pictureClassCode = getPictureClassCode();

        List<GridResultDto> predictList = null;
        try {
            predictList = getResult(in.getImage(), algorithmCode, pictureClassCode, config);
        } catch (Exception e) {
            String errMsg = "algorithmCode:%s, pictureClassCode:%s, exception:%s";
            errMsg = String.format(errMsg, algorithmCode, pictureClassCode, e.toString());
            logger.error(errMsg, e);

            // A failed model call stops the chain, and nothing is published.
            output.setTerminate(true);

            return output;
        }
        logger.debug("##### result is {}}",JSON.toJSONString(predictList));

        // Each label maps to its count as a double. A duplicate label keeps the last count, so
        // {a,3} then {a,5} gives a=5.0.
        Map<String, Double> dataMap = getDataMap(predictList);
        boolean matched = PredictResultUtil.match(config.getProcessFilterConfig(), dataMap);
        logger.debug("##### matched[{}]", matched);

        // When the process filter does not match, later handlers are stopped.
        output.setTerminate(!matched);

        // 判断过滤发布
        boolean pubMatched = PredictResultUtil.match(config.getPublishFilterConfig(), dataMap);
        logger.debug("##### pubMatched[{}]", pubMatched);

        // The merge function keeps the first config for a duplicated code, so toMap does not throw
        // on duplicates.
        Map<String, PredictConfig> matchConfigMap = config.getProcessFilterConfig().getConfigList().stream()
                .collect(Collectors.toMap(PredictConfig::getCode, Function.identity(), (a, b) -> a));
        Map<String, PredictConfig> pubConfigMap = config.getPublishFilterConfig().getConfigList().stream()
                .collect(Collectors.toMap(PredictConfig::getCode, Function.identity(), (a, b) -> a));
        List<GridResultDto> matchList = Lists.newArrayList();
        List<GridResultDto> pubList = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(predictList)) {
            for (GridResultDto item : predictList) {
                // Items are filtered only when the whole-map match passed. An item is kept when
                // its label has a config and its count lies in the closed range from low to high,
                // so with low 2 and high 5 a count of 5 is kept and 6 is dropped.
                if (matched) {
                    PredictConfig predictCfg = matchConfigMap.get(item.getLabel());
                    if (predictCfg != null && item.getCount().intValue() >= predictCfg.getLowValue() && item.getCount().intValue() <= predictCfg.getHighValue()) {
                        matchList.add(item);
                    }
                }
                if (pubMatched) {
                    PredictConfig predictCfg = pubConfigMap.get(item.getLabel());
                    if (predictCfg != null && item.getCount().intValue() >= predictCfg.getLowValue() && item.getCount().intValue() <= predictCfg.getHighValue()) {
                        pubList.add(item);
                    }
                }
            }
        }
        output.setResultList(matchList);

        // 过滤结果发布
        if (CollectionUtils.isNotEmpty(pubList)) {
            // Publishing happens only when at least one item passed the publish filter.
            publish(HandlerResultCodeEnum.Grid, getOutput(output, pubList), config.getPublishConfig());
        }

        // 人工筛选发布
        boolean artificialMatched = PredictResultUtil.match(config.getArtificialFilterConfig(), dataMap);
        logger.debug("##### artificialMatched[{}]", artificialMatched);
        if (artificialMatched) {
            // Manual review gets the full prediction list, which may be null, not the filtered
            // lists.
            publish2Artificial(HandlerResultCodeEnum.Grid, getOutput(output, predictList), config.getArtificialPublishConfig());
        }

        return output;
    }

    /**
     * The whole GridConfig is sent along with the image, and a nonzero rc becomes an exception.
     */
    private List<GridResultDto> getResult(BufferedImage image, String algorithmCode, String pictureClassCode,
                                          GridConfig config) throws Exception {
        ParameterizedTypeReference<Result<List<GridResultDto>>> ptr = new ParameterizedTypeReference<Result<List<GridResultDto>>>() {};

        Result<List<GridResultDto>> result = modelService.process(image, HandlerEnum.grid.getTypeEnum().name(),
                algorithmCode, pictureClassCode, config, ptr);

        if (result.getRc() != 0) {
            throw new Exception(result.getErr());
        }

        return result.getRet();
    }

    private Map<String, Double> getDataMap(List<GridResultDto> dtoList) {
        Map<String, Double> map = Maps.newHashMap();

        if (CollectionUtils.isNotEmpty(dtoList)) {
            for (int i = 0; i < dtoList.size(); i++) {
                GridResultDto dto = dtoList.get(i);
                map.put(dto.getLabel(), dto.getCount().doubleValue());
            }
        }

        return map;
    }

    /**
     * Builds a separate object for publishing that holds the captured image info, the image and
     * the given list. Terminate and other fields are not copied.
     */
    private GridImageOutput getOutput(GridImageOutput in, List<GridResultDto> dataList) {
        GridImageOutput output = new GridImageOutput();

        output.setCapturedImage(in.getCapturedImage());
        output.setCapturedImageTime(in.getCapturedImageTime());
        output.setCapturedImageId(in.getCapturedImageId());

        output.setImage(in.getImage());

        output.setResultList(dataList);

        return output;
    }
}
