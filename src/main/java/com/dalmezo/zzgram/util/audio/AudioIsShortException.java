/*
 * Checked exception for recorded or played audio that is too short; each of its four constructors
 * passes the message and cause unchanged to Exception.
 */
package com.dalmezo.zzgram.util.audio;

/**
 * 음성길이 부족에 따른 exception 처리
 */

public class AudioIsShortException extends Exception {

    public AudioIsShortException() {
        super();
    }

    public AudioIsShortException(String detailMessage) {
        super(detailMessage);
    }

    public AudioIsShortException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public AudioIsShortException(Throwable throwable) {
        super(throwable);
    }

}
