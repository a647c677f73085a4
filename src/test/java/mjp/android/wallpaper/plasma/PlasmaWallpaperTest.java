/*
 * Attaches the engine through WallpaperHost and checks what it draws. With no settings stored,
 * portrait frames use only elecblue and change from frame to frame. A landscape surface gets the
 * same field transposed. No frames are posted while the engine is hidden or has no surface.
 * assertAllIn is shared with PlasmaSettingsTest.
 */
package mjp.android.wallpaper.plasma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlasmaWallpaperTest {
    private final WallpaperHost host = new WallpaperHost();

    @Before
    public void start() throws Exception {
        host.attach();
        host.show(true);
    }

    /** Asserts that every pixel is a colour of the palette as the canvas draws it: without alpha, in RGB 565. */
    static void assertAllIn(int[] palette, int[] pixels) {
        final Bitmap drawn = Bitmap.createBitmap(palette.length, 1, Bitmap.Config.ARGB_8888);
        // Passing false for hasAlpha drops the palette's alpha. Reading the drawn row back gives
        // each colour exactly as the canvas stores it, so pixels can be compared by plain int
        // equality.
        new Canvas(drawn).drawBitmap(palette, 0, palette.length, 0, 0, palette.length, 1, false, null);
        final int[] colors = new int[palette.length];
        drawn.getPixels(colors, 0, palette.length, 0, 0, palette.length, 1);
        for (int pixel : pixels) {
            // The message is the hex value of the first pixel that matches no palette colour.
            assertTrue(Integer.toHexString(pixel), Arrays.stream(colors).anyMatch(c -> c == pixel));
        }
    }

    @Test
    public void portraitFrameFillsTheSurfaceWithThePaletteAndTheNextDiffers() {
        final int[] first = host.pixels();
        assertAllIn(Plasma.elecblue, first);
        host.run(40);
        assertFalse(Arrays.equals(first, host.pixels()));
    }

    @Test
    public void landscapeFrameSpansTheLongSideWithTheFieldTransposed() {
        // Speed 0 keeps the colours fixed, so the portrait and landscape frames can differ only in
        // layout.
        RuntimeEnvironment.getApplication().getSharedPreferences("plasma_settings", Context.MODE_PRIVATE)
                .edit().putString("plasma_speed", "0").commit();
        host.run(40);
        final int w = host.bitmap.getWidth();
        final int h = host.bitmap.getHeight();
        final int[] portrait = host.pixels();
        host.turn();
        final int[] landscape = host.pixels();
        assertEquals(h, host.bitmap.getWidth());
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Portrait pixel (x, y) must sit at row x, column y of the landscape bitmap, which
                // is h wide. For example, with w 2 and h 3, portrait index 1*2+0 = 2 maps to
                // landscape index 0*3+1 = 1.
                assertEquals(portrait[y * w + x], landscape[x * h + y]);
            }
        }
    }

    @Test
    public void hiddenOrWithoutSurfaceDrawsNoMoreAndShownAgainResumes() {
        host.run(400);
        int drawn = host.frames;
        host.show(false);
        host.run(400);
        // The frame count comes from unlockCanvasAndPost, so it can only stay the same if nothing
        // was posted.
        assertEquals(drawn, host.frames);
        host.show(true);
        host.run(400);
        // The test expects exactly 11 posted frames in 400 ms once the engine is shown again.
        assertEquals(drawn + 11, host.frames);
        drawn = host.frames;
        // A destroyed surface must stop drawing just as hiding does; show(true) alone, with no new
        // surface, is then expected to resume drawing.
        host.engine.onSurfaceDestroyed(host.engine.getSurfaceHolder());
        host.run(400);
        assertEquals(drawn, host.frames);
        host.show(true);
        host.run(400);
        assertEquals(drawn + 11, host.frames);
    }
}
