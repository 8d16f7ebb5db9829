package io.github.lordelix.spike;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Test data and input shared by the tests: disc images, clean folders, touches. */
final class Fixtures {

    private Fixtures() { }

    /** Empties the app's disc folders under /sdcard and keeps the update check from going online. */
    static void reset() {
        Ps2Toolchain.deleteTree(new File(Ps1Activity.ROOT));
        Ps2Toolchain.deleteTree(new File(Ps2Setup.ROOT));
        RuntimeEnvironment.getApplication().getSharedPreferences("update", Context.MODE_PRIVATE).edit()
                .putLong(Updater.PREF_LAST_CHECK, System.currentTimeMillis()).commit();
    }

    static File write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    /** An ISO 9660 image whose root holds SYSTEM.CNF, with 2048-byte or raw 2352-byte (mode 2) sectors. */
    static File iso(File file, String cnf, boolean raw) throws IOException {
        byte[][] s = new byte[20][2048];
        s[16][0] = 1;
        System.arraycopy("CD001".getBytes(StandardCharsets.US_ASCII), 0, s[16], 1, 5);
        putInt(s[16], 158, 18);
        putInt(s[16], 166, 2048);
        byte[] name = "SYSTEM.CNF;1".getBytes(StandardCharsets.US_ASCII);
        s[18][0] = (byte) (33 + name.length);
        putInt(s[18], 2, 19);
        putInt(s[18], 10, cnf.length());
        s[18][32] = (byte) name.length;
        System.arraycopy(name, 0, s[18], 33, name.length);
        System.arraycopy(cnf.getBytes(StandardCharsets.US_ASCII), 0, s[19], 0, cnf.length());
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (byte[] sector : s) {
                if (raw) out.write(new byte[] {0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 2, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0});
                out.write(sector);
                if (raw) out.write(new byte[280]);
            }
        }
        return file;
    }

    static String cnf(String boot) {
        return "BOOT2 = cdrom0:\\" + boot + ";1\r\nVER = 1.00\r\n";
    }

    /** An Alcohol 120% descriptor whose one data track has the given sector size. */
    static byte[] mds(int sectorSize) {
        byte[] b = new byte[192];
        System.arraycopy("MEDIA DESCRIPTOR".getBytes(StandardCharsets.US_ASCII), 0, b, 0, 16);
        putInt(b, 80, 88);
        b[88 + 10] = 1;
        putInt(b, 88 + 20, 112);
        b[112 + 4] = 1;
        b[112 + 16] = (byte) sectorSize;
        b[112 + 17] = (byte) (sectorSize >> 8);
        return b;
    }

    static void putInt(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) b[at + i] = (byte) (v >> (8 * i));
    }

    static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    /** A private field of the app's own views, read to find where to touch or what they hold. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    static void tap(android.view.View view, float x, float y) {
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
