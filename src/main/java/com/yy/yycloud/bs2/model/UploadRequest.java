/*
 * Holds what TransferManager.upload passes on to an upload: bucket, key, stream, length, an
 * optional part size, the listener and extraParam. The fluent setters return this; only extraParam
 * has a plain void setter.
 */
package com.yy.yycloud.bs2.model;

import com.yy.yycloud.bs2.event.ProgressListener;

import java.io.InputStream;

/**
 * An upload of a stream of contentLength bytes, in one request or in parts of partSize bytes.
 */
public class UploadRequest {
    private String bucketName;
    private String key;
    private InputStream inputStream;
    /**
     * Boxed so it stays null when withPartSize is never called; TransferManager passes it on as
     * the block size as it stands.
     */
    private Long partSize;
    /**
     * A primitive, so it is 0 until withContentLength is called.
     */
    private long contentLength;
    private ProgressListener progressListener;
    /**
     * When not null, TransferManager sends it as the single query parameter named extraparam.
     */
    private String extraParam;

    public UploadRequest withBucketName(String bucketName) {
        this.bucketName = bucketName;
        return this;
    }

    public String getBucketName() {
        return bucketName;
    }

    public UploadRequest withKey(String key) {
        this.key = key;
        return this;
    }

    public String getKey() {
        return key;
    }

    public UploadRequest withInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
        return this;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public UploadRequest withPartSize(long partSize) {
        this.partSize = partSize;
        return this;
    }

    public Long getPartSize() {
        return partSize;
    }

    public UploadRequest withContentLength(long contentLength) {
        this.contentLength = contentLength;
        return this;
    }

    public long getContentLength() {
        return contentLength;
    }

    public UploadRequest withProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public void setExtraParam(String extraParam) {
        this.extraParam = extraParam;
    }

    public String getExtraParam() {
        return extraParam;
    }
}
