package com.yy.yycloud.bs2.event;

/**
 * One progress event of a transfer, with the bytes transferred when it was sent.
 */
public class ProgressEvent {
    /**
     * Final fields, so an event built on a worker thread reads the same on the event thread.
     */
    private final ProgressEventType eventType;
    private final long bytes;

    public ProgressEvent(ProgressEventType eventType, long bytes) {
        this.eventType = eventType;
        this.bytes = bytes;
    }

    public ProgressEventType getEventType() {
        return eventType;
    }

    public long getBytes() {
        return bytes;
    }
}
