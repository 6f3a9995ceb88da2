package com.yy.yycloud.bs2.model;

/**
 * The result of completing a multipart upload: the object's ETag and its download URL.
 */
public class CompleteMultipartUploadResult {
    private String eTag;
    private String downloadUrl;

    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    public String getETag() {
        return eTag;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    /**
     * Returns the value of setDownloadUrl; null until set.
     */
    public String getUrl() {
        return downloadUrl;
    }
}
