/*
 * Gives every storage request fluent setters that return the concrete subclass through self(),
 * plus two ordered maps that callers fill by name before the request is sent. The settings are
 * boxed so that null can mean not set. The with* setters chain, while the set* setters for retries
 * and timeouts return nothing.
 */
package com.yy.yycloud.bs2.model;

import com.yy.yycloud.bs2.auth.Credentials;
import com.yy.yycloud.bs2.dns.DnsResolver;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What every storage request carries: bucket and key, extra query parameters and headers, and
 * the credentials, resolver, retry and timeout settings that override the client's. Settings left
 * null take the client's defaults.
 */
public abstract class BaseRequest<T extends BaseRequest> {
    private String bucketName;
    private String keyName;
    /**
     * Insertion-ordered, so parameters keep the order they were added in; adding a name again
     * replaces its value and keeps its first position.
     */
    private Map<String, String> parameters = new LinkedHashMap<String, String>();
    private Map<String, String> headers = new LinkedHashMap<String, String>();
    private Credentials credentials;
    private DnsResolver dnsResolver;
    private Integer retryCount;
    private Integer retryIntervalMillis;
    private Integer connectTimeoutMillis;
    private Integer readTimeoutMillis;
    private Integer writeTimeoutMillis;

    /**
     * The unchecked cast is right only when the subclass passes itself as T, as DeleteRequest does
     * with BaseRequest<DeleteRequest>.
     */
    @SuppressWarnings("unchecked")
    protected T self() {
        return (T) this;
    }

    public T withBucket(String bucketName) {
        this.bucketName = bucketName;
        return self();
    }

    public T withKey(String keyName) {
        this.keyName = keyName;
        return self();
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getKeyName() {
        return keyName;
    }

    /**
     * Returns the live map, not a copy, so entries put through it reach the request just as
     * addParameter's do.
     */
    public Map<String, String> getParameters() {
        return parameters;
    }

    public void addParameter(String name, String value) {
        parameters.put(name, value);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public T withCredentials(Credentials credentials) {
        this.credentials = credentials;
        return self();
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public T withDnsResolver(DnsResolver dnsResolver) {
        this.dnsResolver = dnsResolver;
        return self();
    }

    public DnsResolver getDnsResolver() {
        return dnsResolver;
    }

    /**
     * Stores into retryCount, which getRetryCount reads back; this setter and that getter pair by
     * field, not by name.
     */
    public void setRetryTimes(Integer retryTimes) {
        this.retryCount = retryTimes;
    }

    public Integer getRetryCount() {
        return retryCount;
    }

    public void setRetryInterval(Integer retryIntervalMillis) {
        this.retryIntervalMillis = retryIntervalMillis;
    }

    public Integer getRetryIntervalMillis() {
        return retryIntervalMillis;
    }

    public void setConnectTimeout(Integer connectTimeoutMillis) {
        this.connectTimeoutMillis = connectTimeoutMillis;
    }

    public Integer getConnectTimeoutMillis() {
        return connectTimeoutMillis;
    }

    public void setReadTimeout(Integer readTimeoutMillis) {
        this.readTimeoutMillis = readTimeoutMillis;
    }

    public Integer getReadTimeoutMillis() {
        return readTimeoutMillis;
    }

    public void setWriteTimeout(Integer writeTimeoutMillis) {
        this.writeTimeoutMillis = writeTimeoutMillis;
    }

    public Integer getWriteTimeoutMillis() {
        return writeTimeoutMillis;
    }
}
