/*
 * Moves a tab indicator between two tab title views by setting its left and right edges separately
 * from one shared progress fraction. Each edge gets its own sine easing, chosen by the direction
 * of travel, so the two edges move at different speeds while top and bottom stay as they were.
 */
package app.tabs;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

import app.anim.AnimUtils;

public class TabIndicatorInterpolator extends com.google.android.material.tabs.a_2 {

    public static float easeInSine(float fraction) {
        return (float) (1.0 - Math.cos((fraction * Math.PI) / 2.0));
    }

    public static float easeOutSine(float fraction) {
        return (float) Math.sin((fraction * Math.PI) / 2.0);
    }

    @Override
    public void c(TabLayout tabLayout, View startTitle, View endTitle, float fraction, Drawable indicator) {
        final RectF startBounds = com.google.android.material.tabs.a_2.a(tabLayout, startTitle);
        final RectF endBounds = com.google.android.material.tabs.a_2.a(tabLayout, endTitle);
        final boolean isMoveRight = startBounds.left < endBounds.left;

        final float originLeft;
        final float originRight;
        // Moving right, the leading right edge eases out and the trailing left edge eases in; at
        // fraction 0.5 they get about 0.707 and 0.293.
        if (isMoveRight) {
            originLeft = easeInSine(fraction);
            originRight = easeOutSine(fraction);
        } else {
            originLeft = easeOutSine(fraction);
            originRight = easeInSine(fraction);
        }

        final int newLeft = AnimUtils.lerp((int) startBounds.left, (int) endBounds.left, originLeft);
        final int newRight = AnimUtils.lerp((int) startBounds.right, (int) endBounds.right, originRight);
        indicator.setBounds(newLeft, indicator.getBounds().top, newRight, indicator.getBounds().bottom);
    }

}
