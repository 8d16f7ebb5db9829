package io.github.lordelix.spike;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * PS2 disc helpers with no Android dependency: locating a disc (folder or image), reading
 * the serial from its {@code SYSTEM.CNF} and mapping that serial to a known game.
 */
public final class Ps2Setup {

    static final String PREF_DISC = "ps2.disc.";

    static final String PREF_FOLDER = "ps2.folder.";

    static final String PREF_GAME = "ps2.game";

    static final String PREF_SCALE = "ps2.scale";

    /** Bounds of the render scale, in percent. */
    static final int SCALE_MIN = 25;
    static final int SCALE_MAX = 100;

    public static final String ROOT = "/sdcard/FlipendoPS2";

    /** { game, serial, title }. */
    static final String[][] GAMES = {
            {"hp2", "SLES-51192", "Harry Potter and the Chamber of Secrets (PAL)"},
    };

    private Ps2Setup() { }

    /** The game's folder under {@link #ROOT}, named in upper case. */
    public static File defaultDir(String game) {
        // Locale.ROOT keeps the upper-casing independent of the device language, so "hp2" always
        // gives /sdcard/LordelixPS2/HP2.
        return new File(ROOT, game.toUpperCase(Locale.ROOT));
    }

    private static final String[] IMAGE_EXTENSION = {".cue", ".iso", ".bin", ".img"};

    /** Whether the name has a disc image extension and something before it. */
    public static boolean isImageName(String name) {
        String low = name.toLowerCase(Locale.ROOT);
        // The length check rejects a bare extension, so a file named just ".iso" is not an image.
        for (String end : IMAGE_EXTENSION) if (low.endsWith(end) && low.length() > end.length()) return true;
        return false;
    }

    /** A disc extracted to a folder: a directory containing {@code SYSTEM.CNF}. */
    public static boolean isDiscFolder(File dir) {
        return dir != null && dir.isDirectory() && child(dir, "SYSTEM.CNF") != null;
    }

    private static File child(File dir, String name) {
        // listFiles returns null when the path is not a readable directory.
        File[] list = dir.listFiles();
        if (list == null) return null;
        for (File f : list) if (f.isFile() && f.getName().equalsIgnoreCase(name)) return f;
        return null;
    }

    /** A picked .bin is replaced by the .cue of the same name next to it, if there is one. */
    public static File normalizePicked(File picked) {
        String name = picked.getName();
        // Only a regular file counts as a saved disc; a saved disc folder fails isFile and is
        // found again by the folder searches.
        if (name.toLowerCase(Locale.ROOT).endsWith(".bin")) {
            File cue = child(picked.getParentFile(),
                    name.substring(0, name.length() - 4) + ".cue");
            if (cue != null) return cue;
        }
        return picked;
    }

    /**
     * The saved disc if it still exists, otherwise a disc found in the saved folder,
     * otherwise a disc found in the default folder.
     */
    public static File resolveDisc(String disc, String folder, File defaultDir) {
        if (disc != null) { File f = new File(disc); if (f.isFile()) return f; }
        if (folder != null) { File found = findIn(new File(folder)); if (found != null) return found; }
        return findIn(defaultDir);
    }

    private static File findIn(File dir) {
        if (dir == null || !dir.isDirectory()) return null;
        // Search order: the folder itself, then images directly in it, then its direct subfolders
        // in sorted order; nothing deeper is searched.
        if (isDiscFolder(dir)) return dir;
        File image = firstImage(dir);
        if (image != null) return image;
        File[] list = dir.listFiles();
        if (list != null) {
            // Sorting by path makes the pick repeatable whatever order the file system lists
            // entries in.
            Arrays.sort(list);
            for (File child : list) {
                if (!child.isDirectory()) continue;
                if (isDiscFolder(child)) return child;
                image = firstImage(child);
                if (image != null) return image;
            }
        }
        return null;
    }

    /** The first image in the folder, preferring .cue, then .iso, .bin and .img. */
    static File firstImage(File dir) {
        File[] list = dir.listFiles();
        if (list == null) return null;
        Arrays.sort(list);
        // The extension loop is outermost, so a .cue anywhere in the folder wins over an .iso that
        // sorts earlier.
        for (String ext : IMAGE_EXTENSION)
            for (File f : list)
                if (f.isFile() && isImageName(f.getName()) && f.getName().toLowerCase(Locale.ROOT).endsWith(ext)) return f;
        return null;
    }

