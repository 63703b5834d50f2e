/*
 * Parses a clock-time string such as "9:30pm" or "21:30:15" into a Duration measured from
 * midnight, keeping the text with the am and pm letters removed for display.
 */
package com.fenvaza.mallcomm.time;

import java.util.concurrent.TimeUnit;

public class ClockTime extends Duration {
    private final String text;

    private ClockTime(String text, long millis) {
        super(millis);
        this.text = text;
    }

    public static ClockTime parse(String text) {
        String cleaned = text.trim().toLowerCase();
        long millis = 0;
        // Any "pm" anywhere in the text adds twelve hours, and "am" adds nothing. With either, the
        // hour 12 counts as 0, so "12:30pm" is half past noon and "12:30am" half past midnight.
        boolean isPM = cleaned.contains("pm");
        boolean hasMeridiem = isPM || cleaned.contains("am");
        if (isPM) {
            millis += TimeUnit.HOURS.toMillis(12);
        }

        cleaned = cleaned.replaceAll("am", "").replaceAll("pm", "").trim();
        String[] parts = cleaned.split(":");


        if (parts.length >= 1) {
            try {
                long hours;
                // A leading zero makes only the second character count, so "09" is 9; a lone "0"
                // throws on that second character, the catch swallows it and the hour adds
                // nothing.
                if (parts[0].charAt(0) == '0') {
                    hours = Long.parseLong(String.valueOf(parts[0].charAt(1)));
                }
                else {
                    hours = Long.parseLong(parts[0]);
                }
                // Without am or pm the hour is taken as is, so "21:30" and "9:30pm" both give 21h
                // 30m, the latter as 12h plus 9h plus 30m.
                millis += TimeUnit.HOURS.toMillis(hasMeridiem ? hours % 12 : hours);
            }
            catch (Exception e) {}
        }
        if (parts.length >= 2) {

            // Each field parses on its own: a bad minute or second is skipped while the others
            // still count, and values are not range-checked, so "10:90" gives 11h 30m.
            try {
                long minutes = Long.parseLong(parts[1]);
                millis += TimeUnit.MINUTES.toMillis(minutes);
            }
            catch (Exception e) {}
        }
        if (parts.length >= 3) {
            try {
                long seconds = Long.parseLong(parts[2]);
                millis += TimeUnit.SECONDS.toMillis(seconds);
            }
            catch (Exception e) {}
        }

        return new ClockTime(cleaned, millis);
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return getText() + " (" + super.toString() + ")";
    }
}
