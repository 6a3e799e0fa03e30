/*
 * Keeps the list of read entries as a serialized ArrayList in the app's files directory, and hands
 * out an images folder under the cache directory. getInstance returns one lazily created instance,
 * and callers pass a Context on each call.
 */
package com.lorrarix;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * 缓存处理：已读列表、图片缓存目录
 */
public class CacheHandler {
	private static final String READ_FILE = "readfile";

	private static CacheHandler mCacheHandler;

	public static CacheHandler getInstance() {
		if (mCacheHandler == null) {
			mCacheHandler = new CacheHandler();
		}
		return mCacheHandler;
	}

	/**
	 * 已读列表，保存在应用文件目录，重启后仍在
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<String> getReadFileList(Context context) {
		File file = new File(context.getFilesDir(), READ_FILE);
		// A missing file, an unreadable file or a stored object that is not an ArrayList all end
		// in a fresh empty list, so callers never get null.
		if (file.exists()) {
			try {
				ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
				try {
					return (ArrayList<String>) in.readObject();
				} finally {
					in.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return new ArrayList<String>();
	}

	public void saveReadFile(Context context, ArrayList<String> list) {
		try {
			// The whole list is written each time, replacing the previous file; a failure is only
			// printed and is not reported to the caller.
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), READ_FILE)));
			try {
				out.writeObject(list);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public File getImageCacheDir(Context context) {
		File dir = new File(context.getCacheDir(), "images");
		// The result of mkdirs is ignored, so an existing directory is returned as it is.
		dir.mkdirs();
		return dir;
	}
}
