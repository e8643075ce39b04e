/*
 * Maps the Store class to typed getters for its text, location and image fields. The two image URL
 * getters share urlOf, which turns a missing file into null instead of calling getUrl on it.
 */
package com.parse.objects;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

/**
 * A store that gives loyalty cards. Only stores with shouldShow set are listed.
 */
@ParseClassName("Store")
public class Store extends ParseObject {

    public String getName() {
        return getString("name");
    }

    public String getCategory() {
        return getString("category");
    }

    public String getActiveStampPolicy() {
        return getString("activeStampPolicy");
    }

    public String getAddress() {
        return getString("address");
    }

    public String getCity() {
        return getString("city");
    }

    public String getEmail() {
        return getString("email");
    }

    public String getPhoneNumber() {
        return getString("phoneNumber");
    }

    public String getWebSite() {
        return getString("webSite");
    }

    public ParseGeoPoint getLocation() {
        return getParseGeoPoint("location");
    }

    /**
     * The logo has a ParseFile getter of its own, while the cover image is reachable only as a
     * URL.
     */
    public ParseFile getLogoImage() {
        return getParseFile("logoImage");
    }

    /**
     * The logo's URL, or null without a logo.
     */
    public String getLogoImageUrl() {
        return urlOf(getLogoImage());
    }

    /**
     * The cover image's URL, or null without one.
     */
    public String getCoverImageUrl() {
        return urlOf(getParseFile("coverImage"));
    }

    private static String urlOf(ParseFile file) {
        return file == null ? null : file.getUrl();
    }
}
