package io.github.lordelix.spike;

import android.content.Context;
import android.system.Os;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The clang/lld toolchain shipped as native libraries of the package, and the sysroot it
 * needs, unpacked from the assets into the app's files.
 */
final class Ps2Toolchain {

    /** The sysroot archive under assets/. */
    static final String SYSROOT_ASSET = "ps2/sysroot.zip";

    private Ps2Toolchain() {
    }

    /** Where the toolchain's sysroot and bin/ are kept. */
    static File dir(Context context) {
        return new File(context.getFilesDir(), "ps2/toolchain");
    }

    /** The clang binary, shipped among the native libraries. */
    static File clang(Context context) {
        // The lib...so name places clang among the package's native libraries rather than in the
        // assets.
        return new File(context.getApplicationInfo().nativeLibraryDir, "libps2clang.so");
    }

    /** Whether both clang and its linker are installed. */
    static boolean present(Context context) {
        String dir = context.getApplicationInfo().nativeLibraryDir;
        return clang(context).isFile() && new File(dir, "libps2lld.so").isFile();
    }

    /** The clang command-line flags for building against the unpacked sysroot. */
    static String flags(Context context) {
        File dir = dir(context), sysroot = new File(dir, "sysroot");
        // -nostdlib++ drops the driver's default C++ library, while -isystem points at the libc++
        // headers inside the sysroot.
        return "--driver-mode=g++"
                + " --target=aarch64-linux-android29"
                + " --sysroot=" + sysroot.getPath()
                + " -resource-dir=" + new File(sysroot, "clang-resource").getPath()
                + " -fuse-ld=lld"
                // -B lets clang find ld.lld in bin/.
                + " -B" + new File(dir, "bin").getPath()
                + " -nostdlib++ -isystem " + new File(sysroot, "usr/include/c++/v1").getPath()
                + " -Wno-unused-command-line-argument";
    }

    /**
     * Unpacks the sysroot once per installed package version and links bin/ld.lld to the
     * bundled linker.
     */
    static boolean ensure(Context context) {
        // Without both binaries nothing is unpacked or linked.
        if (!present(context)) return false;
        File dir = dir(context);
        File marker = new File(dir, ".unpacked");
        String stamp = stamp(context);
        try {
            // Unpack again when the stamp differs or the include folder has gone missing.
            if (!(stamp.equals(read(marker))
                    && new File(dir, "sysroot/usr/include").isDirectory())) {
                // Start from an empty sysroot so no files of an older version remain.
                deleteTree(new File(dir, "sysroot"));
                dir.mkdirs();

                ZipInputStream in = new ZipInputStream(context.getAssets().open(SYSROOT_ASSET));
                try {
                    ZipEntry entry;
                    byte[] buffer = new byte[65536];
                    while ((entry = in.getNextEntry()) != null) {
                        File out = new File(new File(dir, "sysroot"), entry.getName());
                        // Skip entries that would land outside the sysroot (zip slip).
                        if (!out.getCanonicalPath().startsWith(new File(dir, "sysroot").getCanonicalPath()))
                            continue;
                        if (entry.isDirectory()) {
                            out.mkdirs();
                            continue;
                        }
                        out.getParentFile().mkdirs();
                        FileOutputStream fos = new FileOutputStream(out);
                        try {
                            int n;
                            while ((n = in.read(buffer)) > 0) fos.write(buffer, 0, n);
                        } finally {
                            fos.close();
                        }
                    }
                } finally {
                    in.close();
                }

                // Mark the sysroot as unpacked for this package version.
                FileOutputStream fos = new FileOutputStream(marker);
                try {
                    fos.write(stamp.getBytes("UTF-8"));
                } finally {
                    fos.close();
                }
            }

            // bin/ld.lld is a symlink to the bundled libps2lld.so.
            File binDir = new File(dir, "bin");
            binDir.mkdirs();
            File ldLink = new File(binDir, "ld.lld");
            String target = new File(context.getApplicationInfo().nativeLibraryDir,
                    "libps2lld.so").getPath();
            // exists() follows the link, so a dangling link reads as missing; delete() then
            // removes the link itself.
            if (!ldLink.exists() || !target.equals(readLink(ldLink))) {
                ldLink.delete();
                Os.symlink(target, ldLink.getPath());
            }
            return true;
        } catch (Exception e) {
            Log.e("lordelix", "PS2 toolchain: " + e);
            return false;
        }
    }

    /** The package's last update time, identifying the installed version. */
    private static String stamp(Context context) {
        try {
            return String.valueOf(context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).lastUpdateTime);
        } catch (Exception e) {
            // "0" is used when the package info cannot be read.
            return "0";
        }
    }

    /** The per-game cache folder. */
    static File gameCache(Context context, String game) {
        return new File(context.getFilesDir(), "ps2/" + game);
    }

    /** Whether the game's cache was prepared by the installed version. */
    static boolean prepared(Context context, String game) {
        // read() gives "" for a missing file, which never equals a stamp, so an unmarked cache
        // counts as unprepared.
        return stamp(context).equals(
                read(new File(gameCache(context, game), "prepared.stamp")));
    }

    /** Records that the game's cache was prepared by the installed version. */
    static void markPrepared(Context context, String game) {
        try {
            // The cache folder must already exist; otherwise opening fails and the error is only
            // logged.
            FileOutputStream fos =
                    new FileOutputStream(new File(gameCache(context, game), "prepared.stamp"));
            try {
                fos.write(stamp(context).getBytes("UTF-8"));
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            Log.e("lordelix", "PS2 prepared mark: " + e);
        }
    }

    private static String read(File file) {
        try {
            InputStream in = new FileInputStream(file);
            try {
                // At most 256 bytes are read, which is plenty for a stamp; an empty file gives n
                // of 0 or -1, clamped to 0.
                byte[] buffer = new byte[(int) Math.min(file.length(), 256)];
                int n = in.read(buffer);
                return new String(buffer, 0, Math.max(n, 0), "UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return "";
        }
    }

    private static String readLink(File file) {
        try {
            return Os.readlink(file.getPath());
        } catch (Exception e) {
            return "";
        }
    }

    static void deleteTree(File dir) {
        File[] children = dir.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        // Children go first because File.delete fails on a non-empty directory; listFiles is null
        // for a plain file, which ends the recursion.
        dir.delete();
    }
}
