/*
 * Drives the launcher activity through its three buttons and checks what each one starts or saves.
 * setUp clears the disc folders and records a fresh update check before it builds the activity, so
 * every test begins with empty folders. The helpers find a button by its position, click it and
 * read the next started intent. choose opens the PS2 disc list and clicks the entry whose text
 * matches. PS2 choices are checked through the "ps2play" preferences, where the chosen game and
 * its disc path are stored.
 */
package io.github.lordelix.spike;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private LauncherActivity launcher;

    @Before
    public void setUp() {
        // This has to run before the activity is built, so the activity is set up against empty
        // folders.
        Fixtures.reset();
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    /**
     * The buttons are taken by index from the first child of the content view; the first test pins
     * the order: 0 plays PS1, 1 plays PS2, 2 chooses a PS2 disc.
     */
    private Button button(int i) {
        ViewGroup content = launcher.findViewById(android.R.id.content);
        return (Button) ((ViewGroup) content.getChildAt(0)).getChildAt(i);
    }

    /**
     * This returns null when the click started nothing, which the empty-folder case relies on.
     */
    private Intent click(int i) {
        button(i).performClick();
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void playPs1StartsTheFoundDiscOrNamesTheFolder() throws Exception {
        assertEquals("Play PS1", button(0).getText().toString());
        assertEquals("Play PS2", button(1).getText().toString());
        assertEquals("Choose PS2 disc", button(2).getText().toString());
        // With no PS1 disc present, nothing starts and a toast ends with the folder that was
        // searched.
        assertNull(click(0));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("/sdcard/FlipendoPS1/PS1"));

        // The cue sits two folders deep and is still found; its one byte of content is never
        // inspected by this test.
        File cue = Fixtures.write(new File(Ps1Setup.defaultDir("ps1"), "a/b/game.cue"), new byte[1]);
        Intent started = click(0);
        assertEquals(Ps1Activity.class.getName(), started.getComponent().getClassName());
        assertEquals(cue.getPath(), started.getStringExtra(Ps1Activity.EXTRA_DISC));
        assertEquals("ps1", started.getStringExtra(Ps1Activity.EXTRA_GAME));
    }

    private void choose(String name) {
        click(2);
        AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // List entries are matched on their exact text, which here is a path relative to the PS2
        // root such as "mine/hp.iso".
        int i = 0;
        while (!list.getListView().getAdapter().getItem(i).toString().equals(name)) i++;
        shadowOf(list).clickOnItem(i);
    }

    private SharedPreferences play() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ps2play", Context.MODE_PRIVATE);
    }

    @Test
    public void aChosenPs2DiscIsSavedAndPlayed() throws Exception {
        // Both images boot the same serial; one is chosen from under the root and a decoy sits in
        // the game's default folder, so the saved path shows that the choice wins under game key
        // "hp2".
        File iso = Fixtures.iso(new File(Ps2Setup.ROOT, "mine/hp.iso"), Fixtures.cnf("SLES_511.92"), false);
        Fixtures.iso(new File(Ps2Setup.defaultDir("hp2"), "other.iso"), Fixtures.cnf("SLES_511.92"), false);
        choose("mine/hp.iso");
        assertEquals("hp2", play().getString(Ps2Setup.PREF_GAME, null));
        assertEquals(iso.getPath(), play().getString(Ps2Setup.PREF_DISC + "hp2", null));

        // The Play PS2 intent is used to build the real Ps2Activity, whose first argument must be
        // the saved disc.
        Intent started = click(1);
        Ps2Activity ps2 = Robolectric.buildActivity(Ps2Activity.class, started).setup().get();
        assertEquals(iso.getPath(), ps2.getArguments()[0]);
    }

    @Test
    public void aBinIsSavedAsItsCueAndAnotherGameIsRefused() throws Exception {
        // A raw-sector bin with a cue beside it that names it; choosing the bin must save the
        // cue's path instead.
        Fixtures.iso(new File(Ps2Setup.ROOT, "hp.bin"), Fixtures.cnf("SLES_511.92"), true);
        Fixtures.write(new File(Ps2Setup.ROOT, "hp.cue"), "FILE \"hp.bin\" BINARY\n".getBytes());
        choose("hp.bin");
        assertEquals(new File(Ps2Setup.ROOT, "hp.cue").getPath(), play().getString(Ps2Setup.PREF_DISC + "hp2", null));

        // A disc with another serial is refused, and the toast ends with the serial reformatted:
        // SLUS_203.12 becomes SLUS-20312.
        Fixtures.iso(new File(Ps2Setup.ROOT, "z/x.iso"), Fixtures.cnf("SLUS_203.12"), false);
        choose("z/x.iso");
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("SLUS-20312"));
    }
}
