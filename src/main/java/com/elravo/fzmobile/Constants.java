/*
 * Compile-time constants shared across the library: a version number, app identifiers, server
 * paths, keys for stored properties, a typed page location, and a blank HTML page.
 */
package com.elravo.fzmobile;

public class Constants {
    public static final int VERSION = 1600;

    public static final String FACEBOOK_APP_ID = "FACEBOOK_APP_ID_PLACEHOLDER";
    public static final String GCM_SENDER = "GCM_SENDER_ID_PLACEHOLDER";

    /**
     * Wraps a page path so methods such as showFunzay take a typed value. The public constructor
     * lets JavaScript pass any path, not only the ones named here.
     */
    public static class Location {
        public static final Location PAGE_SUPPORT_FAQ = new Location("/support/faq");
        public static final Location PAGE_SUPPORT_NEW = new Location("/support/new");
        public static final Location PAGE_SUPPORT_HISTORY = new Location("/support/history");
        public static final Location PAGE_GAMES= new Location("/games");
        public static final Location PAGE_NEWS_FEED = new Location("/newsfeed");
        public static final Location PAGE_PROFILE = new Location("/profile");
        public static final Location PAGE_EMPTY = new Location("");

        private final String location;

        public Location(final String location) {
            this.location = location;
        }

        @Override
        public String toString() {
            return location;
        }
    }

    public static final String HIDDEN_PATH = "/scripts";
    public static final String EVENTS_PATH = "/events/push/";

    /** The IoHelper property that holds the Fz server's address, and its placeholder default. */
    public static final String KEY_HOST = "KEY_HOST";
    public static final String DEFAULT_HOST = "http://fz.example/";
    public static final String KEY_XLD_COOKIE = "KEY_XLD_COOKIE";
    public static final String KEY_SETTINGS = "KEY_SETTINGS";
    /**
     * BaseFzViewController.onEventsCountChange stores the count under this key as a decimal
     * string. FzController.getNumberOfEvents parses it back, with "0" as the default.
     */
    public static final String EVENTS_NUMBER = "events_number";
    public static final String PUSH_TOKEN = "push_token";

    /**
     * EventViewController.closeEvent loads this page into the event web view to blank it before
     * hiding it.
     */
    public static final String EMPTY_HTML = "<html><body></body></html>";
}
