/*
 * Loads an SVG file from the app's assets, turns each drawable element into a transformed Android
 * Path with prepared Paints, and draws chosen layers scaled into a rectangle. get parses each
 * asset name once and caches the result. parse walks the elements, keeping a stack of Style copies
 * for nested groups, and collects gradients. It turns each shape outside definition containers
 * into a Shape using shapePath, pathData and makeShape. finish then groups the shapes by layer.
 * draw reuses each Shape's Paint objects and changes their color, alpha and width on every call,
 * so that Paint state carries from one draw to the next.
 */
package io.github.lordelix.spike;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;
import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * Parses a PS2 pad SVG asset at runtime and draws the vector paths of its layers, optionally tinted.
 */
final class Ps2Svg {

    /** Parsed once per asset and reused. */
    private static final HashMap<String, Ps2Svg> CACHE = new HashMap<>();

    /** A filled/stroked path plus which paint channel it takes the tint from. */
    private static final class Shape {
        Path path;
        Paint fill;
        Paint stroke;
        /**
         * Base alpha from 0 to 255, made from the opacities times the color's own alpha; draw
         * scales it by its alpha argument.
         */
        int fillAlpha;
        int strokeAlpha;
        /**
         * Set when the fill is currentColor; draw then uses the tint's RGB instead of a stored
         * color.
         */
        boolean fillTint;
        boolean strokeTint;
        boolean fixed;       // non-scaling-stroke: width is kept in screen pixels at any size
        /**
         * Stroke width in SVG units before any transform; draw reads it only when fixed is set, to
         * rescale the width.
         */
        float strokeWidth;
        /**
         * The id of the nearest enclosing group that has an id, because groups without one keep
         * their parent's layer.
         */
        String layer;        // the nearest ancestor group id, or "base"
    }

    /**
     * A gradient definition. Its raw attributes are kept for building the shader later; offs and
     * cols hold one entry per stop, in document order.
     */
    private static final class Grad {
        boolean linear;
        HashMap<String, String> attrs;
        final ArrayList<Float> offs = new ArrayList<>();
        final ArrayList<Integer> cols = new ArrayList<>();
    }

    /** Inherited paint state, cheap to copy at every group push. */
    private static final class Style {
        String fill = "black";
        String stroke = "none";
        String cap = "butt";
        String join = "miter";
        String layer = "base";
        /**
         * opacity is multiplied down through nested groups, while fillOpacity and strokeOpacity
         * are replaced by each new value.
         */
        float strokeWidth = 1f, opacity = 1f, fillOpacity = 1f, strokeOpacity = 1f;
        boolean fixed;
        /**
         * The accumulated transform from the root down to the current element.
         */
        Matrix matrix = new Matrix();

        Style copy() {
            Style s = new Style();
            s.fill = fill;
            s.stroke = stroke;
            s.cap = cap;
            s.join = join;
            s.layer = layer;
            s.fixed = fixed;
            s.strokeWidth = strokeWidth;
            s.opacity = opacity;
            s.fillOpacity = fillOpacity;
            s.strokeOpacity = strokeOpacity;
            // The matrix is copied so that a child's preConcat cannot change the parent Style kept
            // on the stack.
            s.matrix = new Matrix(matrix);
            return s;
        }

        /**
         * Only groups (group true) may change the layer, so the id of a shape element never starts
         * a layer.
         */
        void apply(HashMap<String, String> a, boolean group) {
            String v;
            if ((v = a.get("fill")) != null) fill = v;
            if ((v = a.get("stroke")) != null) stroke = v;
            if ((v = a.get("stroke-linecap")) != null) cap = v;
            if ((v = a.get("stroke-linejoin")) != null) join = v;
            if ((v = a.get("stroke-width")) != null) strokeWidth = num(v, strokeWidth);
            if ((v = a.get("vector-effect")) != null) fixed = v.equals("non-scaling-stroke");
            // Multiplies, so a 0.5 group inside another 0.5 group gives 0.25.
            if ((v = a.get("opacity")) != null) opacity *= num(v, 1f);
            if ((v = a.get("fill-opacity")) != null) fillOpacity = num(v, 1f);
            if ((v = a.get("stroke-opacity")) != null) strokeOpacity = num(v, 1f);
            if (group && (v = a.get("id")) != null) layer = v;
            // preConcat applies the element's own transform to points before its ancestors'
            // transforms: with parent translate(10,0) and child scale(2), the point (1,0) goes to
            // (2,0), then to (12,0).
            if ((v = a.get("transform")) != null) matrix.preConcat(transform(v));
        }
    }

