/*
 * Firebase listener for a single read of this device's backup node. It turns each child into a
 * PrefsFile in the loader's list, then either reports result code 2 when nothing came back or
 * starts the loader's task that writes the presets to disk.
 */
package ds.cpuoverlay.preset;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import ds.cpuoverlay.model.PrefsFile;

class PrefsLoadCallback implements ValueEventListener {
    final PresetLoader owner;

    PrefsLoadCallback(PresetLoader owner) {
        this.owner = owner;
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        // Result code 1 is posted when the read is cancelled or fails.
        PresetLoader.postResult(owner, 1);
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        // Appends to the list that start() created, so start() must run before this callback
        // fires.
        for (DataSnapshot childSnapshot : dataSnapshot.getChildren()) {
            PrefsFile prefs = childSnapshot.getValue(PrefsFile.class);
            owner.presets.add(prefs);
        }

        // An empty node means no backup exists.
        if (owner.presets.isEmpty()) PresetLoader.postResult(owner, 2);
        else owner.new WriteFilesTask().execute();
    }
}
