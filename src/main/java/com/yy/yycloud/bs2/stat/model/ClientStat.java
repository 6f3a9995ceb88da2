/*
 * Holds one client-side record that StatReporter.reportClientStat reads by reflection. Each field
 * name, lower-cased, becomes a report key, and its toString value becomes the entry; fields left
 * unset are reported as null.
 */
package com.yy.yycloud.bs2.stat.model;

/**
 * Adding, removing or renaming a field directly changes the keys sent under bs2client.
 */
public class ClientStat {
    public String sessionId;
    public String requestId;
    public Long startTime;
    public Long endTime;
    public String protocol;
    public String host;
    public String errorCode;
    public String errorMessage;
    public String bucketName;
    public String objectKey;
    public Long fileSize;
    public String localPath;
    public String md5;
    public String chunkSize;
    public String contentType;
    public Integer partCount;
    public Integer threadCount;
    public Integer retryCount;
    public Integer maxRetryCount;
    public Integer clientVersion;
    public Integer uploadId;
    public Long costTime;
    public String httpMethod;
    public Integer retryIntervalMillis;
    public Integer readTimeoutMillis;
    public Integer writeTimeoutMillis;
    public String protocolValue;
    public Integer attemptCount;
    public String exception;
}
