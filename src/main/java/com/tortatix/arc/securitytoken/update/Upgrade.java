/*
 * Holds one update description: the version codes that decide whether and how strongly to upgrade,
 * the new version name, the APK URL and its MD5, an HTML description, a comma-separated list of
 * bad version codes and a time value. It travels between components as a Parcelable. writeToParcel
 * and the CREATOR's readFromParcel must list the fields in the same order and types, or values
 * land in the wrong fields.
 */
package com.tortatix.arc.securitytoken.update;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 应用升级
 */
public class Upgrade implements Parcelable {
  public static final String KEY_UPGRADE = "upgrade";

  /**
   * 强制升级的版本号（此版本号以下的app强制升级到最新版）
   */
  public static final String KEY_MIN_VERSION_CODE = "minVersionCode";
  /**
   * 新app版本号
   */
  public static final String KEY_NEW_VERSION_CODE = "newVersionCode";

  /**
   * 新app版本名称
   */
  public static final String KEY_NEW_VERSION_NAME = "newVersionName";

  /**
   * 新版本app apk的url
   */
  public static final String KEY_APK_URL = "apkUrl";

  /**
   * Upgrade描述
   */
  public static final String KEY_DESCRIPTION = "description";
  /**
   * 错误版本号列表，以逗号分隔
   */
  public static final String KEY_BAD_VERSION = "badVersion";
  /**
   * 时间
   */
  public static final String KEY_TIME = "time";
  /**
   * 检验码
   */
  public static final String KEY_MD5 = "md5";

  /**
   * UpgradeManager forces the update when this is greater than the installed version code, e.g. 20
   * against an installed 18.
   */
  private int minVersionCode;
  private int newVersionCode;
  private String newVersionName;
  private String apkUrl;
  private String description;
  /**
   * Comma-separated version codes; UpgradeManager forces the update if the installed code appears
   * in this list, and it skips empty entries.
   */
  private String badVersion;
  private long time;
  /**
   * Hex MD5 of the APK; UpgradeService compares it case-insensitively after trimming, and skips
   * the comparison when it is null or blank.
   */
  private String md5;

  public long getTime() {
    return time;
  }

  public void setTime(long time) {
    this.time = time;
  }

  public String getBadVersion() {
    return badVersion;
  }

  public void setBadVersion(String badVersion) {
    this.badVersion = badVersion;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public int getNewVersionCode() {
    return newVersionCode;
  }

  public void setNewVersionCode(int newVersionCode) {
    this.newVersionCode = newVersionCode;
  }

  public String getNewVersionName() {
    return newVersionName;
  }

  public void setNewVersionName(String newVersionName) {
    this.newVersionName = newVersionName;
  }

  public int getMinVersionCode() {
    return minVersionCode;
  }

  public void setMinVersionCode(int minVersionCode) {
    this.minVersionCode = minVersionCode;
  }

  public String getApkUrl() {
    return apkUrl;
  }

  public void setApkUrl(String apkUrl) {
    this.apkUrl = apkUrl;
  }

  public String getMd5() {
    return md5;
  }

  public void setMd5(String md5) {
    this.md5 = md5;
  }

  @Override
  public int describeContents() {
    // Zero, since no file descriptors are written.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Order is int, int, four strings, long, string; readFromParcel reads the values back in this
    // same sequence.
    dest.writeInt(minVersionCode);
    dest.writeInt(newVersionCode);
    dest.writeString(newVersionName);
    dest.writeString(apkUrl);
    dest.writeString(description);
    dest.writeString(badVersion);
    dest.writeLong(time);
    dest.writeString(md5);
  }

  /**
   * Parcelable requires this static field named CREATOR to rebuild instances from a Parcel.
   */
  public static final Creator<Upgrade> CREATOR = new Creator<Upgrade>() {
    @Override
    public Upgrade createFromParcel(Parcel source) {
      return readFromParcel(source);
    }

    @Override
    public Upgrade[] newArray(int size) {
      return newUpgradeArray(size);
    }

    // Swapping two reads of the same type would compile and run but silently exchange values, for
    // example apkUrl and description.
    public Upgrade readFromParcel(Parcel source) {
      Upgrade version = new Upgrade();
      version.setMinVersionCode(source.readInt());
      version.setNewVersionCode(source.readInt());
      version.setNewVersionName(source.readString());
      version.setApkUrl(source.readString());
      version.setDescription(source.readString());
      version.setBadVersion(source.readString());
      version.setTime(source.readLong());
      version.setMd5(source.readString());
      return version;
    }

    public Upgrade[] newUpgradeArray(int size) {
      return new Upgrade[size];
    }
  };
}
