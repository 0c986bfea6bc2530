/*
 * Builds the message for a handler result and delivers it to HTTP endpoints and a queue topic,
 * plus two training outlets. The channel-level publish turns the publish config into Kafka and
 * HTTP flags, builds the dto from the channel's cached config, and passes it to the dto-level
 * publish. The dto-level publish first asks HandlerRePublishServiceImpl.getFileId to upload the
 * image and sends only if that returns true. The dto-level publish is also the entry point for
 * replay from the retry store. publish2Train reuses the upload step on a configured topic, while
 * publish2TrainingCenter posts the base64 image straight to a configured URL, with no upload and
 * no retry.
 */
package com.valdanix.ai.mts.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.support.spring.PropertyPreFilters;
import com.valdanix.ai.commons.dto.HandlerResultPublishDto;
import com.valdanix.ai.commons.dto.PictureClassDto;
import com.valdanix.ai.commons.dto.RestResultDto;
import com.valdanix.ai.commons.dto.handler.config.PublishConfig;
import com.valdanix.ai.commons.dto.handler.output.ImageOutput;
import com.valdanix.ai.commons.enums.HandlerResultCodeEnum;
import com.valdanix.ai.mts.cache.VideoConfigCache;
import com.valdanix.ai.mts.config.TrainHandlerConfig;
import com.valdanix.ai.mts.enums.PublishTypeEnum;
import com.valdanix.ai.mts.util.RestTemplateUtils;
import com.valdanix.ai.util.image.ImageUtil;
import org.apache.commons.lang3.StringUtils;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
public class HandlerResultPublishServiceImpl {

    private static final Logger log = LoggerFactory.getLogger(HandlerResultPublishServiceImpl.class);

    @Autowired
    private IPublishService publishService;

    /**
     * Injected directly here, while the other service receives this one lazily, which lets the two
     * depend on each other.
     */
    @Autowired
    private HandlerRePublishServiceImpl rePublishService;

    @Autowired
    private TrainHandlerConfig trainHandlerConfig;

    @Autowired
    private VideoConfigCache videoConfigCache;

    @Autowired
    private IVideoChannelService videoChannelService;

    /**
     * Entry point for a fresh result. Exceptions are logged and swallowed, so a failed publish
     * never reaches the caller.
     */
    public void publish(String channelId, HandlerResultCodeEnum msgCode, PictureClassDto pictureClassDto,
                        Object data, PublishConfig publishConfig, boolean notUploadImage) {
        try {
            String pictureClassCode = pictureClassDto == null ? null : pictureClassDto.getCode();
            log.info(">>>>> publish begin, channelId[{}] msgCode[{}] pictureClassCode[{}]", channelId, msgCode, pictureClassCode);

            // A null flag counts as off. HTTP also needs a non-empty URL list, so enableHttp set
            // with no URLs is treated as disabled.
            boolean enableKafka = (publishConfig.getEnableKafka() != null && publishConfig.getEnableKafka()); //kafka开启
            boolean enableHttp = (publishConfig.getEnableHttp() != null && publishConfig.getEnableHttp()
                    && CollectionUtils.isNotEmpty(publishConfig.getHttpUrlList())); //http开启

            // When both outputs are off, nothing is built and no image is uploaded.
            if (!enableKafka && !enableHttp) {
                return;
            }

            HandlerResultPublishDto dto = getPublishedData(channelId, msgCode, pictureClassDto, data);


            if (enableHttp) {
                /**
                 * 推送具体http任务
                 */
                dto.setHttpUrlList(publishConfig.getHttpUrlList());
            }

            // skipRepublish is false, so an image upload failure here is stored for retry.
            publish(dto, enableKafka, enableHttp, false, notUploadImage);


        } catch (Exception e) {
            log.error(e.toString(), e);
        }

    }

