package cn.seldanix.base;

import android.util.Log;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.SimpleWebServer;

import java.io.File;
import java.io.IOException;

/**
 * The local file server: serves the files under rootDir on the given port. It listens as soon as it is
 * constructed (connections are taken on its own threads) and until stop().
 */
public class NanoHttpServer extends SimpleWebServer {
    private static final String TAG = "NanoHttpServer";

    public NanoHttpServer(int port, File rootDir) throws IOException {
        super(null, port, rootDir, true);
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        Log.i(TAG, "serving " + rootDir.getAbsolutePath() + " on port " + getListeningPort());
    }
}
