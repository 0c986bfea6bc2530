/*
 * Lombok data holder implementing IHandlerConfig and IPublish that pairs a grayscale calculation
 * type with a PublishConfig; the nested enum maps integer codes to display labels.
 */
package com.valdanix.ai.commons.dto.handler.config;

import com.valdanix.ai.commons.dto.KeyValDto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.Getter;

import java.util.LinkedHashSet;
import java.util.Set;

@Data
public class GrayscaleConfig  implements IHandlerConfig, IPublish {

    @ApiModelProperty(value = "灰度化计算方式")
    private GrayscaleTypeEnum grayscaleType;

    @ApiModelProperty(value = "推送间隔和推送方式")
    private PublishConfig publishConfig;


    @Getter
    public enum GrayscaleTypeEnum {

        WEIGHTED_AVERAGE("加权平均", 1);

        private Integer code;

        private String val;

        /**
         * The label comes before the code here, the reverse of the field order.
         */
        GrayscaleTypeEnum(String val, int code) {
            this.val = val;
            this.code = code;
        }

        /**
         * Scans values() in order and returns the label of the first constant whose code equals
         * the argument, so getName(1) gives the weighted-average label and an unknown code gives
         * null.
         */
        public static String getName(int code) {
            for (GrayscaleTypeEnum m : GrayscaleTypeEnum.values()) {
                if (m.getCode() == code) {
                    return m.val;
                }
            }
            return null;
        }

        /**
         * A LinkedHashSet keeps declaration order, so callers get a KeyValDto with code and label
         * for each constant in enum order.
         */
        public static Set<KeyValDto> getSet() {
            Set<KeyValDto> set = new LinkedHashSet<>();
            for (GrayscaleTypeEnum m : GrayscaleTypeEnum.values()) {
                set.add(new KeyValDto(m.code, m.val));
            }
            return set;
        }
    }
}
