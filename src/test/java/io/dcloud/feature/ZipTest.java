/*
 * Checks both unzip features against one archive. Entries are written below the target, while
 * entries that climb out with .. or end in .so or .apk, in any case, are skipped. AppZipPlugin
 * takes plain paths, and Zip takes _downloads and _doc paths resolved against BaseInfo. Both call
 * back later, so each test waits with awaitScripts.
 */
package io.dcloud.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import io.dcloud.AppTestBase;
import io.dcloud.common.util.BaseInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class ZipTest extends AppTestBase {
    /** An archive with two good entries, a folder, and entries that must be skipped. */
    private File archive(String path) throws Exception {
        File zip = new File(path);
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Each entry's bytes are its own name, so a file read back shows which entry it came
            // from; sub/ is a folder entry.
            for (String name : new String[] {"a.txt", "sub/", "sub/b.txt", "../up.txt", "..\\back.txt", "lib/x.so", "app.apk", "Lib/y.SO"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes());
                out.closeEntry();
            }
        }
        return zip;
    }

    private void assertUnzipped(File target) throws Exception {
        assertEquals("a.txt", new String(Files.readAllBytes(new File(target, "a.txt").toPath())));
        assertEquals("sub/b.txt", new String(Files.readAllBytes(new File(target, "sub/b.txt").toPath())));
        assertFalse(new File(target, "lib/x.so").exists());
        assertFalse(new File(target, "app.apk").exists());
        assertFalse(new File(target, "Lib/y.SO").exists());
        // Entries that escaped would land beside the target, so its parent is checked.
        assertFalse(new File(target.getParentFile(), "up.txt").exists());
        assertFalse(new File(target.getParentFile(), "back.txt").exists());
    }

    @Test
    public void appZipUnzipsOnAWorkerThread() throws Exception {
        File zip = archive(app.getFilesDir() + "/in/a.zip");
        File target = new File(app.getFilesDir(), "out");
        call("AppZipPlugin", "decompress", "[\"" + zip + "\",\"" + target + "\",\"cb\"]");
        awaitScripts(1);
        // Success is the string "true" with ok status.
        assertEquals(callback("cb", true, "true", false), lastScript());
        assertUnzipped(target);
    }

    @Test
    public void appZipWithoutTheArchiveCallsBackCodeTwo() throws Exception {
        call("AppZipPlugin", "decompress", "[\"/no/such.zip\",\"" + app.getFilesDir() + "\",\"cb\"]");
        awaitScripts(1);
        // A missing archive calls back with status 2 and an object literal carrying code 2 and the
        // open error, not a JSON string.
        assertEquals("bridge.callback(\"cb\",2,{code:2,message:'/no/such.zip open failed:ENOENT (No such file or directory)'},false);", lastScript());
    }

    @Test
    public void zipFeatureUnzipsADownloadIntoTheResolvedTarget() throws Exception {
        archive(BaseInfo.sDownloadFullPath + "pack.zip");
        // _downloads/pack.zip resolves under BaseInfo.sDownloadFullPath and _doc/out under
        // sDocumentFullPath.
        call("Zip", "decompress", "[\"_downloads/pack.zip\",\"_doc/out\",\"cb\"]");
        awaitScripts(1);
        assertEquals(callback("cb", true, "true", false), lastScript());
        assertUnzipped(new File(BaseInfo.sDocumentFullPath, "out"));
    }
}
