/*
 * Shared effect options: a run type, concurrent-thread by default, and an AfterEffect callback.
 */
package com.dalmezo.ImageFX.Settings;

import com.dalmezo.ImageFX.Effects.EffectResultCallback;
import com.dalmezo.ImageFX.Enums.EffectRunType;

public class EffectSettings {
    public EffectRunType RunType = EffectRunType.InConcurrentThread;
    public EffectResultCallback AfterEffect;
}
