/*
 * Adds the cropped image and its id to CapturedImage's frame accessors.
 */
package com.valdanix.ai.commons.dto.handler.param;

import java.awt.image.BufferedImage;

public interface Image  extends CapturedImage{
    public BufferedImage getImage();
    public String getImageId();


}
