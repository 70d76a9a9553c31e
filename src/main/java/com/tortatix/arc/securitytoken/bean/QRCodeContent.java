/*
 * Splits scanned QR text of the form url&key=value&... into the URL before the first ampersand and
 * a productid value. It keeps the raw text for later parameter lookups and travels between
 * components as a Parcelable.
 */
package com.tortatix.arc.securitytoken.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.tortatix.arc.securitytoken.util.StringUtils;
import com.tortatix.arc.securitytoken.logging.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * 扫码协议
 * 协议格式 url&productid=[值一]&[其他参数]
 */
public class QRCodeContent implements Parcelable {

	private static final Logger logger = Logger.getLogger("QRCodeContent");

	/**
	 * 字符串内容
	 */
	private String content;

	/**
	 * url 地址
	 */
	private String url;

	/**
	 * 产品ID
	 */
	private String productId;

	/**
	 * Private so instances come only from parse or a Parcel.
	 */
	private QRCodeContent() {}

	/**
	 * parse string to qrcode obj
	 */
	public static QRCodeContent parse(String content) {
		QRCodeContent qrCodeContent = null;
		if (!StringUtils.isBlank(content)) {
			qrCodeContent = new QRCodeContent();
			qrCodeContent.content = content;
			try {
				// 获取 url
				qrCodeContent.url = content.substring(0, content.indexOf("&"));
				String restContent = content.substring(content.indexOf("&") + 1);
				String[] params = restContent.split("&");
				for (String param : params) {
					if (param.startsWith("productid")) {
						// Skips the key and one more character, the equals sign, so productid=42
						// gives 42; if several params match, the last one wins.
						qrCodeContent.productId = param.substring(param.indexOf("productid") + "productid".length() + 1);
					}
				}
				logger.debug("QRCodeContent:" + qrCodeContent.toString());
			} catch (Exception e) {}
		} else {
			// Blank or null input is rejected with an exception rather than a null result.
			throw new IllegalArgumentException("qrcode content is error!");
		}
		
		return qrCodeContent;
	}

	/**
	 * 是否是登陆二维码
	 */
	public boolean isLoginQrCode() {
		// A login code needs the exact fixed login endpoint as its URL and a non-blank productId.
		return !StringUtils.isBlank(url) && url.equals("https://passport.vendor.example/api/mobiletoken.do?method=qrcodeLogin") && !StringUtils.isBlank(productId);
	}

	public String getUrl() {
		return url;
	}

	public String getProductId() {
		return productId;
	}

	/**
	 * 获取参数映射
	 */
	public Map<String, String> getParams() {
		Map<String, String> map = new HashMap<String, String>();
		try {
			// With no ampersand, indexOf gives -1, so the whole content is read as parameters.
			String params = content.substring(content.indexOf("&") + 1);
			String[] paramArray = params.split("&");
			for (String str : paramArray) {
				int index = str.indexOf("=");
				// Keeps only pairs with a non-empty value, splitting at the first '='. For
				// example, a=1&b=&c yields just a=1, and a repeated key keeps its last value.
				if (index != -1 && index < str.length() - 1) {
					map.put(str.substring(0, index), str.substring(index + 1));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return map;
	}

	// Parcelable
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(content);
		dest.writeString(url);
		dest.writeString(productId);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<QRCodeContent> CREATOR = new Creator<QRCodeContent>() {
		@Override
		public QRCodeContent createFromParcel(Parcel source) {
			return new QRCodeContent(source);
		}

		@Override
		public QRCodeContent[] newArray(int size) {
			return new QRCodeContent[size];
		}
	};

	/**
	 * Reads in the same order writeToParcel writes.
	 */
	public QRCodeContent(Parcel source) {
		content = source.readString();
		url = source.readString();
		productId = source.readString();
	}
}
