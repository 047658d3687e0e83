/*
 * Stand-in for the location SDK's LocationClientOption (the SDK that cn.seldanix.baidulocation.BaiduLoc
 * wraps): the request options that BaiduLoc sets.
 */
package com.baidu.location;

public class LocationClientOption {
    boolean mIsNeedAddress = false;
    boolean mOpenGps = false;

    /** With true, each fix is turned into province and city through Android's Geocoder. */
    public void setIsNeedAddress(boolean need) {
        mIsNeedAddress = need;
    }

    /** With true, the GPS provider is asked as well as the network provider. */
    public void setOpenGps(boolean open) {
        mOpenGps = open;
    }
}
