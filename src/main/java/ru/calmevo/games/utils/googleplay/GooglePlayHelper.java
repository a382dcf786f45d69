/*
 * Mirrors an app's SharedPreferences file to a Google Play Games saved-game snapshot and back,
 * reporting each outcome through a SynchronizationListener. The hosting activity calls onCreate to
 * build the GoogleApiClient and then onStart to connect, and the client reports back through
 * onConnected or onConnectionFailed. When a snapshot-selection result arrives with request code
 * 9009, onActivityResult stores the chosen name in mCurrentSaveName and either loads that snapshot
 * into preferences or saves preferences into a new one. Saving writes the whole preferences map
 * with Java serialization. Loading reads it back through a class-name allow list and rewrites the
 * preferences file.
 */
package ru.calmevo.games.utils.googleplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.android.gms.plus.Plus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Registers itself as both connection callback and failure listener on the client it builds, so
 * connection outcomes reach the listener through onConnected and onConnectionFailed.
 */
public class GooglePlayHelper implements GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks {

    private Activity context;
    private SynchronizationListener listener;
    protected GoogleApiClient mGoogleApiClient;
    protected final String ARE_SERVICES_ACTIVATED = "areServicesActivated";

    protected final String PREFS_NAME = "GooglePlayIntegrationData";
    protected final String LOG_TAG = "CalmevoGPHelper";

    /**
     * Only these class names may be resolved while loadDataImpl reads a snapshot; any other class
     * makes readObject throw InvalidClassException. Number is listed because the serialized forms
     * of Integer, Long and Float name Number as their superclass, and that descriptor is resolved
     * too.
     */
    private static final Set<String> SNAPSHOT_CLASSES = new HashSet<String>(Arrays.asList(
            "java.util.HashMap",
            "java.util.HashSet",
            "java.lang.Number",
            "java.lang.Integer",
            "java.lang.Long",
            "java.lang.Float",
            "java.lang.Boolean",
            "java.lang.String"));

    /**
     * Name of the snapshot that loadData and saveData open; it is set only in onActivityResult, so
     * both depend on a prior selection result.
     */
    private String mCurrentSaveName;
    /**
     * SharedPreferences file that is read when saving and cleared and rewritten when loading; set
     * it before any load or save.
     */
    private String preferencesName;
    private boolean isConnectedToPlayGames;
    /**
     * Set only by forceConnect; onConnectionFailed starts a sign-in resolution only when this is
     * true.
     */
    private boolean wasRequestedToConnect;

    /**
     * Sign-in failures, failed loads and failed saves are all reported through
     * synchronizationFailure. The listener must be set before connecting, because the callbacks
     * dereference it without a check.
     */
    public interface SynchronizationListener {
        void connectionSuccess();
        void connectionFailure();
        void synchronizationSuccess();
        void synchronizationFailure();
    }

    public GooglePlayHelper() {
        isConnectedToPlayGames = false;
        wasRequestedToConnect = false;
    }

