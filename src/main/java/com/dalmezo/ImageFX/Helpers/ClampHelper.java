/*
 * Clamps a Comparable into min..max, returning min or max when the value falls outside, otherwise
 * the value itself.
 */
package com.dalmezo.ImageFX.Helpers;

public class ClampHelper<T extends Comparable<T>> {

    /**
     * Returns value held within min..max.
     */
    public T process(T value, T min, T max) {
        if (value.compareTo(min) < 0)
            return min;
        if (value.compareTo(max) > 0)
            return max;
        return value;
    }
}
