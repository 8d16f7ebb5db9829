/*
 * Plain JUnit tests of Ps2Setup's static rules: the order in which a disc is resolved, reading the
 * boot serial from an image or from SYSTEM.CNF text, and finding the image a cue names. Files go
 * into a temporary folder, and most of them hold empty text because only their names and places
 * matter; the images for serial reading are built by Fixtures.iso.
 */
package io.github.lordelix.spike;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class Ps2RulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File file(String path, String text) throws IOException {
        return Fixtures.write(new File(tmp.getRoot(), path), text.getBytes());
    }

    @Test
    public void resolveDiscTakesTheSavedDiscThenTheSavedFolderThenTheDefaultFolder() throws Exception {
        File saved = file("saved.iso", "");
        File folderDisc = file("folder/sub/b.cue", "");
        file("folder/sub/a.iso", "");
        File defaultDir = file("default/SYSTEM.CNF", "").getParentFile();
        // folder is tmp/folder, one level above sub, so the search must go into subfolders, and
        // there b.cue is preferred over a.iso.
        String folder = folderDisc.getParentFile().getParent();
        assertEquals(saved, Ps2Setup.resolveDisc(saved.getPath(), folder, defaultDir));
        assertEquals(folderDisc, Ps2Setup.resolveDisc(saved.getPath() + ".gone", folder, defaultDir));
        // When the saved folder is missing, the default folder itself is returned, here one that
        // holds a SYSTEM.CNF; when nothing exists, null is returned.
        assertEquals(defaultDir, Ps2Setup.resolveDisc(null, tmp.getRoot() + "/none", defaultDir));
        assertNull(Ps2Setup.resolveDisc(null, null, new File(tmp.getRoot(), "none")));
    }

    @Test
    public void theSerialIsReadFromImagesWithCookedAndRawSectors() throws Exception {
        // The same serial is read from 2048-byte sectors and from raw 2352-byte sectors; a file
        // that is not an image gives null.
        for (boolean raw : new boolean[] {false, true}) {
            File image = Fixtures.iso(new File(tmp.getRoot(), raw + ".bin"), Fixtures.cnf("SLES_511.92"), raw);
            assertEquals("SLES-51192", Ps2Setup.serialOf(image));
        }
        assertNull(Ps2Setup.serialOf(file("empty.iso", "not an image")));
    }

    @Test
    public void serialFromCnfReadsTheFirstBoot2Line() {
        // The key matches in any case and with or without spaces, paths may use / and subfolders,
        // and SLES_511.92 becomes SLES-51192. A BOOT key, a first BOOT2 line without '=' and a
        // file name that is not a serial all give null.
        assertEquals("SLES-51192", Ps2Setup.serialFromCnf("VER = 1\nBOOT2 = cdrom0:\\SLES_511.92;1\n"));
        assertEquals("SCUS-97328", Ps2Setup.serialFromCnf("boot2=cdrom0:\\scus-97328"));
        assertEquals("SLUS-20312", Ps2Setup.serialFromCnf("BOOT2 = cdrom0:/GAME/SLUS_20312;1"));
        assertNull(Ps2Setup.serialFromCnf("BOOT = cdrom:\\SLUS_005.94;1"));
        assertNull(Ps2Setup.serialFromCnf("BOOT2 cdrom0:\\SLES_511.92;1\nBOOT2 = cdrom0:\\SLES_511.92;1"));
        assertNull(Ps2Setup.serialFromCnf("BOOT2 = cdrom0:\\MAIN.ELF;1"));
    }

    @Test
    public void cueImageFollowsTheFileLineOrTheOnlyImage() throws Exception {
        File spaced = file("a/my game.bin", "");
        // A quoted name with spaces resolves beside the cue and a Windows path is cut to its file
        // name. A missing file falls back to the only image in the folder; a second image makes
        // the choice ambiguous, so null is returned.
        assertEquals(spaced, Ps2Setup.cueImage(file("a/x.cue", "FILE \"my game.bin\" BINARY")));
        File game = file("b/game.bin", "");
        assertEquals(game, Ps2Setup.cueImage(file("b/x.cue", "FILE \"C:\\discs\\game.bin\" BINARY")));
        assertEquals(game, Ps2Setup.cueImage(file("b/y.cue", "FILE missing.bin BINARY")));
        file("b/other.img", "");
        assertNull(Ps2Setup.cueImage(file("b/y.cue", "FILE missing.bin BINARY")));
    }
}
