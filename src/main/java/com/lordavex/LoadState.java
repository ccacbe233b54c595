/*
 * The three states of a load: finished, failed or still in progress.
 */
package com.lordavex;

public enum LoadState {
    STATE_LOADED,
    STATE_FAILED,
    STATE_PROGRESS;
}
