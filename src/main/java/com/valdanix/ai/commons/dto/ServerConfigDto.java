/*
 * Response model listing each server with its bound video channels, alongside the channels bound
 * to no server and a bind flag.
 */
package com.valdanix.ai.commons.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
@ApiModel(description = "服务器绑定视频配置")
public class ServerConfigDto {

    @ApiModelProperty(value = "服务器配置信息", notes = "服务器列表配置信息")
    List<ServerVideoConfig> serverConfig;

    @ApiModelProperty(value = "未绑定视频信息", notes = "未绑定的视频信息")
    List<VedioConfigDto> noBindVideos;

    /**
     * Boxed Boolean, so it can be null as well as true or false.
     */
    @ApiModelProperty(value = "是否绑定", notes = "是否绑定视频通道标识")
    Boolean bind;

    /**
     * Nested static class, so it can be built without a ServerConfigDto instance.
     */
    @Data
    @ApiModel(description = "服务器配置")
    public static class ServerVideoConfig {

        private Integer id;

        private String name;

        private String mtsAddress;

        private String tssAddress;

        private String tenantId;

        List<VedioConfigDto> bindVideos;
    }
}
