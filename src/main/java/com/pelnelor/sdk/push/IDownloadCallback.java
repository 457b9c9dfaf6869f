package com.pelnelor.sdk.push;

/**
 * background   文件下载回调
 */
public interface IDownloadCallback {
	/**
	 * 下载成功回调
	 */
	void downloadSuccess();

	/**
	 * 下载失败回调
	 */
	void downloadFailure();

	/**
	 * 安装成功回调
	 */
	void installSuccess();

	/**
	 * 用户中断
	 */
	void interrupt();
}
