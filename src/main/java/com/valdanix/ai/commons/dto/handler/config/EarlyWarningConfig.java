/*
 * Early-warning task configuration made of a per-error-type map of counting rules plus one push
 * setting. Lombok's generated getPublishConfig satisfies IPublish, so code holding an IPublish can
 * read the push target without knowing the task type.
 */
package com.valdanix.ai.commons.dto.handler.config;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Map;

/**
 * 预警任务的配置
 */
@Data
public class EarlyWarningConfig implements IHandlerConfig, IPublish{
    /**
     * Each error type maps to its own counting rule item.
     */
    @ApiModelProperty("异常推送")
    private Map<ErrorEnum, EarlyWarningConfigItem> errorConfigMap;

    @ApiModelProperty("推送间隔和推送方式")
    private PublishConfig publishConfig;

    public enum ErrorEnum{
        /** 取流异常*/
        CAPTURE_ERR("CAPTURE_ERR", "取流异常"),
        /** 黑屏*/
        BLACK_SCREEN("BLACK_SCREEN", "黑屏"),
        /** 白屏*/
        WHITE_SCREEN("WHITE_SCREEN", "白屏"),
        ;

        private String code;
        private String text;

        ErrorEnum(String code, String text){
            this.code = code;
            this.text = text;
            new EarlyWarningConfig();
        }



    }

    /**
     * Counting rule for one error type: a total count, an expected matched count and a judgment
     * threshold, all nullable Integers.
     */
    @Data
    public static class EarlyWarningConfigItem{
        @ApiModelProperty("总数量")
        private Integer totalCnt;
        @ApiModelProperty("期望匹配的数量")
        private Integer matchedCnt;
        @ApiModelProperty("判断阈值")
        private Integer threshold;
    }
}
