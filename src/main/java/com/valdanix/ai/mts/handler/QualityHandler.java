/*
 * Applies a configured chain of image-quality steps to one image and publishes the final image.
 * handle runs the task list in order, each step taking the image the previous step produced, so
 * the config order is the processing order. Contour and the grey and colour depth conversions call
 * a remote service over HTTP with base64-encoded images. Binarisation and scaling run locally. A
 * failure anywhere in the chain terminates the output and skips publishing.
 */
package com.valdanix.ai.mts.handler;

import com.alibaba.fastjson.JSON;
import com.valdanix.ai.commons.dto.HandlerDto;
import com.valdanix.ai.commons.dto.Result;
import com.valdanix.ai.commons.dto.handler.config.ImageQualityConfig;
import com.valdanix.ai.commons.dto.handler.input.ImageInput;
import com.valdanix.ai.commons.dto.handler.output.ImageOutput;
import com.valdanix.ai.commons.enums.HandlerResultCodeEnum;
import com.valdanix.ai.mts.config.OpencvPyUrlConfig;
import com.valdanix.ai.mts.dto.py.DepthRequestDto;
import com.valdanix.ai.mts.dto.py.RequestDto;
import com.valdanix.ai.mts.scheduler.HandlerScheduler;
import com.valdanix.ai.mts.util.RestTemplateUtils;
import com.valdanix.ai.mts.util.SpringContextHolder;
import com.valdanix.ai.util.image.ImageUtil;
import com.valdanix.ai.util.image.TransImageUtil;

import java.awt.image.BufferedImage;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * 质量处理节点
 */
public class QualityHandler extends AbstractHandler<ImageInput, ImageOutput> {

    /**
     * Holds the remote service URLs. It is resolved once at class initialisation and shared by
     * every instance.
     */
    public static OpencvPyUrlConfig urlConfig = SpringContextHolder.getBean(OpencvPyUrlConfig.class);

    public QualityHandler(HandlerDto node, ImageInput input, String config, HandlerScheduler handlerScheduler){
        super(node, input, config, handlerScheduler);
    }

    @Override
    public ImageOutput handle(ImageInput in) {
        ImageOutput output = new ImageOutput();
        copyImageInfo(in, output);
        ImageQualityConfig config = JSON.parseObject(this.config, ImageQualityConfig.class);
        // A missing or empty task list leaves the input image info unchanged, with no publish and
        // no terminate.
        if(config == null || CollectionUtils.isEmpty(config.getTaskList())){
            logger.warn("no config");
            return output;
        }
        BufferedImage image = null;
        try {
            image = in.getImage();
            for(ImageQualityConfig.QualityTask task : config.getTaskList()){
                switch (task.getTask()){
                    case CONTOUR:
                        image = contour(image); break;
                    case COLOR:
                        image = depthConvert(image, task.getConfig()); break;
                    case SCALE:
                        image = scale(image, task.getConfig()); break;
                    // Unknown task kinds leave the current image as it is, and the chain
                    // continues.
                    default: break;
                }
            }
            output.setImage(image);
        } catch (Exception e) {
            logger.error(e.toString(), e);
            // An exception from any step, such as a service error or a missing level, throws away
            // the partial work: the image stays unset and the output is terminated.
            output.setTerminate(true);
            return output;
        }

        publish(HandlerResultCodeEnum.Quality, output, config.getPublishConfig());

        return output;
    }

    private BufferedImage contour(BufferedImage image) throws Exception {
        String url = urlConfig.getGetContour();

        // Posts the image as base64 and expects a Result whose ret is the processed image, also in
        // base64. A non-zero rc becomes an exception for handle to catch.
        HttpEntity<RequestDto> formEntity  = new HttpEntity<>(new RequestDto(ImageUtil.imageToBase64(image)));
        ParameterizedTypeReference<Result<String>> ptr = new ParameterizedTypeReference<Result<String>>() {
        };

        ResponseEntity<Result<String>> responseEntity = RestTemplateUtils.getInstance().exchange(url, HttpMethod.POST, formEntity, ptr);
        Result<String> result = responseEntity.getBody();
        if(result.getRc() != 0){
            throw new Exception(result.getErr());
        }
        String base64 = result.getRet();
        return ImageUtil.base64ToImage(base64);
    }

    private BufferedImage depthConvert(BufferedImage image, Map<String, Object> configMap) throws Exception {
        // Turning the generic map into JSON and parsing it back produces the typed Color config.
        ImageQualityConfig.Color color = JSON.parseObject(JSON.toJSONString(configMap), ImageQualityConfig.Color.class);
        BufferedImage result = null;
        switch (color.getColor()){
            case BLACK_WHITE:
                result = TransImageUtil.binaryImage(image); break;
            case GRAY:
                // The level is read through toString, so both a number and a numeric string work.
                // A missing level throws and terminates the output.
                result = depthConvert(urlConfig.getConvertToGray(), image, Integer.parseInt(color.getConfig().get("level").toString())); break;
            case COLOR:
                result = depthConvert(urlConfig.getConvert(), image, Integer.parseInt(color.getConfig().get("level").toString())); break;
            // Unrecognised colour modes return the image unchanged.
            default: result = image; break;
        }
        return result;
    }

    private BufferedImage depthConvert(String url, BufferedImage image, int level) throws Exception{
        // Shared by the grey and colour modes, which differ only in URL. The level is sent in the
        // request body together with the base64 image.
        HttpEntity<DepthRequestDto> formEntity  = new HttpEntity<>(new DepthRequestDto(ImageUtil.imageToBase64(image), level));
        ParameterizedTypeReference<Result<String>> ptr = new ParameterizedTypeReference<Result<String>>() {
        };

        ResponseEntity<Result<String>> responseEntity = RestTemplateUtils.getInstance().exchange(url, HttpMethod.POST, formEntity, ptr);
        Result<String> result = responseEntity.getBody();
        if(result.getRc() != 0){
            throw new Exception(result.getErr());
        }
        String base64 = result.getRet();
        return ImageUtil.base64ToImage(base64);
    }

    private BufferedImage scale(BufferedImage image, Map<String, Object> config) {
        // Both sizes are required keys. ImageUtil.adjustSize takes height before width, so
        // {height: 480, width: 640} passes 480 and then 640.
        int height = Integer.parseInt(config.get("height").toString());
        int width = Integer.parseInt(config.get("width").toString());
        return ImageUtil.adjustSize(image, height, width);
    }
}
