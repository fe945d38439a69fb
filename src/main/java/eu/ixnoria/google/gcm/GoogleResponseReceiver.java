/*
 * Handles any broadcast delivered to it by writing true under the key tgwsHasUpdate in the default
 * shared preferences, so the pending-update flag outlives the receiver.
 */
package eu.ixnoria.google.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class GoogleResponseReceiver extends BroadcastReceiver {

    public static final String ACTION_RESP =
            "eu.ixnoria.tjesgameschess.intent.action.MESSAGE_PROCESSED";

    public static final String tgwsHasUpdate = "tgwsHasUpdate";

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.v("Tjesgames", "onReceive !!!");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(tgwsHasUpdate, true);
        // commit writes synchronously, so the flag is stored before onReceive returns and the
        // process may be stopped.
        editor.commit();
    }

}
