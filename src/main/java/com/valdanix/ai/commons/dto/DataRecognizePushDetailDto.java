/*
 * Holds the cached push details of a data-recognition handler, adding a list of formula result
 * entries to the inherited push fields; equals and hashCode also compare the superclass fields.
 */
package com.valdanix.ai.commons.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

/**
 * 数据识别推送详情
 */
@EqualsAndHashCode(callSuper = true)
@Data
@ApiModel(description = "数据识别处理器推送缓存详情")
public class DataRecognizePushDetailDto extends PushDetailDto {
    @ApiModelProperty("公式结果推送详情列表")
    private List<FormulaDto> formulaDtoList;

    /**
     * This is the only constructor, because an explicit one stops Lombok from adding a no-arg one.
     * It fills inherited fields only, so formulaDtoList stays null until it is set.
     */
    public DataRecognizePushDetailDto(String pushCode, String pictureClassCode, List<Double> formulaValList, Boolean showOnBoard, Boolean showOnChannel,String imageLabel) {
        this.pushCode = pushCode;
        this.pictureClassCode = pictureClassCode;
        this.formulaValList = formulaValList;
        this.showOnBoard = showOnBoard;
        this.showOnChannel=showOnChannel;
        this.imageLabel=imageLabel;
    }
}
