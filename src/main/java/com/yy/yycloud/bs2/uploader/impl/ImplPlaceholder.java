package com.yy.yycloud.bs2.uploader.impl;

/**
 *
 * Bs2 Android 版本 - 上传模块 - 实现内容 - ImplPlaceholder<br>
 * 目的 : 占位
 *
 */
public class ImplPlaceholder {
}
