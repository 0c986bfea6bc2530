package com.valdanix.ai.mts.service;

import com.alibaba.fastjson.JSON;
import com.valdanix.ai.commons.dto.ModelRequestDto;
import com.valdanix.ai.commons.dto.Result;
import com.valdanix.ai.mts.config.PredictServiceConfig;
import com.valdanix.ai.util.image.ImageUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.ResolvableType;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * 识别服务
 */
@Service
public class PredictServiceImpl{
    private static final Logger log = LoggerFactory.getLogger(PredictServiceImpl.class);

    @Autowired
    private PredictServiceConfig config;
    @Autowired
    private RestTemplate restTemplate;

    /**
     * 预测分析图像
     * @param image 图像
     * @param handlerTypeCode 算法处理类型code
     * @param algorithmCode 算法code
     * @param pictureClassCode 图像代码
     * @param paramMap 额外参数
     * @param returnClass 返回类型
     * @param <T>
     * @return
     * @throws Exception
     */
    public <T> T process(BufferedImage image, String handlerTypeCode, String algorithmCode,
                         String pictureClassCode, Map<String, Object> paramMap, Class<T> returnClass) throws Exception {
        // T is erased at runtime, so the reference is built from returnClass: Result<returnClass>.
        ParameterizedTypeReference<Result<T>> ptr = ParameterizedTypeReference.forType(
                ResolvableType.forClassWithGenerics(Result.class, returnClass).getType());

        Result<T> result =  process(image, handlerTypeCode, algorithmCode, pictureClassCode, paramMap, ptr);
        // rc 0 means success; any other code surfaces err as an exception. A null body would throw
        // NullPointerException here.
        if(result.getRc() != 0){
            throw new Exception(result.getErr());
        }else{
            return result.getRet();
        }
    }

    /**
     * 预测分析图像
     * @param image 图像
     * @param handlerTypeCode 算法处理类型code
     * @param algorithmCode 算法code
     * @param pictureClassCode 图像代码
     * @param <T>
     * @return
     * @throws Exception
     */
    public <T> T process(BufferedImage image, String handlerTypeCode, String algorithmCode,
                         String pictureClassCode, ParameterizedTypeReference<T> ptr) throws Exception {
        // Passes null as the extra parameter; in multipart mode it is sent as the JSON text
        // "null".
        return process(image, handlerTypeCode, algorithmCode, pictureClassCode, null, ptr);
    }

    public static byte[] bufferedImageToByteArray(BufferedImage image) throws IOException{
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // ImageIO.write returns false without throwing when no JPEG writer accepts the image, for
        // example one with an alpha channel; that is thrown rather than an empty byte array.
        if (!ImageIO.write(image, "jpg", outputStream)) {
            throw new IOException("no jpg writer for image type " + image.getType());
        }
        return outputStream.toByteArray();
    }

    /**
     * 预测分析图像
     * @param image 图像
     * @param handlerTypeCode 算法处理类型code
     * @param algorithmCode 算法code
     * @param pictureClassCode 图像代码
     * @param param 额外参数
     * @param <T>
     * @return
     * @throws Exception
     */
    public <T> T process(BufferedImage image, String handlerTypeCode, String algorithmCode,
                         String pictureClassCode, Object param, ParameterizedTypeReference<T> ptr) throws Exception {

        long start = System.currentTimeMillis();

        ResponseEntity<T> responseEntity = null;
        // Two wire formats: a JSON body with the image Base64-encoded, or a multipart form with
        // raw JPEG bytes.
        if(config.getBase64()) {
            ModelRequestDto requestDto = new ModelRequestDto(ImageUtil.imageToBase64(image),
                    handlerTypeCode, algorithmCode, pictureClassCode, param);

            HttpEntity<ModelRequestDto> formEntity = new HttpEntity<>(requestDto);

            responseEntity = restTemplate.exchange(config.getUrl(), HttpMethod.POST, formEntity, ptr);
        }else{
            byte[] imageBytes =  bufferedImageToByteArray(image);

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.MULTIPART_FORM_DATA);

            MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
            body.add("handlerTypeCode", handlerTypeCode);
            body.add("algorithmCode", algorithmCode);
            body.add("pictureClassCode", pictureClassCode);
            body.add("param", JSON.toJSONString(param));
            // Overriding getFilename makes the part go out as a file upload; without a filename it
            // would be sent as a plain form field.
            body.add("image", new ByteArrayResource(imageBytes) {
                @Override
                public String getFilename() {
                    return "image.jpg";
                }
            });

            HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(body, headers);

            // Send request with POST method.
            responseEntity = restTemplate.exchange(config.getUrl(), HttpMethod.POST, requestEntity,
                    ptr);
        }

        log.info("predict image finished, algorithmCode[{}], pictureClassCode[{}], cost[{}ms]",
                algorithmCode, pictureClassCode, System.currentTimeMillis() - start);

        return responseEntity.getBody();
    }
}
