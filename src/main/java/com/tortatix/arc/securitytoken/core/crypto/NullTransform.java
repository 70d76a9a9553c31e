package com.tortatix.arc.securitytoken.core.crypto;

/**
 * 
 * 空加密类
 *
 */
public final class NullTransform extends Transform {
}
