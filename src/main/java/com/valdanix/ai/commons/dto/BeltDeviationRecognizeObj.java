package com.valdanix.ai.commons.dto;

import lombok.Data;

import java.util.List;

/**
 * @desc AI 算法 识别需要
 *
 */
@Data
public class BeltDeviationRecognizeObj {

    /**
     *传入的距离值集合
     *
     */
    private List<Double> dataValList ;
}
