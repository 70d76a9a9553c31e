/*
 * Produces six-character time-based codes and pushes them to a single registered listener while a
 * repeating TimerManager countdown runs. Time is cut into 32-second windows counted from the
 * stored expire time. refreshToken computes the current code and the seconds left in the window,
 * and getDuration hands those seconds to TimerManager when it starts a countdown. Each tick
 * forwards the cached code; each window end recomputes it. The code is an HMAC-MD5 over the window
 * number, keyed with a key from TokenStorage that is cached until clearKey.
 */
package com.tortatix.arc.securitytoken.core;

import android.content.Context;

import com.tortatix.arc.securitytoken.core.crypto.HmacMd5;
import com.tortatix.arc.securitytoken.core.marshal.PacketBuffer;
import com.tortatix.arc.securitytoken.logging.Logger;

import java.util.HashSet;
import java.util.Set;

public final class TokenManager implements TimerManager.TimerListener {
    private final Logger logger = Logger.getLogger("TokenManager");

    // 单位秒
    private static final int windowSeconds = 32;

    private static TokenManager instance;
    /**
     * Built lazily; it stays null while no token is stored, so every call retries until a key
     * exists.
     */
    private ByteBuf cachedKey;

    private Set<TokenListener> listeners;
    private Context appContext;

    private int remainingSeconds;
    /**
     * Written by refreshToken and read by the timer callbacks.
     */
    private volatile String token;

    private TokenManager(Context appContext) {
        listeners = new HashSet<TokenListener>();
        this.appContext = appContext.getApplicationContext();
    }

    public static synchronized TokenManager getInstance(Context context) {
        if (instance == null) {
            instance = new TokenManager(context);
        }
        return instance;
    }

    public synchronized void addListener(TokenListener listener) {
        // Any earlier listener is discarded, so only one is served at a time. The refresh comes
        // before registration so that getDuration is already set when TimerManager starts the
        // countdown.
        listeners.clear();
        listeners.add(listener);
        refreshToken();
        TimerManager.getInstance(true).addListener(this);
    }

    public synchronized void removeListener(TokenListener listener) {
        listeners.remove(listener);
        // The timer subscription is dropped only once no listener is left.
        if (listeners.isEmpty()) {
            TimerManager.getInstance(true).removeListener(this);
        }
    }

    private String generateToken(Context context) {
        if (cachedKey == null) {
            cachedKey = TokenStorage.buildKeyBuffer(context);
        }
        long expireTime = TokenStorage.getExpireTime(context);
        if (expireTime > 0 && cachedKey != null) {
            // 秒
            int elapsedSeconds = (int) (TokenStorage.getElapsedTime(context) / 1000);
            int expireSeconds = (int) (expireTime / 1000);
            // 该令牌计算的时间窗口编号
            int intervalNo = (elapsedSeconds - expireSeconds) / windowSeconds;

            // 窗口编号按小端序写入4字节，并重复一次
            PacketBuffer packetBuffer = new PacketBuffer();
            byte byte0 = (byte) intervalNo;
            packetBuffer.putByte(byte0);
            byte byte1 = (byte) (intervalNo >> 8);
            packetBuffer.putByte(byte1);
            byte byte2 = (byte) (intervalNo >> 16);
            packetBuffer.putByte(byte2);
            byte byte3 = (byte) (intervalNo >> 24);
            packetBuffer.putByte(byte3);
            packetBuffer.putByte(byte0);
            packetBuffer.putByte(byte1);
            packetBuffer.putByte(byte2);
            packetBuffer.putByte(byte3);

            // Keyed with the cached key over the eight window bytes, this gives a 16-byte MD5
            // digest.
            HmacMd5 hmac = new HmacMd5();
            ByteBuf outputDigest = new ByteBuf();
            hmac.init(cachedKey);
            hmac.process(packetBuffer);
            hmac.finish(outputDigest);

            return formatToken(outputDigest);
        } else {
            // This fixed code is returned while there is no expire time or no key.
            return "000000";
        }
    }

