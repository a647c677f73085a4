/*
 * Renders an animated plasma by looking up palette colors. makeData builds a grid of palette
 * indices from layered random noise. The grid is doubled in resolution with bilinear interpolation
 * several times and blurred with wraparound, so it tiles. Each frame, nextPortrait or
 * nextLandscape rotates the palette by speed entries into currentColors and paints the grid
 * through it in horizontal strips, reusing one pixel buffer sized for a single strip. The grid
 * never changes after construction; motion comes only from palette rotation and, when cycling is
 * on, from palettes rebuilt at a slowly advancing hue.
 */
package mjp.android.wallpaper.plasma;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class Plasma {
    /**
     * Each preset is a 200-entry mirrored brightness ramp of one base color, matching the 200
     * indices the wallpaper asks makeData for.
     */
    public static final int[] elecblue = spectral(Color.argb(0xff,10,30,100));
    public static final int[] green = spectral(Color.argb(0xff,50,200,50));
    public static final int[] purple = spectral(Color.argb(0xff,80,40,200));
    public static final int[] fire = spectral(Color.argb(0xff,255,90,20));
    public static final int[] neon = spectral(Color.argb(0xff,90,20,20));

    /**
     * Palette being rotated; both the wallpaper and cycleColors replace it, its length sets the
     * rotation period, and it must cover every index stored in data.
     */
    int[] colors;
    
    /**
     * Palette indices with one row per portrait screen row; never modified after construction.
     */
    private final int[][] data;
    private final Paint paint = new Paint();
    private int counter = 0;
    public int speed = 1;
    /**
     * Rotated copy of colors that each pixel is looked up in; it keeps the length of the palette
     * given to the constructor, so later palettes need that same length.
     */
    private int[] currentColors = null;
    /**
     * Transposed copy of data, built on the first landscape frame and reused after that.
     */
    private int[][] landscape;
    /**
     * Holds one strip of height/divisor rows; a landscape strip has the same area, so one buffer
     * serves both orientations.
     */
    private int[] pixelarray;
    /**
     * Static, so the fallback to 64 after a failed allocation also applies to every Plasma built
     * later.
     */
    private static int divisor = 2; //speed vs. memory; up to 64
    private boolean cycle = false;
    private int cyclecounter = 0;
    private int hue = 0;
    
    public Plasma(int[][] _data, int[] _colors) { 
        data = _data;
        colors = _colors;
        try {
            // For example, a 1080 by 1920 grid with divisor 2 needs 1,036,800 ints, half a frame.
            pixelarray = new int[width()*height() / divisor]; 
        } catch (OutOfMemoryError oome) {
            divisor = 64;
            pixelarray = new int[width()*height() / divisor]; 
        }
        currentColors = colors.clone();
        paint.setDither(false);
    }
    
    int width() { return data[0].length; }
    int height() { return data.length; }

    final void nextPortrait(Canvas c) {
        cycleColors();
        int cl = colors.length;
        // With 200 colors, speed 3 and counter 198, the counter wraps to 1, so currentColors
        // starts at colors[1].
        counter = (counter + speed) % cl;
        for(int i=0; i<cl; i++) {
            currentColors[i] = colors[(counter + i) % cl];
        }

        final int w = width();
        final int h = height();
        // Rows per strip; the last strip may run past the grid.
        final int ystep = h / divisor;
        for(int y=0; y<h; y+=ystep) {
           int yw = 0;
           for(int yp=0; yp < ystep; yp++) {
               // A strip that runs past the last row ends the frame, after drawing the rows already
               // copied for it.
               try {
                   final int[] row = data[y+yp];
                   for(int x=0; x<w; x++) {
                       pixelarray[x+yw] = currentColors[row[x]];
                   }
                   yw += w;
               } catch (ArrayIndexOutOfBoundsException e) {
                   c.drawBitmap(pixelarray, 0, w, 0, y, w, yp, false, paint);
                   return;
               }
           }   
           // Stride w makes each w-entry slice of pixelarray one screen row, starting at row y.
           c.drawBitmap(pixelarray, 0, w, 0, y, w, ystep, false, paint);
        }
    }

    final void nextLandscape(Canvas c) {
        cycleColors();
        int cl = colors.length;
        counter = (counter + speed) % cl;
        for(int i=0; i<cl; i++) {
            currentColors[i] = colors[(counter + i) % cl];
        }

        // Width and height swap because the transposed grid is drawn, so a grid 1080 wide and 1920
        // high is drawn as 1920 columns by 1080 rows.
        final int w = height();
        final int h = width();
        if (landscape == null) {
            //internal flip first time through into landscape array
            landscape = new int[h][w]; 
            for(int y=0; y<w; y++) {
                final int[] row = data[y];
                for(int x=0;x<h; x++) {
                    // Row x of landscape is column x of data.
                    landscape[x][y] = row[x];
                }
            }
        }
        
        final int ystep = h / divisor;
        for(int y=0; y<h; y+=ystep) {
           int yw = 0;
           for(int yp=0; yp < ystep; yp++) {
               try {
                   final int[] col = landscape[y+yp];
                   for(int x=0; x<w; x++) {
                       pixelarray[x+yw] = currentColors[col[x]];
                   }
                   yw += w;
               } catch (ArrayIndexOutOfBoundsException e) {
                   c.drawBitmap(pixelarray, 0, w, 0, y, w, yp, false, paint);
                   return;
               }
           }   
           c.drawBitmap(pixelarray, 0, w, 0, y, w, ystep, false, paint);
        }
    }
    
    private void cycleColors() {
        if (cycle) {
            // A new palette is built only every seventh frame, so the hue moves one degree per
            // seven frames and a full circle takes 2520 frames.
            if (cyclecounter == 0) {
                hue = (hue + 1) % 360;
                // Fixed saturation 0.8 and value 0.4 give a mid-bright base color, which spectral
                // then scales from 20x down to 0.2x.
                int color = Color.HSVToColor(new float[]{hue,0.8f,0.4f});
                colors = spectral(color);
            }
            cyclecounter = (cyclecounter + 1) % 7;
        }
    }
    
    /**
     * The random starting hue makes each start of cycling begin at a different color.
     */
    public void startCycle() { cycle = true; hue = (int) (Math.random() * 360); }
    
    public void stopCycle() { cycle = false; }
    
    /**
     * Create a new array of data with the specified dimensions that can be used
     * with nextPortrait and nextLandscape.
     * @param width The desired width of the data
     * @param height The desired height of the data
     * @param max Number of color indices; must not exceed the palette length
     * @param com Size of the initial noise grid
     * @return an array of integers representing a Plasma animation for the given size.
     */
    static int[][] makeData(int width, int height, int max, Complexity com) {

        float[][] temp = new float[com.h][com.w];
        //initial noise
        final float scale = 32.0f;
        // Coarsest noise, each cell shifted by less than 16 either way.
        randomAdd(temp, scale);
        //increase resolution and blur
        for(int i=0; i<=4; i++) {
            temp = expand2D(temp[0].length * 2, temp.length * 2, temp);
            blur(temp);
            //add next, smaller level of noise
            final float loopscale = 8 >> i;
            randomAdd(temp, loopscale);
        }
        //output size
        temp = expand2D(width, height, temp);
        final int[][] output = new int[temp.length][temp[0].length];
        //amplify and convert to integer
        final int c = 2 * (int) Math.sqrt(max);
        for(int y=0; y<output.length; y++ ) {
            for(int x=0; x<output[y].length; x++) {
                // Noise totals less than 16+4+2+1+0.5 = 23.5 in size, and blurring and
                // interpolation only average it. Adding 2*max therefore keeps the product positive
                // and the remainder within 0..max-1. For example, temp 1.5 with max 200 gives
                // (int)(401.5*28) = 11242, which is index 42.
                output[y][x] = (int)((temp[y][x] + 2 * max) * c) % max;
            }
        }
        return output;
    }

    private static void randomAdd(float[][] target, float randomscale) {
        for(int y=0; y<target.length; y++) {
            for(int x=0; x<target[y].length; x++) {
                target[y][x] += ((float) Math.random() - 0.5f) * randomscale;
            }
        }
    }

    private static void blur(float[][] target) {
        // Only a shallow clone of the outer array; the loop below gives each row its own copy, so
        // the blur reads only values from before the blur.
        final float[][] source = target.clone();
        final int w = target[0].length;
        final int h = target.length;
        for(int y=0; y<h; y++) {
            source[y] = target[y].clone();
        }
        for(int y=0; y<h; y++) {
            final float[] row = source[y];
            final float[] above = source[(y-1+h)%h];
            final float[] below = source[(y+1)%h];
            for(int x=0; x<w; x++) {                
                // The vertical trio and the two horizontal neighbours weigh 2 each and the four
                // diagonals 1 each, for a total of 14. Indices wrap at every edge, so the field
                // stays tileable.
                target[y][x] = ((row[x] + above[x] + below[x]) * 2.0f 
                        + (row[(x+1)%w] + row[(x-1+w)%w]) * 2.0f
                        + (above[(x+1)%w] + above[(x-1+w)%w]) 
                        + (below[(x+1)%w] + below[(x-1+w)%w])) / 14.0f;
            }
        }
    }
    
    private static float[][] expand2D(int w, int h, float[][] source) {
        float[][] target = new float[h][w];
        final int hs = source.length;
        final int ws = source[0].length;
        for(int y=0; y<h; y++) {
            // Maps target row y to source row ys plus a fraction; the row after the last source
            // row wraps to row 0.
            final int ys = y * hs / h;
            //percentage of target y-height the current y falls within
            final float yp = (float) y * hs / h - ys;
            final float[] row = source[ys];
            final float[] below = source[(ys+1)%hs];
            for(int x=0; x<w; x++) {
                // For example, source width 4 and target width 8 at x=3 give xs 1 and xp 0.5, an
                // even mix of columns 1 and 2.
                final int xs = x * ws / w;
                //percentage of target x-width the current x falls within
                final float xp = (float) x * ws / w - xs;
                
                final float a = (row[xs] * (1.0f - xp) + row[(xs+1) % ws] * xp) * (1.0f - yp);
                final float b = (below[xs] * (1.0f - xp) + below[(xs+1) % ws] * xp) * yp;
                target[y][x] = a + b;
            }
        }
        return target;
    }

    private static int scaleColor(int color, float scale) {
        final int red = Color.red(color);
        final int green = Color.green(color);
        final int blue = Color.blue(color);
        // Only an upper clamp is needed, since spectral never passes a negative scale.
        final int sred = Math.min((int)(red * scale), 0xff);
        final int sgreen = Math.min((int)(green * scale), 0xff);
        final int sblue = Math.min((int)(blue * scale), 0xff);
        return Color.argb(Color.alpha(color), sred, sgreen, sblue);
    }
    
    private static int[] spectral(int color) {
        final int[] arr = new int[200];
        for(int i = 0; i < 100; i++) {
            // The scale falls from 20 at i=0 through 1.0 at i=19 to 0.2 at i=99, so the ramp runs
            // from clipped bright to dark.
            final float s = 20.0f / (i+1);
            arr[i] = scaleColor(color,s);
            // Mirroring makes entry 199 equal entry 0, so the rotating palette wraps without a
            // jump.
            arr[199-i] = arr[i];
        }
        return arr;
    }
    
    public static int[] randomPalette() {
        // Each component ranges from 0 to 254, because the product is truncated.
        int red = (int) (Math.random() * 0xff);
        int green = (int) (Math.random() * 0xff);
        int blue = (int) (Math.random() * 0xff);
        return spectral(Color.argb(255,red,green,blue));
    }
    
}
