package com.yy.yycloud.bs2.model;

/**
 * Completes a multipart upload: the server joins its first partCount parts into the object.
 */
public class CompleteMultipartUploadRequest extends BaseRequest<CompleteMultipartUploadRequest> {
    private String uploadToken;
    /**
     * Boxed so an unset count stays null, apart from an explicit 0.
     */
    private Long partCount;

    /**
     * Named withUploadId, but stores the token that getUploadToken returns.
     */
    public CompleteMultipartUploadRequest withUploadId(String uploadToken) {
        this.uploadToken = uploadToken;
        return this;
    }

    public String getUploadToken() {
        return uploadToken;
    }

    public CompleteMultipartUploadRequest withPartCount(long partCount) {
        this.partCount = partCount;
        return this;
    }

    public Long getPartCount() {
        return partCount;
    }
}
