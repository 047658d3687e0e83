/*
 * Stand-in for the location SDK's BDLocationListener (the SDK that cn.seldanix.baidulocation.BaiduLoc
 * wraps): receives each result of a LocationClient.
 */
package com.baidu.location;

public interface BDLocationListener {
    /** Called on the client's own worker thread. */
    void onReceiveLocation(BDLocation location);
}
