/*
 * Names the ways a category can open, one constant per type string from the API, with fromString
 * as the only lookup from text. The numbers in the comments are the ordinals. Because other code
 * compares ordinals, a new constant placed anywhere but after segue_external_link would shift the
 * number of every constant after it.
 */
package com.fenvaza.mallcomm.Helpers;

/**
 * The type of a category: how it opens. The names are the type strings the API sends.
 *
 * AppHelper.openCategory dispatches on the ordinal, so the ORDER of the constants is part of
 * the rule and must not change: 3 sub-dashboard; 4 to 8 feed; 9 RSS feed; 12 external browser;
 * 16 web view (plugin); 19 QR scanner; 20 external link; every other one opens the category URL
 * as a PDF or web page.
 */
public enum SegueType {
    segue,                      // 0: the category URL, as a PDF or web page
    app_search,                 // 1: the app's search results
    app_favourites,             // 2: the app's favourites list
    segue_sub,                  // 3: sub-dashboard
    segue2,                     // 4: feed of documents
    segue_web_list,             // 5: feed of web items
    segue_plugin_event_list,    // 6: feed of plugin events
    segue_offers,               // 7: feed of offers, with filter tabs
    segue_calendar_list,        // 8: feed of calendar entries
    segue_rss,                  // 9: RSS feed of the category URL
    app_notifications,          // 10: the app's notifications list
    segue_web,                  // 11: the category URL as a web page
    segue_browser,              // 12: the category URL in the external browser
    segue_pdf,                  // 13: the category URL as a PDF
    segue_document,             // 14: the category's document
    segue_form,                 // 15: a web form
    segue_plugin,               // 16: the plugin web view
    segue_calendar,             // 17: a calendar page
    segue_contacts,             // 18: a contacts page
    segue_qr,                   // 19: QR scanner
    segue_external_link;        // 20: external link (sign-in aware)

    /** The constant of that name; an unknown or missing name gives {@link #segue}. */
    public static SegueType fromString(String name) {
        // The match is exact and case-sensitive: "segue_web" gives segue_web, but "Segue_Web", ""
        // or null falls through to segue, which opens the category URL as a PDF or web page.
        if (name != null) {
            for (SegueType type : values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }
        }
        return segue;
    }
}
