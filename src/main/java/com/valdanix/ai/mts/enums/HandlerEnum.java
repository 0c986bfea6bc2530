/*
 * Maps each handler type to the handler class that implements it and to the input class that
 * handler takes. Each constant binds one HandlerTypeEnum value to an AbstractHandler subclass and
 * an Input subclass, and these stay fixed once the constant is built. The getters expose the three
 * values, and getByHandlerType goes the other way, from a type to its constant, by scanning
 * values() in declaration order.
 */
package com.valdanix.ai.mts.enums;

import com.valdanix.ai.commons.dto.handler.input.DetectionImageInput;
import com.valdanix.ai.commons.dto.handler.input.DetectionListImageInput;
import com.valdanix.ai.commons.dto.handler.input.ErrorImageInput;
import com.valdanix.ai.commons.dto.handler.input.ImageInput;
import com.valdanix.ai.commons.dto.handler.input.Input;
import com.valdanix.ai.commons.dto.handler.output.ObjectPositionImageOutput;
import com.valdanix.ai.commons.enums.HandlerTypeEnum;
import com.valdanix.ai.mts.handler.AbstractHandler;
import com.valdanix.ai.mts.handler.BeltDetectionHandler;
import com.valdanix.ai.mts.handler.BinarizeHandler;
import com.valdanix.ai.mts.handler.ClassifyModelHandler;
import com.valdanix.ai.mts.handler.ContoursDetectionHandler;
import com.valdanix.ai.mts.handler.DataRecognizeHandler;
import com.valdanix.ai.mts.handler.DivisionHandler;
import com.valdanix.ai.mts.handler.EarlyWarningHandler;
import com.valdanix.ai.mts.handler.EdgeDetectionHandler;
import com.valdanix.ai.mts.handler.FaceFeatureModelHandler;
import com.valdanix.ai.mts.handler.FaceRecognizeModelHandler;
import com.valdanix.ai.mts.handler.ForeignDetectionHandler;
import com.valdanix.ai.mts.handler.GrayscaleHandler;
import com.valdanix.ai.mts.handler.GridModelHandler;
import com.valdanix.ai.mts.handler.HumanPoseHandler;
import com.valdanix.ai.mts.handler.LinesDetectionHandler;
import com.valdanix.ai.mts.handler.MoveHandler;
import com.valdanix.ai.mts.handler.ObjectDetectionModelHandler;
import com.valdanix.ai.mts.handler.ObjectFilterHandler;
import com.valdanix.ai.mts.handler.ObjectLocationResetHandler;
import com.valdanix.ai.mts.handler.ObjectTrackingHandler;
import com.valdanix.ai.mts.handler.OcrDetectionHandler;
import com.valdanix.ai.mts.handler.PerspectiveTransformHandler;
import com.valdanix.ai.mts.handler.QualityHandler;
import com.valdanix.ai.mts.handler.SameHandler;

/**
 * @description: handler 映射
 **/
public enum HandlerEnum {

    /**
     * earlyWarning is the only constant whose input class is ErrorImageInput.
     */
    earlyWarning(HandlerTypeEnum.earlyWarning, EarlyWarningHandler.class, ErrorImageInput.class),

    division(HandlerTypeEnum.division, DivisionHandler.class, ImageInput.class),

    quality(HandlerTypeEnum.quality, QualityHandler.class, ImageInput.class),

    same(HandlerTypeEnum.same, SameHandler.class, ImageInput.class),

    move(HandlerTypeEnum.move, MoveHandler.class, ImageInput.class),

    classify(HandlerTypeEnum.classify, ClassifyModelHandler.class, DetectionImageInput.class),

    objectDetection(HandlerTypeEnum.objectDetection, ObjectDetectionModelHandler.class, DetectionImageInput.class),

