package com.dalmezo.ImageFX.Enums;

/**
 * How an effect runs.
 */
public enum EffectRunType {
    InConcurrentThread
}
