package com.yy.yycloud.bs2.event;

/**
 * The kinds of progress event a transfer sends to its listener.
 */
public enum ProgressEventType {
    /**
     * TransferManager delivers these one at a time on its event thread.
     */
    TRANSFER_STARTED_EVENT,
    TRANSFER_COMPLETED_EVENT,
    TRANSFER_FAILED_EVENT,
    TRANSFER_CANCELED_EVENT,
    TRANSFER_PART_STARTED_EVENT,
    TRANSFER_PART_COMPLETED_EVENT
}
