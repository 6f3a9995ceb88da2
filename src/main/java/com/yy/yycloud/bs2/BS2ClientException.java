package com.yy.yycloud.bs2;

/**
 * An error on the client side of a BS2 request: bad arguments, I/O or an unusable response.
 */
public class BS2ClientException extends RuntimeException {

    public BS2ClientException(String message) {
        super(message);
    }

    /**
     * Keeps the cause so the underlying I/O or parse error stays in the stack trace.
     */
    public BS2ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
