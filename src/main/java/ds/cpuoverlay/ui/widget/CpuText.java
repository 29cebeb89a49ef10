/*
 * Samples device metrics on a timer and shows them as coloured, multi-line status text over a
 * background bitmap of gauge bars and a scrolling history graph. reloadSettings loads the label
 * order and theme bitmaps, starts or stops an audio-capture thread, and schedules a single-thread
 * executor task. After a 500 ms delay and then every refreshMs, that task calls buildStatusText
 * off the view thread and posts setText and drawGraph to the handler created in the constructor.
 * buildStatusText refreshes a metric only when it is shown as text, selected as the history mode
 * (currentMode), enabled as a gauge (enabledItems), or when forceRefresh is set, and getValue
 * turns the stored fields into 0–100 percentages for colouring and drawing. drawGraph adds one
 * history sample per tick only when called with animate false. The audio thread writes waveform
 * and FFT data into the static FftState and posts animate-true redraws, which repaint without
 * adding samples.
 */
package ds.cpuoverlay.ui.widget;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.audiofx.Visualizer;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import ds.cpuoverlay.App;
import ds.cpuoverlay.OverlayConstants;
import ds.cpuoverlay.battery.BatteryReader;
import ds.cpuoverlay.cpu.CpuStatReader;
import ds.cpuoverlay.model.ColorScheme;
import ds.cpuoverlay.model.FileRecord;
import ds.cpuoverlay.model.LogDbHelper;
import ds.cpuoverlay.model.ThemeManager;
import ds.cpuoverlay.system.AppUtils;
import ds.cpuoverlay.system.SelinuxPolicy;
import ds.cpuoverlay.system.TrafficCounter;

import eu.chainfire.libsuperuser.Shell;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * labelCount, labels, units and unitIds are used below but not declared in this class; they
 * resolve through the implemented OverlayConstants interface.
 */
public class CpuText extends AppCompatTextView implements OverlayConstants {
    private static final String dataDirPath = Environment.getDataDirectory().getPath();
    private static final String storageDirPath = Environment.getExternalStorageDirectory().getPath();
    /**
     * The negative lookahead belongs only to the first alternative, because alternation binds
     * loosest. So mmcblk0 matches, mmcblk0boot0 is rejected, and any name starting with sd
     * matches, even one that contains boot.
     */
    private static final Pattern diskDevicePattern = Pattern.compile("(?!.*boot)^mmcblk.*|^sd.*");
    private static final Pattern meminfoPattern;
    private static final Bitmap.Config bitmapConfig;
    /**
     * Static, so it is shared by every instance; each constructor sets it again to 2 dp in pixels.
     * It is the vertical step between grid lines in drawGraph.
     */
    private static int gridSpacing;

    static {
        // Captures the first run of digits after the colon; for example "MemTotal:   3882000 kB"
        // yields group 1 = 3882000.
        meminfoPattern = Pattern.compile(".+?:\\s*?(\\d+).*");
        bitmapConfig = Bitmap.Config.ARGB_8888;
    }

    /**
     * Selects which metric the history graph plots, using getValue's index numbering. drawGraph
     * handles modes 3 (with autoBandwidth), 8, 9, 10, 11 and 12 in their own branches; every other
     * mode plots getValue(currentMode) as a percentage.
     */
    public int currentMode = 0;
    /**
     * Used both as the executor period and as the time base for traffic and disk rates. A change
     * takes effect only when reloadSettings schedules a new executor.
     */
    public int refreshMs = 1000;
    /**
     * Stays -1 until a frequency file is found and read; maxFreqMhz keeps -1 when cpuinfo_max_freq
     * cannot be read.
     */
    public int cpuFreqMhz = -1;
    public int maxFreqMhz = -1;
    public int memUsedMb = 0;
    public int memTotalMb = 0;
    /**
     * Traffic that counts as 100 percent, in KB per second; see getValue case 3 and the traffic
     * gauge in drawGraph.
     */
    public int netBandwidth = 50;
    public int batteryLevel = 99;
    public int temperature = 20;
    public int backColor = 0;
    public int graphAlpha = 0;
    public int wifiRssi = 0;
    public int gaugeAlpha = 20;
    public int columns = 3;
    public int signalSample = 0;
    public int textAlpha = 0;
    public int satellitesUsed = 0;
    public int satellitesTotal = 0;
    public int refreshSeconds = 60;
    public int thresholdValue = 0;
    public int sensorTemp = 0;
    public int exclusionMode = 0;
    /**
     * -1 means no baseline yet. The next traffic read then takes the current counters as the
     * baseline, so that tick reports a rate of 0.
     */
    public long lastRxBytes = -1;
    public long lastTxBytes = -1;
    public long lastBatteryCheck = 0;
    public long lastSignalCheck = 0;
    public boolean stopped;
    public boolean padLabels;
    private boolean limitReached;
    /**
     * One gauge slot per getValue index 0–12. Slots 0, 3, 10 and 11 are drawn as split bars; slot
     * 12 also makes the audio thread compute the waveform level.
     */
    public boolean[] enabledItems = new boolean[13];
    public boolean firstRun = true;
    public boolean showCpuUsage;
    public boolean showInternalSd = true;
    public boolean showCpuFreq;
    public boolean simpleNetType;
    public boolean showRam;
    public boolean showClock;
    public boolean showWifi;
    public boolean showTrafficRate;
    public boolean showTrafficTotal;
    public boolean autoBandwidth = true;
    public boolean showTemperature;
    public boolean showExtra;
    public boolean showSecondSd;
    public boolean showSignal;
    public boolean showGps;
    public boolean showIoRate;
    public boolean showSensorTemp;
    public boolean showStorage;
    public boolean showNetworkType;
    public boolean showBatteryCurrent;
    public boolean showBatteryLevel;
    public boolean showPlaceholder;
    public int widthPadding;
    public boolean dndEnabled;
    public boolean autoResize;
    public boolean layoutPending;
    public boolean noService;
    public int batteryVoltage;
    public long lastFrameTime;
    public boolean useFahrenheit;
    public boolean hideOverlay;
    public boolean separateNetwork;
    public boolean useActivityMemory;
    public boolean useTotalTraffic;
    public boolean showLoadHistory;
    public boolean showProcess;
    public boolean firstFrame = true;
    public boolean altCurrent;
    public boolean colorByUsage;
    public boolean useProcStat;
    public boolean forceRefresh;
    private boolean showGrid;
    /**
     * customSlotEnabled, customPaths, customPatterns and customReplacements are parallel arrays
     * for the three custom labels. They are shown at label ids 15–17.
     */
    public boolean[] customSlotEnabled = new boolean[3];
    public LinkedList<Integer> history;
    public long ioMaxSpeed = 1000;
    public int labelMaxWidth;
    public int backAlpha;
    /**
     * Whether a newline follows each label. It is computed only while firstFrame is true and
     * reused on later frames.
     */
    public boolean[] lineBreaks = new boolean[labelCount];
    public int lastLabelIndex = 0;
    public int batteryCapacity;
    public String mountPath = "/";
    public String chargingMark = "";
    public String[] customPaths = new String[3];
    public boolean wideFirstBar;
    public Pattern[] customPatterns = new Pattern[3];
    public String[] customReplacements = new String[3];
    public ScheduledThreadPoolExecutor executor;
    private Handler handler;
    private TrafficCounter netStats;
    private List<FileRecord> diskList;

    /**
     * labelPrefixes, labelPostfixes and labelIndexes are indexed by label id. labelIndexes holds
     * each id's position in the user's order, and that position is used as the TreeMap key in
     * buildStatusText.
     */
    private final String[] labelPrefixes = new String[labelCount];
    private final String[] labelPostfixes = new String[labelCount];
    private String topOutput;
    private final int[] labelIndexes = new int[labelCount];


    /**
     * Maps a display position back to a label id; it is the inverse of labelIndexes.
     */
    private final ArrayList<Integer> labelOrder = new ArrayList<>(labelCount);
    /**
     * Filled either by BatteryReader through the root shell or from BatteryManager. It is
     * null-guarded to 0 after a shell read.
     */
    private Long batteryCurrent = 0L;
    private Long lastLogTime = 0L;
    private boolean batteryValid;
    private boolean overlayHidden;
    /**
     * Divisor that scales history entries to percentages. Most modes reset it to 100; mode 8 sets
     * it to 50; mode 3 with autoBandwidth and mode 9 derive it from the history values.
     */
    private int maxHistory = 100;
    private File freqFile;
    private int logCount = 0;
    /**
     * Running sums per log column (0 CPU, 1 freq, 2 RAM, 3 traffic bytes, 4 battery, 5 current, 6
     * temperature, 7 IO × 1000). They are averaged and cleared when logSample writes a row.
     */
    private long[] logTotals = new long[10];
    private float sdFreeGb;
    private float dataFreeGb;
    private float secondSdFreeGb;
    private float sdTotalGb;
    private float dataTotalGb;
    private float secondSdTotalGb;
    private float readRate;
    private float writeRate;
    private float ioRate;
    /**
     * Reused for every drawBitmap call in drawGraph, so a frame allocates no rectangles.
     */
    private Rect src = new Rect();
    private Rect dst = new Rect();
    private final Paint paint = new Paint();
    /**
     * Probed in order by the constructor. The first path that exists becomes freqFile; if none
     * exists, freqFile stays null and cpuFreqMhz is never updated.
     */
    private final String[] freqPaths = new String[]{"/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq",
            "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_cur_freq",
            "/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state"};
    /**
     * Output buffer for readProcFile on /proc/stat; only elements 0–3 are read afterwards.
     */
    private final long[] cpuStats = new long[7];
    private final long[] freqBuffer = new long[1];
    private Bitmap graph;
    private android.graphics.Canvas graphCanvas;
    private int cachedHeight;
    private int cachedWidth;
    /**
     * Posted by the audio thread. It redraws with animate true, so the waveform or FFT bars
     * refresh between ticks without adding history samples.
     */
    private Runnable drawTask = new Runnable() {
        @Override
        public void run() {
            drawGraph(CpuText.this, true);
        }
    };
    /**
     * Balance of busy versus idle ticks; buildStatusText uses it to switch the audio loop's sleep
     * (refreshPeriod) between 100 and 200 ms.
     */
    private int jitterCounter = 0;
    private int refreshPeriod = 100;
    /**
     * Runs on audioThread. It needs RECORD_AUDIO and returns at once without it. It attaches a
     * Visualizer to audio session 0 with the largest capture size, then loops until interrupted.
     * Each pass updates the waveform level for gauge 12 and/or the FFT buffer for mode 11, posts a
     * redraw, and sleeps refreshPeriod ms.
     */
    private Runnable audioTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                    return;

