package com.yy.yycloud.bs2.stat.model;

/**
 * Payload for the "bs2requeststat" event. Each declared field is reported under its lowercased
 * name. Null fields are sent as null.
 */
public class RequestStat {
    public String operation;
    public String bucketName;
    public Long objectKey;
    public Long startTime;
    public String endTime;
    public String costTime;
    public String requestId;
    public String errorCode;
    public String errorMessage;
    public String statusCode;
    public String protocol;
    public Long host;
    public Long contentType;
    public Long requestSize;
    public String responseSize;
    public String clientIp;
    public String md5;

}
