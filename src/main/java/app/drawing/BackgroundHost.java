/*
 * Contract for a target taking a background drawable and padding, reporting readiness.
 */
package app.drawing;

import android.graphics.drawable.Drawable;

public interface BackgroundHost {
    void setBackgroundDrawable(Drawable d);
    void setPadding(int left, int top, int right, int bottom);
    boolean isReady();
}
