package com.yy.yycloud.bs2.transfer.model;

/**
 *
 * Bs2 Android 版本 - 上传模块 - 数据结构 - UploadResult</br>
 * 目的 : 描述上传任务完成后的返回结果
 *
 */

 public class UploadResult {

    /**
     * The object key set on this result; it may be null when never set.
     */
    private String key;
    /**
	 * 文件所在的下载地址
	 */
	private String url;

	/**.
     * 对象名称
     */
	public String getKey() {
		return key;
	}

	/**.
     * 对象名称
     */
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * 文件所在的下载地址
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * 文件所在的下载地址
	 */
	public void setUrl(String url) {
		this.url = url;
	}
}