    /**
     * Must run before onStart or connect, since those use the client built here; the content view
     * is passed so that Games popups can attach to this activity.
     */
    public void onCreate(Activity activity) {
        this.context = activity;

        mGoogleApiClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)
                .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                .addApi(Drive.API).addScope(Drive.SCOPE_APPFOLDER)
                .setViewForPopups(activity.getWindow().getDecorView().findViewById(android.R.id.content))
                .build();
    }

    /**
     * The Context argument is ignored; connect uses the client built in onCreate.
     */
    public void onStart(Context context) {
        connect();
    }

    public boolean isConnected() {
        return isConnectedToPlayGames;
    }

    public void connect() {
        mGoogleApiClient.connect();
    }

    /**
     * Unlike connect, this allows a failed connection with a resolution to launch the sign-in
     * flow.
     */
    public void forceConnect() {
        wasRequestedToConnect = true;
        connect();
    }

    /**
     * Request code 9001 matches the code that onConnectionFailed passes to
     * startResolutionForResult. With 9009, a null intent, or one carrying neither snapshot extra,
     * is silently ignored.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        if (requestCode == 9001) { // sign-in resolution
            if (resultCode == Activity.RESULT_OK) {
                mGoogleApiClient.connect();
                Log.w(LOG_TAG, "Connected to Google Play Games.");
            } else if (resultCode == 10001) { // reconnect required
                mGoogleApiClient.connect();
                Log.w(LOG_TAG, "Reconnect required.");
            } else {
                Log.w(LOG_TAG, String.valueOf(resultCode));
                listener.synchronizationFailure();
            }
        } else if (requestCode == 9009) { // snapshot selection
            if (resultCode == Activity.RESULT_CANCELED) {
                listener.synchronizationFailure();
            } else if (resultCode == Activity.RESULT_OK) {
                if (intent != null) {
                    if (intent.hasExtra("com.google.android.gms.games.SNAPSHOT_METADATA")) {
                        // Load a snapshot.
                        SnapshotMetadata snapshotMetadata = intent.getParcelableExtra("com.google.android.gms.games.SNAPSHOT_METADATA");
                        mCurrentSaveName = snapshotMetadata.getUniqueName();
                        loadData();
                    } else if (intent.hasExtra("com.google.android.gms.games.SNAPSHOT_NEW")) {
                        // Create a new snapshot named with a unique string.
                        String unique = new BigInteger(281, new Random()).toString(13);
                        mCurrentSaveName = "snapshotTemp-" + unique;
                        saveData();
                    }
                }
            }
        }
    }

    public GoogleApiClient getClient() {
        return mGoogleApiClient;
    }

    public void setPreferencesName(String name) {
        preferencesName = name;
    }

    public void setSynchronizationListener(SynchronizationListener listener) {
        this.listener = listener;
    }

    /**
     * Opens with creation disabled, so a name that does not exist comes back as a failed status
     * and is reported as a failure.
     */
    protected void loadData() {
        PendingResult<Snapshots.OpenSnapshotResult> pResult = Games.Snapshots.open(mGoogleApiClient, mCurrentSaveName, false);

        pResult.setResultCallback(new ResultCallback<Snapshots.OpenSnapshotResult>() {
            @Override
            public void onResult(Snapshots.OpenSnapshotResult openSnapshotResult) {
                // When the open fails, the listener gets synchronizationFailure.
                if (openSnapshotResult.getStatus().isSuccess()) {
                    try {
                        Snapshot snapshot = openSnapshotResult.getSnapshot();

                        byte[] data = snapshot.getSnapshotContents().readFully();
                        // The contents are already copied into data, so the snapshot is closed
                        // without writing before parsing; a parse exception after this still
                        // reaches the catch below.
                        Games.Snapshots.discardAndClose(mGoogleApiClient, snapshot);
                        loadDataImpl(data);

                        listener.synchronizationSuccess();
                    } catch (Exception e) {
                        e.printStackTrace();
                        listener.synchronizationFailure();
                    }
                } else {
                    listener.synchronizationFailure();
                }
            }
        });
    }

    /**
     * Expects the map written by saveDataImpl. Anything that is not a map of allowed classes makes
     * readObject or the cast fail, and the exception propagates to loadData's catch.
     */
    protected void loadDataImpl(byte[] data) throws IOException, ClassNotFoundException {
        ByteArrayInputStream bin = new ByteArrayInputStream(data);
        ObjectInputStream oin = new ObjectInputStream(bin) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!SNAPSHOT_CLASSES.contains(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in snapshot data");
                }
                return super.resolveClass(desc);
            }
        };
        @SuppressWarnings("unchecked")
        final Map<String, ?> map = (Map<String, ?>) oin.readObject();
        bin.close();
        oin.close();

        final SharedPreferences sharedPreferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();

        // Clearing first makes the snapshot replace the local preferences entirely; a key missing
        // from the snapshot disappears locally.
        editor.clear();

        for (Map.Entry<String, ?> entry : map.entrySet()) {
            final String key = entry.getKey();
            final Object val = entry.getValue();

            // Only Integer, Long, Boolean and String values are copied; entries of any other type,
            // such as Float or a string set, are dropped.
            if (val instanceof Integer) {
                editor.putInt(key, (Integer) val);
            } else if (val instanceof Long) {
                editor.putLong(key, (Long) val);
            } else if (val instanceof Boolean) {
                editor.putBoolean(key, (Boolean) val);
            } else if (val instanceof String) {
                editor.putString(key, (String) val);
            }
        }

        // commit writes synchronously, so the preferences are on disk before loadData reports
        // synchronizationSuccess.
        editor.commit();
    }

    /**
     * Opens with creation enabled, so a new name from onActivityResult produces a new snapshot.
     * The write and commit run in an AsyncTask because they block on await.
     */
    protected void saveData() {
        PendingResult<Snapshots.OpenSnapshotResult> pResult = Games.Snapshots.open(mGoogleApiClient, mCurrentSaveName, true);

        pResult.setResultCallback(new ResultCallback<Snapshots.OpenSnapshotResult>() {
            @Override
            public void onResult(final Snapshots.OpenSnapshotResult openSnapshotResult) {
                AsyncTask<Void, Void, Boolean> updateTask = new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected void onPreExecute() {
                    }

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        // Passing 0 starts the conflict-retry count used by
                        // processSnapshotOpenResult.
                        Snapshot toWrite = processSnapshotOpenResult(openSnapshotResult, 0);

                        boolean result;

                        if (toWrite == null) {
                            Log.w(LOG_TAG, "Could not open Snapshot for update.");
                            result = false;
                        } else {
                            byte[] data = saveDataImpl();
                            toWrite.getSnapshotContents().writeBytes(data);

                            PendingResult<Snapshots.CommitSnapshotResult> pResult = Games.Snapshots.commitAndClose(
                                    mGoogleApiClient, toWrite, SnapshotMetadataChange.EMPTY_CHANGE);

                            // await blocks until the commit finishes, which is acceptable only
                            // because this runs in doInBackground.
                            Snapshots.CommitSnapshotResult resultObj = pResult.await();

                            if (!resultObj.getStatus().isSuccess()) {
                                Log.w(LOG_TAG, "Failed to commit Snapshot.");
                                result = false;
                            } else {
                                result = true;
                            }
                        }

                        return result;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        if (result) {
                            listener.synchronizationSuccess();
                        } else {
                            listener.synchronizationFailure();
                        }
                    }
                };

                updateTask.execute();
            }
        });
    }

    /**
     * getAll returns every key with its stored value type. The returned bytes are what
     * loadDataImpl reads back; null is returned if serialization throws.
     */
    protected byte[] saveDataImpl() {
        final Map<String, ?> preferencesList = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).getAll();

        byte[] result = null;

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(preferencesList);
            out.close();

            result = bos.toByteArray();

            bos.close();
        } catch (IOException ignored) {}

        return result;
    }

    /**
     * Returns the snapshot to write, or null when the status is neither success, unavailable
     * contents nor conflict. Conflicts are resolved by reopening, and the resolved result is fed
     * back in recursively. The await call blocks, so callers must be off the main thread, as
     * saveData is.
     */
    protected Snapshot processSnapshotOpenResult(Snapshots.OpenSnapshotResult result, int retryCount) {
        retryCount++;

        int status = result.getStatus().getStatusCode();

        Log.i(LOG_TAG, "Save Result status: " + status);

        Snapshot resolvedSnapshot = null;

        if (status == 0) { // OK
            return result.getSnapshot();
        } else if (status == 4002) { // snapshot contents unavailable
            return result.getSnapshot();
        } else if (status == 4004) { // snapshot conflict
            Snapshot snapshot = result.getSnapshot();
            Snapshot conflictSnapshot = result.getConflictingSnapshot();

            // Resolve between conflicts by selecting the newest of the conflicting snapshots.
            resolvedSnapshot = snapshot;

            // On equal timestamps the local snapshot is kept, because the conflicting one replaces
            // it only when strictly newer.
            if (snapshot.getMetadata().getLastModifiedTimestamp() <
                    conflictSnapshot.getMetadata().getLastModifiedTimestamp()) {
                resolvedSnapshot = conflictSnapshot;
            }

            PendingResult<Snapshots.OpenSnapshotResult> pResult =
                    Games.Snapshots.resolveConflict(mGoogleApiClient, result.getConflictId(), resolvedSnapshot);

            Snapshots.OpenSnapshotResult resultObj = pResult.await();

            // Starting from 0, the counter is 1, 2 and then 3 on successive conflicts, so at most
            // three resolveConflict calls are made. After the third, null is returned without
            // inspecting its result.
            if (retryCount < 3) {
                return processSnapshotOpenResult(resultObj, retryCount);
            }
        }

        return null;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        isConnectedToPlayGames = true;
        listener.connectionSuccess();
    }

    @Override
    public void onConnectionSuspended(int cause) {}

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        try {
            if (connectionResult.hasResolution() && wasRequestedToConnect) {
                connectionResult.startResolutionForResult(context, 9001);
            }
        } catch (IntentSender.SendIntentException e) {
        } finally {
            // Runs in every case, including when a resolution was just launched, so the listener
            // sees a failure even while sign-in may still succeed later.
            listener.synchronizationFailure();
        }
    }
}
