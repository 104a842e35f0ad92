package com.dalmezo.ImageFX.Effects;

/**
 * Called after an effect has run (EffectSettings.AfterEffect).
 */
public interface EffectResultCallback {
}