    void clearKey() {
        cachedKey = null;
    }

    private String formatToken(ByteBuf hmac) {
        // 返回固定为6位
        final int tokenSize = 6;

        // 从hmac中抽取3个字节
        byte[] hmacBuf = hmac.toArray();
        // The cap keeps the three bytes read within indices 0..13. For example, a last byte of
        // 0x2C has low nibble 12, which is capped to 11, so bytes 11..13 are read.
        int shiftCount = hmacBuf[15] & 0x0f;
        if (shiftCount > 11) {
            shiftCount = 11;
        }
        byte[] tokenBuf = new byte[3];
        System.arraycopy(hmacBuf, shiftCount, tokenBuf, 0, 3);

        // 每个字节的低半字节和高半字节各取低三位，并根据hmac第13、14字节中对应的位加1
        byte[] outputBuf = new byte[tokenSize];
        for (int i = 0; i < 3; ++i) {
            // Three bits give 0..7, and the two possible increments raise the maximum to 9. For
            // example, 0x5B gives a lower digit of 3 and an upper digit of 5, and a set bit 0 in
            // byte 14 lifts the lower digit to 4.
            int lowerBits = tokenBuf[i] & 0xff & 0x0f & 0x07;
            if ((hmacBuf[14] & (1 << (2 * i))) != 0) {
                lowerBits++;
            }
            if ((hmacBuf[13] & (1 << (2 * i))) != 0) {
                lowerBits++;
            }
            // The shift sign-extends negative bytes; the 0x0f mask removes those extra bits.
            int upperBits = (tokenBuf[i] >> 4) & 0xff & 0x0f & 0x07;
            if ((hmacBuf[14] & (1 << (2 * i + 1))) != 0) {
                upperBits++;
            }
            if ((hmacBuf[13] & (1 << (2 * i + 1))) != 0) {
                upperBits++;
            }
            outputBuf[2 * i] = (byte) lowerBits;
            outputBuf[2 * i + 1] = (byte) upperBits;
        }

        // 最后每个字节用一个0~9的字符表示，即6位的16进制编码
        return String.format("%x%x%x%x%x%x"
                , outputBuf[0], outputBuf[1], outputBuf[2], outputBuf[3], outputBuf[4], outputBuf[5]);
    }

    private void refreshToken() {
        token = generateToken(appContext);

        long expireTime = TokenStorage.getExpireTime(appContext);
        long elapsedTime = TokenStorage.getElapsedTime(appContext);
        // 倒计时与时间窗口对齐
        long passedWindowsMillis = ((elapsedTime - expireTime) / 1000 / windowSeconds) * windowSeconds * 1000;
        int leftDuration = windowSeconds - (int) ((elapsedTime - (expireTime + passedWindowsMillis)) / 1000);

        // Results outside 1..31 reset to a full window of 32 seconds.
        if (leftDuration <= 0 || leftDuration >= windowSeconds) {
            leftDuration = windowSeconds;
        }

        remainingSeconds = leftDuration;
    }

    /**
     * Recomputes the code and notifies listeners without restarting the countdown.
     */
    public void refresh() {
        refreshToken();
        for (TokenListener listener : listeners) {
            listener.onRefreshed();
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        for (TokenListener listener : listeners) {
            // The remaining milliseconds are truncated to whole seconds.
            listener.onCountdown((int) (millisUntilFinished / 1000), token);
        }
    }

    @Override
    public void onFinish() {
        refreshToken();
        for (TokenListener listener : listeners) {
            listener.onWindowEnd(windowSeconds, token);
        }
    }

    @Override
    public int getDuration() {
        // TimerManager reads this each time it starts a countdown for this listener.
        return remainingSeconds;
    }

    public interface TokenListener {
        void onRefreshed();

        void onCountdown(int secondsUntilFinished, String token);

        void onWindowEnd(int windowSeconds, String token);
    }
}
