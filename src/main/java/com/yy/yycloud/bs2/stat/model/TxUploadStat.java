package com.yy.yycloud.bs2.stat.model;

/**
 * Payload for the "bs2txupload" event. Field names become report keys after lowercasing, so
 * renaming a field renames its reported key. A field must not be named like the keys StatReporter
 * adds, such as platform or appid.
 */
public class TxUploadStat {
    public String localPath;
    public Long fileSize;
    public Long objectKey;
    public Long bucketName;
    public String md5;
    public String taskId;
    public String status;
    public Integer startTime;
    public Long endTime;
    public Integer costTime;
    public Integer prepareTime;
    public Integer networkTime;
    public Integer verifyTime;
    public Integer finishTime;
    public Long pauseCount;
    public Long resumeCount;
    public Integer partSize;
    public Long threadCount;
    public Integer speed;
    public Long chunkOffset;
    public Long networkType;
    public Long uploadedBytes;
    public Long uploadedParts;
    public Long errorCode;
    public Integer errorMessage;
    public String retryCount;
}
