/*
 * Days of the week in Monday-first order, as returned by Timestamp.dayOfWeek.
 */
package com.fenvaza.mallcomm.time;

public enum DayOfWeek {
    Monday,
    Tuesday,
    Wednesday,
    Thursday,
    Friday,
    Saturday,
    Sunday
}