                // The visualizer is created lazily and released and nulled on interrupt, so each
                // new thread builds a fresh one.
                if (visualizer == null) {
                    visualizer = new Visualizer(0);
                    visualizer.setEnabled(false);
                    visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
                }
                visualizer.setEnabled(true);

                while (true) {
                    if (enabledItems[12]) {
                        // The buffer is sized once from the capture size; later captures reuse it.
                        if (waveBuffer == null)
                            waveBuffer = new byte[visualizer.getCaptureSize()];
                        visualizer.getWaveForm(waveBuffer);
                        FftState.waveLevel = computeVolumeLevel(CpuText.this, waveBuffer);
                    }
                    if (currentMode == 11) {
                        if (FftState.fftBuffer == null)
                            FftState.fftBuffer = new byte[visualizer.getCaptureSize()];
                        visualizer.getFft(FftState.fftBuffer);
                    }
                    handler.post(drawTask);
                    // An interrupt delivered during getWaveForm or getFft leaves the flag set, so
                    // this sleep throws at once and the loop still ends through the
                    // InterruptedException branch.
                    Thread.sleep(refreshPeriod);
                }
            } catch (InterruptedException ie) {
                // Only the InterruptedException path disables and releases the visualizer; the
                // generic catch below just prints the stack trace and the thread ends.
                if (visualizer != null) {
                    if (visualizer.getEnabled())
                        visualizer.setEnabled(false);
                    visualizer.release();
                    visualizer = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Thread audioThread;
    private byte[] waveBuffer;
    private Visualizer visualizer;
    private SelinuxPolicy shellSession;
    /**
     * Marks the column header row of top output; process rows are looked for only after a row that
     * matches it.
     */
    private Pattern topHeaderPattern = Pattern.compile("^.+PID\\s+USER\\s+.+$");
    /**
     * Per custom slot: false reads customPaths as a file, true runs it as a command. An
     * IOException switches the slot to true, and nothing here switches it back.
     */
    private boolean[] useShell = new boolean[3];
    private AsyncTask<Integer, Void, String> topTask;
    private final CpuStatReader cpuReader;
    private float[] cpuLoads;
    private float[] prevCpuTotal;
    private float[] prevCpuIdle;
    private Bitmap[] barBitmaps;
    private Bitmap barBitmap;
    private Bitmap barBitmapA;
    private Bitmap barBitmapB;
    private int historyBarWidth;
    private int historyGap;
    private int barWidth;
    private int barHeight;
    private int barInset;
    private long rxRate;
    private long txRate;
    private OnUpdateListener listener;

    /**
     * cpuLoads and the two previous-sample arrays hold 32 cores. reloadSettings(true) runs before
     * shellSession and netStats are assigned, but the scheduled task first runs only after its 500
     * ms initial delay.
     */
    public CpuText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The leading newline keeps the process line on its own line when it is appended as the
        // last label.
        topOutput = "\n" + getResources().getString(ds.cooltool.R.string.loading_);
        this.setVisibility(View.INVISIBLE);

        cpuReader = new CpuStatReader(false);
        cpuReader.init();
        cpuLoads = new float[32];
        prevCpuTotal = new float[32];
        prevCpuIdle = new float[32];

        gridSpacing = AppUtils.dpToPx(context, 2);

        handler = new Handler();
        for (String path : freqPaths) {
            freqFile = new File(path);
            if (freqFile.exists())
                break;

            freqFile = null;
        }
        try {
            // The value is in kHz, so "1800000" becomes 1800 after dividing by 1000. An
            // IOException leaves maxFreqMhz at -1.
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq")), 100);
            String freq = reader.readLine();
            reader.close();
            maxFreqMhz = (int) (Float.parseFloat(freq) / 1000);
        } catch (IOException e) {
            // pass
        }
        reloadSettings(true);

        shellSession = new SelinuxPolicy(context);
        netStats = new TrafficCounter();
    }

    /**
     * pos is a label id and picks the theme colour unless globalTextColor is set. index is a
     * getValue metric index, or -1 for no usage tint. With colorByUsage, the colour's channels are
     * shifted by the metric's percentage, and the result always takes textAlpha as its alpha.
     */
    private int colorFor(int pos, int index) {
        int color;
        if (ThemeManager.getCurrentTheme().globalTextColor) {
            color = ThemeManager.getCurrentTheme().textColor;
        } else {
            color = ThemeManager.getCurrentTheme().viewColors[pos];
        }

        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        if (colorByUsage && index != -1) {
            int usage = getValue(index, -1);
            // For these metrics a high reading is the good case, so it is inverted before tinting;
            // battery 95 becomes usage 5 and gets the green tint.
            if (index == 2 ||
                    index == 4 ||
                    index == 5 ||
                    index == 7 ||
                    index == 8)
                usage = 100 - usage;

            // Example: base (100, 200, 200) at usage 80 becomes (150, 170, 100). A usage of
            // exactly 75 falls in no band and keeps the base colour.
            if (usage > 75 && usage < 90) { // yellow
                red = Math.min(255, red + 50);
                green = Math.max(0, green - 30);
                blue = Math.max(0, blue - 100);
            }

            if (usage >= 90) { // red
                red = Math.min(255, red + 50);
                green = Math.max(0, green - 120);
                blue = Math.max(0, blue - 120);
            }

            if (usage < 11) { // green
                red = Math.max(0, red - 50);
                green = Math.min(255, green + 20);
                blue = Math.min(255, blue + 20);
            }
        }
        // The alpha comes from textAlpha and not from the theme colour.
        return Color.argb(textAlpha, red, green, blue);
    }

    /**
     * Reads the whole file or command output, joined with newlines, then replaces the first match
     * of the slot's regex with its replacement when a non-empty pattern is set. An empty first
     * read appends the text "null". An IOException gives "!IO" and switches the slot to command
     * mode. A RuntimeException, such as a bad group reference in the replacement, gives "!Wrong
     * Regex!".
     */
    private String readCustomOutput(int pos) {
        try {
            StringBuilder sb = new StringBuilder();
            BufferedReader reader;
            if (useShell[pos]) {
                // ProcessBuilder with a single string treats the whole string as the program name
                // and does no argument splitting.
                InputStream inputStream = new ProcessBuilder(customPaths[pos]).start().getInputStream();
                reader = new BufferedReader(new InputStreamReader(inputStream), 512);
            } else {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(customPaths[pos])), 256);
            }
            sb.append(reader.readLine());

            while (true) {
                String line = reader.readLine();
                if (line == null)
                    break;
                sb.append("\n").append(line);
            }
            reader.close();
            String output = sb.toString();
            if (customPatterns[pos] != null && !TextUtils.isEmpty(customPatterns[pos].pattern()))
                output = customPatterns[pos].matcher(sb).replaceFirst(customReplacements[pos]);

            return output;
        } catch (IOException e) {
            e.printStackTrace();
            useShell[pos] = true;
            return "!IO";
        } catch (RuntimeException e) {
            e.printStackTrace();
            return "!Wrong Regex!";
        }

    }

    /**
     * Builds a 1×100 strip whose gradient runs from colors[0] at the bottom to the last colour at
     * the top. drawGraph crops the bottom "value" rows of this strip, so a 30 percent bar shows
     * only the lowest 30 rows of the gradient.
     */
    private Bitmap createGradientBitmap(int[] colors) {
        Paint paint = new Paint();
        Bitmap bitmap = Bitmap.createBitmap(1, 100, Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        Shader shader = new LinearGradient(0, 100, 0, 0, colors, null, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        canvas.drawLine(0, 100, 0, 0, paint);
        return bitmap;
    }

    /**
     * Does nothing on the main thread. On Android N and later it queues "top -n 1" on the root
     * shell inside an AsyncTask, and only one such task runs at a time. The parsed result lands in
     * topOutput asynchronously, so the text built on this tick shows the previous result, or the
     * loading string at first. Older versions take the name of the first process after cpuReader
     * sorts.
     */
    @SuppressLint("StaticFieldLeak")
    private void updateTopOutput() {
        if (AppUtils.isMainThread())
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final Shell.Interactive shell = shellSession.getShell();
            if (topTask == null || topTask.getStatus() == AsyncTask.Status.FINISHED) {
                topTask = new AsyncTask<Integer, Void, String>() {
                    @Override
                    protected String doInBackground(Integer... voids) {
                        shell.addCommand("top -n 1", 0, this::onTopResult);
                        shell.waitForIdle();
                        return null;
                    }

                    private void onTopResult(int commandCode, int exitCode, List<String> output, List<String> err) {
                        boolean started = false;
                        String appName = "idle";
                        // the first process listed after the header that is neither top nor this app
                        for (String row : output) {
                            if (!started) {
                                Matcher m = topHeaderPattern.matcher(row);
                                if (m.matches()) {
                                    started = true;
                                }
                            } else {
                                // The row is split on single spaces and its last token is taken as
                                // the process name. Rows containing " top" or names starting with
                                // "ds." are skipped. If every row after the header is skipped,
                                // appName keeps the last row's token; if no row follows the
                                // header, it stays "idle".
                                String[] split = row.split(" ");
                                appName = split[split.length - 1];
                                if (row.contains(" top") || appName.startsWith("ds."))
                                    continue;
                                break;
                            }
                        }
                        topOutput = "\n" + appName;
                    }
                }.execute(0);
            }
        } else {
            try {
                cpuReader.update();
                cpuReader.sort();
                topOutput = "\n" + cpuReader.getProcess(0).name;
            } catch (RuntimeException e) {
                e.printStackTrace();
                topOutput = "\n";
            }
        }
    }

    /**
     * Skipped on the main thread. The sysfs policy is applied first, then block devices are found
     * once and cached. Each tick sums per-device sector deltas times sector size. Any exception
     * sets ioRate to -1, which shows as "not supported", and clears diskList so devices are found
     * again on the next tick.
     */
    private void updateDiskStats() {
        if (AppUtils.isMainThread())
            return;

        shellSession.applySysfsPolicy();
        try {

            if (diskList == null) {
                diskList = new ArrayList<>();
                FilenameFilter diskFileFilter = (dir, name) -> diskDevicePattern.matcher(name).matches();

                for (File diskDir : Arrays.asList(new File("/sys/block").listFiles(diskFileFilter))) {
                    FileRecord rec = new FileRecord();

                    // hw_sector_size is read once per device and cached in sectorSize. It is used
                    // later to turn sector counts into bytes.
                    BufferedReader reader = new BufferedReader(new FileReader(String.format("/sys/block/%s/queue/hw_sector_size", diskDir.getName())));
                    String sectorSizeValue = reader.readLine();
                    reader.close();

                    rec.file = diskDir;
                    rec.sectorSize = Integer.valueOf(sectorSizeValue);
                    diskList.add(rec);
                }
            }

            long readBytes = 0;
            long writtenBytes = 0;

            for (FileRecord rec : diskList) {
                BufferedReader reader = new BufferedReader(new FileReader(rec.file.getAbsolutePath() + "/stat"));
                String statLine = reader.readLine();
                reader.close();

                // columns 3 and 7 of the stat file hold the sectors read and written
                String[] data = statLine.split("\\s+");
                long readSectors = Long.valueOf(data[3]);
                long writeSectors = Long.valueOf(data[7]);

                // Stored counts start at 0, so the first tick after discovery contributes 0 bytes
                // instead of the total since boot.
                readBytes += (rec.readSectors != 0 ? readSectors - rec.readSectors : 0) * rec.sectorSize;
                writtenBytes += (rec.writeSectors != 0 ? writeSectors - rec.writeSectors : 0) * rec.sectorSize;

                rec.readSectors = readSectors;
                rec.writeSectors = writeSectors;
            }

            // Bytes divided by milliseconds. For example, 2,048,000 bytes over refreshMs 1000
            // gives 2048 per ms.
            readRate = (float) readBytes / refreshMs;
            writeRate = (float) writtenBytes / refreshMs;
            // Rounds to two decimals, or to one once the sum passes 1000. The 2048 example uses
            // coefficient 10: 2048 / 1024 × 10 = 20, so ioRate is 2.0.
            int coefficient = 100;
            if ((readRate + writeRate) > 1000)
                coefficient = 10;
            ioRate = (((int) ((readRate + writeRate) / 1024f * coefficient)) / ((float) coefficient));
        } catch (Exception e) {
            e.printStackTrace();
            ioRate = -1;
            diskList = null;
        }
    }

    /**
     * Traffic (slot 3) is a byte total reported divided by 1024; every other slot is the average
     * over logCount samples. logSample increments logCount before it can write, so logCount is at
     * least 1 here.
     */
    private String formatLogValue(int pos) {
        return pos == 3 ? String.valueOf(logTotals[pos] / 1024) :
                String.valueOf(logTotals[pos] / logCount);
    }

    /**
     * Fills free and total sizes in GiB with two decimals by integer math. For example,
     * 3,758,096,384 bytes × 100 / 1024³ = 350, giving 3.5. The data and second paths are read only
     * when shown, and a failure on either sets both of its values to -1.
     */
    private void updateStorage() {
        StatFs stat = new StatFs(storageDirPath);
        long blockSize = stat.getBlockSizeLong();
        long free = stat.getAvailableBlocksLong() * blockSize;
        long total = stat.getBlockCountLong() * blockSize;
        sdFreeGb = (((free * 100) / 1024 / 1024 / 1024)) / 100f;
        sdTotalGb = (((total * 100) / 1024 / 1024 / 1024)) / 100f;

        if (showInternalSd) {
            try {
                stat.restat(dataDirPath);
                blockSize = stat.getBlockSizeLong();
                free = stat.getAvailableBlocksLong() * blockSize;
                total = stat.getBlockCountLong() * blockSize;
                dataFreeGb = (((free * 100) / 1024 / 1024 / 1024)) / 100f;
                dataTotalGb = (((total * 100) / 1024 / 1024 / 1024)) / 100f;
            } catch (Exception e) {
                dataFreeGb = -1;
                dataTotalGb = -1;
                e.printStackTrace();
            }
        }

        if (showSecondSd) {
            try {
                // mountPath is prefixed with "/", so "storage/ext" is checked as "/storage/ext".
                stat.restat("/" + mountPath);
                blockSize = stat.getBlockSizeLong();
                free = stat.getAvailableBlocksLong() * blockSize;
                total = stat.getBlockCountLong() * blockSize;
                secondSdFreeGb = (((free * 100) / 1024 / 1024 / 1024)) / 100f;
                secondSdTotalGb = (((total * 100) / 1024 / 1024 / 1024)) / 100f;
            } catch (Exception e) {
                secondSdFreeGb = -1;
                secondSdTotalGb = -1;
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns a 0–100 percentage for a gauge or history index, clamped at both ends. Any Throwable
     * is logged and yields 0, and indexes without a case, such as 10, also yield 0. core picks one
     * CPU for index 0; -1 means the overall value.
     */
    private int getValue(int index, int core) {
        int value = 0;
        try {
            float valueF = 0;

            switch (index) {
                case 0:
                    if (core != -1)
                        value = (int) cpuLoads[core]; // single core
                    else if (useProcStat)
                        value = (int) cpuLoads[0];
                    else {
                        // Averages the per-core loads over App.cpuCount, with each load truncated
                        // to an int before summing; for example 30.9 and 50.2 give (30 + 50) / 2 =
                        // 40.
                        for (int i = 0; i < App.cpuCount; i++)
                            value += (int) cpuLoads[i]; // total load
                        value /= App.cpuCount;
                    }
                    break;
                case 1:
                    // Frequency percent against the max. For example, 1200 against 2400 gives 50.
                    // cpuFreqMhz is stored after dividing kHz by 1000.
                    valueF = cpuFreqMhz / (float) maxFreqMhz * 100;
                    value = (int) valueF;
                    break;
                case 2:
                    // Offsets the figures by 40 and 200 before dividing; for example 1500 of 3800
                    // gives 1460 / 3600 × 100 = 40.
                    valueF = (memUsedMb - 40) / (float) (memTotalMb - 200) * 100;
                    value = (int) valueF;
                    break;
                case 3:
                    // Traffic percent is measured against netBandwidth in KB/s. For example,
                    // 25600 B/s with netBandwidth 50 gives 25600 / 50 * 100 / 1024 = 50.
                    value = (int) ((rxRate + txRate) / (float) netBandwidth * 100 / 1024);
                    break;
                case 4:
                    // Maps RSSI onto 0–100 by adding 100, so -60 gives 40. Values at or below -100
                    // clamp to 0.
                    value = wifiRssi + 100;
                    break;
                case 5:
                    value = batteryLevel;
                    break;
                case 6:
                    // Maps 20–55 degrees onto 0–100; 38 gives 18 × 100 / 35 = 51.
                    value = (temperature - 20) * 100 / 35;
                    break;
                case 7:
                    value = getSignalLevel();
                    break;
                case 8:
                    // Ten or more satellites in use gives 100.
                    value = satellitesUsed * 10;
                    break;
                case 9:
                    // 1000 units of current is full scale, so -350 gives 35.
                    value = (int) (Math.abs(batteryCurrent) * 100 / 1000);
                    break;
                case 11:
                    // readRate and writeRate are the per-millisecond figures from updateDiskStats,
                    // compared against ioMaxSpeed (default 1000).
                    valueF = ((readRate + writeRate) * 100) / (float) ioMaxSpeed;
                    value = (int) valueF;
                    break;
                case 12:
                    value = FftState.waveLevel;
                    break;
            }
        } catch (Throwable e) {
            Log.e("Cool Tool ERROR", "getValue()");
        }
        if (value > 100)
            value = 100;
        if (value < 0)
            value = 0;
        return value;
    }

    /**
     * Static and given the view; does nothing until the view has a non-zero size. The cached
     * bitmap and canvas are replaced only when the size changes. Gauges are painted left to right,
     * each advancing posX by its width plus 1 pixel. The history graph fills the remaining width
     * from the right edge, and the bitmap is then set as the view's background.
     */
    static void drawGraph(CpuText view, boolean animate) {
        int graphWidth = view.getWidth();
        int graphHeight = view.getHeight();

        if (graphWidth != 0 && graphHeight != 0) {

            Rect src = view.src;
            Rect dst = view.dst;

            if (view.graph == null || view.cachedWidth != graphWidth ||
                    view.cachedHeight != graphHeight) {
                if (view.graph != null)
                    view.graph.recycle();
                view.cachedWidth = graphWidth;
                view.cachedHeight = graphHeight;

                view.graph = Bitmap.createBitmap(graphWidth, graphHeight, bitmapConfig);
                view.graphCanvas = new android.graphics.Canvas(view.graph);
            }

            view.graph.eraseColor(Color.TRANSPARENT);
            view.graphCanvas.drawColor(view.backColor);

            // Grid lines use 43 percent of the gauge alpha; for example 200 gives 86.
            int backAlpha = (int) Math.max(view.gaugeAlpha * .43, 0);
            // The plate bitmap occupies the bottom barHeight pixels, and gauge fills grow upward
            // over the heightDiff pixels above it. With heightDiff 40, a value of 25 gives a fill
            // from y = 30 to y = 40.
            int heightDiff = graphHeight - view.barHeight;
            int posX = 0;
            for (int i = 0; i < view.enabledItems.length; i++) {
                if (!view.enabledItems[i])
                    continue;
                int width = view.barWidth * (view.wideFirstBar && i == 0 ? 2 : 1);
                view.paint.setAlpha(view.gaugeAlpha);
                int value;

                if (view.barHeight > 0) {
                    src.set(0, 0, width, view.barHeight);
                    dst.set(posX, heightDiff, posX + width, view.barHeight + heightDiff);
                    view.graphCanvas.drawBitmap(view.barBitmaps[i], src, dst, view.paint);
                }

                // Splits the CPU gauge into App.cpuCount bars. For example, width 16 with 4 cores
                // gives 4-pixel bars shifted right by 1 because the width is even. Integer
                // division can leave unused pixels at the right.
                if (i == 0 && !view.useProcStat) { // draw multiple bars for CPU usage
                    int barSingleWidth = width / App.cpuCount;
                    int extraGap = 0;
                    if (width % 2 == 0)
                        extraGap = 1;
                    for (int j = 0; j < App.cpuCount; j++) {
                        view.paint.setAlpha(view.gaugeAlpha);
                        value = view.getValue(i, j);

                        src.set(0, 100 - value, 1, 100);

                        int barLeft = barSingleWidth * (j) + posX + extraGap;
                        int barTop = heightDiff - value * heightDiff / 100;
                        int barRight = barSingleWidth * (j + 1) + posX;
                        dst.set(barLeft, barTop, barRight - view.barInset + extraGap, heightDiff);
                        view.graphCanvas.drawBitmap(view.barBitmapA, src, dst, view.paint);

                        view.paint.setAlpha(backAlpha);

                        if (view.showGrid) {
                            for (int k = heightDiff - gridSpacing; k >= barTop; k -= gridSpacing)
                                view.graphCanvas.drawLine(barLeft, k, barRight - view.barInset + extraGap, k, view.paint);
                        }
                    }
                } else if (i == 3) { // draw two bars for UL and DL
                    // Download and upload are each scaled against netBandwidth; 51,200 B/s with
                    // netBandwidth 50 gives 100. They are drawn as two halves, the second shifted
                    // by 1 pixel.
                    int[] values = new int[]{
                            (int) Math.min(100, view.rxRate / (float) view.netBandwidth * 100 / 1024),
                            (int) Math.min(100, view.txRate / (float) view.netBandwidth * 100 / 1024),
                    };

                    for (int j = 0; j < values.length; j++) {
                        view.paint.setAlpha(view.gaugeAlpha);
                        int valueJ = values[j];
                        int barWidthHalved = width / 2;
                        src.set(0, 100 - valueJ, 1, 100);
                        int leftJ = barWidthHalved * (j) + posX + j;
                        int topJ = heightDiff - valueJ * heightDiff / 100;
                        int rightJ = barWidthHalved * (j + 1) + posX;
                        dst.set(leftJ, topJ, rightJ - view.barInset + 1, heightDiff);
                        view.graphCanvas.drawBitmap(view.barBitmapA, src, dst, view.paint);

                        view.paint.setAlpha(backAlpha);

                        if (view.showGrid) {
                            for (int k = heightDiff - gridSpacing; k >= heightDiff - valueJ * heightDiff / 100; k -= gridSpacing)
                                view.graphCanvas.drawLine(leftJ, k, rightJ - view.barInset + 1, k, view.paint);
                        }
                    }
                } else if (i == 10) {
                    // One bar per shown storage area, each showing its free percentage with the
                    // flipped gradient. For example, with internal shown and the second card
                    // hidden, there are 2 groups: data first, then external.
                    int storageOffset = view.showInternalSd ? 1 : 0;
                    int totalGroups = 1 + storageOffset + (view.showSecondSd ? 1 : 0);
                    int barSingleWidth = width / totalGroups;
                    // without the data partition the external storage value takes the first slot
                    int[] values = new int[3];
                    // values[0] is overwritten when showInternalSd is off, because storageOffset
                    // is then 0.
                    values[0] = (int) (view.dataFreeGb * 100 / view.dataTotalGb);
                    values[storageOffset] = (int) (view.sdFreeGb * 100 / view.sdTotalGb);
                    values[storageOffset + 1] = (int) (view.secondSdFreeGb * 100 / view.secondSdTotalGb);

                    for (int j = 0; j < totalGroups; j++) {
                        view.paint.setAlpha(view.gaugeAlpha);
                        int value2 = values[j];
                        src.set(0, 100 - value2, 1, 100);

                        int xLeft = posX + barSingleWidth * (j);
                        int yTop = heightDiff - value2 * heightDiff / 100;
                        int xRight = barSingleWidth * (j + 1) + posX;
                        dst.set(xLeft, yTop, xRight - view.barInset, heightDiff);
                        view.graphCanvas.drawBitmap(view.barBitmapB, src, dst, view.paint);

                        view.paint.setAlpha(backAlpha);

                        if (view.showGrid) {
                            for (int k = heightDiff - gridSpacing; k >= yTop; k -= gridSpacing)
                                view.graphCanvas.drawLine(xLeft, k, xRight - view.barInset, k, view.paint);
                        }
                    }
                } else if (i == 11) {
                    // Read and write rates each take half of the gauge; each percentage is capped
                    // at 100 before drawing.
                    int barSingleWidth = width / 2;
                    float[] values = new float[]{
                            view.readRate * 100 / (float) view.ioMaxSpeed,
                            view.writeRate * 100 / (float) view.ioMaxSpeed
                    };

                    for (int j = 0; j < 2; j++) {
                        view.paint.setAlpha(view.gaugeAlpha);
                        int valueJ = (int) Math.min(100, values[j]);

                        src.set(0, 100 - valueJ, 1, 100);

                        int barLeft = barSingleWidth * (j) + posX;
                        int barTop = heightDiff - (heightDiff * valueJ) / 100;
                        int barRight = barSingleWidth * (j + 1) + posX;
                        dst.set(barLeft, barTop, barRight - view.barInset, heightDiff);
                        view.graphCanvas.drawBitmap(view.barBitmapA, src, dst, view.paint);

                        view.paint.setAlpha(backAlpha);

                        if (view.showGrid) {
                            for (int k = heightDiff - gridSpacing; k >= barTop; k -= gridSpacing)
                                view.graphCanvas.drawLine(barLeft, k, barRight - view.barInset, k, view.paint);
                        }
                    }
                } else { // draw normal single value
                    // Metrics where high is good (2, 4, 5, 7, 8) use the vertically flipped
                    // gradient, so the colour order reverses compared with the other gauges.
                    value = view.getValue(i, -1);

                    src.set(0, 100 - value, 1, 100);

                    int barTop = heightDiff - (heightDiff * value) / 100;
                    dst.set(posX, barTop, posX + width, heightDiff);
                    if (i == 2 ||
                            i == 4 ||
                            i == 5 ||
                            i == 7 ||
                            i == 8)
                        // inverted colors
                        view.graphCanvas.drawBitmap(view.barBitmapB, src, dst, view.paint);
                    else
                        view.graphCanvas.drawBitmap(view.barBitmapA, src, dst, view.paint);

                    view.paint.setAlpha(backAlpha);

                    if (view.showGrid) {
                        for (int k = heightDiff - gridSpacing; k >= barTop; k -= gridSpacing)
                            view.graphCanvas.drawLine(posX, k, posX + width, k, view.paint);
                    }
                }
                posX += width + 1;
            }

            // Counts the history bars that fit in the width left after the gauges. For example,
            // width 200, posX 60, bar 3 and gap 1 give 140 / 4 = 35 entries.
            int graphWidthFree = graphWidth - posX;

            int size = graphWidthFree / (view.historyBarWidth + view.historyGap);
            // This branch adds no sample; mode 8 entries are only scaled against 50 and trimmed
            // here.
            if (view.currentMode == 8) {
                view.maxHistory = 50;
            } else if (view.currentMode == 3 && view.autoBandwidth) {
                int value = (int) (view.rxRate + view.txRate);
                if (!animate) {
                    view.history.add(value);
                    view.maxHistory = (int) Math.max(1, Collections.max(view.history));
                }
            } else if (view.currentMode == 9) {
                // A sample is added only on ticks where a fresh current was read (batteryValid),
                // or to seed an empty history. The divisor is the larger of its previous value and
                // the window maximum.
                int current = view.batteryCurrent.intValue();
                if (view.batteryValid || view.history.size() == 0)
                    if (!animate)
                        view.history.add(Math.abs(current));

                if (view.history.size() > 0)
                    view.maxHistory = Math.max(view.maxHistory, Collections.max(view.history));
            } else if (view.currentMode == 10) {
                // Plots the disk IO percentage from getValue(11).
                view.maxHistory = 100;
                int value = view.getValue(11, -1);

                if (!animate)
                    view.history.add(value);

            } else if (view.currentMode == 11) {
                view.maxHistory = 100;
                byte[] buffer = FftState.fftBuffer;
                if (buffer == null || buffer.length == 0)
                    ;
                else {
                    // Band edges grow exponentially and are recomputed when the history width
                    // changes. For example, a 1024-byte buffer gives bins = 10; with size 36,
                    // bandScale = 9 / 36 = 0.25 and edges are 2^(0.25·y): 1, 1, 1, 1, 2, 2, 2, 3,
                    // 4…
                    if (FftState.bandOffsets == null || FftState.bandOffsets.length != size) {
                        FftState.bins = (int) (Math.log(buffer.length) / Math.log(2));
                        FftState.bandOffsets = new int[size];
                        FftState.bandScale = (1.0f) / ((float) size / (FftState.bins - 1));

                        for (int y = 0; y < size; y++)
                            FftState.bandOffsets[y] = (int) Math.pow(2, y * FftState.bandScale);
                    }

                    view.history.clear();
                    // size − 1 bands are produced, one per pair of adjacent edges. Each band
                    // averages re² + im² over the bins from its lower to its upper edge inclusive.
                    // The byte index is doubled because real and imaginary parts alternate in the
                    // buffer.
                    for (int y = 0; y < size - 1; y++) {
                        FftState.bandCount = 0;
                        FftState.bandAccum = 0;
                        while (FftState.bandOffsets[y] + FftState.bandCount <= FftState.bandOffsets[(y + 1)]) {
                            FftState.bandIndex = (FftState.bandOffsets[y] + FftState.bandCount) * 2;
                            FftState.re = buffer[FftState.bandIndex];
                            FftState.im = buffer[FftState.bandIndex + 1];

                            FftState.bandAccum += FftState.re * FftState.re + FftState.im * FftState.im;
                            FftState.bandCount++;
                        }

                        FftState.bandAccum /= FftState.bandCount;
                        // The band's average power is converted to decibels (10·log10). It is then
                        // weighted by a factor that rises linearly from 1 at y = 0 to nearly bins
                        // / 2 + 1, which lifts the higher bands.
                        FftState.bandValue = (int) (10 * Math.log10(FftState.bandAccum) *
                                ((y * FftState.bins) / (float) size / 2.0f + 1));

                        view.history.add(FftState.bandValue);
                    }
                }
            } else if (view.currentMode == 12) {
            } else {
                view.maxHistory = 100;
                int value = view.getValue(view.currentMode, -1);
                if (!animate)
                    view.history.add(value);
            }

            view.paint.setAlpha(view.graphAlpha);

            // Removes the oldest samples from the head so the list never holds more entries than
            // fit on screen.
            while (view.history.size() > size) {
                view.history.remove();
            }

            for (int x = 0; x < view.history.size(); x++) {
                // Entries are drawn newest first from the right edge. For example, an entry of
                // 512,000 with maxHistory 1,024,000 gives 50, which is half the view height.
                // Entries that scale to 0 pixels are skipped.
                int value2 = (((int) view.history.get(view.history.size() - x - 1) * 100) / view.maxHistory);
                int barHeight2 = value2 * graphHeight / 100;
                if (barHeight2 == 0)
                    continue;

                src.set(0, 100 - value2, 1, 100);

                dst.set(graphWidth - (x + 1) * (view.historyBarWidth + view.historyGap), graphHeight - barHeight2, graphWidth - (view.historyBarWidth + view.historyGap) * x - view.historyGap, graphHeight);

                view.graphCanvas.drawBitmap(view.barBitmap, src, dst, view.paint);
            }

            view.setBackgroundDrawable(new BitmapDrawable(view.graph));
        }
    }

    /**
     * Each byte adds 128 − |byte|, so -128 adds 0 and 0 adds 128. The mean is amplified as
     * sqrt(mean × 200) and scaled by 100 / 128. A mean of 32 gives sqrt(6400) = 80 and a result of
     * 62; the largest mean, 128, gives 125, which getValue later clamps to 100.
     */
    static int computeVolumeLevel(CpuText that, byte[] waveData) {
        FftState.level = 0;

        for (int i = 0; i < waveData.length; i++) {
            int signal = waveData[i];
            FftState.level += 128 - Math.abs(signal);
        }
        FftState.level /= waveData.length;
        FftState.level = (int) Math.pow(FftState.level * 200, .5); // amplify

        return FftState.level * 100 / 128;
    }

    /**
     * Called only when forceRefresh is set. The first call only records the start time. Later
     * calls add one sample to each running sum, and once refreshSeconds have passed they write one
     * averaged row to the "Log" table and clear the sums.
     */
    private void logSample() {
        if (lastLogTime == 0) {
            lastLogTime = System.currentTimeMillis();
            return;
        }

        logCount++;

        logTotals[0] += getValue(0, -1);
        logTotals[1] += cpuFreqMhz;
        logTotals[2] += memUsedMb;

        // When the charge_counter file exists, its reading replaces the battery percentage in the
        // log, the same choice buildStatusText makes for the battery label.
        if (!new File("/sys/devices/platform/cpcap_battery/power_supply/battery/charge_counter").exists())
            logTotals[4] += batteryLevel;
        else
            logTotals[4] += readBatteryChargeCounter();

        logTotals[6] += temperature;
        logTotals[5] += batteryCurrent;
        // Turns the byte-per-second rate into the bytes for one tick, so slot 3 accumulates total
        // bytes rather than an average.
        logTotals[3] += (rxRate + txRate) * (refreshMs / 1000);
        logTotals[7] += ioRate * 1000;
        if (System.currentTimeMillis() > lastLogTime + (refreshSeconds * 1000)) {
            lastLogTime = System.currentTimeMillis();
            SQLiteOpenHelper dbHelper = new LogDbHelper(getContext());
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("Time", lastLogTime);
            values.put("CPU", formatLogValue(0));
            values.put("Freq", formatLogValue(1));
            values.put("RAM", formatLogValue(2));
            values.put("Traffic", formatLogValue(3));
            values.put("Battery", formatLogValue(4));
            values.put("Current", formatLogValue(5));
            values.put("Temperature", formatLogValue(6));
            values.put("IO", formatLogValue(7));
            database.insert("Log", null, values);
            database.close();
            dbHelper.close();
            logCount = 0;
            Arrays.fill(logTotals, 0);
        }
    }

    /**
     * Uses the first registered cell's level (0–4) × 25, so level 3 gives 75. Without location
     * permission, with no usable cell, or with level 0, it falls back to signalSample. A negative
     * sample is mapped from the -120..-52 range, so -86 gives 50. A sample of 99 gives 0, and any
     * other value is scaled from 0..31, so 15 gives 48.
     */
    private int getSignalLevel() {
        int signalLevel = -1;
        try {
            TelephonyManager telephonyManager = ContextCompat.getSystemService(getContext(), TelephonyManager.class);
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                List<CellInfo> cellInfo = telephonyManager.getAllCellInfo();
                for (CellInfo cell : cellInfo) {
                    if (!cell.isRegistered())
                        continue;
                    if (cell instanceof CellInfoCdma) {
                        signalLevel = ((CellInfoCdma) cell).getCellSignalStrength().getLevel() * 25;
                    } else if (cell instanceof CellInfoGsm) {
                        signalLevel = ((CellInfoGsm) cell).getCellSignalStrength().getLevel() * 25;
                    } else if (cell instanceof CellInfoLte) {
                        signalLevel = ((CellInfoLte) cell).getCellSignalStrength().getLevel() * 25;
                    } else if (cell instanceof CellInfoWcdma) {
                        signalLevel = ((CellInfoWcdma) cell).getCellSignalStrength().getLevel() * 25;
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (signalLevel > 0)
            return signalLevel;
        else if (signalSample < 0)
            return (signalSample + 120) * 100 / 68;
        else if (signalSample == 99)
            return 0;
        else
            return (signalSample * 100) / 31;
    }

    /**
     * Returns the integer on the file's first line, or -1 if the file cannot be read or parsed.
     */
    public int readBatteryChargeCounter() {
        int charge = -1;
        try {
            InputStream instream = new FileInputStream("/sys/devices/platform/cpcap_battery/power_supply/battery/charge_counter");
            BufferedInputStream buffer = new BufferedInputStream(instream, 512);
            DataInputStream dataInput = new DataInputStream(buffer);
            String measurementString = dataInput.readLine();
            dataInput.close();
            buffer.close();
            instream.close();
            charge = Integer.valueOf(measurementString);

        } catch (Exception e) {
            Log.e("#", "pathToInt: " + e);
        }
        return charge;
    }

    /**
     * Gives the same pixel width that drawGraph's posX reaches after the gauges: width plus 1 per
     * enabled gauge, with the first doubled when wideFirstBar is set. For example, three gauges of
     * 10 with a wide first gauge give 21 + 11 + 11 = 43.
     */
    public int countBarWidth() {
        int countedWidth = 0;
        for (int i = 0; i < enabledItems.length; i++) {
            if (enabledItems[i]) {
                countedWidth += barWidth + 1;
                if (i == 0 && wideFirstBar)
                    countedWidth += barWidth;
            }
        }
        return countedWidth;
    }

    /**
     * Runs on the executor thread, so the root-shell and sysfs reads below are allowed. Labels are
     * placed in a TreeMap keyed by display position, so iteration follows the user's order. After
     * all metrics are refreshed, the labels are coloured and split into lines, and a log sample is
     * taken when forceRefresh is set.
     */
    public Spannable buildStatusText() {
        final TreeMap<Integer, String> statusParts =
                new TreeMap<>();

        if (showClock) {
            Date date = new Date();
            // The label's prefix and postfix together form the DateFormat pattern, so the clock
            // label has no literal prefix text unless it is quoted in the pattern.
            statusParts.put(labelIndexes[3], (String) DateFormat.format(labelPrefixes[3] + labelPostfixes[3], date.getTime()));
        }

        if (showBatteryLevel) {
            if (!new File("/sys/devices/platform/cpcap_battery/power_supply/battery/charge_counter").exists())
                statusParts.put(labelIndexes[7], labelPrefixes[7] + chargingMark + batteryLevel + labelPostfixes[7]);
            else
                statusParts.put(labelIndexes[7], labelPrefixes[7] + chargingMark + readBatteryChargeCounter() + labelPostfixes[7]);
        }

        if (showCpuUsage || currentMode == 0 || enabledItems[0] || forceRefresh || showProcess || enabledItems[12] || currentMode == 11) {
            if (useProcStat) {
                if (!AppUtils.isMainThread()) {
                    shellSession.applyProcStatPolicy();
                    long[] curCpu = cpuStats;
                    if (android.os.Process.readProcFile("/proc/stat", CpuStatReader.PROC_STAT_FORMAT, null, curCpu, null)) {
                        // Busy time is the sum of the first three counters and idle time is the
                        // fourth. Load is Δbusy × 100 / (Δbusy + Δidle); busy 1000→1300 with idle
                        // 5000→5700 gives 300 × 100 / 1000 = 30. The first read compares with
                        // zeros, so it reports the average since boot.
                        float load = (curCpu[0] + curCpu[1] + curCpu[2]);
                        float total = curCpu[3];
                        cpuLoads[0] = ((load - prevCpuTotal[0]) * 100) / (load - prevCpuTotal[0] + total - prevCpuIdle[0]);
                        prevCpuTotal[0] = load;
                        prevCpuIdle[0] = total;
                    }
                }
            } else {
                if (!AppUtils.isMainThread()) {
                    Shell.OnCommandResultListener2 readResult = (code, exitCode, output, err) -> {
                        if (output.size() > 1) {
                            int i = 0;
                            String[] parts;
                            while (i < App.cpuCount) {
                                i++;
                                if (i >= output.size()) {
                                    prevCpuTotal[i - 1] = 0;
                                    cpuLoads[i - 1] = 0;
                                    prevCpuIdle[i - 1] = 0;
                                    continue;
                                }

                                // Splitting on single spaces relies on per-core lines having
                                // exactly one space between fields; a parse failure only logs, and
                                // that core keeps its previous value.
                                parts = output.get(i).split(" ");
                                try {
                                    if (parts[0].contains("cpu")) {
                                        float load = (Long.parseLong(parts[1]) + Long.parseLong(parts[2]) + Long.parseLong(parts[3]));
                                        float total = Long.parseLong(parts[4]);
                                        cpuLoads[i - 1] = ((load - prevCpuTotal[i - 1]) * 100) / (load - prevCpuTotal[i - 1] + total - prevCpuIdle[i - 1]);
                                        prevCpuTotal[i - 1] = load;
                                        prevCpuIdle[i - 1] = total;
                                    } else {
                                        prevCpuTotal[i - 1] = 0;
                                        cpuLoads[i - 1] = 0;
                                        prevCpuIdle[i - 1] = 0;
                                    }
                                } catch (NumberFormatException e) {
                                    Log.e("Error in parsing cpu", e.toString());
                                }
                            }
                        }
                    };
                    shellSession.getShell().addCommand("cat /proc/stat", 1, readResult);
                }
            }
            int mainLoad = getValue(0, -1);

            // slow down audio sampling while the CPU is busy
            if (enabledItems[12] || currentMode == 11) {
                // The counter moves by one per tick. A net six busy ticks (over 75 percent) slow
                // the audio loop to 200 ms, a net six calmer ticks restore 100 ms, and each switch
                // resets the counter.
                if (mainLoad > 75)
                    jitterCounter++;
                else
                    jitterCounter--;

                if (jitterCounter > 5) {
                    jitterCounter = 0;
                    refreshPeriod = 200;
                } else if (jitterCounter < -5) {
                    jitterCounter = 0;
                    refreshPeriod = 100;
                }
            }

            if (showCpuUsage)
                statusParts.put(labelIndexes[0], labelPrefixes[0] + mainLoad + labelPostfixes[0]);
        }

        if (showCpuFreq || currentMode == 1 || enabledItems[1] || forceRefresh) {
            if (freqFile != null) {
                long[] freq = freqBuffer;
                // The file value is in kHz and is stored in whole MHz; 1,200,000 becomes 1200.
                if (android.os.Process.readProcFile(freqFile.getPath(), CpuStatReader.SINGLE_VALUE_FORMAT, null, freq, null)) {
                    try {
                        cpuFreqMhz = (int) (freq[0] / 1000);
                    } catch (Exception e) {
                        Log.e("Error in getFreqValue", e.toString());
                    }
                }
            }

            if (showCpuFreq)
                statusParts.put(labelIndexes[1], labelPrefixes[1] + cpuFreqMhz + labelPostfixes[1]);
        }

        if (showRam || currentMode == 2 || enabledItems[2] || forceRefresh) {
            if (!useActivityMemory) {
                try {
                    long[] memValues = new long[3];
                    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/meminfo")), 100);

                    for (int i = 0; i < 3; i++) {
                        String meminfoLine = reader.readLine();
                        Matcher m = meminfoPattern.matcher(meminfoLine);
                        if (m.matches())
                            memValues[i] = Long.valueOf(m.group(1));
                        if (i == 1) // skip the third line
                            reader.readLine();
                    }
                    reader.close();
                    int total = (int) (memValues[0] / 1024);
                    int used = (int) ((memValues[1] + memValues[2]) / 1024);
                    memTotalMb = total;
                    memUsedMb = used;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                ActivityManager actManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                actManager.getMemoryInfo(memInfo);
                // In this branch memUsedMb is set from availMem, so getValue(2) and the label show
                // available memory in MB.
                memTotalMb = (int) (memInfo.totalMem / (1024 * 1024));
                memUsedMb = (int) (memInfo.availMem / (1024 * 1024));
            }

            if (showRam)
                statusParts.put(labelIndexes[2], labelPrefixes[2] + memUsedMb + labelPostfixes[2]);
        }

        if (showTemperature) {
            if (!useFahrenheit) {
                // A postfix of "true" only switches on the unit suffix. The Fahrenheit conversion
                // uses integer math, so 37 gives 37 × 9 / 5 + 32 = 98.
                statusParts.put(labelIndexes[8], labelPrefixes[8] + temperature + (labelPostfixes[8].equals("true") ? "°C" : ""));
            } else {
                statusParts.put(labelIndexes[8], labelPrefixes[8] + (temperature * 9 / 5 + 32) + (labelPostfixes[8].equals("true") ? "°F" : ""));
            }
        }

        if (showWifi || enabledItems[4] || currentMode == 4 || forceRefresh) {
            int rssi = -1;

            try {
                WifiManager wifiMan = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                rssi = wifiMan.getConnectionInfo().getRssi();
            } catch (Exception e) {
            }

            // Stays -1 if the Wi-Fi manager call throws; the label shows "N/A" only for readings
            // at or below -200.
            wifiRssi = rssi;
            if (showWifi)
                statusParts.put(labelIndexes[6], labelPrefixes[6] + (wifiRssi > -200 ? wifiRssi + labelPostfixes[6] : "N/A"));
        }


        if (showTrafficTotal || showTrafficRate || currentMode == 3 || enabledItems[3] || forceRefresh) {

            long currentTrafficRx = 0;
            long currentTrafficTx;
            try {
                long downloadBytes = netStats.getDownloadBytes(useTotalTraffic);
                currentTrafficTx = netStats.getUploadBytes(useTotalTraffic);
                // A negative counter from netStats makes it save its offsets and resets both
                // baselines. The next lines then take the current values as a fresh baseline.
                if (downloadBytes >= 0 && currentTrafficTx >= 0) {
                    currentTrafficRx = downloadBytes;
                } else {
                    netStats.saveOffsets();
                    lastRxBytes = lastTxBytes = -1;
                    currentTrafficTx = 0;
                }
            } catch (Throwable e) {
                currentTrafficTx = 0;
            }
            if (lastRxBytes == -1) {
                lastRxBytes = currentTrafficRx;
                lastTxBytes = currentTrafficTx;
            }
            // Bytes per second over the refresh period; 1,000,000 bytes in 2000 ms gives 500,000.
            // A negative delta, as after a counter reset, sets both rates to 0 for this tick.
            rxRate = (long) ((float) (currentTrafficRx - lastRxBytes) / (refreshMs / 1000f));
            txRate = (long) ((float) (currentTrafficTx - lastTxBytes) / (refreshMs / 1000f));
            if (rxRate < 0 || txRate < 0) {
                rxRate = 0;
                txRate = 0;
            }
            lastRxBytes = currentTrafficRx;
            lastTxBytes = currentTrafficTx;
        }
        if (showTrafficTotal || showTrafficRate) {
            if (lastRxBytes == 0 && lastTxBytes == 0) {
                statusParts.put(labelIndexes[5], "N/A");
            } else {
                // Totals below 999 KB are shown in KB, larger ones in MB with one decimal; 5000 KB
                // gives 5000 × 10 / 1024 = 48, shown as 4.8. In separate mode each direction is
                // converted on its own and joined with "+".
                long trafficTotal = (lastRxBytes + lastTxBytes) / 1024;
                if (!separateNetwork) {
                    if (showTrafficRate)
                        statusParts.put(labelIndexes[4], labelPrefixes[4] + (rxRate + txRate) / 1024 + labelPostfixes[4]);
                    if (showTrafficTotal)
                        statusParts.put(labelIndexes[5], labelPrefixes[5] + (trafficTotal < 999 ? trafficTotal + (labelPostfixes[5].equals("true") ? "K" : "") : trafficTotal * 10 / 1024 / 10f + (labelPostfixes[5].equals("true") ? "M" : "")));
                } else {
                    if (showTrafficRate)
                        statusParts.put(labelIndexes[4], labelPrefixes[4] + rxRate / 1024 + "+" + txRate / 1024 + labelPostfixes[4]);
                    if (showTrafficTotal)
                        statusParts.put(labelIndexes[5], labelPrefixes[5] + (trafficTotal < 999 ? lastRxBytes / 1024 + "+" + lastTxBytes / 1024 + (labelPostfixes[5].equals("true") ? "K" : "") : lastRxBytes * 10 / 1024 / 1024 / 10f + "+" + lastTxBytes * 10 / 1024 / 1024 / 10f + (labelPostfixes[5].equals("true") ? "M" : "")));
                }
            }
        }

        if (showSignal) {
            String signal = labelPrefixes[10] + getSignalLevel() + labelPostfixes[10];
            statusParts.put(labelIndexes[10], signal);
        }

        if (showGps || enabledItems[8]) {
            // Satellite counts reset once 3 seconds pass since lastSignalCheck. The mode-8 history
            // is cleared along with them.
            if ((System.currentTimeMillis() - lastSignalCheck) > 3000) {
                satellitesUsed = 0;
                satellitesTotal = 0;
                if (history != null && currentMode == 8)
                    handler.post(history::clear);
            }
            if (showGps)
                statusParts.put(labelIndexes[11], labelPrefixes[11] + satellitesUsed + "/" + satellitesTotal + labelPostfixes[11]);
        }

        if (showBatteryCurrent || currentMode == 9 || forceRefresh || enabledItems[9]) {
            if (!altCurrent) {
                if (!AppUtils.isMainThread()) {
                    shellSession.applyBatteryPolicy();
                    long curTime = System.currentTimeMillis();
                    // The root-shell read runs at most once per 10 s. batteryValid is true only on
                    // the tick that read, so mode 9 history gains a sample per fresh reading.
                    if ((curTime - lastBatteryCheck) > 10000) { // limit to 10 sec
                        lastBatteryCheck = curTime;
                        batteryCurrent = BatteryReader.readCurrent(shellSession.getShell());
                        if (batteryCurrent == null)
                            batteryCurrent = 0L;
                        batteryValid = true;
                    } else {
                        batteryValid = false;
                    }
                } else {
                    batteryValid = false;
                }

            } else {
                BatteryManager mBatteryManager = ContextCompat.getSystemService(getContext(), BatteryManager.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // BatteryManager reports microamperes, which the division by 1000 turns into
                    // milliamperes. Integer.MIN_VALUE becomes -1.
                    int value = mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);

                    if (value == Integer.MIN_VALUE)
                        batteryCurrent = -1L;
                    else
                        batteryCurrent = (long) (value / 1000);
                    batteryValid = true;
                } else {
                    batteryValid = false;
                }
            }
            if (showBatteryCurrent)
                statusParts.put(labelIndexes[9], labelPrefixes[9] + batteryCurrent + labelPostfixes[9]);
        }

        if (showStorage || enabledItems[10]) {
            updateStorage();
            if (showStorage)

                statusParts.put(labelIndexes[12], labelPrefixes[12] + (showInternalSd ? dataFreeGb + "|" : "") + sdFreeGb + (showSecondSd ? ("|" + secondSdFreeGb) : "") + labelPostfixes[12]);
        }

        if (showIoRate || currentMode == 10 || forceRefresh || enabledItems[11]) {
            updateDiskStats();
            if (showIoRate)
                statusParts.put(labelIndexes[13], labelPrefixes[13] +
                        (ioRate >= 0 ? ioRate + labelPostfixes[13] : "not supported"));
        }

        if (showSensorTemp) {
            if (!useFahrenheit) {
                statusParts.put(labelIndexes[14], labelPrefixes[14] + sensorTemp + (labelPostfixes[14].equals("true") ? "°C" : ""));
            } else {
                statusParts.put(labelIndexes[14], labelPrefixes[14] + (sensorTemp * 9 / 5 + 32) + (labelPostfixes[14].equals("true") ? "°F" : ""));
            }
        }

        if (showNetworkType) {
            statusParts.put(labelIndexes[18], labelPrefixes[18] + AppUtils.getConnectionName(getContext(), simpleNetType) + labelPostfixes[18]);
        }

        for (int i = 0; i < 3; i++) {
            if (customSlotEnabled[i])
                statusParts.put(labelIndexes[15 + i], labelPrefixes[15 + i] + readCustomOutput(i) + labelPostfixes[15 + i]);
        }

        // The process row uses the fixed key 19 rather than labelIndexes, so it sorts after the
        // other labels when those keys are lower. Its text starts with a newline.
        limitReached = showProcess && (getValue(0, -1)) >= thresholdValue;

        if (limitReached) {
            updateTopOutput();
            statusParts.put(19, topOutput);
        }

        List<Integer> indexes = new ArrayList<>(labelCount);
        List<String> temp = new ArrayList<>(labelCount);
        int totalWidth = 0;

        for (Map.Entry<Integer, String> item : statusParts.entrySet()) {
            String word;
            // Pads each label to labelMaxWidth, doubling the width until the text fits. For
            // example, width 6 and a 13-character label give 24 characters. Without padding, each
            // label just gets a trailing space.
            if (padLabels) {
                int width = item.getValue().length();
                int desiredWidth = labelMaxWidth;
                while (width > desiredWidth)
                    desiredWidth *= 2;
                word = String.format("%-" + desiredWidth + "s", item.getValue());
            } else {
                word = item.getValue() + " ";
            }
            // The label at the last display position adds nothing to totalWidth, so it does not
            // affect where lines break.
            totalWidth += item.getKey() != (labelCount - 1) ? word.length() : 0;
            temp.add(word);
            indexes.add(labelOrder.get(item.getKey()));
        }
        SpannableStringBuilder sb = new SpannableStringBuilder();

        // The process row is left out of line-break planning because its own text starts with a
        // newline.
        int breakPoint = temp.size();
        if (limitReached)
            breakPoint--;

        // Breaks are placed so the labels form about `columns` lines of equal character width.
        // With columns 3 and totalWidth 60, splitWidth is 20, and breaks follow the labels where
        // the running width first exceeds 18 and then 38. When columns is at least the label
        // count, splitWidth is 0 and every planned label gets its own line.
        float splitWidth = columns >= breakPoint ? 0 : ((float) totalWidth) / columns;
        int columnNumber = 1;
        int currentTotalWidth = 0;
        for (int i = 0; i < temp.size(); i++) {
            int labelLength = temp.get(i).length();
            sb.append(temp.get(i));

            // The label id chooses the theme colour, and unitIds maps that id to the metric index
            // used for the usage tint.
            sb.setSpan(new ForegroundColorSpan(colorFor(indexes.get(i), unitIds[indexes.get(i)])), (sb.length() - labelLength), sb.length(), 0);
            currentTotalWidth += labelLength;

            if (firstFrame && i < breakPoint - 1) {
                if (currentTotalWidth > (splitWidth * columnNumber) - 2) {
                    lineBreaks[i] = true;
                    columnNumber++;
                } else {
                    lineBreaks[i] = false;
                }
            }
            sb.append(lineBreaks[i] ? "\n" : "");
        }

        firstFrame = false;

        if (forceRefresh)
            logSample();

        return sb;
    }

    public void setListener(CpuText.OnUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Reads the saved order as label ids listed by display position, and loads each label's prefix
     * and postfix from preferences, with the interface defaults as fallbacks. labelIndexes is then
     * filled as the inverse of that order. With the default order, labelIndexes[3] = 0, [7] = 1
     * and [0] = 2. A repeated id resolves to its first position, and an id missing from the order
     * gets -1.
     */
    public void loadLabelOrder() {
        labelOrder.clear();
        SharedPreferences cpuoverlayPrefs = App.cpuoverlayPrefs();
        String[] savedOrder = cpuoverlayPrefs.getString("labelsOrder", "3 7 0 1 2 8 6 4 5 10 11 9 12 13 14 15 16 17 18 19").split(" ");
        // A saved order with the wrong count is replaced by the default and written back, so the
        // index lookups below always see labelCount entries.
        if (savedOrder.length != labelCount) {
            savedOrder = "3 7 0 1 2 8 6 4 5 10 11 9 12 13 14 15 16 17 18 19".split(" ");
            cpuoverlayPrefs.edit().putString("labelsOrder", "3 7 0 1 2 8 6 4 5 10 11 9 12 13 14 15 16 17 18 19").commit();
        }
        for (int i = 0; i < labelCount; i++) {
            labelOrder.add(Integer.parseInt(savedOrder[i]));
            labelPrefixes[i] = cpuoverlayPrefs.getString("prefix" + i, labels[i]);
            labelPostfixes[i] = cpuoverlayPrefs.getString("postfix" + i, units[i]);
        }
        for (int i = 0; i < labelCount; i++) {
            labelIndexes[i] = labelOrder.indexOf(i);
        }
    }

    /**
     * Always cancels the previous periodic task through shutdown and schedules a new one with the
     * current refreshMs. With justColors it also clears the history, reloads the label order, and
     * rebuilds plate and gradient bitmaps from the current theme. It starts the audio thread when
     * gauge 12 or mode 11 needs it, and interrupts it otherwise.
     */
    public void reloadSettings(boolean justColors) {
        if (executor != null)
            executor.shutdown();
        if (justColors) {
            history = new LinkedList<>();

            loadLabelOrder();
            ColorScheme theme = ThemeManager.getCurrentTheme();


            showGrid = theme.showHorSeparators;
            historyBarWidth = theme.barWidth;
            historyGap = theme.barGap ? 1 : 0;
            barWidth = theme.gaugePlateWidth;
            barHeight = theme.gaugePlateHeight;
            // A 1-pixel gap between split bars appears only once bars are at least 8 pixels wide.
            barInset = barWidth >= 8 ? 1 : 0;

            backColor = theme.backColor;

            barBitmaps = new Bitmap[enabledItems.length];

            // Draws one plate per gauge, filled with the plate colour. An icon is chosen by plate
            // size, for example width 20 and height 16 give "l" at scale 2. The icon is tinted
            // black or white for contrast and centred; a larger icon gets negative offsets and is
            // clipped. The decoded icon is dropped, and only the plate with the icon drawn on it
            // is kept.
            if (barHeight > 0) {
                for (int i = 0; i < 13; i++) {
                    int multiplier = wideFirstBar && i == 0 ? 2 : 1;
                    Bitmap bmp = Bitmap.createBitmap(barWidth * multiplier, barHeight, Bitmap.Config.ARGB_8888);
                    android.graphics.Canvas canvas = new android.graphics.Canvas(bmp);

                    int backgroundColor = theme.globalPlatesColor ? theme.plateColor : theme.plateColors[i];

                    canvas.drawColor(backgroundColor);

                    String resName = null;
                    int resScale = 1;
                    if (bmp.getWidth() >= 24 && barHeight >= 16) {
                        resName = "m";
                        resScale = 2;
                    } else if (bmp.getWidth() >= 14 && barHeight >= 14) {
                        resName = "l";
                        resScale = 2;
                    } else if (bmp.getWidth() >= 12 && barHeight >= 8) {
                        resName = "m";
                        resScale = 1;
                    } else if (bmp.getWidth() >= 7 && barHeight >= 7) {
                        resName = "l";
                        resScale = 1;
                    }

                    if (resName != null) {
                        barBitmaps[i] = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(resName + (i + 1), "drawable", getContext().getPackageName()));
                        if (resScale > 1)
                            barBitmaps[i] = Bitmap.createScaledBitmap(barBitmaps[i], barBitmaps[i].getWidth() * resScale, barBitmaps[i].getHeight() * resScale, false);
                        // black icon on light backgrounds, white icon on dark ones
                        int y = (Color.red(backgroundColor) * 299) + (Color.green(backgroundColor) * 587) + (Color.blue(backgroundColor) * 114);
                        int textColor;
                        if (y > 127500) {
                            textColor = Color.BLACK;
                        } else {
                            textColor = Color.WHITE;
                        }
                        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                        Paint p = new Paint();
                        p.setColorFilter(colorFilter);
                        int offsetX = (bmp.getWidth() - barBitmaps[i].getWidth()) / 2;
                        int offsetY = (bmp.getHeight() - barBitmaps[i].getHeight()) / 2;

                        canvas.drawBitmap(barBitmaps[i], offsetX, offsetY, p);
                    }
                    barBitmaps[i] = bmp;
                }
            }

            // barBitmapA is the gradient as built. barBitmapB is a vertically flipped copy, so
            // bars cropped from its bottom begin with the last theme colour instead of the first.
            if (theme.simpleGradient) {
                barBitmap = createGradientBitmap(new int[]{theme.barColors[0], theme.barColors[2]});
            } else {
                barBitmap = createGradientBitmap(theme.barColors);
            }
            barBitmapA = barBitmap;

            Matrix flip = new Matrix();
            flip.preScale(1.0f, -1.0f);
            barBitmapB = Bitmap.createBitmap(barBitmap, 0, 0, barBitmap.getWidth(), barBitmap.getHeight(), flip, false);

            // The stored value is subtracted from 255, so the default 100 gives alpha 155 on the
            // background colour.
            backAlpha = 255 - App.cpuoverlayPrefs().getInt("backAlpha", 100);
            int red = Color.red(backColor);
            int green = Color.green(backColor);
            int blue = Color.blue(backColor);
            backColor = Color.argb(backAlpha, red, green, blue);
        }
        if (enabledItems[12] || currentMode == 11) {
            if (audioThread == null || !audioThread.isAlive()) {
                audioThread = new Thread(audioTask);
                audioThread.start();
            }
        } else {
            if (audioThread != null && audioThread.isAlive())
                audioThread.interrupt();
        }
        executor = new ScheduledThreadPoolExecutor(1);
        // Each run notifies the listener, works out whether the overlay should be dimmed, and
        // builds the text on the executor thread. It then posts the UI update to the handler. The
        // fixed delay counts from the end of one run to the start of the next, so slow reads
        // stretch the period.
        executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onUpdate();

                // Mode 1 dims while a listed process is in the foreground, mode 2 dims while none
                // is, and hideOverlay always dims. Dimming sets the alpha to 0.05 rather than
                // hiding the view.
                if (exclusionMode != 0) {
                    ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
                    boolean hide;
                    int hideValue = 0;
                    if (exclusionMode != 0) {
                        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
                        boolean found = false;
                        for (int i = 0; i < processes.size(); i++) {
                            if (processes.get(i).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && App.blacklistPrefs().contains(processes.get(i).processName)) {
                                found = true;
                                break;
                            }
                        }
                        // mode 1 hides while a listed app is in front, mode 2 while none is
                        if (exclusionMode == 1)
                            hideValue = found ? 1 : 0;
                        else if (exclusionMode == 2)
                            hideValue = found ? 0 : 1;
                    }

                    hide = hideValue != 0 || hideOverlay;

                    overlayHidden = hide;
                } else {
                    overlayHidden = hideOverlay;
                }

                final Spannable statusParts = buildStatusText();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!stopped) {
                            if (overlayHidden) {
                                if (getAlpha() > .05f)
                                    setAlpha(.05f);
                            } else {
                                if (getAlpha() < 1f)
                                    setAlpha(1);
                            }
                            // Sets the height to fit the new text, then draws the graph only after
                            // the next global layout. This way the background bitmap is built for
                            // the new size, and the listener removes itself after one call.
                            if (showProcess) {
                                setText(statusParts);

                                int height = LinearLayout.LayoutParams.WRAP_CONTENT;
                                if (getLayout() != null)
                                    height = getLayout().getHeight() + getPaddingTop() + getPaddingBottom();

                                LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(getWidth(), height);
                                setLayoutParams(parms);
                                final ViewTreeObserver viewTreeObserver = getViewTreeObserver();
                                getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        viewTreeObserver.removeGlobalOnLayoutListener(this);
                                        drawGraph(CpuText.this, false);
                                    }
                                });

                            } else {
                                setText(statusParts);
                                drawGraph(CpuText.this, false);
                            }
                        }
                    }
                });
            }
        }, 500, refreshMs, TimeUnit.MILLISECONDS);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Closes the root shell and interrupts the audio thread; the periodic executor is not shut
     * down here.
     */
    public void stopSampling() {
        shellSession.close();
        if (audioThread != null && audioThread.isAlive())
            audioThread.interrupt();
    }

    /**
     * Called at the start of every scheduled tick, on the executor thread.
     */
    public interface OnUpdateListener {
        void onUpdate();
    }

    /**
     * Static scratch storage shared by every instance. The audio thread writes waveLevel and
     * fftBuffer, and drawGraph on the handler thread reads them and keeps its band layout and
     * per-band sums in the other fields.
     */
    private static class FftState {

        public static int level;
        public static int bins;
        public static int waveLevel;
        public static byte[] fftBuffer;
        public static int[] bandOffsets;
        public static float bandScale;
        public static float bandAccum;
        public static int re;
        public static int im;
        public static int bandValue;
        public static int bandCount;
        public static int bandIndex;
    }
}
