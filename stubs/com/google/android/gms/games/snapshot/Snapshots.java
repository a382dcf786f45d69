/* Stand-in for Google Play services, which no machine here has: only what GooglePlayHelper calls. */
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

/**
 * Saved games kept in memory for the whole process, by unique name. A commit of a copy opened
 * before another commit of the same name landed is kept as a conflict, which the next open
 * reports (4004) until resolveConflict stores the chosen snapshot. The conflict id is the name.
 */
public class Snapshots {
    public static class OpenSnapshotResult {
        private final Status status;
        private final Snapshot snapshot;
        private final Snapshot conflictingSnapshot;

        OpenSnapshotResult(int statusCode, Snapshot snapshot, Snapshot conflictingSnapshot) {
            this.status = new Status(statusCode);
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        public Status getStatus() {
            return status;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return conflictingSnapshot;
        }

        public String getConflictId() {
            return conflictingSnapshot == null ? null : snapshot.getMetadata().getUniqueName();
        }
    }

    public static class CommitSnapshotResult {
        public Status getStatus() {
            return new Status(0);
        }
    }

    private final Map<String, Snapshot> stored = new HashMap<String, Snapshot>();
    private final Map<String, Snapshot> conflicts = new HashMap<String, Snapshot>();
    private long lastTimestamp;

    public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean createIfNotFound) {
        if (!stored.containsKey(name)) {
            if (!createIfNotFound) {
                return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(4000, null, null));
            }
            store(name, new byte[0], 0);
        }
        Snapshot conflict = conflicts.get(name);
        return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(
                conflict == null ? 0 : 4004, copy(stored.get(name)), conflict == null ? null : copy(conflict)));
    }

    public synchronized PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change) {
        String name = snapshot.getMetadata().getUniqueName();
        byte[] data = snapshot.getSnapshotContents().readFully();
        if (snapshot.version == stored.get(name).version) {
            store(name, data, snapshot.version + 1);
        } else {
            conflicts.put(name, new Snapshot(new SnapshotMetadata(name, stamp()), data, snapshot.version));
        }
        return new PendingResult<CommitSnapshotResult>(new CommitSnapshotResult());
    }

    /** Each open hands out a copy, so closing one without a commit leaves nothing to release. */
    public PendingResult<Status> discardAndClose(GoogleApiClient client, Snapshot snapshot) {
        return new PendingResult<Status>(new Status(0));
    }

    public synchronized PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot) {
        conflicts.remove(conflictId);
        store(conflictId, snapshot.getSnapshotContents().readFully(), stored.get(conflictId).version + 1);
        return open(client, conflictId, false);
    }

    private void store(String name, byte[] data, int version) {
        stored.put(name, new Snapshot(new SnapshotMetadata(name, stamp()), data, version));
    }

    /** Last-modified times follow the order of the commits, even within one millisecond. */
    private long stamp() {
        lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
        return lastTimestamp;
    }

    private static Snapshot copy(Snapshot snapshot) {
        return new Snapshot(snapshot.getMetadata(), snapshot.getSnapshotContents().readFully(), snapshot.version);
    }
}
