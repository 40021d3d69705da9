/*
 * Drives a CameraButton's ring: each frame maps interpolated progress from 0 to 1 onto a sweep of
 * 0 to 360 degrees, so 0.25 gives 90.
 */
package com.velnodor;

import android.view.animation.Animation;
import android.view.animation.Transformation;

class CircleAngleAnimation extends Animation {
    private CameraButton circle;

    CircleAngleAnimation(CameraButton circle) {
        this.circle = circle;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        float angle = 360 * interpolatedTime;
        circle.setAngle(angle);
        circle.requestLayout();
    }
}