    /**
     * time is set to now here; getFileId later replaces it with the capture time when data is an
     * ImageOutput.
     */
    private HandlerResultPublishDto getPublishedData(String channelId, HandlerResultCodeEnum msgCode,
                                                     PictureClassDto pictureClassDto, Object data) {
        /**
         * 构建HandlerResultPublishDto
         */
        HandlerResultPublishDto dto = new HandlerResultPublishDto();
        dto.setTime(System.currentTimeMillis());
        dto.setChannelId(channelId);
        dto.setMsgCode(msgCode.name());
        dto.setPictureClass(pictureClassDto);
        dto.setData(data);

        // The channel config is loaded from the service on the first miss and cached.
        if (videoConfigCache.get(channelId) == null) {
            // Filled on a miss so the tenant lookup below reads the channel's config.
            videoConfigCache.put(channelId, videoChannelService.getByChannelId(channelId));
        }
        dto.setTenantId(VideoConfigCache.getVideoTenantId(channelId));
        // Checked again so channelNum is read only when a config is present; otherwise it stays
        // unset.
        if (videoConfigCache.get(channelId) != null) {
            dto.setChannelNum(videoConfigCache.get(channelId).getChannelNum());
        }
        return dto;
    }


    /**
     * handler result publish。kafka、http端，需要保持通讯数据协议统一。
     */
    public void publish(HandlerResultPublishDto dto, boolean enableKafka, boolean enableHttp,
                        boolean skipRepublish, boolean notUploadImage) {

        // Must run before any send. It uploads the image and sets fileId, time and box on dto, and
        // on a live-path failure it stores the dto for retry.
        if (rePublishService.getFileId(dto, PublishTypeEnum.defaultType, enableKafka, enableHttp, skipRepublish, notUploadImage) == false) {
            // 图片上传失败，取消推送。
            log.debug("publish cancelled. Image upload failed, channelId[{}], msgCode[{}]", dto.getChannelId(), dto.getMsgCode());
            return;
        }
        //http 推送
        if (enableHttp) {
            // HTTP goes first, while dto still carries the base64 image.
            publish2Http(dto.getHttpUrlList(), dto);
        }

        /**
         * kafka 推送
         */
        if (enableKafka) {
            // The image is cleared before the queue push, so the queue message carries only the
            // fileId; this is why HTTP has to be sent first.
            dto.setImage(null);
            publish2Kafka(dto.getChannelId(), dto);
        }

    }

    private void publish2Kafka(String channelId, HandlerResultPublishDto dto) {
        // Fixed topic for every channel; the channelId passed along with it is the data producer.
        String topic = "AI_HANDLER_RESULT";
        publishService.pushToQueue(dto, channelId, topic);
        log.debug("publish2Kafka, channelId[{}] topic[{}]", channelId, topic);
    }

    /**
     * Each URL is posted on its own, and a failure is logged before the loop moves on, so one
     * endpoint cannot stop the others.
     */
    private void publish2Http(List<String> httpUrlList, HandlerResultPublishDto dto) {

        /**
         * respose result 的反序列化
         */
        ParameterizedTypeReference<RestResultDto<?>> ptr = new ParameterizedTypeReference<RestResultDto<?>>() {
        };

        for (String url : httpUrlList) {

            try {
                RestResultDto<?> resultDto = invokeHttp(url, dto, ptr);

                // A null body counts as a failure, the same as RESULT_FAIL.
                if (resultDto == null || RestResultDto.RESULT_FAIL.equals(resultDto.getResult())) {
                    log.error("exception on http invoked. {}", JSON.toJSONString(resultDto));

                } else {
                    log.debug("publish2Http, result is successful. {}", JSON.toJSONString(url));
                }
            } catch (Exception e) {
                //特别不能影响正常流程
                log.error(url + "." + e.toString(), e);
            }
        }
    }

    /**
     * 所有http 请求，都以post请求处理
     *
     * @param <T>  返回体 泛型
     */
    private <T> T invokeHttp(String url, Object data, ParameterizedTypeReference<T> ptr) {

        // data becomes the POST body. Exceptions from the exchange are not caught here and reach
        // the caller's catch.
        HttpEntity<Object> formEntity = new HttpEntity(data);
        ResponseEntity<T> responseEntity = RestTemplateUtils.getInstance().exchange(url, HttpMethod.POST, formEntity, ptr);

        // Null when the reply has no body; callers treat that as a failure.
        return responseEntity.getBody();
    }

