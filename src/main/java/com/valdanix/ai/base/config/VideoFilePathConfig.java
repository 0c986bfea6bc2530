package com.valdanix.ai.base.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * 视频文件加工路径: filePath 中的 target 换成 replacement, 再加 prefix; 未设置则不变
 */
@Configuration
@ConfigurationProperties(prefix = "file.video-path")
@Data
public class VideoFilePathConfig {

    private String target;

    private String replacement;

    private String prefix;
}
