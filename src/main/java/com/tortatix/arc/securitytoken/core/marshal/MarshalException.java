/*
 * Checked exception that PacketBuffer reads throw when bytes run short or a length is invalid.
 */
package com.tortatix.arc.securitytoken.core.marshal;

/**
 * 获取基础数据类型时的异常
 */
public final class MarshalException extends Exception {

	private static final long serialVersionUID = 1L;
}
