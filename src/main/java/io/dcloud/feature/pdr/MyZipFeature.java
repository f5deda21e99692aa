/*
 * Unpacks a zip archive for a web page on a worker thread and reports the outcome to a JavaScript
 * callback. execute maps the part of the first argument after "_downloads" onto the download
 * directory, resolves the target directory against the page URL, and starts a FeatureThread. Its
 * run calls the static upZipFile, which writes each entry under the target directory. Entries are
 * skipped when they contain "../", have a blocked extension, or resolve outside the target. The
 * blocked set is static and is filled by the constructor, so upZipFile filters nothing by
 * extension until an instance exists.
 */
package io.dcloud.feature.pdr;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.JSUtil;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Handles only the "decompress" action: unzips a downloaded archive on a background thread and
 * reports the result through a JS callback. Entries whose extension is in blockedExtensions are
 * never written.
 */
public class MyZipFeature extends ZipFeature {
    /**
     * Shared by all instances; each construction adds the same names again, which the set ignores.
     */
    private static HashSet<String> blockedExtensions =new HashSet<>();

    public MyZipFeature()
    {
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

    @Override
    public String execute(IWebview pWebview, String action, String[] args) {
        // Any other action returns null without doing anything; for decompress the result reaches
        // the page only through the callback id in args[2], never through the return value.
        if (PdrUtil.isEquals(action, "decompress")) {
            if (args == null)
                return null;
            FeatureThread featureThread = new FeatureThread();
            featureThread.webview = pWebview;
            featureThread.compress = false;
            IApp app = pWebview.obtainFrameView().obtainApp();

            // args needs at least three elements: source file name, target path and callback id;
            // with fewer, the array access throws before the thread starts.
            String fileName = args[0];
            featureThread.fileName = fileName;
            // "_downloads" has 10 characters, so only the text after it is kept, e.g.
            // "_downloads/a.zip" gives "/a.zip", which is appended to the download base path.
            // Without "_downloads", indexOf returns -1 and the cut starts at index 9.
            String subPath = fileName.substring(fileName.indexOf("_downloads")+10);

            featureThread.zipfile = BaseInfo.sDownloadFullPath + subPath;

            featureThread.targetPath = app.convert2AbsFullPath(pWebview.obtainFullUrl(), args[1]);
            featureThread.callBack = args[2];
            start(featureThread);
        }
        return null;
    }

    private void start(FeatureThread featureThread) {
        Thread thread = new Thread(featureThread);
        thread.start();
    }


    /**
     * 解压缩zip文件
     *
     * @param zipFile
     *            为需要解压缩的 zip文件
     * @param descDir
     *            为文件要解压后的存在目录的路径
     *
     */
    public static void upZipFile(File zipFile, String descDir) throws IOException {
        if(!descDir.endsWith("/")) {
            descDir +=File.separatorChar;
        }
        File descFile = new File(descDir);
        if(!descFile.exists()) {
            descFile.mkdirs();
        }
        // Canonical form of the target, against which every resolved entry path is compared below.
        String descCanonicalPath = descFile.getCanonicalPath();

        ZipFile zip = new ZipFile(zipFile);
        ZipEntry entry = null;
        String entryName = null;
        String descFileName = null;
        String extension = null;
        InputStream in = null;
        FileOutputStream out = null;
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while(entries.hasMoreElements()) {
            entry = entries.nextElement();
            entryName = entry.getName();

            // Entry names containing "../" are skipped outright, e.g. "../x" or "a/../b"; other
            // ways out of the target are caught by the canonical check below.
            if (entryName.contains("../"))
                continue;

            // Extension is the text after the last dot, in lower case, e.g. "lib/a.SO" gives "so".
            // A name without a dot is checked as a whole.
            extension = entryName.substring(entryName.lastIndexOf(".")+ 1).toLowerCase();
            // Blocked entries are dropped silently, so the unzip still reports success.
            if (blockedExtensions.contains(extension))
                continue;


            descFileName = descDir +entryName;
            descFileName = new String(descFileName.getBytes(),"UTF-8");
            // Backslash separators in entry names become "/" so they nest as directories.
            descFileName = descFileName.replace("\\", "/");
            File file = new File(descFileName);
            String fileCanonicalPath = file.getCanonicalPath();
            // Keeps only paths equal to or under the target; the separator in the prefix test
            // rejects siblings, e.g. with target "/data/out", "/data/outside/x" is skipped.
            if (!fileCanonicalPath.equals(descCanonicalPath)
                    && !fileCanonicalPath.startsWith(descCanonicalPath + File.separator))
                continue;

            in = zip.getInputStream(entry);

            File parent = file.getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }

            // Names ending with "/" are directory entries: nothing is written and only their
            // parent is created, so an empty directory in the archive is not made. An existing
            // file of the same name is replaced.
            if(!descFileName.endsWith("/")) {
                if(file.exists()) {
                    file.delete();
                }
                file.createNewFile();
                out = new FileOutputStream(file);
                int len;
                byte[] buf = new byte[1024*1024];
                while((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                out.close();
            }
            in.close();
        }
        zip.close();
    }

    /**
     * Carries one request's parameters into run; execute always sets compress to false, so its
     * requests take the unzip branch.
     */
    class FeatureThread implements Runnable {
        IWebview webview;
        String callBack;
        String targetPath;
        String zipfile;
        boolean compress = false;
        String fileName = null;

        @Override
        public void run() {
            try {
                if (compress) {
                    File target = new File(targetPath);
                    if(!target.exists()) {
                        String msg = String.format("{code:%d,message:'%s'}", 2, fileName + " open failed:ENOENT (No such file or directory)");
                        JSUtil.excCallbackError(webview, callBack, msg, true);
                    }
                    if(JSUtil.checkOperateDirErrorAndCallback(webview, callBack, zipfile)) {
                        return;
                    }
                    File zip = new File(zipfile);
                    File[] files = null;
                    if (target.isDirectory()) {
                        files = zip.listFiles();
                    }

                    ZipUtils.zipFiles((target.isFile() || files == null) ? new File[] {target} : files, zip);
                } else {
                    // A missing archive is reported as error code 2 naming the file. Other
                    // failures thrown by upZipFile reach the catch, which reports the exception
                    // message under the same code.
                    File zip = new File(zipfile);
                    if(!zip.exists()) {
                        String msg = String.format("{code:%d,message:'%s'}", 2, fileName + " open failed:ENOENT (No such file or directory)");
                        JSUtil.excCallbackError(webview, callBack, msg, true);
                        return;
                    }
                    upZipFile(zip, targetPath);
                }
                JSUtil.excCallbackSuccess(webview, callBack, "true");
            } catch (Exception e) {
                String msg=String.format("{code:%d,message:'%s'}",2,e.getMessage());
                JSUtil.excCallbackError(webview, callBack, msg, true);
            }
        }
    }
}
