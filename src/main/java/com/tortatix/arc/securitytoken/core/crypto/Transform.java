/*
 * Base class for byte transforms: init takes a key, process converts a chunk and returns it or
 * another buffer, and finish completes the result into out. By default each method does nothing
 * and returns its argument.
 */
package com.tortatix.arc.securitytoken.core.crypto;

import com.tortatix.arc.securitytoken.core.ByteBuf;

/**
 * 加解密基类
 *
 */
public abstract class Transform {

    /**
     * 使用密钥key初始化加解密算法
     * 
     * @param key
     */
    public void init(ByteBuf key) {
    }

    /**
     * 根据给定数据数据转换
     * 
     * @param buf 转换的内容
     * @return 被转换后的数据
     */
    public ByteBuf process(ByteBuf buf) {
        return buf;
    }

    /**
     * 完成转换并返回生成的数据
     * 
     * @param out 完成转换的最终结果
     * @return 转换的结果数据
     */
    public ByteBuf finish(ByteBuf out) {
        return out;
    }

    public void reset(ByteBuf buf) {
    }
}
