package cn.seldanix.base;

import cn.seldanix.process_utils.HttpCommunication;

/**
 * Fetches update texts (version info, version details, diff lists) from the update server.
 */
public class GetUpdateInfo {

    /**
     * @return the body of a GET on url, as text
     */
    public static String getVersionDetail(String url) throws Exception {
        return HttpCommunication.getFileStringFromServerNoCache(url);
    }
}
