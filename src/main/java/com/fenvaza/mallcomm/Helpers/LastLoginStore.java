/*
 * Stores the last tenant used for login as a single text file in the app's private files
 * directory. writeLastLogin overwrites the file each time it is called. readLastLogin returns the
 * file's contents, or an empty string when the file is missing or cannot be read, and logs the
 * error.
 */
package com.fenvaza.mallcomm.Helpers;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class LastLoginStore {

    private final static String FILE_NAME = "last_login.txt";

    public static String readLastLogin(Context context) {
        String ret = "";

        try {
            InputStream inputStream = context.openFileInput(FILE_NAME);

            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString;
                StringBuilder stringBuilder = new StringBuilder();

                // Lines are joined without separators, so a value written with line breaks comes
                // back as a single line.
                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        }
        catch (FileNotFoundException e) {
            Logger.error("LAST_LOGIN_READ", "File not found: " + e.toString());
        } catch (IOException e) {
            Logger.error("LAST_LOGIN_READ", "Can not read file: " + e.toString());
        }

        return ret;
    }

    public static void writeLastLogin(Context context, String tenant) {

        try {
            // MODE_PRIVATE replaces any earlier content, so only the latest tenant is kept. The
            // platform default charset is used both here and when reading.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE));
            outputStreamWriter.write(tenant);
            outputStreamWriter.close();
        }
            catch (IOException e) {
            Logger.error("LAST_LOGIN_WRITE", "File write failed: " + e.toString());
        }
    }
}
