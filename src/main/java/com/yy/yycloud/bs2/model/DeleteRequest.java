package com.yy.yycloud.bs2.model;

/**
 * Deletes an object.
 */
public class DeleteRequest extends BaseRequest<DeleteRequest> {
}
