package ds.cpuoverlay.model;

import java.io.File;

/**
 * Plain holder for one block device's sector size and its last read and written sector counts.
 */
public class FileRecord {
    public File file;
    public int sectorSize;
    public long readSectors;
    public long writeSectors;
}
