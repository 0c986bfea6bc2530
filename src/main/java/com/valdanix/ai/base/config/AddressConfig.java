/*
 * Holds a set of address strings that Spring Boot binds from properties under the url prefix, so a
 * key such as url.downloadUrl (or its relaxed form url.download-url) fills the matching field.
 * Binding writes through the public setters, and other beans read the values through the getters
 * once this bean is injected. A key missing from the configuration leaves its field null.
 */
package com.valdanix.ai.base.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "url")
public class AddressConfig {
    /**
     * Each property key comes from the setter name, so renaming a setter or field changes which
     * configuration key it reads.
     */
    private String downloadUrl;
    private String uploadUrl;
    private String loadAiVideo;
    /**
     * The key keeps the vedio spelling of the field, e.g. url.loadVedioTenantIds, and the
     * configuration must use that same spelling.
     */
    private String loadVedioTenantIds;
    private String getTenantNameById;
    private String getAllTenant;
    private String vedioConfigUrl;
    private String getTenantId;
    private String getProjectId;
    private String loadPictureClass;
    private String findLabel;
    private String fileInfoUrl;

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public String getLoadAiVideo() {
        return loadAiVideo;
    }

    public String getLoadVedioTenantIds() {
        return loadVedioTenantIds;
    }

    /**
     * Fields that already start with get produce doubled accessor names like getGetTenantNameById,
     * while the bound key stays url.getTenantNameById.
     */
    public String getGetTenantNameById() {
        return getTenantNameById;
    }

    public String getGetAllTenant() {
        return getAllTenant;
    }

    public String getVedioConfigUrl() {
        return vedioConfigUrl;
    }

    public String getGetTenantId() {
        return getTenantId;
    }

    public String getGetProjectId() {
        return getProjectId;
    }

    public String getLoadPictureClass() {
        return loadPictureClass;
    }

    public String getFindLabel() {
        return findLabel;
    }

    public String getFileInfoUrl() {
        return fileInfoUrl;
    }

    /**
     * The setters must stay public, because JavaBean binding writes every value through them;
     * without a setter that field stays null.
     */
    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public void setLoadAiVideo(String loadAiVideo) {
        this.loadAiVideo = loadAiVideo;
    }

    public void setLoadVedioTenantIds(String loadVedioTenantIds) {
        this.loadVedioTenantIds = loadVedioTenantIds;
    }

    public void setGetTenantNameById(String getTenantNameById) {
        this.getTenantNameById = getTenantNameById;
    }

    public void setGetAllTenant(String getAllTenant) {
        this.getAllTenant = getAllTenant;
    }

    public void setVedioConfigUrl(String vedioConfigUrl) {
        this.vedioConfigUrl = vedioConfigUrl;
    }

    public void setGetTenantId(String getTenantId) {
        this.getTenantId = getTenantId;
    }

    public void setGetProjectId(String getProjectId) {
        this.getProjectId = getProjectId;
    }

    public void setLoadPictureClass(String loadPictureClass) {
        this.loadPictureClass = loadPictureClass;
    }

    public void setFindLabel(String findLabel) {
        this.findLabel = findLabel;
    }

    public void setFileInfoUrl(String fileInfoUrl) {
        this.fileInfoUrl = fileInfoUrl;
    }
}