    /**
     * Kept at 0..100 in both axes when the svg element has no four-number viewBox.
     */
    final RectF view = new RectF(0, 0, 100, 100);
    /**
     * True only when parsing ended without an exception; a failed asset is still cached, holding
     * whatever shapes were read before the failure.
     */
    boolean ok;
    private final ArrayList<Shape> shapes = new ArrayList<>();
    private final HashMap<String, Shape[]> layers = new HashMap<>();
    private final HashMap<String, Grad> grads = new HashMap<>();

    /**
     * Synchronized on the class so that CACHE lookups and inserts do not interleave. A failed load
     * is cached as well, so the asset is not reopened later.
     */
    static synchronized Ps2Svg get(Context ctx, String asset) {
        Ps2Svg s = CACHE.get(asset);
        if (s == null) {
            s = new Ps2Svg();
            InputStream in = null;
            try {
                in = ctx.getAssets().open("ps2pad/" + asset + ".svg");
                s.parse(in);
                s.ok = true;
            } catch (Exception e) {
                Log.w("Ps2Svg", asset + ": " + e);
            } finally {
                if (in != null) try { in.close(); } catch (Exception ignored) { }
            }
            // Runs even after a failure, so any shapes parsed so far can still be drawn.
            s.finish();
            CACHE.put(asset, s);
        }
        return s;
    }

    /**
     * Draw one layer (group id) scaled into {@code bounds} (aspect kept, centered); {@code alpha}
     * scales the opacity and {@code tint} replaces currentColor paints.
     */
    void draw(Canvas c, RectF bounds, String layer, int alpha, int tint) {
        Shape[] shapes = layers.get(layer);
        // An unknown layer or an alpha of zero or less draws nothing.
        if (shapes == null || alpha <= 0) return;
        // Uniform scale that fits the viewBox inside the bounds. Example: a 100x50 view in 200x200
        // bounds gives scale min(2,4)=2, and the translation (100-50*2, 100-25*2) = (0,50) centers
        // the 200x100 result vertically.
        float scale = Math.min(bounds.width() / view.width(), bounds.height() / view.height());
        c.save();
        c.translate(bounds.centerX() - view.centerX() * scale, bounds.centerY() - view.centerY() * scale);
        c.scale(scale, scale);
        for (Shape sh : shapes) {
            if (sh.fill != null) {
                // Multiplies the two alphas and divides by 256: 200 and 128 give 100.
                int a = Math.min(255, (sh.fillAlpha * alpha) >> 8);
                // The tint's own alpha is discarded; only its RGB is combined with the computed
                // alpha.
                if (sh.fillTint) sh.fill.setColor((a << 24) | (tint & 0xFFFFFF)); else sh.fill.setAlpha(a);
                c.drawPath(sh.path, sh.fill);
            }
            if (sh.stroke != null) {
                int a = Math.min(255, (sh.strokeAlpha * alpha) >> 8);
                // The canvas is scaled by scale, so dividing here keeps the width on screen: width
                // 2 at scale 4 becomes 0.5 units, which is 2 pixels.
                if (sh.fixed) sh.stroke.setStrokeWidth(sh.strokeWidth / scale);
                if (sh.strokeTint) sh.stroke.setColor((a << 24) | (tint & 0xFFFFFF)); else sh.stroke.setAlpha(a);
                c.drawPath(sh.path, sh.stroke);
            }
        }
        c.restore();
    }

