/*
 * Holds one request record that StatReporter.reportRequestStat flattens by reflection into
 * lower-cased keys sent under the action bs2requeststat. Unset fields are reported as null.
 */
package com.yy.yycloud.bs2.stat.model;

/**
 * Every declared field is reported, so renaming one renames its report key.
 */
public class RequestStat {
    public String operation;
    public String bucketName;
    public String objectKey;
    public Long startTime;
    public Long endTime;
    public String costTime;
    public String requestId;
    public String errorCode;
    public String errorMessage;
    public String statusCode;
    public String protocol;
    public String host;
    public Long contentType;
    public Long requestSize;
    public String responseSize;
    public String clientIp;
    public String md5;
    public String sessionId;
    public String localPath;
    public String httpMethod;
    public String path;
    public Long fileSize;
    public Long authCostTime;
    public Long requestCostTime;
    public String exception;
}
