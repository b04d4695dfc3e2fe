/*
 * Checked exception for a file the server reports as missing. It carries only a message.
 */
package com.belterix.exception;

/**
 * 文件异常：服务器上没有要下载的文件
 */
public class FileException extends Exception {

	public FileException(String message) {
		super(message);
	}

}
