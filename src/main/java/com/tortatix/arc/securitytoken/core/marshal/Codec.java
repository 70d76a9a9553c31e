/*
 * Contract for types that write themselves into a PacketBuffer at its position and read themselves
 * back from it.
 */
package com.tortatix.arc.securitytoken.core.marshal;

public interface Codec {

	/**
	 * 将本类型数据写入到PacketBuffer的当前位置，并且将当前位置向后移动
	 */
	public PacketBuffer writeWith(PacketBuffer buffer);

	/**
	 * 将本类型数据从PacketBuffer的当前位置读取出来，并且将当前位置向后移动
	 * 
	 * @throws MarshalException
	 */
	public PacketBuffer readWith(PacketBuffer buffer) throws MarshalException;
}
