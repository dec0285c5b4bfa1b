/*
 * Static helpers that copy assets, raw resources, files and directory trees, delete paths
 * recursively, read and write text lines, and detect app version changes. Asset, resource and
 * version calls go through AppActivity.getInstance(), so an activity must exist first. Failures
 * mostly return false or null instead of throwing.
 */
package com.solteren.estilynx.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class FileUtils {

	public static int NO_VERSION = -1;
	public static int UPDATED = 1;
	/**
	 * Status checkVersionUpdate returns when the saved code already matches; zero unless assigned,
	 * so distinct from NO_VERSION and UPDATED.
	 */
	public static int versionStatus;

	public static boolean deletePath(String fileDirectoryName){
		File fileOrDirectory = new File(fileDirectoryName);
		return deleteRecursive(fileOrDirectory,true);
	}

	public static boolean deletePathWithRoot(String fileDirectoryName, boolean deleteRoot){
		File fileOrDirectory = new File(fileDirectoryName);
		return deleteRecursive(fileOrDirectory,deleteRoot);
	}

	// deleteRoot が true のときはディレクトリ自体も削除する
	public static boolean deleteRecursive(File fileOrDirectory, boolean deleteRoot){
		// A missing path counts as failure, so deleting an already absent path returns false.
		if(!fileOrDirectory.exists())return false;
		if(fileOrDirectory.isFile()){
			return fileOrDirectory.delete();
		}
		if(fileOrDirectory.isDirectory()){
			File[] list = fileOrDirectory.listFiles();
			if(list!=null){
				for(int i=0;i<list.length;++i){
					// Children are always removed whatever deleteRoot says; the first failing
					// child stops the walk and leaves later entries in place.
					if(deleteRecursive(list[i],true)==false)return false;
				}
			}

			if(deleteRoot==true)return fileOrDirectory.delete();
			else{
				return true;
			}
		}
		return true;
	}

	public static boolean copyAsset(String srcAssetName, String destPath, Boolean overwrite){
		File destFile = new File(destPath);
		// With overwrite false an existing target is kept and false returned; otherwise the stream
		// below truncates it.
		if(overwrite==false&&destFile.exists())return false;
		InputStream istream = null;
		try {
			istream =AppActivity.getInstance().getResources().getAssets().open(srcAssetName);
			try (FileOutputStream ostream = new FileOutputStream(destFile,
					false)) {
				byte[] buf = new byte[4096];
				int len = 0;
				while ((-1) != (len = istream.read(buf))) {
					ostream.write(buf, 0, len);
				}
				ostream.flush();
			}
			return true;
		} catch (Exception e) {
			System.out.println(e);
			return false;
		} finally {
			if (istream != null) {
				try {
					istream.close();
				} catch (Exception e) {
					System.out.println(e);
					// A return in finally replaces the earlier result, so a failure closing the
					// asset turns a finished copy into false.
					return false;
				}
			}
		}
	}

	public static boolean copyDirectory(String srcPath, String destPath){
		//インプットするファイル。
		try {
			File srcDir = new File(srcPath);
			// A missing source is not an error: nothing is copied and true is returned.
			if (srcDir.exists()) {
				File destDir = new File(destPath);
				if (!destDir.exists()) {
					// フォルダーが見つからなければ作る。
					if (!destDir.mkdirs()) {
						return false;
					}
				}

				// 処理対象のフォルダー内にあるファイル数分の処理
				// 一時的なFileクラスを利用して処理を行う。
				File[] list = srcDir.listFiles();
				// listFiles gives null when the directory cannot be listed; treating that as empty
				// yields true with only the target created.
				if(list==null)list=new File[0];
				// Paths are joined with '/' and subdirectories are copied recursively; the first
				// failed entry returns false and keeps whatever was already copied.
				for (File f : list) {
					if (f.isFile()) {
						if(!copyFile(srcPath + "/" + f.getName(), destPath + "/"+ f.getName())){
							return false;
						}
					}
					else if (f.isDirectory()) {
						if(!copyDirectory(srcPath + "/" + f.getName(), destPath + "/"+ f.getName())){
							return false;
						}
					}
				}
			}
		}
		catch (Exception e) {
			return false;
		}
		return true;
	}

	public static boolean copyFile(String srcPath, String destPath){
		try (FileChannel inChannel = new FileInputStream(srcPath)
				.getChannel(); FileChannel outChannel = new FileOutputStream(
				destPath).getChannel()){
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} catch (Exception e) {
			System.out.println(e);
			return false;
		}
		try{
			new File(destPath).setLastModified(new File(srcPath).lastModified());
		}catch(Exception e){}
		return true;
	}

	/**
	 * Same flow as copyAsset, except the source is a raw resource looked up by id.
	 */
	public static boolean copyRawResource(int rawResourceId, String destPath, Boolean overwrite){
		File destFile = new File(destPath);
		if (overwrite == false && destFile.exists())
			return false;
		InputStream istream = null;
		try {
			istream = AppActivity.getInstance().getResources()
					.openRawResource(rawResourceId);
			try (FileOutputStream ostream = new FileOutputStream(destFile,
					false)) {
				byte[] buf = new byte[4096];
				int len = 0;
				while ((-1) != (len = istream.read(buf))) {
					ostream.write(buf, 0, len);
				}
				ostream.flush();
			}
			return true;
		} catch (Exception e) {
			System.out.println(e);
			return false;
		} finally {
			if (istream != null) {
				try {
					istream.close();
				} catch (Exception e) {
					System.out.println(e);
					return false;
				}
			}
		}
	}

	/**
	 * Saves the installed versionCode when it differs from the saved one. Example: saved 5,
	 * installed 6 gives UPDATED; nothing saved, as on first install, gives NO_VERSION; equal
	 * codes, including any later call, give versionStatus.
	 */
	public static int checkVersionUpdate(String packageName){
		int status = versionStatus;
		try {
			PackageInfo packageInfo = AppActivity.getInstance().getPackageManager().getPackageInfo(packageName,PackageManager.GET_META_DATA);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppActivity.getInstance());
			int oldVersionCode = prefs.getInt("versionCode", NO_VERSION);
			if(oldVersionCode!=packageInfo.versionCode){
				//すでにバージョンコードがセーブされている時だけ今回のステータスを「更新された」にする。
				//データが存在しない場合はインストール直後。
				prefs.edit().putInt("versionCode", packageInfo.versionCode).apply();
				status = (oldVersionCode!=NO_VERSION)?UPDATED:NO_VERSION;
			}
		} catch (PackageManager.NameNotFoundException e) {
			System.out.println(e);
		}
		return status;
	}

	/**
	 * Reads the version name of the context's own package, or an empty string if the lookup fails.
	 */
	public static String getVersionName(Context context) {
		PackageManager packageManager = context.getPackageManager();

		// バージョン取得
		String versionName = "";
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	public static boolean renameFile(String dirName, String fromName, String toName){
		File from = new File(dirName + "/" + fromName);
		if(from.exists()){
			boolean success = true;
			File to = new File(dirName + "/" + toName);
			// Deleting first lets the rename replace an existing file; the delete result is
			// ignored, so renameTo alone decides the outcome.
			to.delete();
			success = success && from.renameTo( to );
			return success;
		}
		return false;
	}

	public static boolean writeTextFile(String fileName, String text, boolean overwrite){
		File f = new File(fileName);
		// Without overwrite an existing path is refused; with it, even a directory at that path is
		// removed recursively before writing.
		if(!overwrite&&f.exists())return false;
		if (f.exists()){
			FileUtils.deleteRecursive(f, true);
		}
		try (FileOutputStream fos = new FileOutputStream(f)) {
			fos.write(text.getBytes());
			fos.flush();
		} catch (IOException e) {
			System.out.println(e);
			return false;
		}
		return true;
	}

	public static ArrayList<String> readAssetLines(String assetName, boolean skipComment){
		ArrayList<String> lines = new ArrayList<>();
		AssetManager manager =AppActivity.getInstance().getResources().getAssets();
		try (BufferedReader br = new BufferedReader(new InputStreamReader(manager.open(assetName)))){
			String line;
			while ((line = br.readLine()) != null) {
				// Blank-after-trim lines and lines whose first non-space character is '#' or '/'
				// are dropped, but kept lines stay untrimmed: '  # x' is skipped, '  a ' is stored
				// as is.
				if(skipComment){
					String trimmed = line.trim();
					if(trimmed.length()==0)continue;
					if (trimmed.charAt(0) == '#' || trimmed.charAt(0) == '/')
						continue;
				}
				lines.add(line);
			}
		} catch (IOException e) {
			System.out.println(e);
			return null;
		}
		return lines;
	}

	public static ArrayList<String> readFileLines(String fileName){
		return readFileLinesSkipComments(fileName,false);
	}

	public static ArrayList<String> readFileLinesSkipComments(String fileName, boolean skipComments) {
		ArrayList<String> lines = new ArrayList<>();
		File f = new File(fileName);
		try (BufferedReader br = new BufferedReader(new FileReader(f))) {
			String line;
			while ((line = br.readLine()) != null) {
				// No trimming here, unlike readAssetLines: only empty lines and those with '#' or
				// '/' in the first column are skipped, so ' # x' is kept.
				if(skipComments){
					if(line.length() == 0) continue;
					if (line.charAt(0) == '#')continue;
					if (line.charAt(0) == '/')continue;
				}
				lines.add(line);
			}
		} catch (IOException e) {
			System.out.println(e);
			return null;
		}

		return lines;
	}
}
