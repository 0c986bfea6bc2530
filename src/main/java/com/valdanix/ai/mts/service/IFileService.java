package com.valdanix.ai.mts.service;

import java.awt.image.BufferedImage;
import java.util.Set;

import org.springframework.util.MultiValueMap;

/**
 * 文件服务: 上传图片, 返回文件id, 失败返回null
 */
public interface IFileService {

    /**
     * 上传图片
     *
     * @param url 上传地址, 为空时用 url.file.uploadUrl
     */
    String upload(String url, String tenantId, String fileName, BufferedImage image);

    /**
     * 上传base64图片
     *
     * @param url 上传地址, 为空时用 url.file.uploadUrl
     */
    String upload(String url, String tenantId, String fileName, String base64);

    /**
     * 上传图片
     *
     * @param url 上传地址, 为空时用 url.file.uploadMultipartUrl
     */
    String uploadMultipart(String url, String tenantId, String fileName, BufferedImage image);

    /**
     * 限流上传图片
     *
     * @param url 上传地址, 为空时用 url.file.limitedUploadUrl
     */
    String limitedUpload(String url, String tenantId, String fileName, BufferedImage image);

    /**
     * 批量上传(url.file.batchUploadUrl), 键为文件id, 值为文件
     *
     * @return 上传成功的文件id
     */
    Set<String> uploadBatch(MultiValueMap<String, Object> param);
}
