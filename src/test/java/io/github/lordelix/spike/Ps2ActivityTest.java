/*
 * Exercises the PS2 activity at landscape 800x480dp: argument handoff, leaving when no disc is
 * found, the settings overlay and the touch pad. setUp writes a cooked ISO with a SYSTEM.CNF into
 * the default folder for "hp2" before it builds the activity, so the activity finds a disc while
 * it is created. The pad and the settings view are children 0 and 1 of the content's first child.
 * Rows, tabs and the slider are found through their private RectF or coordinate fields and tapped
 * at their centres. A change that needs a restart shows up as the activity finishing and starting
 * a new Ps2Activity.
 */
package io.github.lordelix.spike;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class Ps2ActivityTest {

    private File disc;
    private Ps2Activity ps2;
    private Ps2Pad pad;
    private Ps2Settings settings;

    @Before
    public void setUp() throws Exception {
        Fixtures.reset();
        disc = Fixtures.iso(new File(Ps2Setup.defaultDir("hp2"), "hp2.iso"), Fixtures.cnf("SLES_511.92"), false);
        ps2 = Robolectric.buildActivity(Ps2Activity.class).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) ps2.findViewById(android.R.id.content)).getChildAt(0);
        pad = (Ps2Pad) layout.getChildAt(0);
        settings = (Ps2Settings) layout.getChildAt(1);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ps2play", Context.MODE_PRIVATE);
    }

    private void back() {
        ps2.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ps2.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Idling the main looper runs queued tasks, so the overlay state is settled before the
        // assertions.
        Fixtures.idle();
    }

    private void tapRow(String name) throws Exception {
        RectF r = Fixtures.field(settings, name);
        Fixtures.tap(settings, r.centerX(), r.centerY());
    }

    private void tab(int i) throws Exception {
        RectF[] tabs = Fixtures.field(settings, "tabRects");
        Fixtures.tap(settings, tabs[i].centerX(), tabs[i].centerY());
    }

    /**
     * Reading the next started intent consumes it, so each call sees only the activities started
     * since the previous call.
     */
    private boolean restarted() {
        Intent next = shadowOf(ps2).getNextStartedActivity();
        return ps2.isFinishing() && next != null && next.getComponent().getClassName().equals(Ps2Activity.class.getName());
    }

    @Test
    public void startHandsOverTheArgumentsInOrderAndRenewsAStaleCache() throws Exception {
        String cache = Ps2Toolchain.gameCache(ps2, "hp2").getPath();
        // Eleven arguments in order: disc, game id, cache folder, clang path, flags, "50",
        // renderer, then four more default values; once set up, the game's cache counts as
        // prepared.
        assertArrayEquals(new String[] {disc.getPath(), "hp2", cache, Ps2Toolchain.clang(ps2).getPath(),
                Ps2Toolchain.flags(ps2), "50", "opengl", "false", "0", "false", "false"}, ps2.getArguments());
        assertTrue(Ps2Toolchain.prepared(ps2, "hp2"));

        // A stamp with other content marks the cache as stale, so the next start deletes the old
        // files and prepares the cache again.
        File stale = Fixtures.write(new File(cache, "old.o"), new byte[1]);
        Fixtures.write(new File(cache, "prepared.stamp"), "another version".getBytes());
        Robolectric.buildActivity(Ps2Activity.class).setup();
        assertFalse(stale.exists());
        assertTrue(Ps2Toolchain.prepared(ps2, "hp2"));
    }

    @Test
    public void withoutADiscItFinishesNamingTheFolder() {
        // With its only disc gone, the activity finishes at once and names the folder it searched
        // in a toast.
        disc.delete();
        Ps2Activity none = Robolectric.buildActivity(Ps2Activity.class).setup().get();
        assertTrue(none.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("/sdcard/FlipendoPS2/HP2"));
    }

    @Test
    public void backOpensAndClosesTheSettingsAndHidesThePadMeanwhile() {
        back();
        assertTrue(settings.isOpen());
        assertEquals(View.INVISIBLE, pad.getVisibility());
        back();
        assertFalse(settings.isOpen());
        assertEquals(View.VISIBLE, pad.getVisibility());
    }

    @Test
    public void releasingTheSliderSavesTheClampedScaleAndRestarts() throws Exception {
        back();
        // The touch goes down at the slider's left end and is released 40 px further left; nothing
        // restarts until the release, which saves the scale clamped to 25.
        float x = Fixtures.field(settings, "sliderX0"), y = Fixtures.field(settings, "sliderY");
        settings.dispatchTouchEvent(Fixtures.touch(MotionEvent.ACTION_DOWN, x, y));
        assertFalse(restarted());
        settings.dispatchTouchEvent(Fixtures.touch(MotionEvent.ACTION_UP, x - 40, y));
        assertEquals(25, prefs().getInt(Ps2Setup.PREF_SCALE, 0));
        assertTrue(restarted());
    }

    @Test
    public void pictureCyclesAtOnceAndOtherRowsTakeEffect() throws Exception {
        back();
        String first = ps2.displayLabel();
        // The picture row switches the display mode at once, first to DISPLAY_FILL and then back
        // to the first label, without a restart.
        tapRow("pictureBtn");
        assertEquals(Ps2Activity.DISPLAY_FILL, ps2.displayMode());
        assertFalse(first.equals(ps2.displayLabel()));
        tapRow("pictureBtn");
        assertEquals(first, ps2.displayLabel());
        // FPS sits on the first tab and performance logging on tab 2; neither of these nor the
        // first renderer tap starts an activity, or restarted would be true at the next check.
        tapRow("fpsBtn");
        tab(2);
        tapRow("perfBtn");
        assertTrue(ps2.showFps() && ps2.perfLog());
        tapRow("rendererBtn");
        assertFalse(restarted());
        // The second renderer tap confirms the switch, which restarts the activity and stores
        // PREF_GLES as false.
        tapRow("rendererBtn");
        assertTrue(restarted());
        assertFalse(prefs().getBoolean(Ps2Activity.PREF_GLES, true));
    }

    @Test
    public void quitNeedsTwoTaps() throws Exception {
        back();
        tab(2);
        tapRow("quitBtn");
        assertFalse(ps2.isFinishing());
        // Only the second tap on quit finishes the activity.
        tapRow("quitBtn");
        assertTrue(ps2.isFinishing());
    }

    @Test
    public void crossSetsItsBitInStickAndArrowModeAlike() throws Exception {
        // In both dpad modes, a touch on the cross box sets exactly the CROSS bit and releasing it
        // clears all bits.
        for (boolean arrows : new boolean[] {false, true}) {
            pad.setDpadMode(arrows);
            RectF cross = Fixtures.field(Fixtures.field(pad, "crossCtl"), "box");
            pad.dispatchTouchEvent(Fixtures.touch(MotionEvent.ACTION_DOWN, cross.centerX(), cross.centerY()));
            assertEquals(Ps2Pad.CROSS, (int) Fixtures.field(pad, "buttons"));
            pad.dispatchTouchEvent(Fixtures.touch(MotionEvent.ACTION_UP, cross.centerX(), cross.centerY()));
            assertEquals(0, (int) Fixtures.field(pad, "buttons"));
        }
    }

    @Test
    public void controlLayoutEditsThePadAndDoneSavesTheMove() throws Exception {
        back();
        tab(1);
        // The layout row closes the settings and puts the pad into editing.
        tapRow("layoutBtn");
        assertFalse(settings.isOpen());
        assertTrue(pad.editing());
        RectF cross = Fixtures.field(Fixtures.field(pad, "crossCtl"), "box");
        pad.dispatchTouchEvent(Fixtures.touch(MotionEvent.ACTION_DOWN, cross.centerX(), cross.centerY()));
        // The cross is dropped at (400, 240), the middle of the 800x480 view; after Done, its
        // saved "x_fancy_X" value must be 5000 within 100.
        pad.dispatchTouchEvent(Fixtures.touch(MotionEvent.ACTION_MOVE, 400, 240));
        pad.dispatchTouchEvent(Fixtures.touch(MotionEvent.ACTION_UP, 400, 240));
        RectF done = Fixtures.field(pad, "leDone");
        Fixtures.tap(pad, done.centerX(), done.centerY());
        assertFalse(pad.editing());
        SharedPreferences saved = ps2.getSharedPreferences("ps2pad", Context.MODE_PRIVATE);
        assertEquals(5000, saved.getInt("x_fancy_X", -1), 100);
    }
}
