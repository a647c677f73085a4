/*
 * Drives the settings activity while an engine is attached and shown, then reads the engine's next
 * frame. Each choice goes through a ListPreference, which persists it to the preferences, and then
 * 40 ms of looper time pass before the pixels are read. The speed test works in steps modulo the
 * 200-entry palette: choices that add up to a multiple of 200 must give back the same frame.
 */
package mjp.android.wallpaper.plasma;

import static mjp.android.wallpaper.plasma.PlasmaWallpaperTest.assertAllIn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.preference.ListPreference;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlasmaSettingsTest {
    private final WallpaperHost host = new WallpaperHost();
    private PlasmaSettings settings;

    @Before
    public void start() throws Exception {
        // The order matters: the engine needs a surface and must be visible before the settings
        // screen opens, or no frame would follow a choice.
        host.attach();
        host.show(true);
        settings = WallpaperHost.openSettings();
    }

    /** Makes a choice on the settings screen and returns the running engine's next frame. */
    @SuppressWarnings("deprecation")
    private int[] choose(String key, String value) {
        ((ListPreference) settings.findPreference(key)).setValue(value);
        host.run(40);
        return host.pixels();
    }

    @Test
    public void paletteChoiceRecoloursTheNextFrame() {
        final int[] green = choose("plasma_color", "1");
        assertAllIn(Plasma.green, green);
        // This proves the two palettes differ, so the green check above is not passing trivially.
        assertThrows(AssertionError.class, () -> assertAllIn(Plasma.elecblue, green));
        assertAllIn(Plasma.elecblue, choose("plasma_color", "9"));
    }

    @Test
    public void complexityMakesTheFieldAnew() {
        // Speed 0 is expected to hold the colours still, which leaves complexity as the only
        // change for the last comparison.
        final int[] before = choose("plasma_speed", "0");
        assertArrayEquals(before, choose("plasma_speed", "200")); // another choice, a whole turn: the same field
        assertFalse(Arrays.equals(before, choose("plasma_complexity", "COMPLEX")));
    }

    @Test
    public void cyclingChangesTheColoursWithinSevenFrames() {
        choose("plasma_color", "6");
        // After the choice's own frame and six more, the test expects some pixel to fall outside
        // elecblue.
        host.run(6 * 40);
        assertThrows(AssertionError.class, () -> assertAllIn(Plasma.elecblue, host.pixels()));
    }

    @Test
    public void speedIsPaletteStepsAFrameAndOneWhenNotANumber() {
        final int[] three = choose("plasma_speed", "3");
        choose("plasma_speed", "197"); // 200 - 3 steps: back round the 200-entry palette
        choose("plasma_speed", "1");
        // Two more frames at speed 1 bring the total to 3 + 197 + 1 + 2 = 203, which is 3 modulo
        // 200, the same as the frame taken at speed 3.
        host.run(2 * 40);
        assertArrayEquals(three, host.pixels());
        choose("plasma_speed", "199");
        // Speed 199 moves the total to 402, which is 2; a value that is not a number must then
        // step by one to get back to 3.
        assertArrayEquals(three, choose("plasma_speed", "fast"));
    }
}
