/*
 * Stand-in for the location SDK's BDLocation (the SDK that cn.seldanix.baidulocation.BaiduLoc wraps):
 * one location result, with the members BaiduLoc calls. Filled in by the stand-in LocationClient.
 */
package com.baidu.location;

public class BDLocation {
    /** A fix from the GPS provider. */
    public static final int TypeGpsLocation = 61;
    /** No usable provider is enabled (or location is not permitted). */
    public static final int TypeCriteriaException = 62;
    /** A fix from the network provider. */
    public static final int TypeNetWorkLocation = 161;
    /** No fix arrived in time. */
    public static final int TypeServerError = 167;

    private int mLocType = TypeServerError;
    private String mProvince = null;
    private String mCity = null;

    public int getLocType() {
        return mLocType;
    }

    /** The province, or null when the address is unknown. */
    public String getProvince() {
        return mProvince;
    }

    /** The city, or null when the address is unknown. */
    public String getCity() {
        return mCity;
    }

    void setLocType(int type) {
        mLocType = type;
    }

    void setAddress(String province, String city) {
        mProvince = province;
        mCity = city;
    }
}
