/*
 * Chooses and loads the background image for the token page. loadImage asks the server at most
 * once a day, as tracked in AppPreferences, and stores a new image record. Every path then falls
 * through to showActiveImage. That method prunes ended records, picks the first in-range one, and
 * loads its picture through the shared ImageLoader, honouring the Wi-Fi-only setting. The callback
 * receives null whenever no bitmap is available.
 */
package com.tortatix.arc.securitytoken.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.tortatix.arc.securitytoken.bean.BackgroundImage;
import com.tortatix.arc.securitytoken.database.BackgroundImageDao;
import com.tortatix.arc.securitytoken.logging.Logger;
import com.tortatix.arc.securitytoken.net.ApiRequest;
import com.tortatix.arc.securitytoken.net.ApiResult;
import com.tortatix.arc.securitytoken.net.SecurityTokenApi;
import com.tortatix.arc.securitytoken.util.AppPreferences;

/**
 * 令牌页背景图片: 每天从服务器取一次背景图片信息存入 backgroundImages 表, 显示当前时间段内的图片
 */
public class AdImageLoader {
    private static final Logger logger = Logger.getLogger(AdImageLoader.class.getCanonicalName());

    /**
     * Caches in memory and on disk, so the disk-cache lookup below finds pictures fetched earlier.
     */
    private static final DisplayImageOptions IMAGE_OPTIONS = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).build();

    /**
     * 图片加载结果, 在 UI 线程回调; 没有可显示的图片时 bitmap 为 null
     */
    public interface ImageLoadCallback {
        void onImageLoaded(Bitmap bitmap);
    }

    public static void loadImage(Context context, final ImageLoadCallback callback) {
        // The async callbacks hold only the application context, never the caller's context.
        final Context appContext = context.getApplicationContext();
        // Only a successful fetch records the day. After a failure the next call asks the server
        // again.
        if (AppPreferences.isBgImageDealToday(appContext)) {
            showActiveImage(appContext, callback);
            return;
        }
        SecurityTokenApi.getInstance(appContext).getAdImage(new ApiRequest.ApiCallback<BackgroundImage>() {
            @Override
            public void onSuccess(ApiResult<BackgroundImage> result) {
                BackgroundImage image = result.getData();
                BackgroundImageDao dao = new BackgroundImageDao(appContext);
                // equals 不比较 id, 已存过的图片不重复入库
                if (image != null && !dao.queryAll().contains(image)) {
                    dao.add(image);
                }
                // Recorded even when the reply carried no image, so an empty day is not fetched
                // again.
                AppPreferences.saveBgImageDealTime(appContext);
                showActiveImage(appContext, callback);
            }

            @Override
            public void onFailure(ApiResult<Object> result) {
                logger.error("getAdImage failed: " + result.getCode());
                showActiveImage(appContext, callback);
            }
        });
    }

    private static void showActiveImage(Context context, final ImageLoadCallback callback) {
        BackgroundImageDao dao = new BackgroundImageDao(context);
        // Ended rows are deleted on every display attempt, before one is picked.
        dao.removeExpired();
        BackgroundImage image = dao.findActive();
        if (image == null) {
            callback.onImageLoaded(null);
            return;
        }
        String url = image.getPicUrl();
        ImageLoader imageLoader = ImageLoader.getInstance();
        // 仅 WIFI 下加载图片时, 非 WIFI 网络只用已缓存的图片
        if (AppPreferences.isWifiLoadImageOpen(context) && !isWifi(context)
                && DiskCacheUtils.findInCache(url, imageLoader.getDiskCache()) == null) {
            // With Wi-Fi-only loading on, off Wi-Fi and with nothing cached, no download starts
            // and the callback gets null.
            callback.onImageLoaded(null);
            return;
        }
        imageLoader.loadImage(url, IMAGE_OPTIONS, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                callback.onImageLoaded(loadedImage);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                callback.onImageLoaded(null);
            }
        });
    }

    private static boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Only a connected network of TYPE_WIFI counts; no active network gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