    /** The image that the cue refers to, by its FILE line or as the only image next to it. */
    public static File cueImage(File cue) {
        File folder = cue.getParentFile();
        try {
            // ISO-8859-1 maps every byte to a character, so decoding never fails on odd bytes.
            String text = new String(Files.readAllBytes(cue.toPath()), StandardCharsets.ISO_8859_1);
            // Only the first FILE line is used; a quoted name may contain spaces, an unquoted one
            // ends at whitespace.
            Matcher m = Pattern.compile("(?i)FILE\\s+(?:\"([^\"]+)\"|(\\S+))").matcher(text);
            if (m.find()) {
                String declared = m.group(1) != null ? m.group(1) : m.group(2);
                File f = new File(folder, declared);
                if (f.isFile()) return f;
                // the declared path may use backslashes; try its bare file name next to the cue.
                f = new File(folder, new File(declared.replace('\\', '/')).getName());
                if (f.isFile()) return f;
            }
        } catch (IOException ignored) { return null; }
        // Otherwise fall back to the only image in the folder, if there is exactly one.
        File[] list = folder == null ? null : folder.listFiles();
        File onlyImage = null; int n = 0;
        if (list != null) for (File image : list) {
            String low = image.getName().toLowerCase(Locale.ROOT);
            // Only .bin, .img and .iso count here, so other cues in the folder do not spoil the
            // "exactly one" test.
            if (!image.isFile() || !(low.endsWith(".bin") || low.endsWith(".img") || low.endsWith(".iso"))) continue;
            onlyImage = image; n++;
        }
        return n == 1 ? onlyImage : null;
    }

    /** The serial from the first BOOT2 line of a SYSTEM.CNF, as in {@code SLES-51192}. */
    public static String serialFromCnf(String cnf) {
        // Splitting on runs of CR and LF handles DOS, Unix and blank lines alike.
        for (String line : cnf.split("[\r\n]+")) {
            line = line.trim();
            // Only the first BOOT2 line is looked at; if it has no '=', later lines are not tried.
            if (!line.toUpperCase(Locale.ROOT).startsWith("BOOT2")) continue;
            int eq = line.indexOf('=');
            if (eq < 0) return null;
            String path = line.substring(eq + 1).trim();
            // The file name follows the last '\', '/' or ':'.
            int cut = Math.max(path.lastIndexOf('\\'), Math.max(path.lastIndexOf('/'), path.lastIndexOf(':')));
            String leaf = path.substring(cut + 1);
            int semi = leaf.indexOf(';');
            if (semi >= 0) leaf = leaf.substring(0, semi);
            // Four letters, an optional '_' or '-', three digits, an optional dot, then two
            // digits.
            Matcher m = Pattern.compile("(?i)^([A-Z]{4})[_-]?(\\d{3})\\.?(\\d{2})$").matcher(leaf);
            return m.matches() ? (m.group(1) + "-" + m.group(2) + m.group(3)).toUpperCase(Locale.ROOT) : null;
        }
        return null;
    }

    /** The serial of a disc folder, a cue or an image, or null if it cannot be read. */
    public static String serialOf(File disc) {
        try {
            if (disc.isDirectory()) {
                File cnf = child(disc, "SYSTEM.CNF");
                return cnf != null ? serialFromCnf(new String(Files.readAllBytes(cnf.toPath()), StandardCharsets.ISO_8859_1)) : null;
            }
            // Anything not ending in .cue, including .bin and .img, is read directly as an image.
            File image = disc.getName().toLowerCase(Locale.ROOT).endsWith(".cue") ? cueImage(disc) : disc;
            if (image == null) return null;
            byte[] file = readSystemCnf(image);
            return file != null ? serialFromCnf(new String(file, StandardCharsets.ISO_8859_1)) : null;
        } catch (IOException e) { return null; }
    }

