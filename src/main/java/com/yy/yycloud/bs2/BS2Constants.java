package com.yy.yycloud.bs2;

/**
 * Constants shared by the uploader's public methods.
 */
public class BS2Constants {

    /**
     * Return codes of the {@link com.yy.yycloud.bs2.uploader.Uploader} methods, and the error code
     * given to onFailed.
     */
    public static final class ResultCode {
        /**
         * Callers compare return values with these numbers, so each value must stay unchanged.
         */
        public static final int SUCCESS = 0;
        public static final int FAILURE = 1;
        public static final int INVALID_REQUEST = 2;
        public static final int UPLOAD_FAILED = 3;
    }
}
