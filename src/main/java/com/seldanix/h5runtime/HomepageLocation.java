package com.seldanix.h5runtime;

/**
 * The address the home tab opens, as set through RuntimeProxy.setHomepageUrl.
 */
public class HomepageLocation {
    private String mLocation;

    public void setLocation(String location) {
        mLocation = location;
    }

    public String getLocation() {
        return mLocation;
    }
}
