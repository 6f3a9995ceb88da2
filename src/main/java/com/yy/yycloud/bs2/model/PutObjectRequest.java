package com.yy.yycloud.bs2.model;

import java.io.InputStream;

/**
 * Uploads a whole object in one request: size bytes read from the input.
 */
public class PutObjectRequest extends BaseRequest<PutObjectRequest> {
    private InputStream input;
    /**
     * Boxed so a missing size is null, apart from an empty object of 0 bytes.
     */
    private Long size;

    public PutObjectRequest withInputStream(InputStream input) {
        this.input = input;
        return this;
    }

    public InputStream getInput() {
        return input;
    }

    public PutObjectRequest withSize(long size) {
        this.size = size;
        return this;
    }

    public Long getSize() {
        return size;
    }
}
