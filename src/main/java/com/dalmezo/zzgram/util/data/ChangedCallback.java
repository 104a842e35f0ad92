package com.dalmezo.zzgram.util.data;

/**
 * 비동기 상태변화에 대한 공통 Callback
 *
 */
public interface ChangedCallback<T> {
    /**
     * Generic over the changed value type T; onComplete reports only success or failure.
     */
    public void onChanged(T param);
    public void onComplete(boolean success);
}