    /**
     * An output class serves here as the input class; this compiles only because
     * ObjectPositionImageOutput is an Input subtype, as the Class<? extends Input> bound requires.
     */
    objectLocationReset(HandlerTypeEnum.objectLocationReset, ObjectLocationResetHandler.class, ObjectPositionImageOutput.class),

    faceFeature(HandlerTypeEnum.faceFeature, FaceFeatureModelHandler.class, ImageInput.class),

    grid(HandlerTypeEnum.grid, GridModelHandler.class, ImageInput.class),

    dataRecognize(HandlerTypeEnum.dataRecognize, DataRecognizeHandler.class, DetectionImageInput.class),

    grayscale(HandlerTypeEnum.grayscale, GrayscaleHandler.class, ImageInput.class),

    binarize(HandlerTypeEnum.binarize, BinarizeHandler.class, ImageInput.class),

    edgeDetection(HandlerTypeEnum.edgeDetection, EdgeDetectionHandler.class, ImageInput.class),

    linesDetection(HandlerTypeEnum.linesDetection, LinesDetectionHandler.class, ImageInput.class),

    /**
     * The type connectedComponents is handled by ContoursDetectionHandler, so the constant and
     * handler names differ; look the handler up through the constant, not by matching names.
     */
    connectedComponents(HandlerTypeEnum.connectedComponents, ContoursDetectionHandler.class, ImageInput.class),

    perspectiveTransform(HandlerTypeEnum.perspectiveTransform, PerspectiveTransformHandler.class, ImageInput.class),

    /**
     * beltDetection and foreignDetection are the only constants that take DetectionListImageInput.
     */
    beltDetection(HandlerTypeEnum.beltDetection, BeltDetectionHandler.class, DetectionListImageInput.class),

    foreignDetection(HandlerTypeEnum.foreignDetection, ForeignDetectionHandler.class, DetectionListImageInput.class),

    faceRecognize(HandlerTypeEnum.faceRecognize, FaceRecognizeModelHandler.class, DetectionImageInput.class),

    objectFilter(HandlerTypeEnum.objectFilter, ObjectFilterHandler.class, DetectionImageInput.class),

    humanPose(HandlerTypeEnum.humanPose, HumanPoseHandler.class, DetectionImageInput.class),

    objectTracking(HandlerTypeEnum.objectTracking, ObjectTrackingHandler.class, DetectionImageInput.class),

    ocrDetection(HandlerTypeEnum.ocrDetection, OcrDetectionHandler.class, DetectionImageInput.class),
    /**
     * This semicolon ends the constant list after the trailing comma, so new constants go above
     * it.
     */
    ;

    /**
     * The three fields have no setters and are assigned only in the constructor, so each
     * constant's mapping does not change after creation.
     */
    private HandlerTypeEnum typeEnum;

    private Class<? extends AbstractHandler> clazz;

    private Class<? extends Input> inputClass;

    HandlerEnum(HandlerTypeEnum typeEnum,
                Class<? extends AbstractHandler> clazz,
                Class<? extends Input> inputClass) {
        this.typeEnum = typeEnum;
        this.clazz = clazz;
        this.inputClass = inputClass;
    }

    public HandlerTypeEnum getTypeEnum() {
        return typeEnum;
    }

    public Class<? extends AbstractHandler> getClazz() {
        return clazz;
    }

    public Class<? extends Input> getInputClass() {
        return inputClass;
    }

    /**
     * Compares with == against each constant in declaration order and returns the first match, so
     * if two constants shared a type the earlier one would win. For example, HandlerTypeEnum.grid
     * is found at the tenth constant, after earlyWarning through faceFeature are checked.
     */
    public static HandlerEnum getByHandlerType(HandlerTypeEnum typeEnum) {
        for (HandlerEnum handlerEnum : HandlerEnum.values()) {
            if (typeEnum == handlerEnum.getTypeEnum()) {
                return handlerEnum;
            }
        }
        // Reached when no constant carries the given type, including a null argument; callers must
        // handle the null.
        return null;
    }

}
