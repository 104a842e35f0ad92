/*
 * Adds a single numeric Value to the shared effect options.
 */
package com.dalmezo.ImageFX.Settings;

public class FactorSettings extends EffectSettings {
    public double Value;
}
