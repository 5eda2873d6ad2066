/*
 * Small file helpers: the app's folder under Android/data on external storage, POSIX mode and
 * owner changes through java.nio, and a plain byte copy between two files. Failures are logged
 * under one tag and reported through the return value instead of being thrown.
 */
package com.sytarex.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Set;

public class FileUtils {
    private static final String LOG_TAG = "FileUtils";

    /**
     * The app's data directory on external storage, Android/data/&lt;package&gt;. It is created only
     * when create is true.
     */
    public static File getExternalDataDir(Context context, boolean create) {
        // The path is built from the external storage root, so when create is false it may name a
        // directory that does not exist yet.
        File dir = new File(new File(new File(Environment.getExternalStorageDirectory(), "Android"), "data"),
                context.getPackageName());
        if (create && !dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Sets the file's mode bits (e.g. 0775), then its owner and group where uid and gid are not
     * negative. Returns 0 on success and -1 when any step fails.
     */
    public static int setPermissions(String path, int mode, int uid, int gid) {
        try {
            Path p = new File(path).toPath();
            // Entry i matches bit i of mode, lowest first. For 0775, binary 111 111 101, bits 0
            // and 2 give others execute and read, and bits 3 to 8 give every group and owner
            // permission. Bits above the ninth are never looked at.
            PosixFilePermission[] bits = {
                    PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE,
                    PosixFilePermission.OTHERS_READ, PosixFilePermission.GROUP_EXECUTE,
                    PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_READ,
                    PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE,
                    PosixFilePermission.OWNER_READ};
            Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();
            for (int i = 0; i < bits.length; i++) {
                if ((mode & (1 << i)) != 0) {
                    perms.add(bits[i]);
                }
            }
            // On a file system without a POSIX or unix attribute view these calls throw, and the
            // catch turns that into -1. A mode already set stays set if a later owner or group
            // change fails.
            Files.setPosixFilePermissions(p, perms);
            if (uid >= 0) {
                Files.setAttribute(p, "unix:uid", uid);
            }
            if (gid >= 0) {
                Files.setAttribute(p, "unix:gid", gid);
            }
            return 0;
        } catch (Exception e) {
            Log.w(LOG_TAG, "Failed set permissions of " + path, e);
            return -1;
        }
    }

    /**
     * Copies src to dest, replacing dest. Returns false when the copy fails.
     */
    public static boolean copyFiles(File src, File dest) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            // FileOutputStream truncates an existing dest before the first write.
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[8192];
            int read;
            // Only the count actually read is written, so a short last buffer adds no stray bytes.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            Log.w(LOG_TAG, "Failed copy " + src + " to " + dest, e);
            return false;
        } finally {
            MoreCloseables.closeQuietly(LOG_TAG, in);
            MoreCloseables.closeQuietly(LOG_TAG, out);
        }
    }
}
