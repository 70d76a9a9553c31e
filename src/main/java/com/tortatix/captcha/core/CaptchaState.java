/*
 * Enumerates captcha states from init through loading and finish to errors and timeout.
 */
package com.tortatix.captcha.core;

public enum CaptchaState {

    INIT,
    LOADING,
    ORDINARY,
    FINISH,
    NET_ERROR,
    ERROR_TICKET_EXPIRED,
    TIMEOUT,
}
