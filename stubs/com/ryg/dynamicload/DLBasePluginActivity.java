// Stand-in for the dynamic-load plug-in framework's base activity (com.ryg.dynamicload.DLBasePluginActivity),
// run standalone: the activity is its own host (that == this, mFrom == 0), so every Activity call goes to it.
package com.ryg.dynamicload;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

public class DLBasePluginActivity extends Activity {
    /** The activity that really runs (the host); this activity itself when started standalone. */
    protected Activity that = this;
    /** 0: started directly; otherwise started as a plug-in of a host. */
    protected int mFrom = 0;

    /** The plug-in activity behind a context: the activity itself, or the one a wrapper is based on. */
    public static DLBasePluginActivity getPluginActivityFromContext(Context ctx) {
        while (ctx != null) {
            if (ctx instanceof DLBasePluginActivity) {
                return (DLBasePluginActivity) ctx;
            }
            if (!(ctx instanceof ContextWrapper)) {
                break;
            }
            Context base = ((ContextWrapper) ctx).getBaseContext();
            if (base == ctx) {
                break;
            }
            ctx = base;
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }
}
