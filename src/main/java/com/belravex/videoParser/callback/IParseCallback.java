package com.belravex.videoParser.callback;

import com.belravex.videoParser.result.ParsedResultInfo;

/**
 * The single result channel of VideoParser. Its own checks answer on the caller's thread; a Lua
 * parse answers later on its task's thread.
 */
public interface IParseCallback {
    enum ParseType {
        PARSE_OK,
        PARSE_FAILED
    }

    enum ErrorType {
        ERROR_PARSER_NOERROR,
        ERROR_PARSER_LUANOTREADY,
        ERROR_PARSER_NOVALIDLUAVM,
        // the script raised an error or gave no result table
        ERROR_PARSER_LUAFAILED
    }

    void onParseEvent(ParseType type, ErrorType err, ParsedResultInfo info, String page);
}
