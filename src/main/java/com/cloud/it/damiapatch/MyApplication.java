/*
 * Sets up the xUtils HTTP layer and the image loader once when the process starts, before any
 * activity runs, and builds the display options shared by the image lists.
 */
package com.cloud.it.damiapatch;

import android.app.Application;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.xutils.x;

/**
 * 初始化xUtils和图片加载器
 */
public class MyApplication extends Application {
    // Every list that shows a head image passes these to ImageLoader.displayImage.
    public static DisplayImageOptions options;

    @Override
    public void onCreate() {
        super.onCreate();
        x.Ext.init(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // Loading, empty-URI and failed images all show the default head; images are cached in
        // memory and on disk and decoded as RGB_565, two bytes a pixel instead of four.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.defaulthead)
                .showImageForEmptyUri(R.mipmap.defaulthead)
                .showImageOnFail(R.mipmap.defaulthead)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }
}
