/*
 * Holds public start and finish Date fields; the private constructor leaves the class's own static
 * instance as the only one.
 */
package com.lordavex.utils;

import java.util.Date;

public class ExecutionMeasure {
    public Date startTime;
    public Date finishTime;

    private static ExecutionMeasure ourInstance = new ExecutionMeasure();

    private ExecutionMeasure() {
    }
}
