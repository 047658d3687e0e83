package com.seldanix.moretvadapter;

import android.os.Handler;
import android.os.Message;

import com.belravex.videoParser.callback.IParseCallback;
import com.belravex.videoParser.result.ParsedResultInfo;

/**
 * Hands VideoParser's results to the handler's thread: arg1 0 with the result on success, arg1 1
 * on failure, the ParsedResultInfo in obj either way.
 */
public class ParserCallback implements IParseCallback {
    private final Handler mHandler;

    public ParserCallback(Handler h) {
        mHandler = h;
    }

    @Override
    public void onParseEvent(ParseType type, ErrorType err, ParsedResultInfo info, String page) {
        // a failure reported by VideoParser itself carries the page only here
        if (info.getPageUrl() == null) {
            info.setPageUrl(page.replace("&flag=.moretv", ""));
        }
        Message msg = mHandler.obtainMessage();
        msg.arg1 = type == ParseType.PARSE_OK ? 0 : 1;
        msg.obj = info;
        mHandler.sendMessage(msg);
    }
}
