package ds.cpuoverlay;

import android.system.ErrnoException;
import android.system.StructStat;
import android.system.StructTimespec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;

/**
 * Robolectric's libcore.io.Linux reports a file's modification time in whole seconds; a device
 * reports it to the nanosecond, and SharedPreferences reloads a preset copied over its file within
 * the second of its own last write only by that. This gives stat the time as the device does.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class LinuxStatShadow extends ShadowLinux {

    @Implementation
    @Override
    public StructStat stat(String path) throws ErrnoException {
        StructStat stat = super.stat(path);
        if (path == null)
            return stat;
        try {
            Instant modified = Files.getLastModifiedTime(Paths.get(path)).toInstant();
            return new StructStat(stat.st_dev, stat.st_ino, stat.st_mode, stat.st_nlink, stat.st_uid, stat.st_gid,
                    stat.st_rdev, stat.st_size, stat.st_atim,
                    new StructTimespec(modified.getEpochSecond(), modified.getNano()), stat.st_ctim,
                    stat.st_blksize, stat.st_blocks);
        } catch (IOException e) {
            return stat;
        }
    }
}
