/*
 * Lets an output expose the pieces cut from its image, each with its rectangle in the original.
 */
package com.valdanix.ai.commons.dto.handler.param;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.awt.image.BufferedImage;
import java.util.List;

/**
 * 切割图接口
 */
public interface Cut {
    List<CutImage> getCutList();

    /**
     * 切割图: 在原图中的位置和切出的图片
     */
    @Data
    @NoArgsConstructor
    class CutImage {
        private int x;
        private int y;
        private int w;
        private int h;
        /**
         * Excluded from JSON, so a serialized CutImage carries only its rectangle and imageId.
         */
        @JsonIgnore
        private BufferedImage image;
        private String imageId;

        /**
         * Leaves image and imageId null.
         */
        public CutImage(int x, int y, int w, int h) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }
    }
}
