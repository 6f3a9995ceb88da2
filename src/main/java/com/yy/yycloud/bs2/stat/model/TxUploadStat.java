/*
 * Holds one upload-task record that StatReporter.reportTxUploadStat flattens by reflection under
 * the action bs2txupload. Each field, lower-cased, is one key whose value is its toString, or null
 * when unset.
 */
package com.yy.yycloud.bs2.stat.model;

/**
 * Both bucket/key and bucketName/objectKey are declared, so each pair is sent as separate keys;
 * any field added here is reported automatically.
 */
public class TxUploadStat {
    public String localPath;
    public Long fileSize;
    public Long objectKey;
    public Long bucketName;
    public String md5;
    public String taskId;
    public Integer status;
    public Long startTime;
    public Long endTime;
    public Long costTime;
    public Long prepareTime;
    public Long networkTime;
    public Integer verifyTime;
    public Long finishTime;
    public Integer pauseCount;
    public Long resumeCount;
    public Integer partSize;
    public Integer threadCount;
    public Long speed;
    public Long chunkOffset;
    public Long networkType;
    public Long uploadedBytes;
    public Long uploadedParts;
    public Integer errorCode;
    public String errorMessage;
    public Integer retryCount;
    public Long createTime;
    public String requestId;
    public String bucket;
    public String key;
    public Integer retryTimes;
    public Long completedBytes;
    public Integer canceled;
    public Integer resumePartNumber;
}
