package com.tortatix.arc.securitytoken;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.a.a.b.c;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.tortatix.arc.securitytoken.util.SecurityInitializer;
import com.tortatix.arc.securitytoken.util.StoragePaths;

import java.io.File;

public class ArcApplication extends Application {

    /**
     * The 50 * (1024 * 1024) value is 50 MB. LIFO makes the newest queued request load first.
     */
    private static void initImageLoader(Context context) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .b(3)
                .a()
                .b(new com.nostra13.universalimageloader.a.a.a.c(new File(StoragePaths.getImageDir(context))))
                .b(new c())
                .f(50 * (1024 * 1024))
                .a(QueueProcessingType.LIFO)
                .c();

        ImageLoader.a().a(config);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registered before the other setup, so the tracker sees the first activity start.
        registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());

        initImageLoader(getApplicationContext());

        SecurityInitializer.getInstance().init(this);
    }
}
