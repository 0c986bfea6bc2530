/*
 * Spring service that builds a file download address by joining the configured base address and a
 * file id.
 */
package com.valdanix.ai.base.service.impl;

import com.valdanix.ai.base.config.AddressConfig;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 文件服务
 */
@Service
public class FileServiceImpl {

    @Autowired
    private AddressConfig addressConfig;

    /**
     * 文件下载地址: downloadUrl + fileId
     */
    public String getFileUrl(String fileId) {
        // Nothing is inserted between the two parts, so a base ending in a slash followed by id
        // abc gives the base then abc.
        return addressConfig.getDownloadUrl() + fileId;
    }
}
