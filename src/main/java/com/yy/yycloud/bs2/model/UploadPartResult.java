package com.yy.yycloud.bs2.model;

/**
 * The result of a part upload: the bytes the part carried, 0 when the input was used up.
 */
public class UploadPartResult {
    private long size;

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * A result of 0 tells the caller there is no further part to send.
     */
    public long getBytesTransferred() {
        return size;
    }
}
