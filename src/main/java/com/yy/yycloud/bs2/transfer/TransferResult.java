package com.yy.yycloud.bs2.transfer;

/**
 * Something a transfer hands to its listener while it runs, such as a checkpoint.
 */
public interface TransferResult {
}
