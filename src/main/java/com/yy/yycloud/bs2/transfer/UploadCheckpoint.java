/*
 * An immutable record of an upload in progress. TransferManager.resumeUpload reopens the file at
 * filePath and continues uploadId on bucket and key in blocks of blockSize. It reaches listeners
 * as a TransferResult.
 */
package com.yy.yycloud.bs2.transfer;

/**
 * Where the upload of a file stands: enough to resume it with
 * {@link TransferManager#resumeUpload}.
 */
public class UploadCheckpoint implements TransferResult {
    private final String bucket;
    private final String key;
    private final String filePath;
    private final String uploadId;
    /**
     * Boxed, and passed on to the resumed upload as its part size even when it is null.
     */
    private final Long blockSize;

    public UploadCheckpoint(String bucket, String key, String filePath, String uploadId, Long blockSize) {
        this.bucket = bucket;
        this.key = key;
        this.filePath = filePath;
        this.uploadId = uploadId;
        this.blockSize = blockSize;
    }

    public String getBucket() {
        return bucket;
    }

    public String getKey() {
        return key;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getUploadId() {
        return uploadId;
    }

    public Long getBlockSize() {
        return blockSize;
    }
}
