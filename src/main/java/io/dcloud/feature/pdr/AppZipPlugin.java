/*
 * Extracts a zip archive into a folder on a background thread and reports the outcome to a JS
 * callback. decompress copies the archive path, target folder and callback id into a
 * FeatureThread, starts it and returns a fixed reply at once. run checks that the archive exists
 * and then calls upZipFile. upZipFile skips entries by name and by extension and writes each
 * remaining entry under the target folder.
 */
package io.dcloud.feature.pdr;

import android.util.Log;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;
import io.dcloud.common.util.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;

public class AppZipPlugin extends StandardFeature {

	private static final String TAG = "AppZipPlugin";

	/**
	 * Static so that the static upZipFile can read it, but it is filled only by the constructor:
	 * until one AppZipPlugin exists the set is empty, and no extension is skipped.
	 */
	private static HashSet<String> blockedExtensions = new HashSet<String>();

	public AppZipPlugin(){
		blockedExtensions.add("apk");
		blockedExtensions.add("dex");
		blockedExtensions.add("class");
		blockedExtensions.add("jar");
		blockedExtensions.add("sh");
		blockedExtensions.add("bat");
		blockedExtensions.add("so");
		blockedExtensions.add("dll");
		blockedExtensions.add("java");
		blockedExtensions.add("cpp");
		blockedExtensions.add("exe");
	}

	/**
	 * Because the return sits in finally, any exception from the try block is discarded, and the
	 * caller gets the same reply whether or not extraction later succeeds.
	 */
	public String decompress(IWebview webview, JSONArray jsonArray) {
		if(jsonArray == null){
			return JSUtil.wrapJsVar("reply from custom plugin");
		}

		try{
			FeatureThread featureThread = new FeatureThread();
			featureThread.webview = webview;
			featureThread.compress = false;

			webview.obtainFrameView().obtainApp();
			// The array order is archive path, target folder, callback id; a missing element
			// throws before the thread starts, so no callback fires.
			featureThread.zipfile = jsonArray.getString(0);
			featureThread.errorPrefix = featureThread.zipfile;
			featureThread.targetPath = jsonArray.getString(1);
			featureThread.callBack = jsonArray.getString(2);
			Log.e(TAG,String.format("zipfile = %s, targetPath = %s",
					featureThread.zipfile,featureThread.targetPath));
			start(featureThread);
		}catch(JSONException e){
			e.printStackTrace();
		}finally{
			return JSUtil.wrapJsVar("reply from custom plugin");
		}
	}

	private void start(FeatureThread featureThread){
		Thread thread = new Thread(featureThread);
		thread.start();
	}

	/**
	 * Its fields are set before start and only read afterwards; decompress sets compress to false,
	 * so from there only the extraction branch runs.
	 */
	class FeatureThread implements Runnable{
		IWebview webview;
		boolean compress = false;
		String errorPrefix = null;
		String zipfile;
		String targetPath;
		String callBack;
		@Override
		public void run() {
			try{
				if(compress){
					File file = new File(targetPath);
					if(!file.exists()){
						String msg = errorPrefix + " open failed:ENOENT (No such file or directory)";
						msg = String.format("{code:%d,message:'%s'}",2,msg);
						JSUtil.excCallbackError(webview, callBack, msg, true);
					}

					if (JSUtil.checkOperateDirErrorAndCallback(webview, callBack, zipfile)) {
						return;
					}
					File outputZipFile = new File(zipfile);
					File[] files = null;
					if(file.isDirectory()){
						files = outputZipFile.listFiles();
					}
					if (file.isFile() || files == null) {
						files = new File[] { file };
					}
					ZipUtils.zipFiles(files, outputZipFile);

				}else {
					File file = new File(zipfile);
					if(!file.exists()){
						// For example, zipfile a.zip gives {code:2,message:'a.zip open
						// failed:ENOENT (No such file or directory)'}.
						String msg = errorPrefix + " open failed:ENOENT (No such file or directory)";
						msg = String.format("{code:%d,message:'%s'}",2,msg);
						JSUtil.excCallbackError(webview, callBack, msg, true);
						return;
					}
					upZipFile(file, targetPath);
				}
				// Reached only when nothing returned early or threw; any exception, such as an
				// IOException from upZipFile, becomes a code 2 error carrying its message.
				JSUtil.excCallbackSuccess(webview, callBack, "true");
			}catch (Exception e)
			{
				String msg = String.format("{code:%d,message:'%s'}",2,e.getMessage());
				JSUtil.excCallbackError(webview, callBack, msg, true);
			}
		}
	}


	/**
	 * Appending a separator when it is missing lets destFolder + entryName form a child path, e.g.
	 * folder "out" and entry "a/b.txt" give "out/a/b.txt"; IO errors propagate to the caller.
	 */
	public static void upZipFile(final File zipFile, final String folderPath) throws ZipException, IOException {
		String destFolder = folderPath;
		if (!destFolder.endsWith("/")) {
			destFolder += File.separatorChar;
		}
		File desDir = new File(destFolder);
		if (!desDir.exists()) {
			desDir.mkdirs();
		}
		ZipFile zf = new ZipFile(zipFile);
		Enumeration<? extends ZipEntry> entries = zf.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			String entryName = entry.getName();
			//放弃有../的文件（反斜杠稍后会转为斜杠，一并排除）
			if(entryName.contains("../") || entryName.contains("..\\")){
				continue;
			}
			// Takes the text after the last dot, lowercased: "lib/X.SO" gives "so" and is skipped.
			// A name with no dot yields the whole name, so an entry named just "sh" is skipped
			// too.
			String extension = entryName.substring(entryName.lastIndexOf(".")+1).toLowerCase();
			if (blockedExtensions.contains(extension)){
				continue;
			}
			InputStream in = zf.getInputStream(entry);
			String str = destFolder + entryName;
			str = new String(str.getBytes(),"UTF-8");
			str = str.replace("\\","/");
			File desFile = new File(str);
			// For a directory entry such as "a/b/", the File drops the trailing slash, so only "a"
			// is created here, and the entry is then skipped below.
			File fileParentDir = desFile.getParentFile();
			if (!fileParentDir.exists()) { // 创建文件父目录
				fileParentDir.mkdirs();
			}
			if(str.endsWith("/")){
				in.close();
				continue;
			}
			if(desFile.exists()){
				desFile.delete();
			}
			desFile.createNewFile();
			FileOutputStream out = new FileOutputStream(desFile);
			byte buffer[] = new byte[1024 * 1024];
			int realLength = -1;
			while ((realLength = in.read(buffer)) > 0) {
				out.write(buffer, 0, realLength);
			}
			in.close(); out.close();
		}
		zf.close();
	}

}
