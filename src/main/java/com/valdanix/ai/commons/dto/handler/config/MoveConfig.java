/*
 * Holds the settings for one handler that compares frames. Each ConfigItem describes one
 * condition: a frame-change threshold, which earlier frame to compare against, and how many
 * comparisons must match. A PublishConfig says where results go. The class is plain data behind
 * the IHandlerConfig and IPublish interfaces. Lombok @Data still generates equals, hashCode and
 * toString, but skips the accessors already written by hand.
 */
package com.valdanix.ai.commons.dto.handler.config;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * @Description 移动侦测配置
 * <p>
 */

@Data
public class MoveConfig implements IHandlerConfig, IPublish {

    /**
     * moveConfig and staticConfig use the same ConfigItem type, so each condition carries its own
     * threshold and comparison window, set independently of the other.
     */
    @ApiModelProperty("动的配置")
    private ConfigItem moveConfig;

    @ApiModelProperty(value = "静的配置")
    private ConfigItem staticConfig;

    private PublishConfig publishConfig;

    public ConfigItem getMoveConfig() {
        return moveConfig;
    }

    public ConfigItem getStaticConfig() {
        return staticConfig;
    }

    /**
     * Implements IPublish, so callers that only see that interface reach the publish target
     * through this getter.
     */
    @Override
    public PublishConfig getPublishConfig() {
        return publishConfig;
    }

    public void setMoveConfig(ConfigItem moveConfig) {
        this.moveConfig = moveConfig;
    }

    public void setStaticConfig(ConfigItem staticConfig) {
        this.staticConfig = staticConfig;
    }

    public void setPublishConfig(PublishConfig publishConfig) {
        this.publishConfig = publishConfig;
    }

    /**
     * Every field is a boxed Integer, so an unset value stays null; nothing in this class supplies
     * a default or checks a range.
     */
    @Data
    public static class ConfigItem {
        @ApiModelProperty("期望的帧变化率")
        private Integer threshold;

        /**
         * For example, comparedIndex 3 compares the current frame at index 0 with the frame at
         * index -3, three frames back.
         */
        @ApiModelProperty("指定当前帧 和 前面哪一帧比较. 是一个相对索引. 假设当前帧索引为0, 则要比较的那一帧索引为 (0 - comparedIndex)")
        private Integer comparedIndex;

        @ApiModelProperty("比较次数")
        private Integer comparedCnt;

        /**
         * Read together with comparedCnt: it is the number of those comparisons expected to match.
         */
        @ApiModelProperty("期望匹配的比较次数")
        private Integer matchedComparedCnt;

        public Integer getThreshold() {
            return threshold;
        }

        public Integer getComparedIndex() {
            return comparedIndex;
        }

        public Integer getComparedCnt() {
            return comparedCnt;
        }

        public Integer getMatchedComparedCnt() {
            return matchedComparedCnt;
        }

        public void setThreshold(Integer threshold) {
            this.threshold = threshold;
        }

        public void setComparedIndex(Integer comparedIndex) {
            this.comparedIndex = comparedIndex;
        }

        public void setComparedCnt(Integer comparedCnt) {
            this.comparedCnt = comparedCnt;
        }

        public void setMatchedComparedCnt(Integer matchedComparedCnt) {
            this.matchedComparedCnt = matchedComparedCnt;
        }
    }

}
