package com.yy.yycloud.bs2.model;

/**
 * The server's last part of a multipart upload: the upload token, the last part number and the
 * bytes that the server holds so far.
 */
public class GetLastPartResult {
    private String uploadToken;
    /**
     * Primitive fields are 0 until set, so an unfilled result reads as no parts and no bytes.
     */
    private int partNumber;
    private long currentSize;

    public void setUploadToken(String uploadToken) {
        this.uploadToken = uploadToken;
    }

    /**
     * Returns the token under the getUploadId name used by the other results.
     */
    public String getUploadId() {
        return uploadToken;
    }

    public void setPartNumber(int partNumber) {
        this.partNumber = partNumber;
    }

    public int getPartNumber() {
        return partNumber;
    }

    public void setCurrentSize(long currentSize) {
        this.currentSize = currentSize;
    }

    public long getBytesCompleted() {
        return currentSize;
    }
}
