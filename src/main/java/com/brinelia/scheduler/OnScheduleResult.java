/*
 * Declares a callback that receives a ScheduleJob, an object and a result string.
 */
package com.brinelia.scheduler;

public interface OnScheduleResult
{
    void callback(ScheduleJob job, Object instance, String result);
}
