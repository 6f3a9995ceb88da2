package com.yy.yycloud.bs2.model;

/**
 * Asks for the last part that the server holds of a multipart upload.
 */
public class GetLastPartRequest extends BaseRequest<GetLastPartRequest> {
    private String uploadToken;

    /**
     * Takes the same token that InitMultipartUploadResult.getUploadId returns.
     */
    public GetLastPartRequest withUploadId(String uploadToken) {
        this.uploadToken = uploadToken;
        return this;
    }

    public String getUploadToken() {
        return uploadToken;
    }
}