    /**
     * Zero-length array that only sets the element type for toArray.
     */
    private static final Shape[] NONE = new Shape[0];

    /**
     * Each layer keeps the shapes in document order, and that order is the order in which they are
     * painted.
     */
    private void finish() {
        HashMap<String, ArrayList<Shape>> grouped = new HashMap<>();
        for (Shape sh : shapes) {
            ArrayList<Shape> l = grouped.get(sh.layer);
            if (l == null) {
                l = new ArrayList<>();
                grouped.put(sh.layer, l);
            }
            l.add(sh);
        }
        for (Map.Entry<String, ArrayList<Shape>> e : grouped.entrySet()) {
            layers.put(e.getKey(), e.getValue().toArray(NONE));
        }
    }

    // ---- SVG parsing ----

    private void parse(InputStream in) throws Exception {
        XmlPullParser xp = Xml.newPullParser();
        // A null encoding lets the parser detect the encoding from the stream.
        xp.setInput(in, null);
        Style style = new Style();
        ArrayList<Style> stack = new ArrayList<>();
        // The gradient currently receiving stop elements; it is cleared at any end tag whose name
        // ends in Gradient.
        Grad grad = null;
        int defs = 0; // depth inside elements whose shapes only define, never paint
        for (int ev = xp.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = xp.next()) {
            if (ev == XmlPullParser.START_TAG) {
                String n = xp.getName();
                HashMap<String, String> a = attrs(xp);
                if (n.equals("svg")) {
                    String vb = a.get("viewBox");
                    if (vb != null) {
                        float[] v = floats(vb);
                        // viewBox is min-x, min-y, width, height, and becomes the rectangle from
                        // (min-x, min-y) to (min-x+width, min-y+height).
                        if (v.length == 4) view.set(v[0], v[1], v[0] + v[2], v[1] + v[3]);
                    }
                } else if (n.equals("linearGradient") || n.equals("radialGradient")) {
                    grad = new Grad();
                    grad.linear = n.startsWith("l");
                    grad.attrs = a;
                    // Gradients without an id still collect their stops but cannot be referenced.
                    // Because url references are resolved when each shape is read, only gradients
                    // defined earlier in the document are found.
                    if (a.get("id") != null) grads.put(a.get("id"), grad);
                } else if (n.equals("stop")) {
                    if (grad != null) {
                        int c = color(a.get("stop-color") == null ? "black" : a.get("stop-color"));
                        float op = a.get("stop-opacity") == null ? 1f : num(a.get("stop-opacity"), 1f);
                        // The stop alpha is the color's alpha times stop-opacity: an opaque color
                        // at 0.5 gives round(127.5) = 128.
                        int col = (c & 0xFFFFFF) | (Math.round(Color.alpha(c) * op) << 24);
                        // Through num, an offset of 50% becomes 0.5.
                        grad.offs.add(num(a.get("offset") == null ? "0" : a.get("offset"), 0f));
                        grad.cols.add(col);
                    }
                } else if (n.equals("g")) {
                    // The parent style is pushed before the copy is changed; the matching end tag
                    // pops it back.
                    stack.add(style);
                    style = style.copy();
                    style.apply(a, true);
                } else if (defining(n)) {
                    defs++;
                } else {
                    // Elements that are not shapes, such as text, give null and are ignored.
                    Path p = shapePath(n, a);
                    if (p != null && defs == 0) {
                        // The shape's own attributes go onto a copy so that they do not leak into
                        // sibling elements.
                        Style s = style.copy();
                        s.apply(a, false);
                        shapes.add(makeShape(p, s));
                    }
                }
            } else if (ev == XmlPullParser.END_TAG) {
                String n = xp.getName();
                // The stack check keeps an unmatched closing g from popping an empty stack.
                if (n.equals("g") && !stack.isEmpty()) style = stack.remove(stack.size() - 1);
                else if (n.endsWith("Gradient")) grad = null;
                else if (defining(n)) defs--;
            }
        }
    }

