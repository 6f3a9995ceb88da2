package com.yy.yycloud.bs2.model;

/**
 * Starts a multipart upload of the object; the result carries its upload token.
 */
public class InitMultipartUploadRequest extends BaseRequest<InitMultipartUploadRequest> {
}
