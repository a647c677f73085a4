/*
 * Keeps the engine, the bitmap its surface draws into, and a count of posted frames as state
 * shared across one test's calls. attach must run first, since surface, show, turn and run all act
 * on the engine it creates. Each surface call replaces the bitmap, so pixels and write always read
 * the latest surface. Frames advance only while run idles the main looper. wallpaper and
 * openSettings find the service and the settings activity through the package manager and the
 * wallpaper's metadata, not by naming their classes.
 */
package mjp.android.wallpaper.plasma;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import com.android.internal.view.BaseSurfaceHolder;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for Android's wallpaper host, which nothing plays under Robolectric. It finds the
 * wallpaper that the manifest registers, puts the settings given on the command line
 * (-Dplasma_color, -Dplasma_speed, -Dplasma_complexity) into "plasma_settings", starts the
 * engine on a surface backed by a bitmap, shows it, writes two seconds of portrait and then of
 * landscape frames to target/, hides it, and opens the settings screen, writing it to target/ too.
 * Start it with mvn -q test -Dtest=WallpaperHost; the tests use its steps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperHost {
    PlasmaWallpaper.PlasmaEngine engine;
    /**
     * This is replaced on every surface call; lockCanvas reads the field each time, so drawing
     * always lands on the newest bitmap.
     */
    Bitmap bitmap;
    /**
     * Counts unlockCanvasAndPost calls across all surfaces; it is never reset, so tests compare
     * differences.
     */
    int frames = 0;

    @Test
    public void start() throws Exception {
        final SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
                .getSharedPreferences("plasma_settings", Context.MODE_PRIVATE).edit();
        // Only properties that are set are copied, so an unset one leaves its key unstored.
        for (String key : new String[] {"plasma_color", "plasma_speed", "plasma_complexity"}) {
            if (System.getProperty(key) != null) {
                editor.putString(key, System.getProperty(key));
            }
        }
        // commit writes synchronously, before attach creates the engine.
        editor.commit();
        attach();
        show(true);
        run(2000);
        write("plasma-portrait.png");
        turn();
        run(2000);
        write("plasma-landscape.png");
        show(false);
        final View screen = openSettings().getWindow().getDecorView();
        final Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        write(picture, "plasma-settings.png");
    }

    /** The wallpaper that the package manager finds for the wallpaper service's action. */
    static WallpaperInfo wallpaper() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // GET_META_DATA is needed for WallpaperInfo to read the wallpaper's XML. get(0) takes the
        // first match and throws IndexOutOfBoundsException if no service answers the action.
        return new WallpaperInfo(context, context.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0));
    }

    /** Opens the settings activity that the wallpaper's metadata names, as the picker's Settings button does. */
    @SuppressWarnings("unchecked")
    static PlasmaSettings openSettings() throws Exception {
        final String name = wallpaper().getSettingsActivity();
        // The cast fails with ClassCastException if the metadata names another activity. setup
        // drives the activity through creation until it is resumed and visible.
        return (PlasmaSettings) Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name),
                new Intent().setClassName(RuntimeEnvironment.getApplication(), name)).setup().get();
    }

    /** Creates the service, asks it for its engine, allows drawing and gives it a portrait surface. */
    @SuppressWarnings("unchecked")
    void attach() throws Exception {
        final Class<? extends Service> service =
                (Class<? extends Service>) Class.forName(wallpaper().getServiceName());
        // The cast requires onCreateEngine to return a PlasmaEngine.
        engine = (PlasmaWallpaper.PlasmaEngine)
                ((WallpaperService) Robolectric.setupService(service)).onCreateEngine();
        // This private flag of WallpaperService.Engine is set by reflection, because nothing here
        // attaches the engine to a window.
        ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
        final DisplayMetrics m = new DisplayMetrics();
        ShadowDisplay.getDefaultDisplay().getMetrics(m);
        // The shorter side becomes the width and the longer side the height, so the first surface
        // is portrait whatever the display reports; 800x480 becomes 480 wide and 800 high.
        surface(Math.min(m.widthPixels, m.heightPixels), Math.max(m.widthPixels, m.heightPixels));
    }

    /** Gives the engine a new surface of this size, drawn into bitmap, as the host does on a resize. */
    void surface(int width, int height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final SurfaceHolder holder = engine.getSurfaceHolder();
        ((BaseSurfaceHolder) holder).mSurface = new Surface() {
            @Override
            public Canvas lockCanvas(Rect dirty) { return new Canvas(bitmap); }

            @Override
            public void unlockCanvasAndPost(Canvas c) { frames++; }
        };
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, width, height);
    }

    void show(boolean visible) {
        // This is set first so that isVisible agrees with the value onVisibilityChanged receives.
        ReflectionHelpers.setField(engine, "mReportedVisible", visible);
        engine.onVisibilityChanged(visible);
    }

    /** Turns the display to 90 degrees and gives the engine a landscape surface. */
    void turn() {
        // The rotation is set before the new surface, so the display already reports 90 degrees
        // when onSurfaceChanged arrives; the sides swap, so 480x800 becomes 800x480.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        surface(bitmap.getHeight(), bitmap.getWidth());
    }

    /** Lets the main looper run the engine's frames for this long. */
    void run(long millis) {
        // idleFor advances the paused looper's clock and runs every message that falls due in that
        // time, delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    int[] pixels() {
        // The pixels are in row-major order with a stride equal to the width, so pixel (x, y) is
        // at y * width + x.
        final int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    static void write(Bitmap picture, String name) throws IOException {
        // The path is relative to the working directory, and target must already exist, as it does
        // under Maven, or FileOutputStream throws.
        final File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file);
    }

    void write(String name) throws IOException {
        write(bitmap, name);
        // The count covers every frame posted since attach, across both orientations.
        System.out.println(frames + " frames drawn");
    }
}
