/*
 * Finds a disc image in a folder and turns a two-file .mdf/.mds image into a single-track BIN/CUE
 * pair. findDisc chooses a file by extension priority and can recurse into subfolders.
 * needsConversion flags .mdf files. convertMdf gets the sector size from the .mds through
 * readSectorSize, copies the first DATA_BYTES of every sector into a .part file, renames that into
 * place and writes a one-track cue. readFully and readIntLe are the shared byte helpers.
 */
package io.github.lordelix.spike;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/**
 * Converts Alcohol 120% MDF/MDS images to raw 2352-byte BIN/CUE.
 */
public final class Ps1DiscConverter {
    /**
     * Bytes kept per sector. The output .bin is always sectors × DATA_BYTES long.
     */
    static final int DATA_BYTES = 2352;

    /**
     * Stride between consecutive track entries in the descriptor.
     */
    private static final int TRACK_BLOCK_SIZE = 80;
    /**
     * Position of the little-endian int that holds the session offset.
     */
    private static final int MDS_SESSIONS_OFFSET = 80;

    private Ps1DiscConverter() {
    }

    /** The disc in dir: a .cue or .chd first, then an .mdf with its .mds, then an .iso or .img. */
    public static File findDisc(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return null;
        }
        // Sorting makes the choice repeatable: a.iso wins over b.iso. A .cue or .chd still beats
        // an earlier .mdf, because it returns at once while .mdf and .iso matches are only
        // remembered.
        Arrays.sort(files);
        File mdf = null;
        File iso = null;
        for (File f : files) {
            String n = f.getName().toLowerCase(Locale.ROOT);
            if (!f.isFile()) {
                continue;
            }
            if (n.endsWith(".cue") || n.endsWith(".chd")) {
                return f;
            } else if (n.endsWith(".mdf") && mdf == null
                    && new File(dir, baseName(f) + ".mds").isFile()) {
                mdf = f;
            } else if ((n.endsWith(".iso") || n.endsWith(".img")) && iso == null) {
                iso = f;
            }
        }
        return mdf != null ? mdf : iso;
    }

    /**
     * Like {@link #findDisc(File)}, but also searches subfolders up to depth levels down.
     */
    public static File findDisc(File dir, int depth) {
        File disc = findDisc(dir);
        // Depth 0 searches only dir itself. Otherwise subfolders are tried depth-first in sorted
        // order, and the first hit wins.
        if (disc != null || depth <= 0) {
            return disc;
        }
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return null;
        }
        Arrays.sort(files);
        for (File f : files) {
            // Hidden folders are skipped.
            if (f.isDirectory() && !f.getName().startsWith(".")) {
                disc = findDisc(f, depth - 1);
                if (disc != null) {
                    return disc;
                }
            }
        }
        return null;
    }

    public static boolean needsConversion(File disc) {
        // Only the extension is checked. convertMdf verifies the .mds later.
        return disc.getName().toLowerCase(Locale.ROOT).endsWith(".mdf");
    }

    /** Writes a BIN/CUE pair into outDir and returns the .cue; an up-to-date pair is reused. */
    public static File convertMdf(File mdf, File outDir) throws IOException {
        String base = baseName(mdf);
        File mds = new File(mdf.getParentFile(), base + ".mds");
        if (!mds.isFile()) {
            throw new IOException("no " + mds.getName() + " next to " + mdf.getName());
        }
        int sectorBytes = readSectorSize(mds);
        if (sectorBytes != DATA_BYTES && sectorBytes != 2448) {
            throw new IOException(mdf.getName() + ": unsupported sector size " + sectorBytes);
        }
        long size = mdf.length();
        // An empty file or a partial last sector is rejected. For example, 2,448,000 bytes at 2448
        // gives 1000 sectors and a 2,352,000-byte .bin.
        if (size == 0 || size % sectorBytes != 0) {
            throw new IOException(mdf.getName() + ": size " + size
                    + " is not a whole number of " + sectorBytes + "-byte sectors");
        }
        long sectors = size / sectorBytes;

        if (!outDir.isDirectory() && !outDir.mkdirs()) {
            throw new IOException("cannot create " + outDir);
        }
        File bin = new File(outDir, base + ".bin");
        File cue = new File(outDir, base + ".cue");
        // A pair is reused when the cue exists, the bin has the expected length and the bin is not
        // older than the .mdf.
        if (cue.isFile() && bin.isFile() && bin.length() == sectors * DATA_BYTES
                && bin.lastModified() >= mdf.lastModified()) {
            return cue;
        }

        // Writing into a .part file means an interrupted copy never leaves a partial file under
        // the final .bin name.
        File work = new File(outDir, base + ".bin.part");
        InputStream in = new FileInputStream(mdf);
        try {
            OutputStream out = new BufferedOutputStream(new FileOutputStream(work), 1 << 20);
            try {
                // The chunk holds 256 whole sectors. Because size is a multiple of sectorBytes,
                // each read ends on a sector boundary. The inner loop keeps the first 2352 bytes
                // of each sector and, at 2448, drops the other 96.
                byte[] chunk = new byte[sectorBytes * 256];
                int n;
                while ((n = readFully(in, chunk)) > 0) {
                    for (int off = 0; off + sectorBytes <= n; off += sectorBytes) {
                        out.write(chunk, off, DATA_BYTES);
                    }
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        // File.renameTo may not overwrite an existing target, so the old bin is deleted first.
        if (bin.exists() && !bin.delete()) {
            throw new IOException("cannot replace " + bin);
        }
        if (!work.renameTo(bin)) {
            throw new IOException("cannot create " + bin);
        }

        // Whatever tracks the descriptor lists, the cue always describes one MODE2/2352 track from
        // 00:00:00, written in ASCII with CRLF line endings.
        String content = "FILE \"" + bin.getName() + "\" BINARY\r\n"
                + "  TRACK 01 MODE2/2352\r\n"
                + "    INDEX 01 00:00:00\r\n";
        OutputStream out = new FileOutputStream(cue);
        try {
            out.write(content.getBytes(StandardCharsets.US_ASCII));
        } finally {
            out.close();
        }
        return cue;
    }

    /** Reads the sector size of the first data track from an Alcohol 120% .mds. */
    static int readSectorSize(File mds) throws IOException {
        // At most the first 1 << 20 bytes are read. Offsets beyond that count as out of range.
        int head = (int) Math.min(mds.length(), 1 << 20);
        byte[] buf = new byte[head];
        InputStream in = new FileInputStream(mds);
        try {
            readFully(in, buf);
        } finally {
            in.close();
        }
        // The buffer must hold the 16-byte signature and the int at MDS_SESSIONS_OFFSET.
        if (buf.length < MDS_SESSIONS_OFFSET + 16
                || !new String(buf, 0, 16, StandardCharsets.US_ASCII).equals("MEDIA DESCRIPTOR")) {
            throw new IOException(mds.getName() + " is not an Alcohol 120% descriptor");
        }
        int session = readIntLe(buf, MDS_SESSIONS_OFFSET);
        // Twenty-four bytes from session must exist, covering the track count byte at +10 and the
        // block offset int at +20.
        if (session < 0 || session + 24 > buf.length) {
            throw new IOException(mds.getName() + ": bad session offset");
        }
        int tracks = buf[session + 10] & 0xFF;
        int blocks = readIntLe(buf, session + 20);
        for (int i = 0; i < tracks; i++) {
            int b = blocks + i * TRACK_BLOCK_SIZE;
            if (b < 0 || b + 18 > buf.length) {
                break;
            }
            int point = buf[b + 4] & 0xFF;
            // The first entry whose byte at +4 lies in 1..99 gives a little-endian 16-bit size.
            // For example, bytes 0x30 0x09 give 0x0930 = 2352. An entry out of range stops the
            // scan and leads to the "no data track" error.
            if (point >= 1 && point <= 99) {
                return (buf[b + 16] & 0xFF) | ((buf[b + 17] & 0xFF) << 8);
            }
        }
        throw new IOException(mds.getName() + ": no data track");
    }

    private static int readIntLe(byte[] b, int off) {
        // For example, bytes 50 00 00 00 give 80. A set top bit yields a negative value, which
        // callers reject.
        return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8)
                | ((b[off + 2] & 0xFF) << 16) | ((b[off + 3] & 0xFF) << 24);
    }

    /**
     * read may return fewer bytes than asked, so this loops. The result is below buf.length only
     * at end of stream, and it is 0 for an empty stream.
     */
    private static int readFully(InputStream in, byte[] buf) throws IOException {
        int read = 0;
        while (read < buf.length) {
            int n = in.read(buf, read, buf.length - read);
            if (n < 0) {
                break;
            }
            read += n;
        }
        return read;
    }

    private static String baseName(File f) {
        String n = f.getName();
        int dot = n.lastIndexOf('.');
        // Only the last extension is removed: "game.part1.mdf" gives "game.part1". A name without
        // a dot is returned whole.
        return dot >= 0 ? n.substring(0, dot) : n;
    }
}
