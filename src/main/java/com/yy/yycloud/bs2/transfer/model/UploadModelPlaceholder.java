package com.yy.yycloud.bs2.transfer.model;

/**
 *
 * Bs2 Android 版本 - 上传模块 - 数据结构 - UploadModelPlaceholder<br>
 * 说明 : 空的占位类
 *
 */
public class UploadModelPlaceholder {
}
