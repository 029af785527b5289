/*
 * Event object posted to EventBus on logout, carrying an msisdn string.
 */
package com.jalrolix.citizens.hanoi;

public class LogoutEvent {
    public String msisdn;

    public LogoutEvent(String msisdn) {
        this.msisdn = msisdn;
    }
}
