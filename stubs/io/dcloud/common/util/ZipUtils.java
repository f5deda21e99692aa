/*
 * Stand-in for the DCloud 5+ runtime (the host, served by no registry): zips files and folders.
 */
package io.dcloud.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
    public static void zipFiles(File[] files, File zipFile) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File file : files) {
                zip(file, file.getName(), out);
            }
        }
    }

    private static void zip(File file, String name, ZipOutputStream out) throws IOException {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                zip(child, name + "/" + child.getName(), out);
            }
            return;
        }
        out.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(file)) {
            in.transferTo(out);
        }
        out.closeEntry();
    }
}
