package com.jalrolix.core.contact;

import com.jalrolix.mochasdknew.util.TimerHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time on the SDK's clock (TimerHelper, bound to the server time once known) and the offset
 * between that clock and a time stamp sent by the server.
 */
public final class TimeHelper {
    private static long svDuration = 0;

    private TimeHelper() {
    }

    public static long getCurrentTime() {
        return TimerHelper.INSTANCE.getCurrentTime();
    }

    /**
     * Offset of the local clock from the server's "now" (local - server); adding it to a server
     * time stamp gives local time. It is kept as the last known offset. 0 when the server sent
     * no time.
     */
    public static long getSVDurationLastSeen(long serverTime) {
        if (serverTime <= 0) return 0;
        svDuration = getCurrentTime() - serverTime;
        return svDuration;
    }

    /** The current time as text for file names, e.g. "20240131_235959". */
    public static String getNowString() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(getCurrentTime()));
    }
}
