/*
 * Holds the captcha settings: app id, height, width, load timeout, corner flag and URL. Instances
 * come from Builder, or from a Parcel through CREATOR. The parcel form carries only appId, height,
 * width and timeout, in that order.
 */
package com.tortatix.captcha;

import android.os.Parcel;
import android.os.Parcelable;

public class CaptchaConfig implements Parcelable {

    private String iconCloseRes;
    private String mAppId;
    private int mHeight;
    private int mWidth;
    private boolean showCorner;
    private boolean enableCaptchaToolsBar = false;

    private int timeout;
    private String mUrl;

    public static final Creator<CaptchaConfig> CREATOR = new Creator<CaptchaConfig>() {
        @Override
        public CaptchaConfig createFromParcel(Parcel in) {
            return new CaptchaConfig(in);
        }

        @Override
        public CaptchaConfig[] newArray(int size) {
            return new CaptchaConfig[size];
        }
    };

    /**
     * Private, so callers can only get an instance from Builder or from a Parcel.
     */
    private CaptchaConfig() {
    }

    /**
     * Reads values in the order writeToParcel writes them. Fields not read here keep their Java
     * defaults: showCorner false and mUrl null.
     */
    protected CaptchaConfig(Parcel in) {
        mAppId = in.readString();
        mHeight = in.readInt();
        mWidth = in.readInt();
        timeout = in.readInt();
    }

    /**
     * Copies the builder values without validation, so an unset height, width or timeout stays 0
     * and appId may be null.
     */
    public CaptchaConfig(Builder builder) {
        this.mAppId = builder.appId;
        this.mHeight = builder.height;
        this.mWidth = builder.width;
        this.timeout = builder.timeout;
        this.showCorner = builder.showCorner;
        this.mUrl = builder.url;
    }

    public static class Builder {
        private int timeout;
        private int height;
        private int width;
        private String appId;
        /**
         * Defaults to true, so built configs show the corner unless setShowCorner(false) is
         * called.
         */
        private boolean showCorner = true;
        private String url;
        private ICaptchaActionCallback iCaptchaActionCallback;


        public Builder setLoadTimeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setShowCorner(boolean corner) {
            this.showCorner = corner;
            return this;
        }

        public Builder setUrl(String url){
            this.url = url;
            return this;
        }

        /**
         * Leaves out appId and showCorner.
         */
        @Override
        public String toString() {
            return "{" +
                    "height=" + height +
                    ", width=" + width +
                    ", timeout=" + timeout +
                    ", url=" + url +
                    '}';
        }

        /**
         * Each call builds a new config from the current values, so one builder can produce
         * several configs.
         */
        public CaptchaConfig build() {
            return new CaptchaConfig(Builder.this);
        }

    }

    public String getIconCloseRes() {
        return iconCloseRes;
    }

    public boolean isShowCorner() {
        return showCorner;
    }

    public boolean isEnableCaptchaToolsBar() {
        return enableCaptchaToolsBar;
    }

    public String getAppId() {
        return mAppId;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getTimeout() {
        return timeout;
    }

    public String getUrl(){
        return mUrl;
    }

    /**
     * Nothing written here is a file descriptor, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only these four fields are written; showCorner and mUrl do not cross the parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match CaptchaConfig(Parcel)
        dest.writeString(mAppId);
        dest.writeInt(mHeight);
        dest.writeInt(mWidth);
        dest.writeInt(timeout);
    }
}
