/*
 * Holds an index paired with a prefs string; @Keep stops code shrinking from removing or renaming
 * it.
 */
package ds.cpuoverlay.model;

import androidx.annotation.Keep;

@Keep
public class PrefsFile {

    public PrefsFile() { }

    public PrefsFile(int index, String prefs) {
        this.index = index;
        this.prefs = prefs;
    }

    public int index;
    public String prefs;

}
