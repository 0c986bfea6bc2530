/*
 * Lists the ways frames are pulled from upstream sources: a direct stream, several platform routes
 * over HTTP or RTSP, file input, and a cloud-platform HTTP route. Each constant carries only a
 * descriptive label.
 */
package com.valdanix.ai.commons.enums;

/**
* 算法平台用来区别从上游数据平台截图的方式
*/
public enum CaptureTypeEnum {
    /**
     * 直接通过流方式连接
     */
    stream("流直连设备方式"),
    /**
     * 海康智能感知平台---通过http请求
     */
    platHttp("海康ISC平台通过http方式"),
    /**
     * 海康智能感知平台---通过rtsp流
     */
    platStream("海康ISC平台通过rtsp流方式"),
    /**
     * 海康智能感知平台---通过rtsp流, 取流地址用v1接口
     */
    platStreamV1("海康ISC平台通过rtsp流方式(v1)"),
    /**
     * 海康智能感知平台---通过rtsp流, 用JavaCV取流
     */
    platStreamJavaCV("海康ISC平台通过rtsp流方式(JavaCV)"),

    /**
     * 文件方式
     */
    file("通过文件方式"),

    /**
     * 萤石云平台---通过http请求
     */
    ysHttp("萤石云平台通过http方式")
    ;
    private String text;

    CaptureTypeEnum(String text){
        this.text = text;
    }
}
