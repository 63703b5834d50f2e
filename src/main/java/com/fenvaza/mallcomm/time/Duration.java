/*
 * Immutable span of time stored as milliseconds, made from a unit amount, the gap between two
 * Timestamps or a random offset, and printed as hours, minutes and seconds.
 */
package com.fenvaza.mallcomm.time;

import java.util.Random;
import java.util.concurrent.TimeUnit;

public class Duration {
    private final long millis;
    private static Random random = new Random();

    Duration(long millis) {
        this.millis = millis;
    }

    public static Duration between(Timestamp first, Timestamp second) {
        // Negative when second is earlier than first.
        return new Duration(second.getMillis() - first.getMillis());
    }

    public static Duration of(long amount, TimeUnit unit) {
        return new Duration(amount, unit);
    }

    private Duration(long amount, TimeUnit unit) {
        this.millis = unit.toMillis(amount);
    }

    public static Duration ofRandom(long maximum, TimeUnit unit) {
        long max = TimeUnit.MILLISECONDS.convert(maximum, unit);
        // Gives an even millisecond count in [-max, max - 2]; with max 1000 a remainder of 250
        // yields -500. A maximum below one millisecond makes max 0 and the remainder throws
        // ArithmeticException.
        return of(Math.abs(random.nextLong() % max) * 2 - max, TimeUnit.MILLISECONDS);
    }

    public long getMillis() {
        return millis;
    }

    public long convertTo(TimeUnit unit) {
        return unit.convert(millis, TimeUnit.MILLISECONDS);
    }

    public Duration plus(Duration other) {
        return new Duration(this.getMillis() + other.getMillis());
    }

    @Override
    public String toString() {
        long hours = this.convertTo(TimeUnit.HOURS);
        long minutes = this.convertTo(TimeUnit.MINUTES);
        long seconds = this.convertTo(TimeUnit.SECONDS);

        // Tests total seconds, not the leftover, so only spans under a second drop the seconds
        // part: 3,600,000 ms prints "1h 0m 0s", 500 ms prints "0h 0m ".
        if (seconds != 0)
            return hours + "h " + (minutes - hours * 60) + "m " + (seconds - minutes * 60) + "s";
        else
            return hours + "h " + (minutes - hours * 60) + "m ";
    }
}
