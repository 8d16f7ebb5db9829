/*
 * Runs the PS1 activity in a landscape 800x480dp configuration and checks its launch arguments,
 * its menu, touch input and saved layout edits. Each test resets the disc folders and then starts
 * the activity with an intent that carries only the extras under test. The pad view is taken as
 * the first child of the content's first child. A Ps1PadLayout of the same size gives the touch
 * points, so test and view compute the same positions from the same size.
 */
package io.github.lordelix.spike;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class Ps1ActivityTest {

    /**
     * This is the default PS1 folder for game "ps1"; the converted disc and the saves appear under
     * it.
     */
    private final File dir = Ps1Setup.defaultDir("ps1");

    @Before
    public void setUp() {
        Fixtures.reset();
    }

    private static Ps1Activity start(Intent intent) {
        return Robolectric.buildActivity(Ps1Activity.class, intent).setup().get();
    }

    private static Ps1PadView pad(Ps1Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (Ps1PadView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void launchConvertsTheDiscInstallsTheBiosAndHandsOverSevenArguments() throws Exception {
        // Three 2448-byte sectors, with a descriptor declaring 2448, must convert to a bin holding
        // 2352 bytes per sector: 3 * 2352 = 7056 bytes.
        File mdf = Fixtures.write(new File(dir, "game.mdf"), new byte[2448 * 3]);
        Fixtures.write(new File(dir, "game.mds"), Fixtures.mds(2448));
        // A 524288-byte BIOS is installed as user-bios.bin; a 1000-byte one, below, is not used,
        // and openbios.bin is installed instead.
        File bios = Fixtures.write(new File(dir, "bios.bin"), new byte[524288]);
        // A scale of 99 comes back as "16", so the scale is capped; the renderer "Vulkan" is
        // passed on lowercased.
        Ps1Activity ps1 = start(new Intent().putExtra(Ps1Activity.EXTRA_DISC, mdf.getPath())
                .putExtra(Ps1Activity.EXTRA_BIOS, bios.getPath())
                .putExtra(Ps1Activity.EXTRA_SCALE, 99).putExtra(Ps1Activity.EXTRA_RENDERER, "Vulkan"));
        File system = new File(ps1.getFilesDir(), "ps1/system");
        String[] args = ps1.getArguments();
        assertEquals(2352 * 3, new File(dir, "disc/game.bin").length());
        // The seven arguments in order: library path, cue, system folder, saves folder, scale,
        // BIOS file name, renderer.
        assertArrayEquals(new String[] {args[0], new File(dir, "disc/game.cue").getPath(), system.getPath(),
                new File(dir, "saves").getPath(), "16", "user-bios.bin", "vulkan"}, args);
        assertTrue(args[0].endsWith("libswanstation.so"));
        assertEquals(524288, new File(system, "user-bios.bin").length());

        Fixtures.write(bios, new byte[1000]);
        new File(system, "user-bios.bin").delete();
        // Without a disc, scale or renderer extra, the defaults appear: scale "2" and renderer
        // "opengl".
        args = start(new Intent().putExtra(Ps1Activity.EXTRA_BIOS, bios.getPath())).getArguments();
        assertEquals("openbios.bin", args[5]);
        assertEquals("2", args[4]);
        assertEquals("opengl", args[6]);
        assertFalse(new File(system, "user-bios.bin").exists());
        assertEquals(524288, new File(system, "openbios.bin").length());
    }

    @Test
    public void backAndTheMenuButtonOpenOneMenuAndControlLayoutEdits() {
        Ps1Activity ps1 = start(new Intent());
        Ps1PadView pad = pad(ps1);
        Ps1PadLayout layout = new Ps1PadLayout(pad.getWidth(), pad.getHeight());
        // Key down alone shows nothing. After the key up and a touch on the menu button, exactly
        // one dialog has been shown, so the two requests share one menu.
        ps1.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        ps1.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        pad.dispatchTouchEvent(Fixtures.touch(MotionEvent.ACTION_DOWN, layout.menuX(), layout.menuY()));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // The touch on the menu button sets no pad bit.
        assertEquals(0, pad.mask);

        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Item 3 starts control-layout editing and also closes the menu.
        shadowOf(menu).clickOnItem(3);
        assertTrue(pad.isEditing());
        assertFalse(menu.isShowing());
    }

    /**
     * The view's transparent background leaves pixels at 0, so any non-zero pixel means the view
     * drew something; only every fourth pixel in each direction is sampled.
     */
    private static boolean drawsSomething(Ps1PadView pad) {
        Bitmap bitmap = Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888);
        pad.draw(new Canvas(bitmap));
        for (int x = 0; x < bitmap.getWidth(); x += 4)
            for (int y = 0; y < bitmap.getHeight(); y += 4)
                if (bitmap.getPixel(x, y) != 0) return true;
        return false;
    }

    @Test
    public void touchesPressButtonsAndARealPadHidesTheOverlayUntilATouch() {
        Ps1Activity ps1 = start(new Intent());
        Ps1PadView pad = pad(ps1);
        Ps1PadLayout layout = new Ps1PadLayout(pad.getWidth(), pad.getHeight());
        float x = layout.centerX(Ps1PadLayout.B), y = layout.centerY(Ps1PadLayout.B);
        pad.dispatchTouchEvent(Fixtures.touch(MotionEvent.ACTION_DOWN, x, y));
        assertEquals(1 << Ps1PadLayout.B, pad.mask);
        pad.dispatchTouchEvent(Fixtures.touch(MotionEvent.ACTION_UP, x, y));
        assertEquals(0, pad.mask);

        pad.dispatchTouchEvent(Fixtures.touch(MotionEvent.ACTION_DOWN, x, y));
        assertTrue(drawsSomething(pad));
        // A key from a real gamepad clears the touch mask and hides the overlay while the finger
        // is still down; lifting that finger brings the overlay back.
        ps1.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        assertEquals(0, pad.mask);
        assertFalse(drawsSomething(pad));
        pad.dispatchTouchEvent(Fixtures.touch(MotionEvent.ACTION_UP, x, y));
        assertTrue(drawsSomething(pad));
    }

    @Test
    public void aDraggedGroupIsSavedAndComesBackInANewView() {
        Ps1Activity ps1 = start(new Intent());
        Ps1PadView pad = pad(ps1);
        int w = pad.getWidth(), h = pad.getHeight();
        Ps1PadLayout layout = new Ps1PadLayout(w, h);
        float x = layout.dpadX(), y = layout.dpadY();
        // In edit mode, dragging from the dpad's default centre 150 px to the right moves the
        // whole dpad group.
        pad.startEditing();
        pad.dispatchTouchEvent(Fixtures.touch(MotionEvent.ACTION_DOWN, x, y));
        pad.dispatchTouchEvent(Fixtures.touch(MotionEvent.ACTION_MOVE, x + 150, y));
        pad.dispatchTouchEvent(Fixtures.touch(MotionEvent.ACTION_UP, x + 150, y));
        // This touch lands right of the view centre at 0.216 and below it at 0.03 of the shorter
        // side, where a touch ends editing, which saves the move.
        float side = Math.min(w, h);
        pad.dispatchTouchEvent(Fixtures.touch(MotionEvent.ACTION_DOWN, w / 2f + side * 0.216f, h / 2f + side * 0.03f));
        assertFalse(pad.isEditing());

        // A fresh activity reads the saved layout: a touch 0.7 radius above the moved dpad centre
        // presses UP.
        Ps1PadView again = pad(start(new Intent()));
        again.dispatchTouchEvent(Fixtures.touch(MotionEvent.ACTION_DOWN, x + 150, y - layout.dpadRadius() * 0.7f));
        assertEquals(1 << Ps1PadLayout.UP, again.mask);
    }
}
