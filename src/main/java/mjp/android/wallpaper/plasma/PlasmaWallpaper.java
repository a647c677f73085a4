/*
 * Runs the plasma as a live wallpaper. Each engine builds a portrait-shaped Plasma sized to the
 * display and redraws it on a handler loop every 40 ms while visible. The display rotation picks
 * either the portrait path or the transposed landscape path. Preferences under plasma_settings
 * supply palette, speed and complexity, and changes made while the engine runs are applied to the
 * live Plasma; a complexity change rebuilds it.
 */
package mjp.android.wallpaper.plasma;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

public class PlasmaWallpaper extends WallpaperService {
    /**
     * Shared by engines for frame scheduling and bound to the looper of the thread that creates
     * the service.
     */
    private final Handler mHandler = new Handler();
	
	@Override
	public Engine onCreateEngine() {
		return new PlasmaEngine();
	}
	
	
	class PlasmaEngine extends Engine implements OnSharedPreferenceChangeListener {
		
		private boolean landscape = false;
		/**
		 * A single Runnable instance lets removeCallbacks cancel exactly the pending frame.
		 */
		private final Runnable draw = new Runnable() {
			public void run() { drawFrame(); }
		};
		private final DisplayMetrics metrics = new DisplayMetrics();
		private final Display display = ((WindowManager) PlasmaWallpaper.this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		private Plasma plasma;
		private Complexity com;
		
		public PlasmaEngine() {
			super();
			display.getMetrics(metrics);
			final SharedPreferences sp = PlasmaWallpaper.this.getSharedPreferences("plasma_settings", Context.MODE_PRIVATE);
			sp.registerOnSharedPreferenceChangeListener(this);
			// Plasma is still null at this point, so this call changes nothing; the settings are
			// applied explicitly below.
			onSharedPreferenceChanged(sp, null);
			Log.d("plasma", metrics.widthPixels + ", " + metrics.heightPixels);
			// The shorter side becomes the width, so the grid is portrait-shaped whatever the
			// rotation at creation.
			int w = Math.min(metrics.widthPixels, metrics.heightPixels);
			int h = Math.max(metrics.widthPixels, metrics.heightPixels);
			com = Complexity.getFromPreferences(sp);
			plasma = new Plasma(Plasma.makeData(w, h, 200, com), Plasma.elecblue);
			// Must come after plasma is constructed, because getPaletteFromPrefs calls stopCycle
			// and startCycle on it.
			plasma.colors = getPaletteFromPrefs(sp);
			try {
			    plasma.speed = Integer.parseInt(sp.getString("plasma_speed", "1"));
			} catch (Exception e) {
			    plasma.speed = 1; //default
			}
			drawFrame();
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// Only the rotation picks the draw path; the surface width and height passed in are
			// ignored.
			switch (display.getOrientation()) {
			case Surface.ROTATION_0:
			case Surface.ROTATION_180:
				landscape = false; break;
			case Surface.ROTATION_90:
			case Surface.ROTATION_270:
				landscape = true; break;
			}
			drawFrame();
		}


		@Override
		public void onDestroy() {
			super.onDestroy();
			mHandler.removeCallbacks(draw);
			PlasmaWallpaper.this.getSharedPreferences("plasma_settings", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			if (visible) {
				drawFrame();
			} else {
				mHandler.removeCallbacks(draw);
			}
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			mHandler.removeCallbacks(draw);
		}
		
		void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
			try {
				// lockCanvas can return null; the frame is then skipped, but the next one is still
				// scheduled.
				c = holder.lockCanvas();
				if (c != null) {
					// With no density the pixel strips are drawn unscaled.
					c.setDensity(Bitmap.DENSITY_NONE);
					if (landscape) {
						plasma.nextLandscape(c);
					} else {
						plasma.nextPortrait(c);
					}
				}
			} finally {
				if (c != null) {
					holder.unlockCanvasAndPost(c);
				}
			}
			// Clearing any pending frame first keeps at most one queued, since drawFrame is called
			// from callbacks as well as from the loop.
			mHandler.removeCallbacks(draw);
			if (isVisible()) {
				// The 40 ms delay caps drawing at 25 frames per second, and drawing time adds to
				// it.
				mHandler.postDelayed(draw, 1000/25);	
			}
		}

        @Override
        public void onSharedPreferenceChanged(
                SharedPreferences sharedPreferences, String key) {
            if (plasma != null) {
                // The rebuilt Plasma keeps the grid size and palette, but its rotation offset,
                // landscape cache and cycling state start fresh.
                if (com != Complexity.getFromPreferences(sharedPreferences)) {
                    com = Complexity.getFromPreferences(sharedPreferences);
                    plasma = new Plasma(Plasma.makeData(plasma.width(), plasma.height(), 200, com), plasma.colors);
                }
                // The palette is reapplied on every change, which stops any running cycling unless
                // option 6 is stored.
                plasma.colors = getPaletteFromPrefs(sharedPreferences);
                try {
                    plasma.speed = Integer.parseInt(sharedPreferences.getString("plasma_speed", "1"));
                } catch (Exception e) {
                    plasma.speed = 1; //default
                }
            }
        }
        
        private int[] getPaletteFromPrefs(SharedPreferences sp) {
            // Values 0 to 6 choose a preset, a random ramp or hue cycling; any other number gives
            // electric blue.
            int index = Integer.parseInt(sp.getString("plasma_color", "0"));
            plasma.stopCycle();
            switch(index) {
            case 0: return Plasma.elecblue;
            case 1: return Plasma.green;
            case 2: return Plasma.purple;
            case 3: return Plasma.neon;
            case 4: return Plasma.fire;
            case 5: return Plasma.randomPalette();
            // Electric blue shows only until the next frame whose cycle counter is zero, which is
            // within seven frames.
            case 6: plasma.startCycle(); return Plasma.elecblue;
            default: return Plasma.elecblue;
            }
        }
		
	}

	
}
