/*
 * A ViewPager page transformer that shrinks pages vertically and fades them as they move off
 * center. Pages more than one page away are held at MIN_SCALE height and MIN_ALPHA; in between,
 * both change linearly with the distance from center.
 */
package com.belnenex.client.view;

import android.support.v4.view.ViewPager;
import android.view.View;

public class ScaleTransformer implements ViewPager.PageTransformer {
    private static final float MAX_SCALE = 1.0f;
    private static final float MIN_SCALE = 0.9f;
    private static final float MAX_ALPHA = 1.0f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View view, float position) {
        int pageHeight = view.getHeight();
        // Scaling around the vertical middle keeps shrunk pages centered.
        view.setPivotY(pageHeight / 2);
        if (position < -1) {
            view.setScaleY(MIN_SCALE);
            view.setAlpha(MIN_ALPHA);
        } else if (position > 1) {
            view.setScaleY(MIN_SCALE);
            view.setAlpha(MIN_ALPHA);
        } else if (position <= 0) {
            // At position -0.5, scale is 0.1 × -0.5 + 1 = 0.95 and alpha is 0.5 × -0.5 + 1 = 0.75;
            // the else branch mirrors this for positive positions.
            float scale = (MAX_SCALE - MIN_SCALE) * position + MAX_SCALE;
            view.setScaleY(scale);
            view.setAlpha((MAX_ALPHA - MIN_ALPHA) * position + MAX_ALPHA);
        } else {
            float scale = (MAX_SCALE - MIN_SCALE) * -position + MAX_SCALE;
            view.setScaleY(scale);
            view.setAlpha((MAX_ALPHA - MIN_ALPHA) * -position + MAX_ALPHA);
        }
    }
}
