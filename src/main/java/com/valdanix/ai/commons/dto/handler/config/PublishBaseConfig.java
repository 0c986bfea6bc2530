/*
 * Lombok data bean for publish settings: two integer counts and a no-repeat window in seconds, all
 * nullable.
 */
package com.valdanix.ai.commons.dto.handler.config;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class PublishBaseConfig {

    @ApiModelProperty("统计次数")
    private Integer allCount;

    @ApiModelProperty("发生次数")
    private Integer happenCount;

    @ApiModelProperty("xx秒内不重复推送(针对所有推送类型)")
    private Integer notRepeatSecond;

}
