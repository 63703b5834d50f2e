/*
 * Parses scheduled local notifications from JSON. scheduleAll walks an array, builds each entry
 * with fromJson, and keeps only the entries whose schedule parsed. Schedule turns the "type"
 * string into one of three enum values and turns day names into a set of DayOfWeek values. Entries
 * and schedules are read-only after parsing.
 */
package com.fenvaza.mallcomm.api.model.entities.push;

import com.fenvaza.mallcomm.Helpers.JsonHelper;
import com.fenvaza.mallcomm.time.DayOfWeek;
import com.fenvaza.mallcomm.time.Timestamp;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * A local notification from notifications/schedule: {id, title, message, link, action, startdate,
 * enddate, showdate, schedule{type: single|daily|weekly, timezone, days[]}}. Dates are
 * "yyyy-MM-dd HH:mm:ss" read as UTC; a missing date is epoch 0 (none).
 */
public class PushNotification {

    /**
     * When an entry repeats: once, every day, or on the listed week days, at the start time
     * read in the time zone (an id such as "Europe/London"; empty is UTC).
     */
    public static class Schedule {
        /**
         * Constant names are compared with the lowercased "type" string, so they must stay
         * lowercase for any type to match.
         */
        public enum Type {
            single,
            daily,
            weekly
        }

        private final Type type;
        private final String timeZone;
        /**
         * Holding the days as a set means a repeated day name is kept only once.
         */
        private final Set<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);

        Schedule(Type type, String timeZone, List<String> dayNames) {
            this.type = type;
            this.timeZone = timeZone;
            // Each name is trimmed and matched against every DayOfWeek constant name, ignoring
            // case; a name that matches no constant is dropped, so an unknown name adds nothing.
            for (String name : dayNames) {
                for (DayOfWeek day : DayOfWeek.values()) {
                    if (day.name().equalsIgnoreCase(name.trim())) {
                        days.add(day);
                    }
                }
            }
        }

        /**
         * Null when the object is missing or its type is none of single, daily, weekly.
         */
        static Schedule fromJson(JSONObject json) {
            if (json == null) {
                return null;
            }
            // Lowercasing lets "Weekly" or "DAILY" match; any other string, empty included,
            // matches no constant.
            String typeName = JsonHelper.getString(json, "type").toLowerCase();
            for (Type type : Type.values()) {
                if (type.name().equals(typeName)) {
                    return new Schedule(type, JsonHelper.getString(json, "timezone"),
                            JsonHelper.getStringList(json, "days", Collections.<String>emptyList()));
                }
            }
            return null;
        }

        public Type getType() {
            return type;
        }

        public String getTimeZone() {
            return timeZone;
        }

        public boolean includesDay(DayOfWeek day) {
            return days.contains(day);
        }

        @Override
        public String toString() {
            // Days are printed only for weekly schedules, since the other types ignore them.
            return type.name() + " " + timeZone + (type == Type.weekly ? " " + days : "");
        }
    }

    private int id;
    private String title;
    private String message;
    private String link;
    private String action;
    private Timestamp startTime;
    private Timestamp endTime;
    private Timestamp showDate;
    private Schedule schedule;

    /**
     * Parses every entry of the array; entries without a known schedule are left out. A null
     * array gives an empty list.
     */
    public static List<PushNotification> scheduleAll(JSONArray array) {
        List<PushNotification> result = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = JsonHelper.getJsonObjectAt(array, i);
                if (json != null) {
                    PushNotification entry = fromJson(json);
                    // An entry is left out when its schedule object is missing or its type is
                    // unknown.
                    if (entry.schedule != null) {
                        result.add(entry);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Unlike scheduleAll, this keeps an entry even when its schedule is null, so callers of
     * getSchedule must allow null.
     */
    public static PushNotification fromJson(JSONObject json) {
        PushNotification entry = new PushNotification();
        entry.id = JsonHelper.getInt(json, "id");
        entry.title = JsonHelper.getString(json, "title");
        entry.message = JsonHelper.getString(json, "message");
        entry.link = JsonHelper.getString(json, "link");
        entry.action = JsonHelper.getString(json, "action");
        entry.startTime = JsonHelper.getDate(json, "startdate");
        entry.endTime = JsonHelper.getDate(json, "enddate");
        entry.showDate = JsonHelper.getDate(json, "showdate");
        // A missing schedule key reaches Schedule.fromJson as null, which yields a null schedule.
        entry.schedule = Schedule.fromJson(JsonHelper.getJsonObjectOrNull(json, "schedule"));
        return entry;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getLink() {
        return link;
    }

    public String getAction() {
        return action;
    }

    public Timestamp getStartTime() {
        return startTime;
    }

    public Timestamp getEndTime() {
        return endTime;
    }

    public Timestamp getShowDate() {
        return showDate;
    }

    public Schedule getSchedule() {
        return schedule;
    }
}
