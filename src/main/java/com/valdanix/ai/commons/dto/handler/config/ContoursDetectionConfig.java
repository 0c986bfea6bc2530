/*
 * Contour-detection handler configuration that pairs contour-search options with push interval and
 * mode settings. The two nested enums give each constant a fixed descriptive label read through
 * getVal. FindContoursConfig holds the chosen enum values together with an x and y offset. Lombok
 * generates the accessors, equality and toString.
 */
package com.valdanix.ai.commons.dto.handler.config;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 轮廓设定
 *
 */
@Data
public class ContoursDetectionConfig implements IHandlerConfig, IPublish {
    @ApiModelProperty("查找轮廓配置")
    private FindContoursConfig findContoursConfig;
    @ApiModelProperty("推送间隔和推送方式")
    private PublishConfig publishConfig;






    /**
     * The implicitly private constructor sets each label once, and the enum has no setter, so
     * getVal always returns the constant's declared text.
     */
    public enum FindContoursModeEnum {
        RETR_EXTERNAL("只检索最外层的轮廓"),
        RETR_LIST("检索所有的轮廓，但不建立轮廓间的层次关系"),
        RETR_CCOMP("检测所有的轮廓，但只建立两个等级关系"),
        RETR_TREE("检测所有轮廓，所有轮廓建立一个等级树结构"),
        RETR_FLOODFILL("漫水填充"),
        ;
        private String val;
 public String getVal() {
            return val;
        }
        FindContoursModeEnum(String val){
            this.val = val;
        }
    }
    public enum FindContoursMethodEnum {
        CHAIN_APPROX_NONE("保存物体边界上所有连续的轮廓点"),
        CHAIN_APPROX_SIMPLE("仅保存轮廓的拐点信息"),
        /**
         * These two constants use their own names as labels instead of a description.
         */
        CHAIN_APPROX_TC89_L1("CHAIN_APPROX_TC89_L1"),
        CHAIN_APPROX_TC89_KCOS("CHAIN_APPROX_TC89_KCOS"),
        ;
        private String val;

        public String getVal() {
            return val;
        }
        FindContoursMethodEnum(String val){
            this.val = val;
        }
    }

    /**
     * Being static, this can be created without an enclosing ContoursDetectionConfig instance.
     */
    @Data
    public static class FindContoursConfig {
        @ApiModelProperty("检索轮廓的类型")
        FindContoursModeEnum mode;
        @ApiModelProperty("检索轮廓的方法")
        FindContoursMethodEnum method;
        @ApiModelProperty("x偏移")
        private Double offsetX;
        @ApiModelProperty("y偏移")
        private Double offsetY;
    }
}
