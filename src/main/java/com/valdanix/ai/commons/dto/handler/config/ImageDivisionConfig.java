/*
 * Image division task configuration: named polygon regions, each typed as cut or detection and
 * linked to violation ids, plus one push setting exposed through IPublish.
 */
package com.valdanix.ai.commons.dto.handler.config;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;
import java.util.Map;

@Data
public class ImageDivisionConfig implements IHandlerConfig, IPublish{

    /**
     * Each key names one drawn region; its item's area uses the same point format as the grid area.
     */
    @ApiModelProperty("画的多个区域. 多边形区域表示为: x1,y1;x2,y2;x3,y3")
    private Map<String, ImageDivisionConfigItem> areaMap;

    @ApiModelProperty("推送间隔和推送方式")
    private PublishConfig publishConfig;

    @Data
    public static class ImageDivisionConfigItem {
        /**
         * Separate from the map key, and nothing here keeps the two equal.
         */
        private String key;

        @ApiModelProperty("区域类型, 见 DivisionTypeEnum")
        private Integer type;

        @ApiModelProperty("多边形区域: x1,y1;x2,y2;x3,y3")
        private String area;

        @ApiModelProperty("区域关联的违规id")
        private List<String> violationIds;
    }

    /**
     * 区域类型: 切图 / 检测区域
     */
    public enum DivisionTypeEnum {
        /**
         * Codes 1 and 2 are the values ImageDivisionConfigItem.type holds.
         */
        CUT(1), DETECTION(2);

        private final int code;

        DivisionTypeEnum(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
