/*
 * Carries one captured frame and the cropped image cut from it, each with its own id and
 * stored-file id, along with the capture time and the Box that places the crop inside the frame.
 * The getters required by Image and CapturedImage are plain field reads. Every field is set only
 * through its setter with no checks, so any of them may be null until set.
 */
package com.valdanix.ai.commons.dto.handler.param;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.valdanix.ai.commons.dto.Box;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.awt.image.BufferedImage;

/**
* 摄像机基本接口模版
*/
@ToString
@EqualsAndHashCode
public abstract class AbstractImage implements Image{
    /**
     * 原始图
     */
    @JsonIgnore
    private BufferedImage capturedImage;

    /**
     * 原始图截取时间
     */
    private Long capturedImageTime;

    /**
     * 原始图Id
     */
    private String capturedImageId;

    /**
     * 原始图文件Id
     */
    private String capturedFileId;

    /**
     * 切割图
     */
    @JsonIgnore
    private BufferedImage image;

    /**
     * 切割图id
     */
    private String imageId;

    /**
     * 切割图文件Id
     */
    private String fileId;

    /**
     * 原图截取参数
     */
    private Box capturedBox;

    @Override
    public BufferedImage getCapturedImage() {
        return capturedImage;
    }

    public Long getCapturedImageTime() {
        return capturedImageTime;
    }

    @Override
    public String getCapturedImageId() {
        return capturedImageId;
    }

    public String getCapturedFileId() {
        return capturedFileId;
    }

    @Override
    public BufferedImage getImage() {
        return image;
    }

    @Override
    public String getImageId() {
        return imageId;
    }

    public String getFileId() {
        return fileId;
    }

    /**
     * Crop region within the captured frame; nothing here keeps it consistent with the image
     * field.
     */
    public Box getCapturedBox() {
        return capturedBox;
    }

    /**
     * Marking the setter as well as the field keeps Jackson from filling either image from JSON,
     * so serialized and deserialized instances carry only ids, time and box.
     */
    @JsonIgnore
    public void setCapturedImage(BufferedImage capturedImage) {
        this.capturedImage = capturedImage;
    }

    public void setCapturedImageTime(Long capturedImageTime) {
        this.capturedImageTime = capturedImageTime;
    }

    public void setCapturedImageId(String capturedImageId) {
        this.capturedImageId = capturedImageId;
    }

    public void setCapturedFileId(String capturedFileId) {
        this.capturedFileId = capturedFileId;
    }

    @JsonIgnore
    public void setImage(BufferedImage image) {
        this.image = image;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setCapturedBox(Box capturedBox) {
        this.capturedBox = capturedBox;
    }
}
