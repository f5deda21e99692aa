/*
 * Deletes, appends to and reads files for page JavaScript, each file named by a root path and a
 * file name, and each call reporting through a callback id taken from the array. Paths are plain
 * concatenations of root and name, so the root needs its own trailing separator: "/x/" and "a.txt"
 * give "/x/a.txt". Reads of names ending in .json are escaped by stringToJson before they are
 * returned.
 */
package io.dcloud.feature.pdr;

import android.util.Log;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

import org.json.JSONArray;
import org.json.JSONException;

public class FileOperationPlugin extends StandardFeature {
	public final static String FILE_FORMAT_JSON = ".json";

	public void deleteFile(IWebview pWebview, JSONArray array) {
		String callbackID = null;
		try {
			String rootPath = array.getString(0);
			String fileName = array.getString(1);
			callbackID = array.getString(2);
			String dst=rootPath+fileName;
			File deleteFile = new File(dst);
			if(deleteFile.exists() && deleteFile.isDirectory()){
				deleteDirWithFile(deleteFile);
			}else if(deleteFile.exists() && deleteFile.isFile()){
				deleteFile.delete();
			}
			// Sent whether or not the path existed.
			JSUtil.execCallback(pWebview, callbackID, "delete success", JSUtil.OK, false);
		} catch (JSONException e) {
			e.printStackTrace();
			// callbackID stays null when parsing fails before the third element, and then no
			// callback is sent.
			if (callbackID != null) {
				JSUtil.execCallback(pWebview, callbackID, e.getMessage(), JSUtil.ERROR, false);
			}
		}
	}

	/**
	 * Works depth-first, removing the contents before the directory itself, since File.delete only
	 * removes an empty directory.
	 */
	private void deleteDirWithFile(File dir) {
		if (dir == null || !dir.exists() || !dir.isDirectory()) {
			return;
		}
		for (File file : dir.listFiles()) {
			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				deleteDirWithFile(file);
			}
		}
		dir.delete();
	}

	public void writeFileData(IWebview pWebview, JSONArray array) {
		String callBackID = "";
		try {
			String rootPath = array.getString(0);
			String fileName = array.getString(1);
			String data = array.getString(2);
			callBackID = array.getString(3);

			// makeFilePath creates only the last level of rootPath and then the file; the mkdirs
			// below covers nested names whose parents are still missing.
			makeFilePath(rootPath, fileName);
			String strFilePath = rootPath+fileName; // 文件路径
			File file = new File(strFilePath);
			if(!file.exists()){
				Log.d("TestFile", "Create the file:" + strFilePath);
				file.getParentFile().mkdirs();
				file.createNewFile();
			}
			// "rwd" writes the content through to the device, and seeking to the current length
			// appends: a file holding "ab" plus data "cd" becomes "abcd".
			try (RandomAccessFile raf = new RandomAccessFile(file, "rwd")) {
				raf.seek(file.length());
				raf.write(data.getBytes());
			}
			JSUtil.execCallback(pWebview, callBackID, "", JSUtil.OK, false);
		} catch (Exception e) {
			Log.e("TestFile", "Error on write File:" + e);
			JSUtil.execCallback(pWebview, callBackID, e.getMessage(), JSUtil.ERROR, false);
		}
	}

	public void readFileData(IWebview pWebview, JSONArray array) {
		String callBackID = "";
		try {
			String rootPath = array.getString(0);
			String fileName = array.getString(1);
			callBackID = array.getString(2);

			File file = new File(rootPath+fileName);
			String res="";
			// A directory yields "" as a success, and readLine drops line breaks, so the lines "a"
			// and "b" come back as "ab".
			if(!file.isDirectory()){
				FileInputStream fis = new FileInputStream(file);
				InputStreamReader isr = new InputStreamReader(fis);
				BufferedReader br = new BufferedReader(isr);
				String line = null;
				while ((line = br.readLine()) != null) {
					res += line;
				}
				br.close();
			}
			JSUtil.execCallback(pWebview, callBackID, fileName!=null && fileName.endsWith(FILE_FORMAT_JSON)?stringToJson(res):res, JSUtil.OK, false);
		} catch (FileNotFoundException e) {
			JSUtil.execCallback(pWebview, callBackID, "", JSUtil.OK, false);
		} catch (IOException e) {
			JSUtil.execCallback(pWebview, callBackID, e.getMessage(), JSUtil.ERROR, false);
			Log.d("TestFile", e.getMessage());
		} catch (JSONException e) {
			Log.e("TestFile", "Error on write File:" + e);
		}
	}

	/**
	 * Backslash-escapes quotes, backslash, slash and the listed control characters and passes
	 * everything else through, so {"a":"b/c"} becomes {\"a\":\"b\/c\"}.
	 */
	public static String stringToJson(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\"':
					sb.append("\\\"");
					break;
				case '\\':
					sb.append("\\\\");
					break;
				case '/':
					sb.append("\\/");
					break;
				case '\b': //BS
					sb.append("\\b");
					break;
				case '\f': //FF
					sb.append("\\f");
					break;
				case '\n': //LF
					sb.append("\\n");
					break;
				case '\r': //CR
					sb.append("\\r");
					break;
				case '\t': //HT
					sb.append("\\t");
					break;
				case '\'':
					sb.append("\\'");
					break;
				default:
					sb.append(c);
			}
		}
		return (sb.toString());
	}

	/**
	 * Creates the directory with a single mkdir and then the file if it is absent; errors are
	 * printed, and the File is still returned.
	 */
	private File makeFilePath(String filePath, String fileName) {
		makeRootDirectory(filePath);
		File file = null;
		try {
			file = new File(filePath + fileName);
			if (!file.exists()) {
				file.createNewFile();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return file;
	}

	/**
	 * mkdir creates only the final path element, so nothing is created if its parent is missing.
	 */
	private static void makeRootDirectory(String filePath) {
		try {
			File file = new File(filePath);
			if (!file.exists()) {
				file.mkdir();
			}
		} catch (Exception e) {
			Log.i("error:", e+"");
		}
	}
}
