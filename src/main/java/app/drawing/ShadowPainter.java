/*
 * Paints fading shadow gradients: drawCornerShadow fills a pie wedge with a radial gradient, and
 * drawEdgeShadow fills a rectangle with a vertical linear gradient. Both use three colors that
 * setBaseColor derives from one base color. Each wraps its drawing in save, concat(matrix) and
 * restore, so the transform stays local to that call. The color and stop arrays are static, so all
 * instances share them, and each draw call rewrites them just before building its shader.
 */
package app.drawing;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import app.graphics.ColorMath;

/** Renders shadows for corners and edges. */
public class ShadowPainter {
    public static final int[] edgeColors = new int[3];
    public static final float[] edgePositions = {0.0f, 0.5f, 1.0f};
    public static final int[] cornerColors = new int[4];
    /**
     * Entries 1 and 2 are overwritten for each corner from the corner radius; entries 0 and 3 stay
     * at 0 and 1.
     */
    public static final float[] cornerPositions = {0.0f, 0.0f, 0.5f, 1.0f};

    public int startColor;
    public int middleColor;
    public int endColor;

    public final Path cornerPath = new Path();

    public Paint borderPaint = new Paint();

    public final Paint cornerPaint = new Paint();
    public final Paint arcPaint;
    public final Paint edgePaint;


    public ShadowPainter() {
        this(Color.BLACK);
    }

    public ShadowPainter(int shadowColor) {
        super();

        setBaseColor(shadowColor);

        this.borderPaint.setColor(Color.TRANSPARENT);

        this.arcPaint = new Paint(Paint.DITHER_FLAG);
        this.arcPaint.setStyle(Paint.Style.FILL);

        this.edgePaint = new Paint(this.arcPaint);
    }


    /** Draws the corner. */
    public void drawCornerShadow(Canvas canvas, Matrix matrix, RectF bounds, int cornerRadius, float startAngle, float sweepAngle) {
        // A negative sweep reverses the color order and skips both the wedge clip and the outward
        // inset, so bounds is used as given.
        boolean drawUnderPath = sweepAngle < 0;
        Path path = this.cornerPath;
        if (drawUnderPath) {
            cornerColors[0] = 0;
            cornerColors[1] = this.endColor;
            cornerColors[2] = this.middleColor;
            cornerColors[3] = this.startColor;
        } else {
            path.rewind();
            path.moveTo(bounds.centerX(), bounds.centerY());
            path.arcTo(bounds, startAngle, sweepAngle);
            path.close();
            // Grows the caller's bounds by cornerRadius on every side, so the gradient circle
            // reaches that far past the arc, and the caller's RectF keeps the change.
            bounds.inset(-cornerRadius, -cornerRadius);

            cornerColors[0] = 0;
            cornerColors[1] = this.startColor;
            cornerColors[2] = this.middleColor;
            cornerColors[3] = this.endColor;
        }

        float radius = bounds.width() / 2;
        // The radius comes from the possibly enlarged bounds; a zero or negative width draws
        // nothing.
        if (radius <= 0) {
            return;
        }
        // Example: bounds 20 wide and cornerRadius 10 give width 40 after the inset and radius 20.
        // cornerRatio = 1 - 10/20 = 0.5, so the stops become 0, 0.5, 0.75 and 1. The fill ramps
        // from transparent at the center to startColor at half the radius, middleColor at three
        // quarters and endColor at the rim.
        float cornerRatio = 1 - (cornerRadius / radius);
        cornerPositions[1] = cornerRatio;
        cornerPositions[2] = cornerRatio + ((1 - cornerRatio) / 2);
        arcPaint.setShader(
                new RadialGradient(
                        bounds.centerX(),
                        bounds.centerY(),
                        radius,
                        cornerColors,
                        cornerPositions,
                        Shader.TileMode.CLAMP));

        // Draw the shadow.
        canvas.save();
        canvas.concat(matrix);
        if (!drawUnderPath) {
            // Cuts the original wedge out, so only the band outside the inner corner receives the
            // gradient.
            canvas.clipPath(path, Region.Op.DIFFERENCE);
                canvas.drawPath(path, this.borderPaint);
        }
        canvas.drawArc(bounds, startAngle, sweepAngle, true, this.arcPaint);

        canvas.restore();
    }

    /** Draws the edge. */
    public void drawEdgeShadow(Canvas canvas, Matrix matrix, RectF bounds, int cornerRadius) {
        // Draw the shadow.
        bounds.bottom += cornerRadius;
        // The net effect moves top up by cornerRadius while bottom stays: top 0, bottom 10 and
        // radius 4 become top -4, bottom 10, and the caller's RectF keeps this change.
        bounds.offset(0, -cornerRadius);
        edgeColors[0] = this.endColor;
        edgeColors[1] = this.middleColor;
        edgeColors[2] = this.startColor;
        this.edgePaint.setShader(
                new LinearGradient(
                        bounds.left,
                        bounds.top,
                        bounds.left,
                        bounds.bottom,
                        edgeColors,
                        edgePositions,
                        Shader.TileMode.CLAMP));
        canvas.save();
        canvas.concat(matrix);
        canvas.drawRect(bounds, this.edgePaint);
        canvas.restore();
    }

    /**
     * Returns the paint that is set to the start shadow color.
     */
    public Paint getCornerPaint() {
        return this.cornerPaint;
    }

    /**
     * Sets a base color.
     *
     * @param color An {@code {R, G, B}} color.
     */
    public void setBaseColor(int color) {
        // The three colors get the alpha arguments 0x44, 0x14 and 0x00 in turn; cornerPaint is
        // kept at startColor, so getCornerPaint follows each change.
        this.startColor = ColorMath.withAlpha(color, 0x44);
        this.middleColor = ColorMath.withAlpha(color, 0x14);
        this.endColor = ColorMath.withAlpha(color, 0x00);
        this.cornerPaint.setColor(this.startColor);
    }
}
