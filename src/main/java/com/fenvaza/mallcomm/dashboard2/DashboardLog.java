/*
 * Routes all dashboard logging through Logger.debug from one place.
 */
package com.fenvaza.mallcomm.dashboard2;

import com.fenvaza.mallcomm.Helpers.Logger;

public class DashboardLog {

    public static void log(String tag, String message) {
        Logger.debug(tag, message);
    }

}
