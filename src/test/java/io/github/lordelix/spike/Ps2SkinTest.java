/*
 * Checks the PS2 pad's skin setting and the SVG art renderer. Pads are drawn into 800x480 bitmaps
 * and compared at single pixels. Art layers are drawn alone into 100x100 bitmaps through
 * Ps2Svg.get(...).draw with a layer name, 256 and a colour. The parsing test calls the private
 * parse and then finish by reflection on a small inline document, in that order, before drawing.
 */
package io.github.lordelix.spike;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Ps2SkinTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static Bitmap draw(Ps2Pad pad) {
        Bitmap bitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
        pad.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void fancyIsTheDefaultSkinAndAPressedControlLooksPressed() throws Exception {
        // A new pad starts with the fancy skin; setFancySkin persists, since every later new pad
        // reads back the last value set.
        Ps2Pad pad = new Ps2Pad(context, null);
        assertTrue(pad.fancySkin());
        pad.setFancySkin(false);
        assertFalse(new Ps2Pad(context, null).fancySkin());
        pad.setFancySkin(true);
        assertTrue(new Ps2Pad(context, null).fancySkin());

        // Laying out gives the cross its box; the sample point is 35% of the box height below its
        // centre, and its colour must change once the cross is pressed.
        pad.layout(0, 0, 800, 480);
        RectF cross = Fixtures.field(Fixtures.field(pad, "crossCtl"), "box");
        int x = (int) cross.centerX(), y = (int) (cross.centerY() + cross.height() * 0.35f);
        int up = draw(pad).getPixel(x, y);
        pad.dispatchTouchEvent(Fixtures.touch(MotionEvent.ACTION_DOWN, cross.centerX(), cross.centerY()));
        assertNotEquals(up, draw(pad).getPixel(x, y));
    }

    /** The colour at the middle of a layer drawn alone into 100×100 pixels, 0 where nothing is drawn. */
    private int centre(String asset, String layer, int dx, int dy) {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Ps2Svg.get(context, asset).draw(new Canvas(bitmap), new RectF(0, 0, 100, 100), layer, 256, 0xFFFFFF);
        return bitmap.getPixel(50 + dx, 50 + dy);
    }

    @Test
    public void theShippedArtHasItsLayersAndAMissingFileDrawsNothing() {
        // The round art's base and down layers differ at the centre, and the stick's glow shows 46
        // px right of centre. The dpad's up layer is empty 35 px below centre, where the down
        // layer draws; an asset that doesn't exist reports ok false and draws nothing.
        assertNotEquals(centre("round", "base", 0, 0), centre("round", "down", 0, 0));
        assertNotEquals(0, centre("stick", "glow", 46, 0));
        assertEquals(0, centre("dpad", "up", 0, 35));
        assertNotEquals(0, centre("dpad", "down", 0, 35));
        assertNotEquals(0, centre("glyph_cross", "base", 0, 0));
        assertFalse(Ps2Svg.get(context, "nothing").ok);
        assertEquals(0, centre("nothing", "base", 0, 0));
    }

    @Test
    public void shapesThatOnlyDefineAClipMaskOrSymbolAreNotDrawn() throws Exception {
        Ps2Svg svg = new Ps2Svg();
        java.lang.reflect.Method parse = Ps2Svg.class.getDeclaredMethod("parse", java.io.InputStream.class);
        java.lang.reflect.Method finish = Ps2Svg.class.getDeclaredMethod("finish");
        parse.setAccessible(true);
        finish.setAccessible(true);
        // The 10-unit viewBox is scaled to 100 px, so the white 2x2 rect covers pixels 40 to 60
        // and (50, 50) is white. (10, 90) lies only inside the clipPath rect, and (50, 10) lies
        // inside the mask circle and the symbol's bar, and both stay empty.
        parse.invoke(svg, new java.io.ByteArrayInputStream(("<svg viewBox='0 0 10 10'><defs>"
                + "<clipPath id='c'><rect width='10' height='10'/></clipPath><mask id='m'><circle cx='5' cy='1' r='1'/></mask>"
                + "<symbol id='s'><path d='M0 0h10v2h-10z'/></symbol></defs><rect x='4' y='4' width='2' height='2' fill='#fff'/>"
                + "</svg>").getBytes("UTF-8")));
        finish.invoke(svg);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        svg.draw(new Canvas(bitmap), new RectF(0, 0, 100, 100), "base", 256, 0);
        assertEquals(0xFFFFFFFF, bitmap.getPixel(50, 50));
        assertEquals(0, bitmap.getPixel(10, 90));
        assertEquals(0, bitmap.getPixel(50, 10));
    }

    @Test
    public void colorsExpandShortHexAndKnowNoneAndBlackForUnknown() {
        // Short hex is expanded digit by digit (#f80 to FF8800) with opaque alpha, "none" is
        // transparent 0, an unknown name is opaque black, and surrounding spaces are ignored.
        assertEquals(0xFFFF8800, Ps2Svg.color("#f80"));
        assertEquals(0, Ps2Svg.color("none"));
        assertEquals(0xFF000000, Ps2Svg.color("chartreuse-ish"));
        assertEquals(0xFF112233, Ps2Svg.color(" #112233 "));
    }
}
