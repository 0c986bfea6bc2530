/*
 * Binds file.saveRootPath (or file.save-root-path) into saveRootPath for other beans to read;
 * Lombok's @Data generates only the accessors not already written by hand.
 */
package com.valdanix.ai.base.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * FileConfig配置
 */
@Configuration
@ConfigurationProperties(prefix = "file")
@Data
public class FileConfig {
    /**
     * 文件保存的根路径
     */
    private String saveRootPath;

    public String getSaveRootPath() {
        return saveRootPath;
    }

    public void setSaveRootPath(String saveRootPath) {
        this.saveRootPath = saveRootPath;
    }
}
