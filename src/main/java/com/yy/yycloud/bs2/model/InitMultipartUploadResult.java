package com.yy.yycloud.bs2.model;

/**
 * The result of starting a multipart upload: the upload token that its later requests name.
 */
public class InitMultipartUploadResult {
    private String uploadToken;

    public void setUploadToken(String uploadToken) {
        this.uploadToken = uploadToken;
    }

    /**
     * Returns the token that every later part and completion request names.
     */
    public String getUploadId() {
        return uploadToken;
    }
}
