package com.yy.yycloud.bs2.model;

/**
 * The result of a delete; a delete that returns has succeeded.
 */
public class DeleteResult {
}
