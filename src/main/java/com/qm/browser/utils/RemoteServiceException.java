package com.qm.browser.utils;

/**
 * 与服务器通讯失败
 */
public class RemoteServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public RemoteServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
