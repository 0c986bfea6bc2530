package com.valdanix.ai.commons.dto;

import lombok.Data;

import java.util.List;

/**
 * 数据识别结果对象
 */
@Data
public class DataRecognizeObj {
    /**
     * 识别数据值
     */
    private List<Double> dataValList;
}
