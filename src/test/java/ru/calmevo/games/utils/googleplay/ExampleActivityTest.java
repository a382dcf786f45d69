/*
 * Runs ExampleActivity under Robolectric with the in-memory Games.Snapshots and checks two things:
 * the event names the listener logs and the SharedPreferences contents. Each test sets the static
 * GoogleApiClient.signedIn first, since connect reads it. Saved-game choices are simulated by
 * starting a screen with request code 9009 and feeding back a result. Snapshot contents are
 * Java-serialized preference maps, written and read directly with the helper's client.
 */
package ru.calmevo.games.utils.googleplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Parcel;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ExampleActivityTest {
    /**
     * Intent extra key under which a picked saved game's SnapshotMetadata comes back; the helper
     * loads the slot named in it.
     */
    private static final String METADATA = "com.google.android.gms.games.SNAPSHOT_METADATA";

    @Test
    public void startConnectsOnlyASignedInPlayer() {
        // Because signedIn is static, it is set before each activity is built; create() alone
        // leaves the helper disconnected, and the connect runs on start().
        GoogleApiClient.signedIn = true;
        ActivityController<ExampleActivity> signedIn = Robolectric.buildActivity(ExampleActivity.class).create();
        assertFalse(signedIn.get().helper.isConnected());
        signedIn.start();
        assertTrue(signedIn.get().helper.isConnected());
        assertEquals(List.of("connectionSuccess"), reports());

        // Signed out, setup() reports synchronizationFailure rather than connectionFailure and
        // opens no sign-in screen.
        GoogleApiClient.signedIn = false;
        ExampleActivity signedOut = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        assertEquals(List.of("connectionSuccess", "synchronizationFailure"), reports());
        assertNull(shadowOf(signedOut).getNextStartedActivityForResult());
        assertFalse(signedOut.helper.isConnected());
    }

    @Test
    public void forceConnectSignsInThroughTheSignInScreen() {
        GoogleApiClient.signedIn = false;
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        activity.helper.forceConnect();
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // 9001 is the request code of the sign-in screen; flipping signedIn before answering
        // RESULT_OK lets the connect made after the result succeed.
        assertEquals(9001, screen.requestCode);
        GoogleApiClient.signedIn = true;
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
        assertTrue(activity.helper.isConnected());

        GoogleApiClient.signedIn = false;
        activity.helper.forceConnect();
        screen = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        // Trace: the failed connect in setup gives the first failure and forceConnect gives the
        // second, sign-in adds connectionSuccess, and the second forceConnect with its cancelled
        // screen adds the last two.
        assertEquals(List.of("synchronizationFailure", "synchronizationFailure", "connectionSuccess",
                "synchronizationFailure", "synchronizationFailure"), reports());
    }

    @Test
    public void saveToANewSavedGame() throws Exception {
        ExampleActivity activity = signedInActivity();
        prefs(activity).edit().putInt("level", 3).putString("hero", "Ann").putBoolean("sound", false).commit();
        // SNAPSHOT_NEW asks for a fresh slot named snapshotTemp-…; saveData writes it from a
        // background task, hence the wait for two reports.
        pick(activity, Activity.RESULT_OK, new Intent().putExtra("com.google.android.gms.games.SNAPSHOT_NEW", true));
        awaitReports(2);
        assertEquals(List.of("connectionSuccess", "synchronizationSuccess"), reports());
        // The generated name is read from the helper's private field by reflection.
        Field saveName = GooglePlayHelper.class.getDeclaredField("mCurrentSaveName");
        saveName.setAccessible(true);
        String name = (String) saveName.get(activity.helper);
        assertTrue(name.startsWith("snapshotTemp-"));
        assertEquals(prefs(activity).getAll(), read(activity, name));
    }

    @Test
    public void loadAChosenSavedGameKeepsItsPreferenceTypes() throws Exception {
        ExampleActivity activity = signedInActivity();
        prefs(activity).edit().putInt("level", 1).putString("stale", "x").commit();
        HashMap<String, Object> saved = new HashMap<String, Object>();
        saved.put("level", 9);
        saved.put("coins", 120L);
        saved.put("sound", true);
        saved.put("hero", "Bob");
        saved.put("volume", 0.5f);
        saved.put("tags", new HashSet<String>(List.of("fast")));
        // Loading replaces the preferences wholesale: stale disappears, level becomes the Integer
        // 9 and coins stays a Long. The Float volume and the String set tags are not restored, so
        // they are removed before comparing.
        pick(activity, Activity.RESULT_OK, new Intent().putExtra(METADATA, commit(activity, "load-slot", saved)));
        saved.remove("volume");
        saved.remove("tags");
        assertEquals(saved, prefs(activity).getAll());
        assertEquals(List.of("connectionSuccess", "synchronizationSuccess"), reports());
    }

    @Test
    public void cancelledForeignOrMissingLoadsLeaveThePreferences() throws Exception {
        ExampleActivity activity = signedInActivity();
        prefs(activity).edit().putInt("level", 4).putString("hero", "Cid").commit();
        Map<String, ?> before = new HashMap<String, Object>(prefs(activity).getAll());
        pick(activity, Activity.RESULT_CANCELED, null);
        HashMap<String, Object> foreign = new HashMap<String, Object>();
        foreign.put("level", 5);
        foreign.put("when", new Date());
        // The Date makes the whole load fail, so even the plain level 5 is not applied.
        pick(activity, Activity.RESULT_OK, new Intent().putExtra(METADATA, commit(activity, "foreign-slot", foreign)));
        // The constructor is package-private, so the metadata for a never-stored name is built
        // from a parcel: name, then timestamp, as writeToParcel orders them, with the position
        // rewound before reading.
        Parcel missing = Parcel.obtain();
        missing.writeString("missing-slot");
        missing.writeLong(0);
        missing.setDataPosition(0);
        pick(activity, Activity.RESULT_OK, new Intent().putExtra(METADATA, SnapshotMetadata.CREATOR.createFromParcel(missing)));
        assertEquals(before, prefs(activity).getAll());
        assertEquals(List.of("connectionSuccess", "synchronizationFailure", "synchronizationFailure",
                "synchronizationFailure"), reports());
    }

    @Test
    public void saveOverAConflictKeepsTheNewerCopyThenCommits() throws Exception {
        ExampleActivity activity = signedInActivity();
        HashMap<String, Object> saved = new HashMap<String, Object>();
        saved.put("level", 6);
        saved.put("hero", "Dee");
        // Loading this slot makes it the helper's current save, which is where saveData writes
        // later.
        pick(activity, Activity.RESULT_OK, new Intent().putExtra(METADATA, commit(activity, "conflict-slot", saved)));
        GoogleApiClient client = activity.helper.getClient();
        // Both copies open at the same version. The older one commits first and becomes the stored
        // data {1}; the newer one's version then no longer matches, so it is kept as a conflict
        // holding {2} with a later timestamp.
        Snapshot older = Games.Snapshots.open(client, "conflict-slot", true).await().getSnapshot();
        Snapshot newer = Games.Snapshots.open(client, "conflict-slot", true).await().getSnapshot();
        older.getSnapshotContents().writeBytes(new byte[] {1});
        Games.Snapshots.commitAndClose(client, older, SnapshotMetadataChange.EMPTY_CHANGE);
        newer.getSnapshotContents().writeBytes(new byte[] {2});
        Games.Snapshots.commitAndClose(client, newer, SnapshotMetadataChange.EMPTY_CHANGE);

        // The open reports 4004 with both copies, and the helper's resolution returns {2}, the
        // copy committed later.
        Snapshot resolved = activity.helper.processSnapshotOpenResult(
                Games.Snapshots.open(client, "conflict-slot", false).await(), 0);
        assertArrayEquals(new byte[] {2}, resolved.getSnapshotContents().readFully());

        prefs(activity).edit().putInt("level", 7).commit();
        // The stored contents afterwards equal the preferences, so this commit landed on the
        // resolved slot and logged a third synchronizationSuccess.
        activity.helper.saveData();
        awaitReports(3);
        assertEquals(List.of("connectionSuccess", "synchronizationSuccess", "synchronizationSuccess"), reports());
        assertEquals(prefs(activity).getAll(), read(activity, "conflict-slot"));
    }

    private static ExampleActivity signedInActivity() {
        GoogleApiClient.signedIn = true;
        return Robolectric.buildActivity(ExampleActivity.class).setup().get();
    }

    private static SharedPreferences prefs(Activity activity) {
        return activity.getSharedPreferences(ExampleActivity.PREFS, Context.MODE_PRIVATE);
    }

    /** The game's saved-games screen, answering with the player's choice. */
    private static void pick(Activity activity, int resultCode, Intent choice) {
        // receiveResult matches the pending request by this intent, so it must be started first;
        // onActivityResult then sees request code 9009.
        Intent screen = new Intent("ExampleGame.SAVED_GAMES");
        activity.startActivityForResult(screen, 9009);
        shadowOf(activity).receiveResult(screen, resultCode, choice);
    }

    /**
     * Serializes values into the named slot, creating the slot if needed, and returns the opened
     * copy's metadata for a pick intent.
     */
    private static SnapshotMetadata commit(ExampleActivity activity, String name, Map<String, ?> values) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(values);
        GoogleApiClient client = activity.helper.getClient();
        Snapshot snapshot = Games.Snapshots.open(client, name, true).await().getSnapshot();
        snapshot.getSnapshotContents().writeBytes(bytes.toByteArray());
        Games.Snapshots.commitAndClose(client, snapshot, SnapshotMetadataChange.EMPTY_CHANGE);
        return snapshot.getMetadata();
    }

    /**
     * getSnapshot() is null for a name never stored, so only existing slots are read.
     */
    private static Object read(ExampleActivity activity, String name) throws Exception {
        byte[] data = Games.Snapshots.open(activity.helper.getClient(), name, false).await()
                .getSnapshot().getSnapshotContents().readFully();
        return new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
    }

    /**
     * Messages logged under TAG, in order; as the expected lists show, each test's list starts
     * with its own first event.
     */
    private static List<String> reports() {
        List<String> reports = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleActivity.TAG)) {
            reports.add(item.msg);
        }
        return reports;
    }

    /** saveData reports from AsyncTask's onPostExecute, posted to the main looper by a real thread. */
    private static void awaitReports(int count) throws InterruptedException {
        // Polls for up to five seconds (5_000_000_000 ns), draining the main looper every 10 ms;
        // on timeout it returns and the next assertion fails.
        long deadline = System.nanoTime() + 5_000_000_000L;
        while (reports().size() < count && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
