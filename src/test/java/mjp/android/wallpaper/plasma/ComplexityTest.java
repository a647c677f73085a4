/*
 * Checks that the level read from "plasma_settings" is MEDIUM by default and follows a stored
 * name. It also checks that makeData, given that level, returns one row for each display row and
 * one value for each display column, with every value inside the palette size.
 */
package mjp.android.wallpaper.plasma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ComplexityTest {
    private final SharedPreferences sp = RuntimeEnvironment.getApplication()
            .getSharedPreferences("plasma_settings", Context.MODE_PRIVATE);

    @Test
    public void levelFromPreferencesOrDefaultGivesAFieldOfTheScreensSize() {
        // Nothing is stored yet, so the default applies; this check must come before the commit
        // below.
        assertField(Complexity.MEDIUM);
        sp.edit().putString("plasma_complexity", "COMPLEX").commit();
        assertField(Complexity.COMPLEX);
    }

    private void assertField(Complexity expected) {
        final Complexity com = Complexity.getFromPreferences(sp);
        assertEquals(expected, com);
        final DisplayMetrics m = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        // 200 is the palette length, so every value must lie in 0..199; the outer array holds rows
        // (height) and each row holds columns (width).
        final int[][] data = Plasma.makeData(m.widthPixels, m.heightPixels, 200, com);
        assertEquals(m.heightPixels, data.length);
        for (int[] row : data) {
            assertEquals(m.widthPixels, row.length);
            for (int value : row) {
                assertTrue(value >= 0 && value < 200);
            }
        }
    }
}
