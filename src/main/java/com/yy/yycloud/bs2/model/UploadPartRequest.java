/*
 * Carries one part's upload token, part number, size limit and input stream through fluent setters
 * that return this; each value stays null until set.
 */
package com.yy.yycloud.bs2.model;

import java.io.InputStream;

/**
 * Uploads one part of a multipart upload: at most partSize bytes read from the input.
 */
public class UploadPartRequest extends BaseRequest<UploadPartRequest> {
    private String uploadToken;
    private Integer partNumber;
    private Long partSize;
    private InputStream input;

    public UploadPartRequest withUploadId(String uploadToken) {
        this.uploadToken = uploadToken;
        return this;
    }

    public String getUploadToken() {
        return uploadToken;
    }

    public UploadPartRequest withPartNumber(int partNumber) {
        this.partNumber = partNumber;
        return this;
    }

    public Integer getPartNumber() {
        return partNumber;
    }

    /**
     * Takes a boxed Long, unlike the other numeric setters here, so a null can be passed to leave
     * the size unset.
     */
    public UploadPartRequest withPartSize(Long partSize) {
        this.partSize = partSize;
        return this;
    }

    public Long getPartSize() {
        return partSize;
    }

    public UploadPartRequest withInputStream(InputStream input) {
        this.input = input;
        return this;
    }

    public InputStream getInput() {
        return input;
    }
}
