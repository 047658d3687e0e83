package com.belravex.videoParser;

import com.belravex.videoParser.callback.IParseCallback;
import com.belravex.videoParser.result.ParsedResultInfo;

/** Hands a Lua task's result on to the caller's callback (which may be null). */
public class ParseCallbackProxy implements IParseCallback {
    /** the result answers GetSohuParam */
    public boolean isSohuParam = false;

    private final IParseCallback mCallback;

    public ParseCallbackProxy(IParseCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onParseEvent(ParseType type, ErrorType err, ParsedResultInfo info, String page) {
        info.isSohuParam = isSohuParam;
        if (mCallback != null) {
            mCallback.onParseEvent(type, err, info, page);
        }
    }
}
