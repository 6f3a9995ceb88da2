package com.yy.yycloud.bs2.model;

/**
 * The result of a put: the bytes sent, the object's ETag and its download URL.
 */
public class PutObjectResult {
    private long contentLength;
    private String eTag;
    private String downloadUrl;

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    /**
     * Returns the value of setContentLength, the bytes sent; 0 until set.
     */
    public long getBytesTransferred() {
        return contentLength;
    }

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
     * Returns the download URL; null until set.
     */
    public String getUrl() {
        return downloadUrl;
    }
}
