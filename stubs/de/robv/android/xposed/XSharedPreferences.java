/*
 * Stand-in for the Xposed API (the host that loads modules is not here): reads another package's
 * preferences file, the XML that SharedPreferences writes under its data folder.
 */
package de.robv.android.xposed;

import android.os.Environment;

import java.io.File;

public class XSharedPreferences {
    private final File file;

    public XSharedPreferences(String packageName, String prefFileName) {
        file = new File(Environment.getDataDirectory(), "data/" + packageName + "/shared_prefs/" + prefFileName + ".xml");
    }

    /** Lets other processes read the file. */
    public boolean makeWorldReadable() {
        return file.exists() && file.setReadable(true, false);
    }

    public File getFile() {
        return file;
    }
}
