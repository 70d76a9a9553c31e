/*
 * Sets up process-wide services at startup: activity tracking for foreground and background
 * changes, the shared image loader, then SecurityInitializer. The tracker is registered first so
 * it sees every activity opened afterwards.
 */
package com.tortatix.arc.securitytoken;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.tortatix.arc.securitytoken.util.SecurityInitializer;
import com.tortatix.arc.securitytoken.util.StoragePaths;

import java.io.File;

public class ArcApplication extends Application {

    private static void initImageLoader(Context context) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(3)
                .denyCacheImageMultipleSizesInMemory()
                .diskCache(new com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache(new File(StoragePaths.getImageDir(context))))
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * (1024 * 1024))
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();

        // Must run before any ImageLoader.getInstance() load or display call, which needs an
        // initialised loader.
        ImageLoader.getInstance().init(config);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());

        initImageLoader(getApplicationContext());

        SecurityInitializer.getInstance().init(this);
    }
}
