/*
 * Cubic easing curves in which end is the change added to start, not the target; for example,
 * easeOut at time 0 gives start, and at duration gives start+end.
 */
package com.lordavex.imagecropper;

public class CubicEasing implements Easing {

    @Override
    public double easeOut(double time, double start, double end,
                          double duration) {
        double t = time / duration - 1.0;

        return end * (t * t * t + 1.0) + start;
    }

    @Override
    public double easeInOut(double time, double start, double end,
                            double duration) {
        // Halves the duration: the first half speeds up and the second slows down, and both meet
        // at start+end/2 at the midpoint.
        double t = time / (duration / 2.0);
        if (t < 1.0) {
            return end / 2.0 * t * t * t + start;
        }
        double shifted = t - 2.0;

        return end / 2.0 * (shifted * shifted * shifted + 2.0) + start;
    }
}
