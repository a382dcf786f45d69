/*
 * Hosts a GooglePlayHelper for one Activity. onCreate builds the helper, names the
 * SharedPreferences file it works on and attaches a listener. onStart passes the start on so the
 * helper can connect, and onActivityResult hands every result to the helper after the framework's
 * own handling. The listener only logs each event name under TAG, which is how the tests see
 * connections and synchronizations in order.
 */
package ru.calmevo.games.utils.googleplay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/** A game's part: it creates the helper, starts it with the Activity and hands it every result. */
public class ExampleActivity extends Activity {
    /**
     * The tests open this same preferences name in MODE_PRIVATE to seed values and to compare them
     * with saved games.
     */
    static final String PREFS = "ExampleGame";
    static final String TAG = "ExampleGame";

    GooglePlayHelper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = new GooglePlayHelper();
        helper.onCreate(this);
        helper.setPreferencesName(PREFS);
        helper.setSynchronizationListener(new GooglePlayHelper.SynchronizationListener() {
            @Override
            public void connectionSuccess() {
                Log.i(TAG, "connectionSuccess");
            }

            @Override
            public void connectionFailure() {
                Log.i(TAG, "connectionFailure");
            }

            @Override
            public void synchronizationSuccess() {
                Log.i(TAG, "synchronizationSuccess");
            }

            @Override
            public void synchronizationFailure() {
                Log.i(TAG, "synchronizationFailure");
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        helper.onStart(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        helper.onActivityResult(this, requestCode, resultCode, data);
    }
}
