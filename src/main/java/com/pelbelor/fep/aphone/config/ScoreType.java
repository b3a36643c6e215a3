package com.pelbelor.fep.aphone.config;

/**
 * The kind of a lesson result sent to the server.
 */
public enum ScoreType {
    /**
     * The only kind of result this enum lets a caller send.
     */
    Recite
}
