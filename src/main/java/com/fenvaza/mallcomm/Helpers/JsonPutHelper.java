/*
 * Writes values into JSONObject fields and reports any exception through the application instead
 * of throwing, so callers can build objects without try blocks.
 */
package com.fenvaza.mallcomm.Helpers;

import com.fenvaza.mallcomm.MallcommApplication;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonPutHelper {
    public static void putInt(JSONObject object, String name, int value) {
        try {
            object.put(name, value);
        } catch (Exception e) {
            MallcommApplication.reportException(e);
        }
    }

    /**
     * An empty list leaves the field out entirely instead of writing []. A null list throws inside
     * the try and is only reported.
     */
    public static void putStringList(JSONObject object, String name, List<String> values) {
        try {
            JSONArray valueArray = new JSONArray();
            for ( String value : values )
                valueArray.put( value );

            if ( valueArray.length() > 0 )
                object.put(name, valueArray);
        } catch (Exception e) {
            MallcommApplication.reportException(e);
        }
    }
}
