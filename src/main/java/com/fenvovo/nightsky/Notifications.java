/*
 * Holds one public string constant whose value is the same as its name.
 */
package com.fenvovo.nightsky;

public class Notifications {

    /* CONSTANTS */
    public static final String UPDATE_SETTINGS_MENU                                 = "UPDATE_SETTINGS_MENU";

}
