package com.valdanix.util.kafka;

import com.alibaba.fastjson.JSON;

/**
 * Stand-in for the maker's Kafka helper (its library is not served): message bodies as JSON.
 */
public final class Util {

    private Util() {
    }

    public static String pojo2String(Object data) {
        return data instanceof String ? (String) data : JSON.toJSONString(data);
    }
}
