// Stand-in for android.support.v7.graphics.Palette (the palette-v7 library is not served). A stand-in: it sorts
// the bitmap's opaque pixels into 512 colour boxes (3 bits a channel); each box with at least a tenth of the
// largest box's pixels is a swatch of the mean colour of its pixels.
package android.support.v7.graphics;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public final class Palette {
    private static final int SAMPLES_PER_SIDE = 100;
    private static final float VIBRANT_MIN_SATURATION = 0.35f;

    private final List<Swatch> swatches;

    private Palette(List<Swatch> swatches) {
        this.swatches = swatches;
    }

    public static Builder from(Bitmap bitmap) {
        return new Builder(bitmap);
    }

    /** The most saturated swatch, or null when none is saturated enough to be called vibrant. */
    public Swatch getVibrantSwatch() {
        return pick(true);
    }

    /** The least saturated swatch, or null when every swatch is vibrant. */
    public Swatch getMutedSwatch() {
        return pick(false);
    }

    private Swatch pick(boolean vibrant) {
        Swatch best = null;
        for (Swatch s : swatches) {
            float saturation = s.saturation();
            if ((saturation >= VIBRANT_MIN_SATURATION) == vibrant
                    && (best == null || (saturation > best.saturation()) == vibrant)) {
                best = s;
            }
        }
        return best;
    }

    public static final class Builder {
        private final Bitmap bitmap;

        Builder(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Palette generate() {
            long[][] boxes = new long[512][4]; // pixel count, red sum, green sum, blue sum
            int stepX = Math.max(1, bitmap.getWidth() / SAMPLES_PER_SIDE);
            int stepY = Math.max(1, bitmap.getHeight() / SAMPLES_PER_SIDE);
            for (int y = 0; y < bitmap.getHeight(); y += stepY) {
                for (int x = 0; x < bitmap.getWidth(); x += stepX) {
                    int c = bitmap.getPixel(x, y);
                    if (Color.alpha(c) < 128) {
                        continue;
                    }
                    int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                    long[] box = boxes[(r >> 5) << 6 | (g >> 5) << 3 | (b >> 5)];
                    box[0]++;
                    box[1] += r;
                    box[2] += g;
                    box[3] += b;
                }
            }
            long largest = 0;
            for (long[] box : boxes) {
                largest = Math.max(largest, box[0]);
            }
            List<Swatch> swatches = new ArrayList<>();
            for (long[] box : boxes) {
                long n = box[0];
                if (n > 0 && n * 10 >= largest) {
                    swatches.add(new Swatch(Color.rgb((int) (box[1] / n), (int) (box[2] / n), (int) (box[3] / n))));
                }
            }
            return new Palette(swatches);
        }
    }

    public static final class Swatch {
        private final int rgb;

        Swatch(int rgb) {
            this.rgb = rgb;
        }

        public int getRgb() {
            return rgb;
        }

        /** HSV saturation: (max - min) / max of the channels. */
        float saturation() {
            int max = Math.max(Color.red(rgb), Math.max(Color.green(rgb), Color.blue(rgb)));
            int min = Math.min(Color.red(rgb), Math.min(Color.green(rgb), Color.blue(rgb)));
            return max == 0 ? 0f : (max - min) / (float) max;
        }
    }
}
