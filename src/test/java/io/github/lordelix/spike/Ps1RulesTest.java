/*
 * Plain JUnit tests of the PS1 disc converter and the pad layout geometry, run without an Android
 * runtime. Disc files are written into a temporary folder with Fixtures.write. The layout tests
 * share one 2000x1000 Ps1PadLayout field; JUnit creates a new test instance for every test method,
 * so moves and scale changes made in one test don't leak into another.
 */
package io.github.lordelix.spike;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class Ps1RulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File file(String path, byte[] data) throws IOException {
        return Fixtures.write(new File(tmp.getRoot(), path), data);
    }

    @Test
    public void findDiscPrefersCueThenMdfWithItsMdsThenIsoAndSearchesToTheGivenDepth() throws Exception {
        File root = tmp.getRoot();
        // Priority is checked step by step: an mdf without its mds loses to an iso, an mdf with
        // its mds beats the iso, and a cue beats both, whatever the names' alphabetical order.
        file("b.iso", new byte[1]);
        file("a.mdf", new byte[1]);
        assertEquals("b.iso", Ps1DiscConverter.findDisc(root).getName());
        file("a.mds", new byte[1]);
        assertEquals("a.mdf", Ps1DiscConverter.findDisc(root).getName());
        file("z.cue", new byte[1]);
        assertEquals("z.cue", Ps1DiscConverter.findDisc(root).getName());

        // deep is tmp/x. The cue inside the hidden folder is never returned, not even at depth 2
        // where a cue would outrank deep.iso, so hidden folders are skipped. deep.iso at x/y/z is
        // two levels down, so it is found only with depth 2.
        File deep = file("x/.hidden/h.cue", new byte[1]).getParentFile().getParentFile();
        file("x/y/z/deep.iso", new byte[1]);
        assertNull(Ps1DiscConverter.findDisc(deep, 1));
        assertEquals("deep.iso", Ps1DiscConverter.findDisc(deep, 2).getName());
    }

    /**
     * Each sector's first byte is set to its 1-based index, so output offsets can be checked: the
     * third sector must start with 3.
     */
    private static byte[] sectors(int size, int count) {
        byte[] data = new byte[size * count];
        for (int i = 0; i < count; i++) data[i * size] = (byte) (i + 1);
        return data;
    }

    @Test
    public void convertKeepsTheFirst2352BytesOfEverySectorAndWritesACue() throws Exception {
        // With 2352-byte sectors the data is copied as is. With 2448-byte sectors the last 96
        // bytes of each sector are dropped, so the third sector still starts at 2 * 2352 = 4704.
        for (int size : new int[] {2352, 2448}) {
            File mdf = file(size + "/g.mdf", sectors(size, 3));
            file(size + "/g.mds", Fixtures.mds(size));
            File cue = Ps1DiscConverter.convertMdf(mdf, new File(tmp.getRoot(), size + "/out"));
            byte[] bin = Files.readAllBytes(new File(cue.getParentFile(), "g.bin").toPath());
            assertEquals(3 * 2352, bin.length);
            assertEquals(3, bin[2 * 2352]);
            assertTrue(new String(Files.readAllBytes(cue.toPath())).startsWith("FILE \"g.bin\" BINARY\r\n  TRACK 01 MODE2/2352"));
        }
    }

    @Test
    public void convertRefusesAFalseDescriptorAndPartialSectors() throws Exception {
        File mdf = file("g.mdf", sectors(2352, 2));
        byte[] mds = Fixtures.mds(2352);
        // Changing the first magic byte makes the descriptor check fail before any data is read.
        mds[0] = 'X';
        file("g.mds", mds);
        File out = new File(tmp.getRoot(), "out");
        assertTrue(assertThrows(IOException.class, () -> Ps1DiscConverter.convertMdf(mdf, out))
                .getMessage().contains("not an Alcohol 120% descriptor"));
        file("g.mds", Fixtures.mds(2352));
        // 2353 bytes is not a multiple of 2352, so the sector count check refuses it.
        file("g.mdf", new byte[2352 + 1]);
        assertTrue(assertThrows(IOException.class, () -> Ps1DiscConverter.convertMdf(mdf, out))
                .getMessage().contains("not a whole number"));
    }

    @Test
    public void anUpToDatePairIsReusedAndAStaleOneRewritten() throws Exception {
        File mdf = file("g.mdf", sectors(2352, 2));
        file("g.mds", Fixtures.mds(2352));
        File out = new File(tmp.getRoot(), "out");
        File bin = new File(Ps1DiscConverter.convertMdf(mdf, out).getParentFile(), "g.bin");
        bin.setLastModified(mdf.lastModified() + 5000);
        // The zero-filled rewrite leaves the bin no older than the mdf, so the next conversion
        // reuses it and the zeros remain; once the bin is backdated 5 seconds before the mdf, it
        // is rebuilt and its first byte is 1 again.
        Files.write(bin.toPath(), new byte[2 * 2352]);
        Ps1DiscConverter.convertMdf(mdf, out);
        assertEquals(0, Files.readAllBytes(bin.toPath())[0]);
        bin.setLastModified(mdf.lastModified() - 5000);
        Ps1DiscConverter.convertMdf(mdf, out);
        assertEquals(1, Files.readAllBytes(bin.toPath())[0]);
    }

    private final Ps1PadLayout layout = new Ps1PadLayout(2000, 1000);

    @Test
    public void dpadGivesCardinalsDiagonalsAndADeadZone() {
        float x = layout.dpadX(), y = layout.dpadY(), r = layout.dpadRadius();
        // Slightly right of straight up is still UP, 0.6 radius on both axes gives the DOWN|RIGHT
        // diagonal, 30 px from the centre is dead, and 50 px to the left is LEFT.
        assertEquals(1 << Ps1PadLayout.UP, layout.maskAt(x + r * 0.2f, y - r));
        assertEquals(1 << Ps1PadLayout.DOWN | 1 << Ps1PadLayout.RIGHT, layout.maskAt(x + r * 0.6f, y + r * 0.6f));
        assertEquals(0, layout.maskAt(x + 30, y));
        assertEquals(1 << Ps1PadLayout.LEFT, layout.maskAt(x - 50, y));
    }

    @Test
    public void buttonsAreHitToTheirShapeAndATieGoesToTheFirstButton() {
        float sx = layout.centerX(Ps1PadLayout.START), sy = layout.centerY(Ps1PadLayout.START);
        // START's hit shape ends between 90 and 100 px to the right of its centre.
        assertEquals(1 << Ps1PadLayout.START, layout.maskAt(sx + 90, sy));
        assertEquals(0, layout.maskAt(sx + 100, sy));

        float mx = (layout.centerX(Ps1PadLayout.Y) + layout.centerX(Ps1PadLayout.B)) / 2f;
        float my = (layout.centerY(Ps1PadLayout.Y) + layout.centerY(Ps1PadLayout.B)) / 2f;
        // At the exact midpoint between Y and B, B wins because it comes first; a 2 px nudge
        // toward Y's side picks Y.
        assertEquals(1 << Ps1PadLayout.B, layout.maskAt(mx, my));
        assertEquals(1 << Ps1PadLayout.Y, layout.maskAt(mx - 2, my - 2));
    }

    @Test
    public void keepInsidePullsAGroupInOrCentresOneTooWide() {
        // Moving the dpad 1000 px left takes it off screen; keepInside puts its left edge back at
        // 0.
        layout.moveGroup(Ps1PadLayout.G_DPAD, -1000, 0);
        layout.keepInside(Ps1PadLayout.G_DPAD, 0, 0, 2000, 1000);
        assertEquals(0f, layout.groupBounds(Ps1PadLayout.G_DPAD)[0], 0.01f);

        // Twenty scale steps reach SCALE_MAX, and the face group is then wider than the 200 px
        // window, so it is centred on x = 600 instead.
        layout.stepScale(Ps1PadLayout.G_FACE, 20);
        layout.keepInside(Ps1PadLayout.G_FACE, 500, 0, 700, 1000);
        float[] b = layout.groupBounds(Ps1PadLayout.G_FACE);
        assertEquals(600f, (b[0] + b[2]) / 2f, 0.01f);
        assertEquals(Ps1PadLayout.SCALE_MAX, layout.groupScale(Ps1PadLayout.G_FACE), 0f);
    }

    @Test
    public void clampScaleQuantisesAndMapsNaNToOne() {
        // NaN maps to 1, values round to tenths (1.26 becomes 1.3), and results are clamped to the
        // range 0.6 to 1.8, infinity included.
        assertEquals(1f, Ps1PadLayout.clampScale(Float.NaN), 0f);
        assertEquals(1.3f, Ps1PadLayout.clampScale(1.26f), 0f);
        assertEquals(0.6f, Ps1PadLayout.clampScale(0.3f), 0f);
        assertEquals(1.8f, Ps1PadLayout.clampScale(Float.POSITIVE_INFINITY), 0f);
    }
}
