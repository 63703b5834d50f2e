/*
 * Immutable instant in epoch milliseconds with helpers for comparison, adding Durations, day
 * starts in UTC or the device's zone, and finding the next time a ClockTime occurs.
 * nextAtLocalTime and nextAtUtcTime take the start of today in their zone, add the clock time, and
 * move to the next day when that moment has passed. dayOfWeek and toString always read the instant
 * in UTC, whatever the device zone.
 */
package com.fenvaza.mallcomm.time;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import com.fenvaza.mallcomm.text.StringUtils;

import org.threeten.bp.Instant;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;

public class Timestamp {
    private final long millis;

    private Timestamp(long millis) {
        this.millis = millis;
    }

    public static Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }

    public static Timestamp ofMillis(long millis) {
        return new Timestamp(millis);
    }

    public Timestamp plus(Duration duration) {
        return new Timestamp(getMillis() + duration.getMillis());
    }

    public long getMillis() { return this.millis; }

    public DayOfWeek dayOfWeek() {
        ZoneId zone = ZoneId.of("UTC");

        Instant instant = Instant.ofEpochMilli(getMillis());
        ZonedDateTime zdt = ZonedDateTime.ofInstant(instant, zone);

        // The threeten DayOfWeek has only these seven values, so the default branch is never
        // reached.
        switch (zdt.getDayOfWeek()) {
            case MONDAY: return DayOfWeek.Monday;
            case TUESDAY: return DayOfWeek.Tuesday;
            case WEDNESDAY: return DayOfWeek.Wednesday;
            case THURSDAY: return DayOfWeek.Thursday;
            case FRIDAY: return DayOfWeek.Friday;
            case SATURDAY: return DayOfWeek.Saturday;
            case SUNDAY: return DayOfWeek.Sunday;
            default: return DayOfWeek.Monday;
        }
    }

    public boolean isAfter(Timestamp other) {
        return this.getMillis() > other.getMillis();
    }

    public boolean isBefore(Timestamp other) {
        return this.getMillis() < other.getMillis();
    }

    /**
     * True only for exactly 0 ms, the start of 1970 UTC.
     */
    public boolean isEpoch() {
        return this.millis == 0;
    }

    public Timestamp nextAtLocalTime(ClockTime time) {
        Timestamp nextTimestamp = this.startOfLocalDay().plus(time);
        // A result equal to this instant is not before it, so it is returned as is; at 10:00,
        // asking for 09:00 gives 09:00 tomorrow and asking for 11:00 gives 11:00 today.
        if (nextTimestamp.isBefore(this)) {
            // Adds 24 hours and recomputes the start of that day, rather than adding a day to the
            // earlier result, so the next day's own midnight is used.
            nextTimestamp = this.plus(Duration.of(1, TimeUnit.DAYS)).startOfLocalDay()
                    .plus(time);
        }
        return nextTimestamp;
    }

    public Timestamp startOfLocalDay() {
        // Uses the device's current default zone, so the result follows that setting.
        ZoneId zone = ZoneId.systemDefault();
        Instant instant = Instant.ofEpochMilli(getMillis());
        ZonedDateTime zdt = ZonedDateTime.ofInstant(instant, zone);
        ZonedDateTime localStartOfDay = zdt.toLocalDate().atStartOfDay(zone);
        return Timestamp.ofMillis(localStartOfDay.toInstant().toEpochMilli());
    }

    public Timestamp nextAtUtcTime(ClockTime time) {
        Timestamp nextTimestamp = this.startOfUtcDay().plus(time);
        if (nextTimestamp.isBefore(this)) {
            nextTimestamp = this.plus(Duration.of(1, TimeUnit.DAYS)).startOfUtcDay()
                    .plus(time);
        }
        return nextTimestamp;
    }

    public Timestamp startOfUtcDay() {
        ZoneId zone = ZoneId.of("UTC");

        Instant instant = Instant.ofEpochMilli(getMillis());
        ZonedDateTime zdt = ZonedDateTime.ofInstant(instant, zone);

        ZonedDateTime localStartOfDay = zdt.toLocalDate().atStartOfDay(zone);
        return Timestamp.ofMillis(localStartOfDay.toInstant().toEpochMilli());
    }

    /**
     * Reads this instant's UTC date and time as a date and time in the given zone (an id such as
     * "Europe/London"), e.g. 09:00 UTC becomes 09:00 in that zone. An empty id leaves it in UTC.
     */
    public Timestamp toTimeZone(String zoneId) {
        // Null also returns this unchanged, and an unknown id makes ZoneId.of throw.
        if (zoneId == null || zoneId.isEmpty()) {
            return this;
        }
        ZonedDateTime utc = ZonedDateTime.ofInstant(Instant.ofEpochMilli(getMillis()), ZoneId.of("UTC"));
        ZonedDateTime local = utc.toLocalDateTime().atZone(ZoneId.of(zoneId));
        return Timestamp.ofMillis(local.toInstant().toEpochMilli());
    }

    @Override
    public String toString() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm dd-MM-yyyy", Locale.ENGLISH);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // For 0 ms this prints Thursday, then 00:00 01-01-1970 (0), as the epoch fell on a
        // Thursday in UTC.
        return StringUtils.padRight(dayOfWeek().name(),9) + " " + simpleDateFormat.format(new Date(millis)) + " (" + this.millis + ")";
    }
}
