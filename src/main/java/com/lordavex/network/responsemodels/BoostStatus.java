package com.lordavex.network.responsemodels;

public class BoostStatus {
    public boolean active;
    /**
     * Seconds left of the running boost.
     */
    public int remaining_time;
}
