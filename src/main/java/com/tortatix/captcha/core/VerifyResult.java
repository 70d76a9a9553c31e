/*
 * Holds the outcome of a verification: app id, ticket, an error-code string and an integer code.
 * isSuccess treats code 0 as success. Because code defaults to 0, a result from either constructor
 * reports success until setCode stores another value.
 */
package com.tortatix.captcha.core;

public class VerifyResult {

    private String appId;
    private String capTicket;
    private String ecCode;
    private int code;

    public VerifyResult() {
    }

    public VerifyResult(String appId, String capTicket, String ecCode) {
        this.appId = appId;
        this.capTicket = capTicket;
        this.ecCode = ecCode;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCapTicket() {
        return capTicket;
    }

    public void setCapTicket(String capTicket) {
        this.capTicket = capTicket;
    }

    public String getEcCode() {
        return ecCode;
    }

    public void setEcCode(String ecCode) {
        this.ecCode = ecCode;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public boolean isSuccess() {
        return code == 0 ;
    }
}
