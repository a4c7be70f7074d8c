package com.brinelia.scheduler;

/**
 * 计划任务
 */
public class ScheduleJob {
}
