/*
 * Carries a progress update for one video file's processing: which file and version it is for, the
 * total frame count, the frame reached so far and the resulting rate.
 */
package com.valdanix.ai.commons.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;

@Data
@ApiModel
public class VideoFileProcessUpdateDto implements Serializable {
    @ApiModelProperty("视频文件id")
    private String videoFileId;

    @ApiModelProperty("需处理版本")
    private Integer processVersion;

    @ApiModelProperty("总帧数")
    private Integer frameCount;

    @ApiModelProperty("已处理到帧数")
    private Integer frameFlag;

    /**
     * Nothing here derives this rate from frameFlag and frameCount, so each field is set on its
     * own, and a boxed field left unset stays null.
     */
    @ApiModelProperty("已处理进度")
    private Double processRate;
}
