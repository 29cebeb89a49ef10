package ds.cpuoverlay.model;

import java.io.File;

/**
 * Plain holder for one file's sample count and first and last sample times.
 */
public class FileRecord {
    public File file;
    public int sampleCount;
    public long firstTime;
    public long lastTime;
}
