/*
 * Carries one belt conveyor's index, name and running status, with boxed Integers that stay null
 * when unset; Lombok @Data supplies accessors.
 */
package com.valdanix.ai.commons.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;

@Data
public class PlcStatusDto implements Serializable {
    @ApiModelProperty("皮带机编号")
    private Integer plcIndex ;

    @ApiModelProperty("皮带机名称")
    private String plcName;

    @ApiModelProperty("皮带机运行状态")
    private Integer status ;
}
