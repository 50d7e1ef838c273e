/*
 * Event name strings for the location flow: permission granted or denied, getting the device
 * location, resolving its address, and updating it, with success and failure events.
 */
package com.alnenia.swingers.dating.threefun.constant;

public class FlurryEvent {

    public static final String LOCATION_PERMISSION_GRANTED= "location_permission_granted";
    public static final String LOCATION_PERMISSION_DENIED= "location_permission_denied";
    public static final String GET_LOCATION_FAIL= "get_location_fail";
    public static final String GET_ADDRESSINFO_FAIL= "get_addressinfo_fail";
    public static final String GET_LOCATION_SUCCESS= "get_location_success";
    public static final String UPDATE_LOCATION_SUCCESS= "update_location_success";
    public static final String UPDATE_LOCATION_FAIL= "update_location_fail";
}
