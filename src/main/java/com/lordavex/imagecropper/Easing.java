/*
 * Easing contract: maps elapsed time within duration to an interpolated value.
 */
package com.lordavex.imagecropper;

public interface Easing {
    double easeOut(double time, double start, double end, double duration);

    double easeInOut(double time, double start, double end, double duration);
}
