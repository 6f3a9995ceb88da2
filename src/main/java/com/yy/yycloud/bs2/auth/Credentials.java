package com.yy.yycloud.bs2.auth;

import com.yy.yycloud.bs2.BS2ClientException;
import com.yy.yycloud.bs2.BS2ServiceException;

/**
 * Signs requests: the string returned is sent as the Authorization header.
 */
public interface Credentials {

    String signUrl(String bucket, String key, String ownerId) throws BS2ServiceException, BS2ClientException;

    /**
     * Same as above, with the signature's lifetime in seconds given by the caller.
     */
    String signUrl(String bucket, String key, String ownerId, int expiredSeconds) throws BS2ServiceException, BS2ClientException;
}
