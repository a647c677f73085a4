/*
 * Defines three grid sizes for the plasma and reads the chosen size back from shared preferences
 * by its enum name.
 */
package mjp.android.wallpaper.plasma;

import android.content.SharedPreferences;

/**
 * How busy the plasma is: w and h are the columns and rows of the first noise grid, which
 * makeData grows 32-fold before resampling it to the screen. Data is portrait, so h > w.
 */
public enum Complexity {
    SIMPLE(2, 3), MEDIUM(3, 5), COMPLEX(5, 8);

    final int w;
    final int h;

    Complexity(int _w, int _h) {
        w = _w;
        h = _h;
    }

    /** The level stored by name under "plasma_complexity", MEDIUM while none is set. */
    static Complexity getFromPreferences(SharedPreferences sp) {
        // valueOf throws IllegalArgumentException if the stored string names no constant, so only
        // SIMPLE, MEDIUM or COMPLEX may be saved.
        return valueOf(sp.getString("plasma_complexity", MEDIUM.name()));
    }
}
