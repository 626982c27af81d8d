/*
 * Checks AMTRoot.renderText with native graphics, so glyph metrics and pixels come from the real
 * DejaVuSans asset. render sends UTF-8 text drawn in red at 20 px and returns the reported width
 * and height with the bitmap size, or null when renderText returns false. Layout rules are checked
 * by comparing renders of related strings with each other rather than with fixed pixel sizes.
 */
package com.evriren;

import static org.junit.Assert.*;

import android.graphics.*;
import android.text.TextPaint;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.Arrays;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenderTextTest extends EngineTestBase {

    /** DejaVuSans 20 px: {w, h, bitmap width, bitmap height}, or null when it fails. */
    private int[] render(String text, int width, int height, boolean middle, boolean ellipsize, boolean pot) {
        // Counting earlier callbacks lets awaitCall pick the one belonging to this render.
        int before = ShadowAMTRoot.calls("onRenderTextComplete").size();
        if (!onGame(() -> AMTRoot.renderText(text.getBytes("UTF-8"), false, width, "DejaVuSans", 20, 0xFF0000, 0, height, middle,
                false, ellipsize, pot)))
            return null;
        Object[] args = awaitCall("onRenderTextComplete", before + 1);
        Bitmap bitmap = (Bitmap) args[0];
        return new int[] { (Integer) args[1], (Integer) args[2], bitmap.getWidth(), bitmap.getHeight() };
    }

    private int[] render(String text, int width) {
        return render(text, width, 0, false, false, false);
    }

    @Test
    public void renderTextDrawsInTheLoadedFontAndSendsTheBitmap() throws Exception {
        startGame();
        // The same text is sent as UTF-32LE, with the second argument true to say so.
        byte[] text = "Hello".getBytes("UTF-32LE");
        assertTrue(onGame(() -> AMTRoot.renderText(text, true, 0, "DejaVuSans", 32, 0xFF0000, 0, 0, false, false, false, false)));
        Object[] args = awaitCall("onRenderTextComplete", 1);
        TextPaint paint = new TextPaint();
        paint.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/DejaVuSans.ttf"));
        paint.setTextSize(32);
        // The reported width is measureText rounded up for the same typeface and size, and the
        // height the font spacing rounded up.
        assertEquals((int) Math.ceil(paint.measureText("Hello")), args[1]);
        assertEquals((int) Math.ceil(paint.getFontSpacing()), args[2]);
        Bitmap bitmap = (Bitmap) args[0];
        int red = 0;
        for (int x = 0; x < bitmap.getWidth(); ++x)
            for (int y = 0; y < bitmap.getHeight(); ++y)
                red += bitmap.getPixel(x, y) == Color.RED ? 1 : 0;
        // Antialiased edges are not pure red, so only a small count of exact red pixels is
        // demanded.
        assertTrue(red > 20);
        // Underline is drawn for style 1 only, also after an underlined text.
        int plain = inked(bitmap);
        int[] inks = new int[3];
        for (int i = 0; i < 3; ++i) {
            // Style runs 0, 1, 0, so the third render shows that an underline does not carry over
            // to the next text.
            int style = i % 2;
            assertTrue(onGame(() -> AMTRoot.renderText(text, true, 0, "DejaVuSans", 32, 0xFF0000, style, 0, false, false, false, false)));
            inks[i] = inked((Bitmap) awaitCall("onRenderTextComplete", i + 2)[0]);
        }
        assertArrayEquals(new int[] { plain, inks[1], plain }, inks);
        assertTrue(inks[1] > plain);
    }

    /**
     * Counts pixels with any alpha, so an underline adds to the count.
     */
    private static int inked(Bitmap bitmap) {
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); ++x)
            for (int y = 0; y < bitmap.getHeight(); ++y)
                count += Color.alpha(bitmap.getPixel(x, y)) > 0 ? 1 : 0;
        return count;
    }

    @Test
    public void wrapsTrimsKeepsNewlinesEllipsizesShrinksAndPads() {
        startGame();
        // These reference sizes are reused below in place of fixed numbers.
        int[] aa = render("aa", 0), first = render("aa bb", 0), dots = render("aa...", 0);
        // Breaks at the last space that fits and drops the spaces after it, so "aa bb" fits twice.
        int[] wrapped = render("aa bb  aa bb", first[0] + 2);
        assertArrayEquals(new int[] { first[0], render("aa\nbb", 0)[1] }, Arrays.copyOf(wrapped, 2));
        // An empty line still takes a line's height, so "a\n\nb" is as tall as three lines.
        assertEquals(render("a\nb\nc", 0)[1], render("a\n\nb", 0)[1]);
        // Leading spaces are trimmed for centred text only.
        assertEquals(aa[0], render("  aa", 0, 0, true, false, false)[0]);
        assertTrue(render("  aa", 0)[0] > aa[0]);
        // A limit narrower than the glyph still reports the limit as the width.
        assertEquals(1, render("W", 1)[0]);
        // One line fits: it keeps the glyphs that fit before "...".
        int[] cut = render("aaaaaaaa\nbb", dots[0], aa[1], false, true, false);
        assertArrayEquals(new int[] { dots[0], aa[1] }, Arrays.copyOf(cut, 2));
        // Three lines in two lines' height are drawn smaller, so the width falls below that of
        // "aa".
        int[] shrunk = render("aa\nbb\ncc", 0, aa[1] * 2, false, false, false);
        assertTrue(shrunk[1] <= aa[1] * 2 && shrunk[0] < aa[0]);
        // The bitmap is the text's size, or the next powers of two.
        assertArrayEquals(Arrays.copyOf(aa, 2), Arrays.copyOfRange(aa, 2, 4));
        int[] pot = render("aa bb", 0, 0, false, false, true);
        // highestOneBit(n - 1) * 2 is the next power of two for n above 1: 90 gives 64 * 2 = 128,
        // and 64 gives 32 * 2 = 64.
        assertArrayEquals(new int[] { Integer.highestOneBit(pot[0] - 1) * 2, Integer.highestOneBit(pot[1] - 1) * 2 },
                Arrays.copyOfRange(pot, 2, 4));
    }

    @Test
    public void failsOnTooManyLinesOrNoFonts() throws Exception {
        startGame();
        // 129 newline-terminated lines make renderText fail.
        assertNull(render("a\n".repeat(129), 0));
        Field fonts = AMTRoot.class.getDeclaredField("msFonts");
        fonts.setAccessible(true);
        // Clearing the static font table by reflection leaves renderText with no fonts, so it
        // fails and no callback is recorded.
        fonts.set(null, null);
        assertNull(render("a", 0));
        assertTrue(ShadowAMTRoot.calls("onRenderTextComplete").isEmpty());
    }
}