    /** From the serial, the name under which we know the game, or none if it is not in the table. */
    public static String gameOf(String serial) {
        if (serial == null) return null;
        for (String[] g : GAMES) if (g[1].equalsIgnoreCase(serial)) return g[0];
        return null;
    }

    /**
     * Reads SYSTEM.CNF (at most 64 KB) from the ISO 9660 root directory of an image with
     * 2048-byte sectors or raw 2352-byte sectors; null if it is not found.
     */
    static byte[] readSystemCnf(File image) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(image, "r")) {
            // Raw sectors start with the sync pattern; user data begins at 16, or at 24 for mode 2.
            int sector = 2048, user = 0;
            byte[] head = new byte[16];
            // A file shorter than 16 bytes stays cooked; sector() then returns null and so does
            // the method.
            if (f.length() >= 16) {
                f.readFully(head);
                boolean raw = true;
                for (int i = 0; i < SYNC.length; i++) raw &= head[i] == SYNC[i];
                if (raw) { sector = 2352; user = head[15] == 2 ? 24 : 16; }
            }
            // The primary volume descriptor sits at sector 16 and starts with type 1 and "CD001".
            byte[] pvd = sector(f, 16, sector, user);
            if (pvd == null || pvd[0] != 1 || pvd[1] != 'C' || pvd[2] != 'D' || pvd[3] != '0' || pvd[4] != '0' || pvd[5] != '1') return null;
            // Root directory record of the primary volume descriptor: extent at 158, size at 166.
            long dirLba = readUint32(pvd, 158), dirSize = readUint32(pvd, 166);
            // At most 128 KB, that is 64 sectors, of the root directory are scanned.
            for (long off = 0; off < Math.min(dirSize, 131072); off += 2048) {
                byte[] chunk = sector(f, dirLba + off / 2048, sector, user);
                if (chunk == null) return null;
                for (int pos = 0; pos < 2048;) {
                    int len = chunk[pos] & 255;
                    // Records never cross a sector, so a zero length byte pads to the end of the
                    // sector.
                    if (len == 0) break; // there are no more records in this sector
                    int nameLen = chunk[pos + 32] & 255;
                    // skip names that would run past the sector
                    if (pos + 33 + nameLen <= 2048) {
                        String name = new String(chunk, pos + 33, nameLen, StandardCharsets.ISO_8859_1);
                        int semi = name.indexOf(';');
                        if (semi >= 0) name = name.substring(0, semi);
                        if (name.equalsIgnoreCase("SYSTEM.CNF")) {
                            // The extent is at record offset 2 and the size at 10; the size is
                            // capped at 64 KB.
                            long lba = readUint32(chunk, pos + 2), size = Math.min(readUint32(chunk, pos + 10), 65536);
                            byte[] out = new byte[(int) size];
                            for (long d = 0; d < size; d += 2048) {
                                byte[] data = sector(f, lba + d / 2048, sector, user);
                                if (data == null) return null;
                                // The last sector copies only the remainder; a 3000-byte file
                                // copies 2048 bytes, then 952.
                                System.arraycopy(data, 0, out, (int) d, (int) Math.min(2048, size - d));
                            }
                            return out;
                        }
                    }
                    pos += len;
                }
            }
            return null;
        }
    }

    /** Sync pattern of a raw CD sector: 00, ten FFs, 00. */
    private static final byte[] SYNC = {0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0};

    private static byte[] sector(RandomAccessFile f, long lba, int sector, int user) throws IOException {
        // For example raw mode 2, sector 16: 16 * 2352 + 24 = 37656.
        long at = lba * sector + user;
        // A read that would run past the end returns null instead of throwing EOFException.
        if (at + 2048 > f.length()) return null;
        f.seek(at);
        byte[] data = new byte[2048];
        f.readFully(data);
        return data;
    }

    private static long readUint32(byte[] b, int o) {
        // Masking with 255L widens to long, so values of 2^31 and above stay positive.
        return (b[o] & 255L)
                | (b[o + 1] & 255L) << 8 | (b[o + 2] & 255L) << 16 | (b[o + 3] & 255L) << 24; // little-endian
    }

    /** Clamps the scale to 25..100 percent. */
    public static int clampScale(int percent) {
        return Math.max(SCALE_MIN, Math.min(SCALE_MAX, percent));
    }
}
