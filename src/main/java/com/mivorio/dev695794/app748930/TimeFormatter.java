package com.mivorio.dev695794.app748930;

import java.util.Locale;

/** Track times as the player shows them: "m:ss", or "h:mm:ss" from an hour on. */
public class TimeFormatter {

    public static String format(int millis) {
        if (millis < 0)
            millis = 0;
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
