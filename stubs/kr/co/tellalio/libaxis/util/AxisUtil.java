// Stand-in for the player engine's utility class, which is not available here:
// recursive folder delete and the primary shared storage folder.
package kr.co.tellalio.libaxis.util;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import util.Logger;

public class AxisUtil {

    private static final String TAG = "AxisUtil";

    public static boolean deleteDir(String path) {
        if (path == null) {
            return false;
        }
        File dir = new File(path);
        deleteRecursive(dir);
        boolean gone = !dir.exists();
        Logger.log(true, TAG, "deleteDir " + path + " gone: " + gone);
        return gone;
    }

    private static void deleteRecursive(File file) {
        // do not follow symbolic links into other folders
        if (file.isDirectory() && !isSymlink(file)) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        file.delete();
    }

    private static boolean isSymlink(File file) {
        return Files.isSymbolicLink(file.toPath());
    }

    public static File getInternalStorage() {
        return Environment.getExternalStorageDirectory();
    }
}