    /**
     * The dto, and with it the channel config lookup, is built before the config check. Sending
     * needs alwaysPublish true and a non-blank topic.
     */
    public void publish2Train(String channelId, HandlerResultCodeEnum msgCode, PictureClassDto pictureClassDto, Object data) {
        HandlerResultPublishDto dto = getPublishedData(channelId, msgCode, pictureClassDto, data);

        if (!(trainHandlerConfig.getAlwaysPublish() != null && trainHandlerConfig.getAlwaysPublish()
                && !StringUtils.isBlank(trainHandlerConfig.getTopic()))) {
            return;
        }

        // Uses the train type with both output flags false. A failed upload only cancels the send,
        // because getFileId never stores train publishes for retry.
        if (rePublishService.getFileId(dto, PublishTypeEnum.train, false, false, false, false) == false) {
            // 图片上传失败，取消推送。
            return;
        }

        /**
         * kafka 推送
         */
        dto.setImage(null);
        // The base64 image was cleared just before, so only the fileId goes on the topic.
        publish2Train(channelId, dto);

    }

    private void publish2Train(String channelId, HandlerResultPublishDto dto) {
        String topic = trainHandlerConfig.getTopic();
        publishService.pushToQueue(dto, channelId, topic);
        log.debug("publish2Kafka, channelId[{}] topic[{}]", channelId, topic);
    }

    /**
     * Needs alwaysPublish and a non-blank URL, and only ImageOutput data that has an original
     * image. That image is sent as base64 in the POST body, with no upload and no retry.
     */
    public void publish2TrainingCenter(String channelId, HandlerResultCodeEnum msgCode,
                                       PictureClassDto pictureClassDto, Object data) {

        if (!(trainHandlerConfig.getAlwaysPublish() != null && trainHandlerConfig.getAlwaysPublish()
                && !StringUtils.isBlank(trainHandlerConfig.getUrl()))) {
            return;
        }
        /**
         * 图片判断、抽离
         */
        if (!(data instanceof ImageOutput)) {
            log.debug("publish2TrainingCenter, channelId[{}], cancelled. no image", channelId);
            return;
        }

        HandlerResultPublishDto dto = getPublishedData(channelId, msgCode, pictureClassDto, data);

        String[] excludeProperties = {"capturedImage", "image"};
        PropertyPreFilters.MySimplePropertyPreFilter excludeFilter = new PropertyPreFilters()
                .addFilter().addExcludes(excludeProperties);
        // Same exclusion as in getFileId: dto carries a copy of data without raw images, while out
        // below still reads them from the original object.
        dto.setData(JSON.parseObject(JSON.toJSONString(data,
                excludeFilter, new SerializerFeature[]{}), data.getClass()));

        ImageOutput out = (ImageOutput) data;

        // Only the original image is used here, so a result that has only a captured image is
        // dropped.
        if (out.getImage() == null) {
            log.debug("publish2TrainingCenter, channelId[{}], failed. field image[null]", channelId);
            return;
        }
        dto.setImage(ImageUtil.imageToBase64(out.getImage()));


        // Every failure from here on is logged at debug and never thrown.
        try {

            /**
             * respose result 的反序列化
             */
            ParameterizedTypeReference<RestResultDto<?>> ptr = new ParameterizedTypeReference<RestResultDto<?>>() {
            };
            RestResultDto<?> resultDto = invokeHttp(trainHandlerConfig.getUrl(), dto, ptr);

            if (resultDto == null || RestResultDto.RESULT_FAIL.equals(resultDto.getResult())) {
                log.debug("publish2TrainingCenter, channelId[{}], failed. exception on http invoked. {}",
                        channelId, JSON.toJSONString(resultDto));

            } else {
                log.debug("publish2TrainingCenter, channelId[{}], success.  {}",
                        channelId, JSON.toJSONString(resultDto));
            }

        } catch (Exception e) {
            //特别不能影响正常流程
            log.debug("publish2TrainingCenter, channelId[{}], failed. exception on http invoked. {}", channelId, e.toString());
        }

    }


}
