/*
 * Keeps a disk cache of bitmaps on external storage, one PNG per URL, named by
 * BitmapUtil.generateKey(url) plus ".cache". An in-memory list of keys is rebuilt from the
 * directory whenever the root is set, and it serves as both the index and the lock that guards it.
 * Saving registers the key and then writes the file, optionally on BitmapUtil's thread pool. When
 * the index reaches the limit, a background task deletes files from the front of the list. Lookups
 * check the file on disk and bring the index in line with what they find.
 */
package com.lanvotec.imagecache;

import android.graphics.Bitmap;
import android.os.Environment;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.log.ErrorLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class ImageCache {

	/**
	 * Keys believed to be on disk, in listing order and then insertion order; trimming deletes
	 * from the front. Every index access synchronizes on this list.
	 */
	private static ArrayList<String> cachedNames;
	private static String cacheRoot ;
	private static String cacheSubdir ;
	/**
	 * Index size at which a save triggers trimCache.
	 */
	private static int maxCacheCount = 1000;

	static {
		// Runs at class load, so files go in <external storage>/elmetia/images/image_cache/ unless
		// setCacheRoot is called again.
		setCacheRoot("elmetia/images");
	}
	
	/**
	 * 加载缓存内的图
	 * @param url url地址
	 * @param maxW 最大宽度
	 * @param maxH 最大高度
	 * @return 缓存的图片，未缓存或加载失败时为null
	 */
	public static Bitmap loadCachedImage(String url, int maxW, int maxH) {

	    Bitmap bm = null;
	    KTLog.v("KTImageCache", "loadCachedImage,url->" + url + ",maxW->" + maxW + ",maxH->" + maxH);

	    if (cacheRoot == null) {
	        return bm;}
	    String fileName = BitmapUtil.generateKey(url);
	    KTLog.v("KTImageCache", "loadCachedImage,fileName->" + fileName);
	    String state = Environment.getExternalStorageState();

	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        try {

	            File f = new File(Environment.getExternalStorageDirectory() + cacheSubdir + "/" + fileName + ".cache");
	            // The disk decides: a missing file drops its key, for example after a trim, and an
	            // existing file that is not yet indexed gets its key added before decoding.
	            if (!f.exists()) {

	                synchronized (cachedNames) {
	                    cachedNames.remove(fileName);
	                }
	            } else {

	                synchronized (cachedNames) {
	                    if (!cachedNames.contains(fileName)) {
	                        cachedNames.add(fileName);
	                    }
	                }

	                bm = BitmapUtil.optimizeBitmap(f.toString(), maxW, maxH);
	            }
	        } catch (Exception e) {

	            bm = null;
	        }
	    }
	    return bm;
	}


	/**
	 * 设置缓存根目录
	 * @param r 缓存根目录
	 */
	public static void setCacheRoot(String r) {

	    // Normalises the root to start and end with "/", e.g. "elmetia/images" becomes
	    // "/elmetia/images/".
	    if (!r.startsWith("/")) {
	        r = "/" + r;
	    }
	    if (!r.endsWith("/")) {
	        r = r + "/";
	    }
	    cacheRoot = r;
	    // Changing the root reloads the index from the new subdirectory and replaces the previous
	    // list.
	    cacheSubdir = cacheRoot + "image_cache/";
	    loadCacheIndex();
	}

	/**
	 * 缓存图片至本地
	 * @param url 所要缓存图片的url
	 * @param b 所要缓存的图片
	 * @param runInThread 是否在线程池中执行
	 */
	public static void cacheImage(final String url, final Bitmap b, boolean runInThread) {
	    if (runInThread) {
	        BitmapUtil.getThreadPool().execute(new Runnable() {

				@Override
				public void run() {

					saveBitmapToFile(url, b);
				}

			});
	    } else {
	        saveBitmapToFile(url, b);
	    }
	}

	/**
	 * Returns the cache file path for url, or an empty string when the key is not indexed, storage
	 * is unmounted, the file is gone (its key is then dropped) or an error occurs; unlike
	 * loadCachedImage, it never indexes an unlisted file.
	 */
	public static String getCachedFilePath(String url) {

	    synchronized (cachedNames) {
	        String fileName = BitmapUtil.generateKey(url);
	        String path = "";
	        if (cacheRoot != null && cachedNames != null && cachedNames.contains(fileName)) {
	            String state = Environment.getExternalStorageState();
	            if (Environment.MEDIA_MOUNTED.equals(state)) {
	                try {

	                    File f = new File(Environment.getExternalStorageDirectory() + cacheSubdir + "/" + fileName + ".cache");
	                    if (!f.exists()) {

	                        cachedNames.remove(fileName);
	                        path = "";
	                    } else {
	                        path = f.toString();
	                    }
	                } catch (Exception e) {
	                    KTLog.d("KTImageCache", "isImageCached failed", e);
	                    path = "";
	                }
	            }
	        }
	        return path;
	    }
	}

	private static void saveBitmapToFile(String url, Bitmap b) {

	    if (cacheRoot != null) {
	        try {
	            KTLog.v("KTImageCache", "cacheImage,url->" + url);
	            String fileName = BitmapUtil.generateKey(url);
	            KTLog.v("KTImageCache", "cacheImage,fileName->" + fileName);
	            // The check and the registration happen in one locked step before writing, so a
	            // second save of the same URL returns here instead of writing again; readers still
	            // confirm that the file exists.
	            synchronized (cachedNames) {
	                if (cachedNames.contains(fileName))
	                    return;
	                // The trim runs asynchronously, so at the limit of 1000 this add still takes
	                // the index to 1001 until the background deletions complete.
	                if (cachedNames.size() >= maxCacheCount) {
	                    trimCache();
	                }
	                cachedNames.add(fileName);
	            }

	            String dir = Environment.getExternalStorageDirectory() + cacheSubdir;
	            File d = new File(dir);
	            if (!d.exists()) {
	                d.mkdirs();
	            }

	            String path = d + "/" + fileName + ".cache";
	            FileOutputStream fos = new FileOutputStream(path);
	            b.compress(Bitmap.CompressFormat.PNG, 100, fos);
	            fos.close();
	        } catch (Exception e)
	        {
	            ErrorLogger.trace(ImageCache.class, "Bitmap", "cache2File", "exception", url + ",bitmap=" + b);
	        }
	    }
	}

	/**
	 * Builds a fresh index from the cache directory. A missing directory is created with an empty
	 * .nomedia file and leaves the index empty, and unmounted storage also leaves it empty.
	 */
	private static void loadCacheIndex() {

	    if (cacheRoot != null) {

	        cachedNames = new ArrayList<String>();

	        String state = Environment.getExternalStorageState();
	        if (Environment.MEDIA_MOUNTED.equals(state)) {

	            String dir = Environment.getExternalStorageDirectory() + cacheSubdir;
	            File dirFile = new File(dir);
	            if (!dirFile.exists()) {
	                if (dirFile.mkdirs()) {

	                    try {
	                        // keeps the media scanner out of the cache directory
	                        new FileOutputStream(new File(dirFile, ".nomedia")).close();
	                    } catch (Exception e) {
	                    }
	                }
	            } else {

	                File files[] = dirFile.listFiles();
	                for (int i = 0, len = files.length; i < len; i++) {
	                    File file = files[i];
	                    String fileName = file.getName();
	                    if (fileName.endsWith(".cache")) {
	                        // For example, "abc.cache" becomes "abc", which matches generateKey
	                        // output.
	                        String tmp = fileName.substring(0, fileName.length() - ".cache".length());
	                        cachedNames.add(tmp);
	                    }
	                }
	            }
	        }
	    }
	}

	/**
	 * Snapshots the index so that deletions run on the pool outside the lock while saves continue.
	 */
	private static void trimCache() {

	    final ArrayList<String> list = new ArrayList<String>();
	    synchronized (cachedNames) {
	        list.addAll(cachedNames);
	    }

	    BitmapUtil.getThreadPool().execute(new Runnable() {

	        @Override
	        public void run() {
	            // Removes at least 200 keys from the front, or enough to return to 1000: a
	            // snapshot of 1000 loses 200, and one of 1250 loses 250. The only caller runs it
	            // when the index holds 1000 or more keys, so list indexes stay in range.
	            int deleteCount = Math.max(200, list.size() - 1000);
	            ArrayList<String> deleteFileNames = new ArrayList<String>();
	            for (int i = 0; i < deleteCount; i++) {
	                String fileName = list.get(i);
	                String path = Environment.getExternalStorageDirectory() + cacheSubdir + "/" + fileName + ".cache";
	                File file = new File(path);
	                if (file.exists()) {

	                    boolean delete = file.delete();
	                    if(delete && KTLog.isLogOn()){
	                    	if(delete){
	                    		KTLog.v("KTImageCache", "deleted cached file: " + path);
	                    	}else{
	                    		KTLog.v("KTImageCache", "delete cached file failed: " + path);
	                    	}
	                    }
	                }
	                // The key is dropped even if its file was already gone.
	                deleteFileNames.add(fileName);
	            }

	            // Keys added after the snapshot survive, and removing a key that is already absent
	            // does nothing.
	            synchronized (cachedNames) {
	                for (String fileName : deleteFileNames) {
	                    cachedNames.remove(fileName);
	                }
	            }
	        }
	    });
	}
}
