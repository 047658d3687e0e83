package com.belravex.videoParser.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** One parse result: the page, its urls by bit type, the headers and the head/tail points. */
public class ParsedResultInfo {
    /** 1: the urls are fetched through the local proxy with the headers. */
    public int http_agent = 0;
    /** the media type, as "m3u8" */
    public String curext = "";
    public List<Point> points = new ArrayList<Point>();
    /** set on the results of VideoParser.GetSohuParam */
    public boolean isSohuParam = false;

    private String mPageUrl = null;
    private HashMap<String, String> mHeadMap = null;
    private final ArrayList<UrlElement> mUrllist = new ArrayList<UrlElement>();

    /** A skip point: type "head" or "tail", time in seconds. */
    public static class Point {
        public String type;
        public String time;

        public Point(String type, String time) {
            this.type = type;
            this.time = time;
        }
    }

    /** Adds url to the element of that bit type, making the element when there is none. */
    public UrlElement addUrlByBittype(String bittype, String url) {
        UrlElement element = null;
        for (UrlElement e : mUrllist) {
            if (e.bittype.equals(bittype)) {
                element = e;
            }
        }
        if (element == null) {
            element = new UrlElement(bittype);
            mUrllist.add(element);
        }
        element.dullist.add(new UrlElement.Dul(url));
        return element;
    }

    public void setPageUrl(String page) {
        mPageUrl = page;
    }

    public String getPageUrl() {
        return mPageUrl;
    }

    public void setHeadMap(HashMap<String, String> headMap) {
        mHeadMap = headMap;
    }

    public HashMap<String, String> getHeadMap() {
        return mHeadMap;
    }

    public ArrayList<UrlElement> getUrllist() {
        return mUrllist;
    }
}
