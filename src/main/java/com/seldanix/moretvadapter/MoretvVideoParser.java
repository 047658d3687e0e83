/*
 * Wraps a video parsing library and reports each result to the ParseResultCallback given at
 * construction. parseVideo hands a URL to the parser, whose results arrive through a
 * ParserCallback as messages to MyHandler. MyHandler packs a successful result into a JSON-style
 * string. The constructor starts a background thread that gets the parser instance, starts a local
 * HttpServer on port 39825 and initialises the parser; parseVideo does nothing until that
 * initialisation has succeeded. getHttpAgentUrlWithHeader loads request headers into the local
 * server and asks it for a URL for an m3u8 stream.
 */
package com.seldanix.moretvadapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belravex.videoParser.VideoParser;
import com.belravex.videoParser.result.ParsedResultInfo;
import com.belravex.videoParser.result.UrlElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class MoretvVideoParser {
    private static final String TAG = "MoretvVideoParser";
    private ParserCallback callback_;
    private HttpServer mServer;
    /**
     * Defaults to HD; setTargetDefinition accepts only BD, XD, SD and ST, so HD cannot be selected
     * again once it has been changed.
     */
    private String mDefinition="HD";
    /**
     * Written by the init thread and read by parseVideo callers.
     */
    private volatile boolean inited=false;
    VideoParser mVideoCrackImp;
    private Context mContext;
    private ParseResultCallback mPcb;
    private MyHandler mhd;

    public MoretvVideoParser(Context ct, ParseResultCallback cb){
        mContext=ct;
        mPcb = cb;
        init();
    }

    /**
     * Uses the single server created in init, copying each header entry into it before asking it
     * for the stream URL.
     */
    public String getHttpAgentUrlWithHeader(String m3u8_url, HashMap<String, String> header){
        mServer.initHeader();
        Iterator<String> iter = header.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            String value = header.get(key);
            mServer.setHeader(key, value);
        }
        return mServer.getM3u8Url(m3u8_url);
    }

    public void setTargetDefinition(String def){
        // Null, empty or unrecognised values leave the current definition unchanged.
        if(def!=null && !def.isEmpty()){
            if(def.equals("BD")||def.equals("XD")||def.equals("SD")||def.equals("ST"))
             mDefinition =def;
        }
    }

    /**
     * Returns one string with the fields header, agent, mediatype, htmlUrl, headtime, tailtime and
     * preferredUrl, followed by one object for each of st, sd, hd, xd and bd; a definition with no
     * stream keeps empty bitrate, duration and url.
     */
    private String moretvInfoPacking(ParsedResultInfo info){
        HashMap<String, String> header = new HashMap<>();
        String headTime = "";
        String tailTime = "";
        String preferredUrl="";
        String ST_Definition="\"st\":{\"bitrate\":\"\",\"duration\":\"\",\"url\":\"\"}";
        String SD_Definition="\"sd\":{\"bitrate\":\"\",\"duration\":\"\",\"url\":\"\"}";
        String HD_Definition="\"hd\":{\"bitrate\":\"\",\"duration\":\"\",\"url\":\"\"}";
        String XD_Definition="\"xd\":{\"bitrate\":\"\",\"duration\":\"\",\"url\":\"\"}";
        String BD_Definition="\"bd\":{\"bitrate\":\"\",\"duration\":\"\",\"url\":\"\"}";

        boolean needAgent = false;
        if(info.http_agent==1)
            needAgent = true;
        // If several points share a type, the last one's time is used.
        for (int i = 0; i < info.points.size(); i++) {
            if (info.points.get(i).type.equals("head")) {
                headTime = String.valueOf(info.points.get(i).time);
            }
            if (info.points.get(i).type.equals("tail")) {
                tailTime = String.valueOf(info.points.get(i).time);
            }
        }

        // The map is written into the string through its toString, e.g. {a=b}; without a map from
        // the parser, the one-entry map prints as {=}.
        if (info.getHeadMap() != null) {
            header = info.getHeadMap();
        } else {
            header.put("", "");
        }
        String mediaType = info.curext;
        ArrayList<UrlElement> urllist = info.getUrllist();
        Log.i(TAG, "size of urllist: " + String.valueOf(urllist.size()));
        for (int i = 0; i < urllist.size(); i++) {
            UrlElement urlInfo = urllist.get(i);
            // Only the first URL in dullist is used, and a later element with the same bittype
            // overwrites an earlier one.
            if(urlInfo.bittype.equals("ST")) {
                ST_Definition = "\"st\":{\"bitrate\":\"" + urlInfo.bitrate + "\",\"duration\":\"" + urlInfo.duration + "\",\"url\":\"" + urlInfo.dullist.get(0).url + "\"}";
            }else if(urlInfo.bittype.equals("SD")) {
                SD_Definition = "\"sd\":{\"bitrate\":\"" + urlInfo.bitrate + "\",\"duration\":\"" + urlInfo.duration + "\",\"url\":\"" + urlInfo.dullist.get(0).url + "\"}";
            }else if(urlInfo.bittype.equals("HD")) {
                HD_Definition = "\"hd\":{\"bitrate\":\"" + urlInfo.bitrate + "\",\"duration\":\"" + urlInfo.duration + "\",\"url\":\"" + urlInfo.dullist.get(0).url + "\"}";
            }else if(urlInfo.bittype.equals("XD")) {
                XD_Definition = "\"xd\":{\"bitrate\":\"" + urlInfo.bitrate + "\",\"duration\":\"" + urlInfo.duration + "\",\"url\":\"" + urlInfo.dullist.get(0).url + "\"}";
            }else if(urlInfo.bittype.equals("BD")) {
                BD_Definition = "\"bd\":{\"bitrate\":\"" + urlInfo.bitrate + "\",\"duration\":\"" + urlInfo.duration + "\",\"url\":\"" + urlInfo.dullist.get(0).url + "\"}";
            }
            // preferredUrl stays empty when no element matches the target definition.
            if(urlInfo.bittype.equals(mDefinition))
                preferredUrl=urlInfo.dullist.get(0).url;
        }

        // Values are concatenated as they are, so needAgent appears as the quoted text true or
        // false.
        String retJsonStr = "{\"header\":\"" + header
                + "\",\"agent\":\"" + needAgent
                + "\",\"mediatype\":\"" + mediaType
                + "\",\"htmlUrl\":\"" + info.getPageUrl()
                + "\",\"headtime\":\"" + headTime
                + "\",\"tailtime\":\"" + tailTime
                + "\",\"preferredUrl\":\"" + preferredUrl
                + "\"," + ST_Definition
                + "," + SD_Definition
                + "," + HD_Definition
                + "," + XD_Definition
                + "," + BD_Definition
                + "}";
        Log.i(TAG,"parse result:\n"+retJsonStr);
        return retJsonStr;
    }
    private void init() {
        // A Handler made with no looper argument binds to the constructing thread's looper, so the
        // constructor must run on a thread that has one, and results are handled on that thread.
        mhd = new MyHandler();
        callback_ = new ParserCallback(mhd);
        mServer = new HttpServer(39825);
        new Thread(){
            public void run(){
                mVideoCrackImp = VideoParser.GetInstance();
                mVideoCrackImp.SetContext(mContext);
                try {
                    mServer.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (!mVideoCrackImp.Init())
                {
                    Log.e(TAG, "video parser init failed");
                    inited = false;
                }else{
                    Log.e(TAG,"video parse seccuess");
                    inited=true;
                }
            }

        }.start();
    }

    private long stime;
    public void parseVideo(String playUrl,boolean needCrack) {
    	if (playUrl == null || playUrl.isEmpty()) {
    		 Log.e(TAG,"parseVideo error playUrl is empty or null");
    		 return;
    	}   	 
        // Calls made before initialisation finishes, or after it failed, are dropped without any
        // callback.
        if (!inited)
            return;
        // A fixed flag parameter is appended, and the parser gets the result with the current
        // definition.
        String _videoURL = playUrl + "&flag=.moretv";
        // A single field, so overlapping parses overwrite it and the logged cost is measured from
        // the latest call.
        stime = System.currentTimeMillis();
        mVideoCrackImp.Parse(_videoURL, mDefinition, callback_);
    }

    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            try{
            // arg1 0 means success and 1 means error; other values are ignored.
            switch (msg.arg1) {
                case 0://success
                    ParsedResultInfo vinfo = (ParsedResultInfo) msg.obj;
                    // A null success result returns without notifying the callback.
                    if (vinfo == null) {
                        Log.e(TAG,"parsed result is null");
                        return;
                    }
                    Log.i(TAG, "success parsed video for "+vinfo.getPageUrl());
                    String result = moretvInfoPacking(vinfo);
                    mPcb.notifyParseResult(true,vinfo.getPageUrl(),result);
                    Log.e(TAG, "moreTV costTime: " + (System.currentTimeMillis() - stime));

                    break;
                case 1://error
                    Log.e(TAG,"parse error");
                    // If obj is null here, the exception is caught below and only logged, so the
                    // callback is not notified.
                    vinfo = (ParsedResultInfo) msg.obj;
                    mPcb.notifyParseResult(false,vinfo.getPageUrl(),"");
                    break;
            }
            }catch (Exception e){
                Log.e(TAG,"parser exception:"+e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Gets true with the packed string on success, and false with an empty string on error, both
     * with the page URL from the parsed result.
     */
    public interface ParseResultCallback{
        public void notifyParseResult(boolean isSuccess,String videoPageUrl,String videoRealUrlInfo);
    }
}
