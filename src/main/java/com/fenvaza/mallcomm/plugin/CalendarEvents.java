/*
 * Builds an ACTION_INSERT intent for the system calendar from a JSON event description and
 * launches it from the given activity. Each optional key is read in its own try block, so an
 * unparseable date or a bad value is logged and skipped while the remaining fields are still
 * applied. Local-time dates are read with AppHelper's default format and UTC dates with its UTC
 * format. Both end up as epoch milliseconds in the same begin and end extras.
 */
package com.fenvaza.mallcomm.plugin;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.CalendarContract;

import com.fenvaza.mallcomm.BaseActivity;
import com.fenvaza.mallcomm.Helpers.AppHelper;

import java.text.ParseException;
import java.text.DateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarEvents {
        // Opens the calendar insert screen for the event; returns false if no app can handle it
        public static boolean addToCalendar(BaseActivity activity, String jsonEventString) throws JSONException {
            // Invalid JSON throws JSONException to the caller before any intent is built; every
            // step after this one catches its own errors.
            JSONObject json = new JSONObject(jsonEventString);

            Intent calIntent = new Intent(Intent.ACTION_INSERT);
            calIntent.setData(CalendarContract.Events.CONTENT_URI);

            try {
                // startdate is parsed with AppHelper's local date format; on a ParseException the
                // stack trace is printed and the begin time is left unset.
                if(json.has("startdate")) {
                    DateFormat formatter = AppHelper.getDateFormat();
                    Date date = formatter.parse(json.getString("startdate"));
                    long startTime = date.getTime();

                    calIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime);
                }
            } catch (ParseException e) {
                e.printStackTrace();

            }

            try {
                if(json.has("enddate")) {
                    DateFormat formatter = AppHelper.getDateFormat();
                    Date date = formatter.parse(json.getString("enddate"));
                    long endTime = date.getTime();

                    calIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            try {
                // The UTC keys are read after the local ones and write the same extra, so when
                // both startdate and startdate_utc are present the UTC value replaces the earlier
                // one; the same holds for enddate_utc below.
                if(json.has("startdate_utc")) {
                    DateFormat formatter = AppHelper.getUtcDateFormat();
                    Date date = formatter.parse(json.getString("startdate_utc"));
                    long startTime = date.getTime();

                    calIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime);
                }
            } catch (ParseException e) {
                e.printStackTrace();

            }

            try {
                if(json.has("enddate_utc")) {
                    DateFormat formatter = AppHelper.getUtcDateFormat();
                    Date date = formatter.parse(json.getString("enddate_utc"));
                    long endTime = date.getTime();

                    calIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            try {
                if(json.has("timezone")) {
                    String timezone = json.getString("timezone");
                    calIntent.putExtra(CalendarContract.Events.EVENT_TIMEZONE, timezone);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // getBoolean accepts a JSON boolean or the strings true and false; any other value
                // throws and is caught below, leaving the all-day flag unset.
                if(json.has("allday")) {
                    boolean allDay = json.getBoolean("allday");

                    calIntent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, allDay);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if(json.has("title")) {
                    String title = json.getString("title");

                    calIntent.putExtra(CalendarContract.Events.TITLE, title);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if(json.has("description")) {
                    String description = json.getString("description");

                    calIntent.putExtra(CalendarContract.Events.DESCRIPTION, description);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if(json.has("location")) {
                    String location = json.getString("location");

                    calIntent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // True only means some app accepted the intent, not that the user saved the event.
                activity.startActivity(calIntent);
                return true;
            } catch (ActivityNotFoundException ex) {
                return false;
            }

        }
}
