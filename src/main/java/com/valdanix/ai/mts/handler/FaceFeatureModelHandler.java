/*
 * Sends a frame to the remote prediction service for face feature recognition and publishes what
 * it finds. `handle` requires a config with a publish section, then `getResult` calls the shared
 * `PredictServiceImpl` with the faceFeature type, the handler's algorithm code and picture class
 * code. A non-zero return code becomes an exception, which `handle` turns into terminate.
 * Otherwise the detected objects go into the output's result list and are published under the
 * FaceFeature result code.
 */
package com.valdanix.ai.mts.handler;

import com.alibaba.fastjson.JSON;
import com.valdanix.ai.commons.dto.DetectedObj;
import com.valdanix.ai.commons.dto.HandlerDto;
import com.valdanix.ai.commons.dto.Result;
import com.valdanix.ai.commons.dto.handler.config.FaceFeatureConfig;
import com.valdanix.ai.commons.dto.handler.input.ImageInput;
import com.valdanix.ai.commons.dto.handler.output.FaceFeatureImageOutput;
import com.valdanix.ai.commons.enums.HandlerResultCodeEnum;
import com.valdanix.ai.mts.enums.HandlerEnum;
import com.valdanix.ai.mts.scheduler.HandlerScheduler;
import com.valdanix.ai.mts.service.PredictServiceImpl;
import com.valdanix.ai.mts.util.SpringContextHolder;

import java.awt.image.BufferedImage;
import java.util.List;

import org.springframework.core.ParameterizedTypeReference;

public class FaceFeatureModelHandler extends AbstractHandler<ImageInput, FaceFeatureImageOutput> implements IModelHandler {
    /**
     * Resolved from the Spring context when the class is initialised and shared by all instances.
     */
    public static PredictServiceImpl modelService = SpringContextHolder.getBean(PredictServiceImpl.class);

    public FaceFeatureModelHandler(HandlerDto node, ImageInput in, String config, HandlerScheduler handlerScheduler) {
        super(node, in, config, handlerScheduler);
    }

    @Override
    public FaceFeatureImageOutput handle(ImageInput in) {
        FaceFeatureImageOutput output = new FaceFeatureImageOutput();
        copyImageInfo(in, output);

        FaceFeatureConfig config = JSON.parseObject(this.config, FaceFeatureConfig.class);
        // A config without a publish section is treated like a missing one: the output comes back
        // empty and is not terminated.
        if (config==null || config.getPublishConfig()==null) {
            logger.warn("no config or not valid: {}", JSON.toJSONString(config));
            return output;
        }

        String algorithmCode = getAlgorithmCode();
        String pictureClassCode = getPictureClassCode();
        // 识别
        List<DetectedObj> resultDtoList = null;
        try {
            resultDtoList = getResult(in.getImage(), algorithmCode, pictureClassCode);
        } catch (Exception e) {
            // Both codes go into the log message so the failing model call can be identified.
            String errMsg = "algorithmCode:%s, pictureClassCode:%s, exception:%s";
            errMsg = String.format(errMsg, algorithmCode, pictureClassCode, e.toString());
            logger.error(errMsg, e);
            // 异常后直接不处理
            output.setTerminate(true);
            return output;
        }

        logger.debug("##### result is {}}", JSON.toJSONString(resultDtoList));

        output.setResultList(resultDtoList);
        publish(HandlerResultCodeEnum.FaceFeature, output, config.getPublishConfig());

        return output;
    }
    

    private List<DetectedObj> getResult(BufferedImage image, String algorithmCode, String pictureClassCode) throws Exception {
        // The anonymous subclass keeps the full generic type at runtime, so the service can turn
        // its reply into `Result<List<DetectedObj>>`.
        ParameterizedTypeReference<Result<List<DetectedObj>>> ptr = new ParameterizedTypeReference<Result<List<DetectedObj>>>() {};
        Result<List<DetectedObj>> result = modelService.process(image, HandlerEnum.faceFeature.getTypeEnum().name(), algorithmCode, pictureClassCode, ptr);
        // Only return code 0 counts as success; any other code is rethrown with the service's
        // error text and caught in `handle`.
        if (result.getRc() != 0) {
            throw new Exception(result.getErr());
        }
        return result.getRet();
    }
}
