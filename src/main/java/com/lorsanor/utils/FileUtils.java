/*
 * File helpers: they store and read a two-line username/password file in app-private storage, trim
 * the cache directory on a background thread, measure and copy files, and queue downloads with
 * DownloadManager. readAccount falls back to an account.ini under Global's app directory. After
 * reading a complete pair there, it calls writeAccount, which writes the private file and deletes
 * the external copy, so later reads take the private path.
 */
package com.lorsanor.utils;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileUtils {

	private static final String TAG = "FileUtils";
	private static final long MAX_FILE_SIZE = 5000000;
	
	/**
	 * 写入账号（应用私有目录）
	 * @param context
	 * @param username
	 * @param password
	 */
	public static void writeAccount(Context context, String username, String password) {
		// save username and password
		File file = new File(context.getFilesDir(), "account.ini");
		// RandomAccessFile does not truncate on open. Deleting first keeps leftover bytes from a
		// longer earlier value out of the rewritten file.
		if (file.exists()) {
			file.delete();
		}
		try {
			RandomAccessFile ra = new RandomAccessFile(file, "rw");
			ra.write(username.getBytes("utf-8"));
			// readAccountFile splits the file with readLine, so neither value may contain a line
			// break.
			ra.writeBytes(Constant.NEW_LINE);
			ra.write(password.getBytes("utf-8"));
			ra.close();
		} catch (Exception e) {
			Logger.e("FileUtils", "write account", e);
		}
		// remove the copy kept on sd card by earlier versions
		try {
			Global global = Global.getInstance(context);
			if (global.isSdMounted()) {
				File legacy = new File(global.getDirApp() + "account.ini");
				if (legacy.exists()) {
					legacy.delete();
				}
			}
		} catch (Exception e) {
			Logger.e("FileUtils", "remove sd card account", e);
		}
	}
	/**
	 * 读取账号（应用私有目录，兼容 sd card 旧文件）
	 * @param context
	 * @return
	 */
	public static String[] readAccount(Context context) {
		// Returns [username, password], or null when no file is found or reading fails. Either
		// element is null if the file has fewer than two lines.
		String[] account = null;
		try {
			File file = new File(context.getFilesDir(), "account.ini");
			if (file.exists()) {
				account = readAccountFile(file);
			} else {
				Global global = Global.getInstance(context);
				if (global.isSdMounted() && new File(global.getDirApp()).exists()) {
					File legacy = new File(global.getDirApp() + "account.ini");
					if (legacy.exists()) {
						account = readAccountFile(legacy);
						// Only a complete pair is migrated into private storage.
						if (account != null && account[0] != null && account[1] != null) {
							writeAccount(context, account[0], account[1]);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "read account.", e);
		}
		return account;
	}

	private static String[] readAccountFile(File file) {
		try {
			RandomAccessFile ra = new RandomAccessFile(file, "r");
			String[] lines = new String[] { ra.readLine(), ra.readLine() };
			ra.close();
			// readLine reads one byte per char: the lines are UTF-8 bytes
			for (int i = 0; i < lines.length; i++) {
				if (lines[i] != null) {
					// Each char holds one raw byte, so ISO-8859-1 recovers the bytes exactly
					// before they are decoded as UTF-8.
					lines[i] = new String(lines[i].getBytes("ISO-8859-1"), "utf-8");
				}
			}
			return lines;
		} catch (Exception e) {
			Logger.e("FileUtils", "read account", e);
		}
		return null;
	}
	
	/**
	 * 清除缓存文件夹（注意线程安全）
	 * 
	 * @param context
	 */
	public synchronized static void clearCache(Context context) {
		// Returns at once. synchronized covers only starting the thread, not the deletion work it
		// runs.
		new ClearCacheThread(context).start();
	}
	
	static class ClearCacheThread extends Thread {
		
		private Context context;
		
		public ClearCacheThread(Context context) {
			this.context = context;
		}

		@Override
		public void run() {
			try {
				File cache = Global.getInstance(context).getCache();

				// 缓存没有，直接返回
				if (cache == null) {
					return;
				}
				
				// 缓存小于5M，直接返回
				if (getFolderSize(cache) < MAX_FILE_SIZE) {
					return;
				}
				
				// 缓存文件列表
				File[] cacheFileList = cache.listFiles();
				// listFiles lists only direct children, so subdirectories are sorted and passed to
				// delete like files.
				if (cacheFileList.length > 0) {
					// Arrays.asList is a view over the array, so sorting it also reorders
					// cacheFileList.
					List<File> cacheFiles = Arrays.asList(cacheFileList);
					
					// 按照文件最后修改时间排序
					Collections.sort(cacheFiles, new Comparator<File>() {

						@Override
						public int compare(File file1, File file2) {
							long lastMod1 = file1.lastModified();
							long lastMod2 = file2.lastModified();
							// Sorts oldest first. Returning the sign instead of the long
							// difference avoids losing it in a cast to int.
							long diff = lastMod1 - lastMod2;
							if (diff == 0) {
								return 0;
							} else if (diff > 0) {
								return 1;
							} else {
								return -1;
							}
						}

					});
					
					// 删除最早修改的20%文件
					int oneFifth = cacheFileList.length / 5;
					if (oneFifth > 0) {
						for (int i = 0; i < oneFifth; i++) {
							cacheFiles.get(i).delete();
						}
					}
				}
			} catch (Exception e) {
				Logger.e(TAG, "clear file cache fail.", e);
			}
		}

	}
	
	/**
	 * 递归求取目录大小
	 * 
	 * @param file
	 * @return
	 */
	public static long getFolderSize(File file) {
		// Sums file lengths recursively. A null or missing path counts as 0, and so does a plain
		// file, because listFiles returns null for it.
		if (file == null) {
			return 0;
		}
		if (!file.exists()) {
			return 0;
		}

		long size = 0;
		File[] fileList = file.listFiles();
		if (fileList != null && fileList.length > 0) {
			for (int i = 0; i < fileList.length; i++) {
				if (fileList[i].isDirectory()) {
					size = size + getFolderSize(fileList[i]);
				} else if (fileList[i].isFile()) {
					size = size + fileList[i].length();
				}
			}
		}
		return size;
	}
	
	/**
	 * 取得文件大小
	 * 
	 * @param f
	 * @return
	 */
	public static long getFileSize(File f) {
		// Size comes from available() on a fresh stream. It is 0 if the file is missing or cannot
		// be opened.
		long size = 0;
		if (f.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(f);
				size = fis.available();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return size;
	}
	
	/**
	 * 文件拷贝
	 * 
	 * @param in
	 * @param out
	 * @throws IOException
	 */
	public static void copyFile(File in, File out) throws IOException {
		// Copies in 5 KB chunks and overwrites out. Exceptions reach the caller after the finally
		// block closes whichever streams were opened.
		BufferedInputStream is = null;
		BufferedOutputStream os = null;
		try {
			is = new BufferedInputStream(new FileInputStream(in));
			os = new BufferedOutputStream(new FileOutputStream(out));
			byte[] buffer = new byte[5 * 1024];
			int len = -1;
			while((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
			}
			os.flush();
		} finally {
			if (is != null) {
				is.close();
			}
			if (os != null) {
				os.close();
			}
		}
	}
	
	@SuppressLint({ "InlinedApi", "NewApi" })
	public static long downloadApp(Context context, String url, String fileName) {
		DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		Uri uri = Uri.parse(url);
		DownloadManager.Request request = new DownloadManager.Request(uri);
		
		String ext = MimeTypeMap.getFileExtensionFromUrl(url);
		request.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext));
		
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
		request.setVisibleInDownloadsUi(true);
		
		String destinationDir = Environment.DIRECTORY_DOWNLOADS;  
		request.setDestinationInExternalFilesDir(context, destinationDir, fileName);
		return dm.enqueue(request);
	}
}
