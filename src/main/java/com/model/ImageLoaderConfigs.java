/*
 * Sets up the Universal Image Loader once and keeps ready-made display options in static fields
 * for the rest of the app. initImageLoader configures the global loader with an unbounded disk
 * cache and then calls initDisplayImageOptions, so it must run before any image is displayed or
 * those fields are read.
 */
package com.model;

import android.content.Context;

import com.norrefen.reporter.R;
import com.lorrarix.CacheHandler;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class ImageLoaderConfigs
{
	public static DisplayImageOptions	displayImageOptions;	// 通用无背景
	public static DisplayImageOptions	displayImageOptionsBg;			// 通用有背景
	public static DisplayImageOptions	displayImageOptionsRoundcorner;		// 通用圆角
	public static DisplayImageOptions	displayImageOptionsRound;		// 原型头像
	public static DisplayImageOptions	displayImageOptionsPreRound;		// 原型头像--预加载
	
	
	public static void initImageLoader(Context context)
	{
		// 注：磁盘空间允许的情况下，尽量加大图片缓存空间；
		
		ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context);
		builder.threadPriority(Thread.NORM_PRIORITY);// UIL线程优先级
		// Keeps one decoded size per image in the memory cache instead of several.
		builder.denyCacheImageMultipleSizesInMemory();
		// No size limit, so cached files stay in the directory that CacheHandler supplies until
		// removed.
		builder.discCache(new UnlimitedDiskCache(CacheHandler.getInstance().getImageCacheDir(context)));
		builder.diskCacheFileNameGenerator(new Md5FileNameGenerator());
		// Last-in-first-out: the most recently requested image loads first, which favours items
		// just scrolled into view.
		builder.tasksProcessingOrder(QueueProcessingType.LIFO);
		
		ImageLoader.getInstance().init(builder.build());
		
		initDisplayImageOptions();
	}
	
	public static void initDisplayImageOptions()
	{
		DisplayImageOptions.Builder builder_0 = new DisplayImageOptions.Builder();
		builder_0.cacheInMemory(true);
		builder_0.cacheOnDisc(true);
		displayImageOptions = builder_0.build();
		
		DisplayImageOptions.Builder builder_1 = new DisplayImageOptions.Builder();
		// The launcher icon is shown when the URI is empty or loading fails.
		builder_1.showImageForEmptyUri(R.drawable.ic_launcher);
		builder_1.showImageOnFail(R.drawable.ic_launcher);
		builder_1.cacheInMemory(true);
		builder_1.cacheOnDisc(true);
		displayImageOptionsBg = builder_1.build();
		
		DisplayImageOptions.Builder builder_2 = new DisplayImageOptions.Builder();
		builder_2.showImageForEmptyUri(R.drawable.ic_launcher);
		builder_2.showImageOnFail(R.drawable.ic_launcher);
		// Corners are rounded with a 5-pixel radius.
		builder_2.displayer(new RoundedBitmapDisplayer(5));
		builder_2.cacheInMemory(true);
		builder_2.cacheOnDisc(true);
		displayImageOptionsRoundcorner = builder_2.build();
	}
}
