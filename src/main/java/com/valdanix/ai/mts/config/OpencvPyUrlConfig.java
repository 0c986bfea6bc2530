/*
 * Holds three endpoint addresses injected by @Value from url.tss keys: one contour key and two
 * color.depth conversion keys. Each is read through a getter.
 */
package com.valdanix.ai.mts.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class OpencvPyUrlConfig {

    @Value("${url.tss.contour.getContour}")
    private String getContour;

    @Value("${url.tss.color.depth.convertToGray}")
    private String convertToGray;

    @Value("${url.tss.color.depth.convert}")
    private String convert;

    /**
     * The field is itself named getContour, so its getter comes out as getGetContour.
     */
    public String getGetContour() {
        return getContour;
    }

    public String getConvertToGray() {
        return convertToGray;
    }

    public String getConvert() {
        return convert;
    }
}
