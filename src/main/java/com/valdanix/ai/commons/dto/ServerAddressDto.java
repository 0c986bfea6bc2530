/*
 * Lombok data holder for two address strings, both null after the no-argument constructor.
 */
package com.valdanix.ai.commons.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @descritpion 服务器绑定算法时封装MTS, TSS所在的服务器地址
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ServerAddressDto {

    private String mtsAddress;

    private String tssAddress;
}
