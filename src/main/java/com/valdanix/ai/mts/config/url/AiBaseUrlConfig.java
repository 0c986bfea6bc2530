/*
 * Groups the endpoint addresses under url.ai.base into nested objects, one per field. Each field
 * name becomes a sub-prefix, so alarm binds from url.ai.base.alarm. Lombok's @Data supplies the
 * setters the binder uses to fill each one.
 */
package com.valdanix.ai.mts.config.url;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "url.ai.base")
@Data
public class AiBaseUrlConfig {

    private VideFileProcessConfig videoFile;

    private VideoChannelConfig channel;

    private VideoChannelDebugConfig channelDebug;

    private AlgorithmUrlConfig algorithm;

    private HandlerUrlConfig handler;

    private HandlerTreeUrlConfig handlerTree;

    private HandlerTypeUrlConfig handlerType;

    private PictureClassUrlConfig pictureClass;

    private TenantUrlConfig tenant;

    private ModelUrlConfig model;

    private AlarmProcessUrlConfig alarm;

    private HandlerResultUrlConfig handlerResult;

    private ViolationUrlConfig violation;

    private EventUrlConfig event;

}
