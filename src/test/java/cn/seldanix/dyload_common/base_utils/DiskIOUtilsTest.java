/*
 * Robolectric tests for DiskIOUtils and FileUtils on a temporary folder. One test covers folder
 * creation, write checks, chmod with octal modes, file existence, free space and recursive delete.
 * The other covers MD5 checks of a file's contents.
 */
package cn.seldanix.dyload_common.base_utils;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiskIOUtilsTest {
    @Rule public TemporaryFolder mTmp = new TemporaryFolder();

    @Test
    public void dirsFilesAndTrees() throws Exception {
        String dir = mTmp.getRoot() + "/a/b";
        assertTrue(DiskIOUtils.createDir(dir));
        assertTrue(DiskIOUtils.isWriteable(dir));
        File f = new File(dir, "f.bin");
        new FileOutputStream(f).close();
        // Octal 0705 gives owner 7 (rwx), group 0 (---) and other 5 (r-x).
        assertTrue(DiskIOUtils.chmod(dir, 0705));
        assertEquals("rwx---r-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(dir).toPath())));
        assertTrue(DiskIOUtils.chmod(f, 0777));
        assertEquals("rwxrwxrwx", PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath())));
        assertTrue(DiskIOUtils.isFileExist(f.getPath()));
        // isFileExist is false for a folder, for an empty path and for null.
        assertFalse(DiskIOUtils.isFileExist(dir));
        assertFalse(DiskIOUtils.isFileExist(""));
        assertFalse(DiskIOUtils.isFileExist(null));
        assertFalse(DiskIOUtils.isWriteable(dir + "/none"));
        // a dir not made yet is measured at its parent
        assertTrue(DiskIOUtils.getFreeSpace(dir + "/x/y") > 0);
        // A folder cannot be made below a regular file.
        assertFalse(DiskIOUtils.createDir(f.getPath() + "/under_file"));
        // A null path is accepted without throwing.
        DiskIOUtils.deleteFileOrDir(null);
        // Deletes the whole tree, including b and f.bin.
        DiskIOUtils.deleteFileOrDir(mTmp.getRoot() + "/a");
        assertFalse(new File(mTmp.getRoot(), "a").exists());
    }

    @Test
    public void md5CheckOfFile() throws Exception {
        File f = mTmp.newFile();
        FileOutputStream out = new FileOutputStream(f);
        out.write("abc".getBytes("UTF-8"));
        out.close();
        // This is the MD5 of "abc". The uppercase hash passes, so the comparison ignores case; the
        // lowercase one with the last digit changed fails.
        assertTrue(FileUtils.checkMD5Sum(f.getPath(), "900150983CD24FB0D6963F7D28E17F72"));
        assertFalse(FileUtils.checkMD5Sum(f.getPath(), "900150983cd24fb0d6963f7d28e17f73"));
        try {
            // A missing file throws IOException instead of returning false.
            FileUtils.checkMD5Sum(f.getPath() + ".none", "900150983cd24fb0d6963f7d28e17f72");
            fail();
        } catch (java.io.IOException expected) {
        }
    }
}
