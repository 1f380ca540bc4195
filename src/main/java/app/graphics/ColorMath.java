package app.graphics;

/** Colour helpers. */
public final class ColorMath {

    private ColorMath() {
    }

    /** Returns {@code color} with its alpha replaced by {@code alpha} (0-255). */
    public static int withAlpha(int color, int alpha) {
        return (color & 0x00ffffff) | (alpha << 24);
    }
}
