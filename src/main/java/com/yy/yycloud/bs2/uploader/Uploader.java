package com.yy.yycloud.bs2.uploader;

import java.io.InputStream;

/**
 *
 * Bs2 Android 版本 - 上传模块 - 上传器 - Uploader <br>
 * 目的 : 进行文件上传任务
 * 说明 : 文件上传, 分片上传, 进度控制
 *
 */
public interface Uploader {

    /**
     * 回调接口，用于监听上传过程中的各种事件，如开始、出错、进度变化等
     */
    public interface UploadListener {

        /**
         * 上传刚开始时会被调用
         *
         * @param uploader {@link com.yy.yycloud.bs2.uploader.impl.UploaderImpl}
         */
        void onStarted(Uploader uploader);


        /**
         * 上传完成
         *
         * @param uploader {@link com.yy.yycloud.bs2.uploader.impl.UploaderImpl}
         * @param result 上传后的资源URL地址
         */
        void onCompleted(Uploader uploader, String result);

        /**
         * 上传失败时会被调用
         *
         * @param uploader {@link com.yy.yycloud.bs2.uploader.impl.UploaderImpl}
         * @param errorCode  {@link com.yy.yycloud.bs2.BS2Constants.ResultCode}
         */
        void onFailed(Uploader uploader, int errorCode);

        /**
         * 上传进度改变事件，单位是Byte
         *
         * @param uploader {@link com.yy.yycloud.bs2.uploader.impl.UploaderImpl}
         * @param percent 进度百分比
         * @param currentSize bytesCurrent 当前传输的字节数
         * @param totalSize    bytesTotal 传输字节总数
         */
        void onProgress(Uploader uploader, float percent, long currentSize, long totalSize);
    }

    /**
     * Callback used by the uploader to sign requests; the uploader returns whatever string this
     * produces, so the same signature is used whatever expiry the transfer layer asks for.
     */
    interface UrlSigner {
        /**
         * url签名接口，交由调用方实现
         */
        public String sign(String bucket, String key, String ownerId);
    }

    /**
     * 准备上传
     *
     * @param bucket    Bucket名称
     * @param key       需要操作的Object名称
     * @param inputStream 上传文件流
     * @param urlSigner    上传器所需的签名方法
     * @return 返回的是{@link com.yy.yycloud.bs2.BS2Constants.ResultCode#INVALID_REQUEST} 等常规返回类型
     */
    public int prepare(String bucket, String key, InputStream inputStream, UrlSigner urlSigner);

    /**
     * 设置扩展参数
     * @param extraParam 上传请求的扩展参数
     */
    public void setExtraParam(String extraParam);

    /**
     * 开始上传
     * @return 返回的是{@link com.yy.yycloud.bs2.BS2Constants.ResultCode#INVALID_REQUEST} 等常规返回类型, 上传过程会回调{@link Uploader.UploadListener}
     */
    public int start();

    /**
     * 停止上传
     *
     * @return 返回的是{@link com.yy.yycloud.bs2.BS2Constants.ResultCode#INVALID_REQUEST} 等常规返回类型
     */
    public int stop();

    /**
     * 暂停，暂停后可重新上传
     *
     * @return 返回的是{@link com.yy.yycloud.bs2.BS2Constants.ResultCode#INVALID_REQUEST} 等常规返回类型
     */
    public int pause();

    /**
     * 恢复上传
     *
     * @return 返回的是{@link com.yy.yycloud.bs2.BS2Constants.ResultCode#INVALID_REQUEST} 等常规返回类型, 恢复后会回调{@link Uploader.UploadListener}
     */
    public int resume();

    /**
     * 获取上传的资源地址
     *
     * @return 上传后的资源的URL地址
     */
    public String getResultUrl();

    /**
     * 增加一个监听器
     *
     * @param listener {@link UploadListener}
     * @return 返回的是{@link com.yy.yycloud.bs2.BS2Constants.ResultCode#INVALID_REQUEST} 等常规返回类型
     */
    public int addListener(UploadListener listener);

    /**
     * 移除监听器
     *
     * @param listener {@link UploadListener}
     * @return 返回的是{@link com.yy.yycloud.bs2.BS2Constants.ResultCode#INVALID_REQUEST} 等常规返回类型
     */
    public int removeListener(UploadListener listener);

    /**
     * 设置上传的分片文件大小
     * @param partSize 大小，默认partSize为1024 * 1024
     * @return 返回的是{@link com.yy.yycloud.bs2.BS2Constants.ResultCode#INVALID_REQUEST} 等常规返回类型
     */
    public int setPartSize(long partSize);


}
