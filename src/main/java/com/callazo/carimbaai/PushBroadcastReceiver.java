/*
 * Base receiver for in-app push broadcasts. A subclass registers it on a context for the NEW_PUSH
 * action and gets the type, title and message extras through onPushReceived. The registered flag
 * lets unregister be called even when register never ran, skipping the system call that would
 * throw in that case.
 */
package com.callazo.carimbaai;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.callazo.carimbaai.c.Logger;

public abstract class PushBroadcastReceiver extends BroadcastReceiver {
    private boolean registered = false;

    public void register(Context ctx) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.callazo.carimbaai.NEW_PUSH");
        // In ordered broadcasts of this action, priority 1000 runs this receiver ahead of
        // receivers with lower priority.
        intentFilter.setPriority(1000);

        ctx.registerReceiver(this, intentFilter);
        registered = true;
    }

    public abstract void onPushReceived(Context ctx, int pushType, String title, String message);

    public void unregister(Context ctx) {
        if (registered) {
            ctx.unregisterReceiver(this);
        }
        registered = false;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        final String action = intent.getAction();

        Logger.verbose(this, "onReceive " + action);

        if ("com.callazo.carimbaai.NEW_PUSH".equals(action)) {
            String title = intent.getStringExtra("com.callazo.carimbaai.push.TITLE");
            String message = intent.getStringExtra("com.callazo.carimbaai.push.CONTENT");
            // A missing type extra reads as 0, and missing title or content come through as null.
            int pushType = intent.getIntExtra("com.callazo.carimbaai.push.TYPE", 0);
            onPushReceived(context, pushType, title, message);
        }
    }
}
