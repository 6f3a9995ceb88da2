package com.yy.yycloud.bs2.conf;

/**
 * Host name suffixes of the storage service: a bucket's host is the bucket name followed by the
 * suffix, for example "mybucket" + ".upload.example.com". The app sets them; none is set by default.
 */
public class EndpointConfig {
    /**
     * Null until set and not volatile, so set them before the first request.
     */
    private static String uploadHost;
    private static String downloadHost;
    private static String deleteHost;

    /**
     * Appended to the bucket name: "demo" + ".up.bs2.test" gives "demo.up.bs2.test", so keep the
     * leading dot.
     */
    public static String getUploadHost() {
        return uploadHost;
    }

    public static void setUploadHost(String uploadHost) {
        EndpointConfig.uploadHost = uploadHost;
    }

    public static String getDownloadHost() {
        return downloadHost;
    }

    public static void setDownloadHost(String downloadHost) {
        EndpointConfig.downloadHost = downloadHost;
    }

    public static String getDeleteHost() {
        return deleteHost;
    }

    public static void setDeleteHost(String deleteHost) {
        EndpointConfig.deleteHost = deleteHost;
    }
}
