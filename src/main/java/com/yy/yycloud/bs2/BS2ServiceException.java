package com.yy.yycloud.bs2;

/**
 * An error answered by the BS2 service, with the HTTP status, the error-code header and the raw
 * response body where the service gave them.
 */
public class BS2ServiceException extends BS2ClientException {

    /**
     * Service is the only type; getErrorType returns null until setErrorType is called.
     */
    public enum ErrorType {
        Service
    }

    /**
     * The constructors set none of these fields; each stays at its default until its setter runs.
     */
    private ErrorType errorType;
    /**
     * 0 when no HTTP status was set.
     */
    private int statusCode;
    private String errorCode;
    /**
     * The body as the service sent it; null until set.
     */
    private String rawResponseContent;

    public BS2ServiceException(String message) {
        super(message);
    }

    public BS2ServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public void setErrorType(ErrorType errorType) {
        this.errorType = errorType;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getRawResponseContent() {
        return rawResponseContent;
    }

    public void setRawResponseContent(String rawResponseContent) {
        this.rawResponseContent = rawResponseContent;
    }
}
