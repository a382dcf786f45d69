/* Stand-in for Google Play services, which no machine here has: only what GooglePlayHelper calls. */
package com.google.android.gms.games.snapshot;

/** An opened saved game: its metadata, its contents and the stored version it was opened at. */
public class Snapshot {
    private final SnapshotMetadata metadata;
    private final SnapshotContents contents;
    final int version;

    Snapshot(SnapshotMetadata metadata, byte[] data, int version) {
        this.metadata = metadata;
        this.contents = new SnapshotContents(data);
        this.version = version;
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }
}
