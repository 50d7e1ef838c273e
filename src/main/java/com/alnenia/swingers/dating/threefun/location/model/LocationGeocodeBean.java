/*
 * Holds the country code, admin area and locality from geocoding, plus a flag that separates a
 * real result from an empty placeholder.
 */
package com.alnenia.swingers.dating.threefun.location.model;

import android.text.TextUtils;

public class LocationGeocodeBean {

    public String countryCode;

    public String adminArea;

    public String locality;

    private boolean hasResult;

    public LocationGeocodeBean(String countryCode, String adminArea, String locality) {
        this.countryCode = countryCode;
        this.adminArea = adminArea;
        this.locality = locality;
        this.hasResult = true;
    }

    public LocationGeocodeBean() {
    }

    /**
     * True only for instances from the three-argument constructor that have a non-empty admin area
     * or locality; new LocationGeocodeBean("US", "", null) gives false.
     */
    public boolean hasResult() {
        return hasResult && (!TextUtils.isEmpty(adminArea) || !TextUtils.isEmpty(locality));
    }

    @Override
    public String toString() {
        return hasResult ? "LocationGeocodeBean{" +
                "countryCode='" + countryCode + '\'' +
                ", adminArea='" + adminArea + '\'' +
                ", locality='" + locality +
                '}' : "hasResult = false";
    }
}
