/*
 * Holds one alarm entry of a push cache: alarm code, picture class, label, pushed value, formula
 * results and display flags. Lombok @Data adds accessors, equals, hashCode and toString, but
 * because explicit constructors are declared it generates no constructor of its own.
 */
package com.valdanix.ai.commons.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

@ApiModel(description = "推送缓存详情")
@Data
public class PushDetailDto implements Serializable {

    @ApiModelProperty("推送报警码")
    String pushCode;

    @ApiModelProperty("图片类别码")
    String pictureClassCode;

    @ApiModelProperty("图片标签")
    String imageLabel;

    @ApiModelProperty("推送数值(识别值/置信率)")
    Double pushVal;

    @ApiModelProperty("公式计算列表")
    List<Double> formulaValList;

    @ApiModelProperty("看板展示")
    Boolean showOnBoard;

    @ApiModelProperty("通道展示")
    Boolean showOnChannel;

    /**
     * Parameter order differs from field order, with imageLabel last; formulaValList is not set
     * here and stays null.
     */
    public PushDetailDto(String pushCode, String pictureClassCode, Double pushVal, Boolean showOnBoard, Boolean showOnChannel, String imageLabel) {
        this.pushCode = pushCode;
        this.pictureClassCode = pictureClassCode;
        this.pushVal = pushVal;
        this.showOnBoard = showOnBoard;
        this.showOnChannel = showOnChannel;
        this.imageLabel = imageLabel;
    }

    public PushDetailDto() {
    }
}