    private static boolean defining(String n) {
        return n.equals("defs") || n.equals("clipPath") || n.equals("mask") || n.equals("symbol");
    }

    /**
     * Attribute values are trimmed. Declarations inside style are put in after the plain
     * attributes, so style="fill:red" overrides fill="blue".
     */
    private static HashMap<String, String> attrs(XmlPullParser xp) {
        HashMap<String, String> a = new HashMap<>();
        for (int i = 0; i < xp.getAttributeCount(); i++) {
            a.put(xp.getAttributeName(i), xp.getAttributeValue(i).trim());
        }
        String st = a.get("style");
        if (st != null) for (String decl : st.split(";")) {
            int c = decl.indexOf(':');
            // Declarations without a colon, or with nothing before it, are skipped.
            if (c > 0) a.put(decl.substring(0, c).trim(), decl.substring(c + 1).trim());
        }
        return a;
    }

    private static float num(String v, float def) {
        try {
            v = v.trim();
            // Percentages become fractions (50% gives 0.5) and a px suffix is dropped; any other
            // unit fails to parse and returns def.
            if (v.endsWith("%")) return Float.parseFloat(v.substring(0, v.length() - 1)) / 100f;
            if (v.endsWith("px")) v = v.substring(0, v.length() - 2);
            return Float.parseFloat(v);
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static float attr(HashMap<String, String> a, String n, float def) {
        String v = a.get(n);
        return v == null ? def : num(v, def);
    }

    private static float[] floats(String s) {
        // Splits on runs of whitespace and commas. An empty string still yields one entry, which
        // parses to 0.
        String[] p = s.trim().split("[\\s,]+");
        float[] out = new float[p.length];
        for (int i = 0; i < p.length; i++) out[i] = num(p[i], 0f);
        return out;
    }

    static int color(String v) {
        v = v.trim();
        // Expands three-digit shorthand by doubling each digit, so #abc becomes #aabbcc.
        if (v.startsWith("#") && v.length() == 4) {
            v = "#" + v.charAt(1) + v.charAt(1) + v.charAt(2) + v.charAt(2) + v.charAt(3) + v.charAt(3);
        }
        // none and transparent give 0, which is fully transparent; any string Color.parseColor
        // rejects gives opaque black.
        if (v.equals("none") || v.equals("transparent")) return 0;
        try {
            return Color.parseColor(v);
        } catch (RuntimeException e) {
            return 0xFF000000;
        }
    }

    /**
     * Reads a list such as translate(10) rotate(45), one function per pair of parentheses, and
     * preConcats each in turn so that the rightmost function acts on points first.
     */
    private static Matrix transform(String v) {
        Matrix m = new Matrix();
        int p = 0;
        while (p < v.length()) {
            int open = v.indexOf('(', p);
            if (open < 0) break;
            int close = v.indexOf(')', open);
            if (close < 0) break;
            // The name is the text between the previous closing parenthesis and this opening one,
            // with commas removed; names that are not recognised add an identity matrix.
            String name = v.substring(p, open).replace(",", " ").trim();
            float[] a = floats(v.substring(open + 1, close));
            Matrix t = new Matrix();
            // One argument means no vertical translation, while scale repeats a single factor for
            // both axes.
            if (name.equals("translate")) t.setTranslate(a[0], a.length > 1 ? a[1] : 0f);
            else if (name.equals("scale")) t.setScale(a[0], a.length > 1 ? a[1] : a[0]);
            else if (name.equals("rotate")) {
                // Rotation with three arguments turns around the point (a[1], a[2]) instead of the
                // origin.
                if (a.length >= 3) t.setRotate(a[0], a[1], a[2]); else t.setRotate(a[0]);
            } else if (name.equals("matrix") && a.length == 6) {
                // SVG matrix(a b c d e f) fills Android's row-major 3x3 as [a c e; b d f; 0 0 1].
                t.setValues(new float[]{a[0], a[2], a[4], a[1], a[3], a[5], 0, 0, 1});
            }
            m.preConcat(t);
            p = close + 1;
        }
        return m;
    }

    /** The path of a basic shape element in its own coordinates, or null if the element is no shape. */
    private Path shapePath(String n, HashMap<String, String> a) {
        Path p = new Path();
        if (n.equals("path")) {
            String d = a.get("d");
            if (d == null) return null;
            pathData(p, d);
        } else if (n.equals("circle")) {
            p.addCircle(attr(a, "cx", 0), attr(a, "cy", 0), attr(a, "r", 0), Path.Direction.CW);
        } else if (n.equals("ellipse")) {
            float cx = attr(a, "cx", 0), cy = attr(a, "cy", 0);
            float rx = attr(a, "rx", 0), ry = attr(a, "ry", 0);
            p.addOval(new RectF(cx - rx, cy - ry, cx + rx, cy + ry), Path.Direction.CW);
        } else if (n.equals("rect")) {
            float x = attr(a, "x", 0), y = attr(a, "y", 0);
            float w = attr(a, "width", 0), h = attr(a, "height", 0);
            // -1 marks a missing radius. A missing rx or ry takes the other value, and both
            // missing gives square corners; each radius is then capped at half the side. Example:
            // only rx=5 on a 4-wide rect gives a horizontal radius of min(5,2)=2.
            float rx = attr(a, "rx", -1), ry = attr(a, "ry", -1);
            if (rx < 0) rx = ry < 0 ? 0 : ry;
            if (ry < 0) ry = rx;
            p.addRoundRect(new RectF(x, y, x + w, y + h), Math.min(rx, w / 2), Math.min(ry, h / 2),
                    Path.Direction.CW);
        } else if (n.equals("line")) {
            p.moveTo(attr(a, "x1", 0), attr(a, "y1", 0));
            p.lineTo(attr(a, "x2", 0), attr(a, "y2", 0));
        } else if (n.equals("polygon") || n.equals("polyline")) {
            float[] pts = floats(a.get("points") == null ? "" : a.get("points"));
            // Points are read in pairs, so an odd trailing coordinate is dropped.
            for (int i = 0; i + 1 < pts.length; i += 2) {
                if (i == 0) p.moveTo(pts[0], pts[1]); else p.lineTo(pts[i], pts[i + 1]);
            }
            if (n.equals("polygon")) p.close();
        } else {
            return null;
        }
        return p;
    }

    private Shape makeShape(Path p, Style s) {
        // The path is moved into viewBox space in place, so draw needs only the fitting scale; the
        // bounds are taken afterwards for bounding-box gradients.
        p.transform(s.matrix);
        RectF b = new RectF();
        p.computeBounds(b, true);
        Shape sh = new Shape();
        sh.path = p;
        sh.layer = s.layer;
        // Style starts with fill black and stroke none, so an element without paint attributes is
        // filled black and not stroked.
        if (!s.fill.equals("none")) {
            sh.fill = new Paint(Paint.ANTI_ALIAS_FLAG);
            sh.fill.setStyle(Paint.Style.FILL);
            paintFor(sh, true, s.fill, s.opacity * s.fillOpacity, b, s.matrix);
        }
        if (!s.stroke.equals("none")) {
            sh.stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
            sh.stroke.setStyle(Paint.Style.STROKE);
            sh.fixed = s.fixed;
            sh.strokeWidth = s.strokeWidth;
            // an explicitly non-scaling stroke keeps its width regardless of the transform
            sh.stroke.setStrokeWidth(s.fixed ? s.strokeWidth : s.strokeWidth * s.matrix.mapRadius(1f));
            sh.stroke.setStrokeCap(s.cap.equals("round") ? Paint.Cap.ROUND
                    : s.cap.equals("square") ? Paint.Cap.SQUARE : Paint.Cap.BUTT);
            sh.stroke.setStrokeJoin(s.join.equals("round") ? Paint.Join.ROUND
                    : s.join.equals("bevel") ? Paint.Join.BEVEL : Paint.Join.MITER);
            paintFor(sh, false, s.stroke, s.opacity * s.strokeOpacity, b, s.matrix);
        }
        return sh;
    }

    private void paintFor(Shape sh, boolean fill, String paint, float op, RectF bounds, Matrix m) {
        Paint p = fill ? sh.fill : sh.stroke;
        // The combined opacity is clamped to 0..1 and scaled to 0..255.
        int a = Math.round(Math.max(0f, Math.min(1f, op)) * 255);
        if (paint.startsWith("url(")) {
            int close = paint.indexOf(')');
            // The id is read between '#' and the first ')'. An unknown id, or a gradient without
            // stops, falls back to opaque gray.
            String id = paint.substring(paint.indexOf('#') + 1, close < 0 ? paint.length() : close).trim();
            Grad g = grads.get(id);
            Shader gradient = g == null ? null : shader(g, bounds, m);
            if (gradient != null) p.setShader(gradient); else p.setColor(0xFF888888);
        } else if (paint.equals("currentColor")) {
            // No color is set here; draw fills in the tint each time it is called.
            if (fill) sh.fillTint = true; else sh.strokeTint = true;
        } else {
            int c = color(paint);
            p.setColor(0xFF000000 | c);
            // The RGB is made opaque and the color's alpha folded into a instead: opacity 0.5
            // gives 128, and a color alpha of 128 then gives 128*128/255 = 64.
            a = a * Color.alpha(c) / 255;
        }
        if (fill) sh.fillAlpha = a; else sh.strokeAlpha = a;
    }

    private static Shader shader(Grad g, RectF b, Matrix m) {
        int n = g.cols.size();
        if (n == 0) return null;
        // Android gradients need at least two colors, so a single stop is repeated: one stop c at
        // 0.3 becomes colors [c,c] at offsets [0.3,0.3].
        int count = Math.max(2, n);
        int[] cols = new int[count];
        float[] offs = new float[count];
        for (int i = 0; i < count; i++) {
            int src = Math.min(i, n - 1);
            cols[i] = g.cols.get(src);
            offs[i] = g.offs.get(src);
            // Offsets are forced to be non-decreasing, so 0.6 followed by 0.4 becomes 0.6, 0.6.
            if (i > 0 && offs[i] < offs[i - 1]) offs[i] = offs[i - 1];
        }
        Shader sh;
        if (g.linear) {
            // Missing coordinates default to a left-to-right gradient across the unit box.
            sh = new LinearGradient(attr(g.attrs, "x1", 0), attr(g.attrs, "y1", 0),
                    attr(g.attrs, "x2", 1), attr(g.attrs, "y2", 0), cols, offs, Shader.TileMode.CLAMP);
        } else {
            float r = attr(g.attrs, "r", 0.5f);
            sh = new RadialGradient(attr(g.attrs, "cx", 0.5f), attr(g.attrs, "cy", 0.5f),
                    r <= 0 ? 0.0001f : r, cols, offs, Shader.TileMode.CLAMP);
        }
        Matrix lm = new Matrix();
        // User-space coordinates follow the element's transform, because the path is already in
        // viewBox space. Otherwise the unit square is mapped onto the transformed path's bounds:
        // bounds (10,20)-(30,60) send the point (1,1) to (30,60).
        if ("userSpaceOnUse".equals(g.attrs.get("gradientUnits"))) {
            lm.set(m);
        } else {
            lm.setScale(Math.max(b.width(), 0.0001f), Math.max(b.height(), 0.0001f));
            lm.postTranslate(b.left, b.top);
        }
        sh.setLocalMatrix(lm);
        return sh;
    }

    // ---- SVG path data ----

    private static final class Reader {
        /**
         * Cursor over the path string; spaces, tabs, line breaks and commas all act as separators.
         */
        final String s;
        int i;

        Reader(String s) { this.s = s; }

        void skip() {
            while (i < s.length()) {
                char c = s.charAt(i);
                if (c == ' ' || c == ',' || c == '\n' || c == '\t' || c == '\r') i++; else break;
            }
        }

        boolean more() {
            skip();
            return i < s.length();
        }

        boolean atNumber() {
            skip();
            if (i >= s.length()) return false;
            char c = s.charAt(i);
            return c >= '0' && c <= '9' || c == '-' || c == '+' || c == '.';
        }

        /**
         * Reads an optional sign, digits and at most one dot, so "0.5.5" reads as 0.5 and then .5.
         * An exponent is taken only when a digit or '-' follows the e. If no characters match, it
         * returns 0 without moving.
         */
        float number() {
            skip();
            int start = i;
            if (i < s.length() && (s.charAt(i) == '-' || s.charAt(i) == '+')) i++;
            boolean dot = false;
            while (i < s.length()) {
                char c = s.charAt(i);
                if (c >= '0' && c <= '9') i++;
                else if (c == '.' && !dot) { dot = true; i++; }
                else if ((c == 'e' || c == 'E') && i + 1 < s.length()
                        && (Character.isDigit(s.charAt(i + 1)) || s.charAt(i + 1) == '-')) i += 2;
                else break;
            }
            return i > start ? Float.parseFloat(s.substring(start, i)) : 0f;
        }

        /**
         * Reads exactly one character, so packed flags such as "11" read as two flags; it moves on
         * even at the end of the string.
         */
        boolean flag() {
            skip();
            boolean on = i < s.length() && s.charAt(i) == '1';
            i++;
            return on;
        }
    }

    private static void pathData(Path p, String d) {
        Reader r = new Reader(d);
        // x,y is the current point, sx,sy the start of the subpath, and cpx,cpy the second control
        // point of the last cubic, used by S.
        float x = 0, y = 0, sx = 0, sy = 0, cpx = 0, cpy = 0;
        char cmd = 0, prev = 0;
        while (r.more()) {
            char c = r.s.charAt(r.i);
            if (Character.isLetter(c)) {
                cmd = c;
                r.i++;
            } else if (cmd == 0) {
                return;
            } else if (cmd == 'M') {
                // Numbers repeated after a move are treated as lines, so "M10 10 20 20" gives
                // moveTo(10,10) then lineTo(20,20); after m the lines are relative.
                cmd = 'L';
            } else if (cmd == 'm') {
                cmd = 'l';
            }
            char C = Character.toUpperCase(cmd);
            boolean rel = Character.isLowerCase(cmd);
            // Lowercase commands offset from the current point: "m5 5 l10 0" ends at (15,5).
            float ox = rel ? x : 0, oy = rel ? y : 0;
            switch (C) {
                case 'M': {
                    x = ox + r.number();
                    y = oy + r.number();
                    p.moveTo(x, y);
                    sx = x;
                    sy = y;
                    break;
                }
                case 'L': {
                    x = ox + r.number();
                    y = oy + r.number();
                    p.lineTo(x, y);
                    break;
                }
                case 'H':
                    x = ox + r.number();
                    p.lineTo(x, y);
                    break;
                case 'V':
                    y = oy + r.number();
                    p.lineTo(x, y);
                    break;
                case 'C': {
                    float x1 = ox + r.number(), y1 = oy + r.number();
                    cpx = ox + r.number();
                    cpy = oy + r.number();
                    x = ox + r.number();
                    y = oy + r.number();
                    p.cubicTo(x1, y1, cpx, cpy, x, y);
                    break;
                }
                case 'S': {
                    // the first control point reflects the previous one only after another cubic
                    boolean smooth = Character.toUpperCase(prev) == 'C' || Character.toUpperCase(prev) == 'S';
                    // Reflects the previous control point through the current point: control (8,2)
                    // with current point (10,0) gives (12,-2).
                    float x1 = smooth ? 2 * x - cpx : x;
                    float y1 = smooth ? 2 * y - cpy : y;
                    cpx = ox + r.number();
                    cpy = oy + r.number();
                    x = ox + r.number();
                    y = oy + r.number();
                    p.cubicTo(x1, y1, cpx, cpy, x, y);
                    break;
                }
                case 'Q': {
                    float x1 = ox + r.number(), y1 = oy + r.number();
                    x = ox + r.number();
                    y = oy + r.number();
                    p.quadTo(x1, y1, x, y);
                    break;
                }
                case 'A': {
                    // Radii are sizes, so they are never offset by the current point.
                    float rx = r.number(), ry = r.number();
                    r.number(); // x-axis rotation is ignored
                    boolean large = r.flag(), sweep = r.flag();
                    float ex = ox + r.number();
                    float ey = oy + r.number();
                    arc(p, x, y, rx, ry, large, sweep, ex, ey);
                    x = ex;
                    y = ey;
                    break;
                }
                // Closing returns the current point to the start of the subpath, so the next
                // relative command measures from there.
                case 'Z':
                    p.close();
                    x = sx;
                    y = sy;
                    break;
                default:
                    // Any other letter, such as T, ends parsing and leaves the path as built so
                    // far.
                    return;
            }
            prev = cmd;
        }
    }

    /** SVG endpoint arc converted to its center form and drawn with {@link Path#arcTo}. */
    private static void arc(Path p, float x0, float y0, float rx, float ry, boolean large,
                            boolean sweep, float x, float y) {
        float arx = Math.abs(rx);
        float ary = Math.abs(ry);
        // A zero radius, or an arc that ends where it starts, is drawn as a straight line.
        if (arx == 0 || ary == 0 || (x0 == x && y0 == y)) {
            p.lineTo(x, y);
            return;
        }
        double dx = (x0 - x) / 2.0;
        double dy = (y0 - y) / 2.0;
        // radii too small to reach the end point are scaled up
        double lambda = dx * dx / ((double) arx * arx) + dy * dy / ((double) ary * ary);
        // Example: from (0,0) to (10,0) with radius 1, dx=-5 gives lambda 25, so both radii grow
        // by 5 and the arc becomes a half circle.
        if (lambda > 1) {
            double k = Math.sqrt(lambda);
            ary = (float) (ary * k);
            arx = (float) (arx * k);
        }
        double rx2 = (double) arx * arx;
        double ry2 = (double) ary * ary;
        double a = rx2 * dy * dy;
        double b = ry2 * dx * dx;
        // Two ellipses fit both endpoints; the sign picks the center that matches the large and
        // sweep flags. max(0, ...) absorbs small negative rounding errors once the radii have been
        // scaled.
        double coef = Math.sqrt(Math.max(0.0, (rx2 * ry2 - a - b) / (a + b))) * (large == sweep ? -1 : 1);
        double cxp = coef * arx * dy / ary;
        double cyp = -coef * ary * dx / arx;
        double cy = (y0 + y) / 2.0 + cyp;
        double cx = (x0 + x) / 2.0 + cxp;
        double start = Math.atan2((dy - cyp) / ary, (dx - cxp) / arx);
        double delta = Math.atan2((-dy - cyp) / ary, (-dx - cxp) / arx) - start;
        // The sweep flag sets the direction: delta is made negative when sweep is off and positive
        // when it is on.
        if (!sweep && delta > 0) delta -= 2 * Math.PI;
        if (sweep && delta < 0) delta += 2 * Math.PI;
        // The rotation read in pathData is not applied, so the oval is axis-aligned; the angles
        // are converted to degrees for arcTo.
        p.arcTo(new RectF((float) (cx - arx), (float) (cy - ary), (float) (arx + cx), (float) (ary + cy)),
                (float) Math.toDegrees(start), (float) Math.toDegrees(delta));
    }
}
