/*
 * Holds two string settings, sso and schedule, as a plain bean with a getter and setter for each.
 */
package com.brinelia.configs;

public class BusinessSettings {
    private String sso;//单点登录
    private String schedule;//定时任务

    public String getSso() {
        return sso;
    }

    public void setSso(String sso) {
        this.sso = sso;
    }

    public String getSchedule() {
        return schedule;
    }

    public void setSchedule(String schedule) {
        this.schedule = schedule;
    }
}
