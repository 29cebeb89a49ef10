package ds.cpuoverlay.ui;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TabPageIndicator;

import ds.cooltool.R;
import ds.cpuoverlay.App;
import ds.cpuoverlay.OnSettingsChangedListener;
import ds.cpuoverlay.OverlayConstants;
import ds.cpuoverlay.battery.BatteryInfo;
import ds.cpuoverlay.devtools.LoadAverageService;
import ds.cpuoverlay.model.BlacklistAdapter;
import ds.cpuoverlay.model.LogDatabaseHelper;
import ds.cpuoverlay.model.Theme;
import ds.cpuoverlay.model.ThemeStore;
import ds.cpuoverlay.settings.BackupUploader;
import ds.cpuoverlay.settings.PresetManager;
import ds.cpuoverlay.ui.widget.ChartTypeDialog;
import ds.cpuoverlay.ui.widget.ColorSpotView;
import ds.cpuoverlay.ui.widget.Joystick;
import ds.cpuoverlay.util.OverlayUtils;
import ds.cpuoverlay.xposed.XposedManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Settings screen for the overlay service: binds every settings widget to a preference key, writes
 * all of them back together in saveSettings, and broadcasts the change to a running service.
 */
public class MagicCPUActivity extends FragmentActivity implements
		OnItemSelectedListener, OnCheckedChangeListener,
		OnSettingsChangedListener {

	// views
	private SeekBar sizeSeek;
	private Spinner rowsSpinner;
	private Spinner logIntervalSpinner;
	private Spinner fontSpinner;
	private SeekBar textAlphaSeek;
	private SeekBar backAlphaSeek;
	private SeekBar widthSeek;
	private SeekBar graphAlphaSeek;
	private SeekBar gaugeAlphaSeek;
	private SeekBar heightSeek;
	private EditText bandwidthEdit;
	private EditText battCapacityEdit;
	private EditText ioSpeedEdit;
	private Joystick joystick;

	// theme views:
	ColorSpotView[] colorSpotsBar0;
	ColorSpotView[] colorSpotsPlate;
	ColorSpotView[] colorSpotsBar;
	ColorSpotView textColorSpot;
	ColorSpotView backColorSpot;
	ColorSpotView plateColorSpot;

	private final Handler handler = new Handler();
	private final TextWatcher textWatcher = new SettingsTextWatcher(this);
	private SeekBar.OnSeekBarChangeListener seekBarListener = new SettingsSeekListener(
			this);

	SharedPreferences prefs;

	private PageIndicator mIndicator;

	private Spinner backDrawSpinner;
	private Spinner interfaceSpinner;
	private Spinner longtapSpinner;
	private Spinner delaySpinner;

	private CheckBox kbpsCheck;
	private CheckBox autoResizeCheck;
	private CheckBox cpuPlateCheck;
	private CheckBox freqPlateCheck;
	private CheckBox ramPlateCheck;
	private CheckBox wifiPlateCheck;
	private CheckBox netPlateCheck;
	private CheckBox simpleNetworkTypeCheck;
	private CheckBox battPlateCheck;
	private CheckBox tempPlateCheck;
	private CheckBox currentPlateCheck;
	private CheckBox storagePlateCheck;
	private CheckBox gpsPlateCheck;

	private CheckBox xposedStatusBarInjectCheck;
	private CheckBox xposedHideNotificationCheck;

	private CheckBox audioPlateCheck;

	private Button chartButton;
	private CheckBox statsCheck;
	private CheckBox colorizeCheck;
	private CheckBox cellCheck;
	private CheckBox cellPlateCheck;
	CheckBox currCheck;
	private CheckBox tabulationCheck;
	private CheckBox separateNetworkCheck;
	private CheckBox fahrenheitsCheck;
	private CheckBox multicoreCheck;
	private CheckBox forceEstimatedCurrentCheck;
	private CheckBox ambientTempCheck;
	private CheckBox netTypeCheck;

	private SeekBar tabulationSeek;
	boolean settingsReady = false;

	Map pages = new TreeMap();
	ViewPager pager;
	PageAdapter pagerAdapter;

	private CheckBox dndCheck;
	private CheckBox gpsCheck;
	private CheckBox hideFullscreenCheck;
	private CheckBox notificationCheck;
	private CheckBox autostartCheck;
	private CheckBox snapCheck;
	private Spinner overlayTypeSpinner;
	private CheckBox autoBandwidthCheck;
	private CheckBox internalSdCheck;
	private EditText secondSdPathEdit;
	private CheckBox externalSdCheck;
	private CheckBox devToolsCheck;
	private CheckBox altRamModeCheck;

	private Button resetTrafficButton;

	private CheckBox sdcardCheck;
	private CheckBox ioCheck;
	private CheckBox ioPlateCheck;

	private CheckBox keepInMemoryCheck;
	private SeekBar heavyProcessThresholdSeek;

	private CheckBox customLabelCheck;
	private CheckBox customLabelCheck2;
	private CheckBox customLabelCheck3;
	private CheckBox showCpuCheck;
	private CheckBox showFreqCheck;
	private CheckBox showMemCheck;
	private CheckBox showBattCheck;
	private CheckBox showTimeCheck;
	private CheckBox showWifiCheck;
	private CheckBox showProcessCheck;
	private CheckBox showTempCheck;
	private CheckBox showNetCheck;

	// theming
	CheckBox globalTextColorCheck;
	CheckBox globalPlateColorCheck;
	CheckBox horDividersCheck;
	CheckBox barGapCheck;
	CheckBox simpleGradientCheck;

	SeekBar plateWidthSeek;
	SeekBar plateHeightSeek;
	SeekBar barWidthSeek;
	TextView widthText;

	ListView blacklistView;

	private String versionName = "";
	private Spinner presetsSpinner;
	private Spinner xposedStatusBarPositionSpinner;
	private Spinner exclusionModesSpinner;
	Spinner themeSpinner;
	private Button modifyThemeButton;

	BlacklistAdapter blacklistAdapter;

	ListView menuList;
	private ActionBarDrawerToggle drawerToggle;

	// the service toggle in the options menu stays disabled while this is set
	boolean serviceToggleLocked = true;

	public MagicCPUActivity() {
		new StartupHelper(this);
		com.google.firebase.a.a.a();
	}

	@Override
	protected void onResume() {
		super.onResume();
		App.activityState = true;
	}

	@Override
	protected void onPause() {
		App.activityState = false;
		super.onPause();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (drawerToggle != null)
			drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.b();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		com.google.android.gms.ads.c.a(this,
				"ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

		App.prefs().edit().commit();

		setContentView(R.layout.main);
		menuList = (ListView) findViewById(R.id.menuList);

		// Page keys are fixed integers in a TreeMap, so values() come out in key order. The
		// blacklist page (key 6) is absent on API 23 and up, so map keys are not adapter positions
		// after index 5.
		settingsReady = false;
		pages.put(0, getLayoutInflater().inflate(R.layout.page_main, null));
		pages.put(1, getLayoutInflater().inflate(R.layout.page_labels, null));
		pages.put(2, getLayoutInflater().inflate(R.layout.page_gauges, null));
		pages.put(3, getLayoutInflater().inflate(R.layout.page_theming, null));
		pages.put(4, getLayoutInflater().inflate(R.layout.page_sliders, null));
		pages.put(5, getLayoutInflater().inflate(R.layout.page_advanced, null));
		// Only below API 23 is the blacklist page added; every access to pages.get(6) must
		// tolerate a null view.
		if (Build.VERSION.SDK_INT < 23) {
			pages.put(6,
					getLayoutInflater().inflate(R.layout.page_blacklist, null));
		}
		pages.put(7, getLayoutInflater().inflate(R.layout.page_xposed, null));
		View logView = getLayoutInflater().inflate(R.layout.page_log, null);
		logView.setTag("log");
		pages.put(8, logView);

		pagerAdapter = new PageAdapter(this, new ArrayList(pages.values()));

		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);

		mIndicator = (TabPageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(pager);
		mIndicator.setOnPageChangeListener(new PageChangeListener(this));
		pager.setCurrentItem(App.currPage);
		
		if (menuList != null) {
			DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
			if (drawerLayout != null) {
				if (Build.VERSION.SDK_INT >= 11) {
					drawerToggle = new DrawerToggle(this, drawerLayout);
					drawerLayout.a(drawerToggle);
					getActionBar().setDisplayHomeAsUpEnabled(true);
					getActionBar().setHomeButtonEnabled(true);
				}
			}

			List<String> viewNames = new ArrayList<String>(
					Arrays.asList(getResources().getStringArray(R.array.titles)));
			// The titles array has one entry per possible page. When the blacklist page was
			// skipped, entry 6 is dropped so the drawer rows line up with the pager pages, e.g. 9
			// titles versus 8 pages.
			if (pages.size() != viewNames.size()) {
				viewNames.remove(6); 
			} 
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					R.layout.row_mainmenu, viewNames);

			menuList.setAdapter(adapter);
			// Drawer selection follows the pager position, which was restored from App.currPage
			// just above.
			menuList.setItemChecked(pager.getCurrentItem(), true);

			menuList.setOnItemClickListener(new DrawerItemClickListener(this,
					drawerLayout));
		}

		joystick = (Joystick) ((View) pages.get(0))
				.findViewById(R.id.joystick1);
		presetsSpinner = (Spinner) ((View) pages.get(0))
				.findViewById(R.id.presetsSpinner);
		delaySpinner = (Spinner) ((View) pages.get(0))
				.findViewById(R.id.delaySpinner);
		longtapSpinner = (Spinner) ((View) pages.get(0))
				.findViewById(R.id.longtapSpinner);
		backDrawSpinner = (Spinner) ((View) pages.get(0))
				.findViewById(R.id.backDrawSpinner);
		interfaceSpinner = (Spinner) ((View) pages.get(0))
				.findViewById(R.id.interfaceSpinner);
		rowsSpinner = (Spinner) ((View) pages.get(0))
				.findViewById(R.id.rowsSpinner);
		fontSpinner = (Spinner) ((View) pages.get(0))
				.findViewById(R.id.fontSpinner);
		devToolsCheck = (CheckBox) ((View) pages.get(0))
				.findViewById(R.id.devToolsCheck);

		showCpuCheck = (CheckBox) ((View) pages.get(1))
				.findViewById(R.id.showCpuCheck);
		showNetCheck = (CheckBox) ((View) pages.get(1))
				.findViewById(R.id.showNetCheck);
		showFreqCheck = (CheckBox) ((View) pages.get(1))
				.findViewById(R.id.showFreqCheck);
		showMemCheck = (CheckBox) ((View) pages.get(1))
				.findViewById(R.id.showMemCheck);
		showBattCheck = (CheckBox) ((View) pages.get(1))
				.findViewById(R.id.showBattCheck);
		showTimeCheck = (CheckBox) ((View) pages.get(1))
				.findViewById(R.id.showTimeCheck);
		showWifiCheck = (CheckBox) ((View) pages.get(1))
				.findViewById(R.id.showWifiCheck);
		showProcessCheck = (CheckBox) ((View) pages.get(1))
				.findViewById(R.id.showProcessCheck);
		showTempCheck = (CheckBox) ((View) pages.get(1))
				.findViewById(R.id.showTempCheck);

		cellCheck = (CheckBox) ((View) pages.get(1))
				.findViewById(R.id.cellCheck);
		currCheck = (CheckBox) ((View) pages.get(1))
				.findViewById(R.id.currCheck);
		gpsCheck = (CheckBox) ((View) pages.get(1))
				.findViewById(R.id.gpsCheck);
		sdcardCheck = (CheckBox) ((View) pages.get(1))
				.findViewById(R.id.sdcardCheck);
		ioCheck = (CheckBox) ((View) pages.get(1)).findViewById(R.id.ioCheck);
		customLabelCheck = (CheckBox) ((View) pages.get(1))
				.findViewById(R.id.customLabelCheck);
		customLabelCheck2 = (CheckBox) ((View) pages.get(1))
				.findViewById(R.id.customLabelCheck2);
		customLabelCheck3 = (CheckBox) ((View) pages.get(1))
				.findViewById(R.id.customLabelCheck3);
		ambientTempCheck = (CheckBox) ((View) pages.get(1))
				.findViewById(R.id.ambientTempCheck);
		kbpsCheck = (CheckBox) ((View) pages.get(1))
				.findViewById(R.id.kbpsCheck);
		netTypeCheck = (CheckBox) ((View) pages.get(1))
				.findViewById(R.id.netTypeCheck);

		ioPlateCheck = (CheckBox) ((View) pages.get(2))
				.findViewById(R.id.ioPlateCheck);
		cpuPlateCheck = (CheckBox) ((View) pages.get(2))
				.findViewById(R.id.cpuPlateCheck);
		ramPlateCheck = (CheckBox) ((View) pages.get(2))
				.findViewById(R.id.ramPlateCheck);
		freqPlateCheck = (CheckBox) ((View) pages.get(2))
				.findViewById(R.id.freqPlateCheck);
		netPlateCheck = (CheckBox) ((View) pages.get(2))
				.findViewById(R.id.netPlateCheck);
		wifiPlateCheck = (CheckBox) ((View) pages.get(2))
				.findViewById(R.id.wifiPlateCheck);
		battPlateCheck = (CheckBox) ((View) pages.get(2))
				.findViewById(R.id.battPlateCheck);
		tempPlateCheck = (CheckBox) ((View) pages.get(2))
				.findViewById(R.id.tempPlateCheck);
		cellPlateCheck = (CheckBox) ((View) pages.get(2))
				.findViewById(R.id.cellPlateCheck);
		currentPlateCheck = (CheckBox) ((View) pages.get(2))
				.findViewById(R.id.currentPlateCheck);
		gpsPlateCheck = (CheckBox) ((View) pages.get(2))
				.findViewById(R.id.gpsPlateCheck);
		storagePlateCheck = (CheckBox) ((View) pages.get(2))
				.findViewById(R.id.storagePlateCheck);
		audioPlateCheck = (CheckBox) ((View) pages.get(2)).findViewById(R.id.audioPlateCheck);

		sizeSeek = (SeekBar) ((View) pages.get(4)).findViewById(R.id.sizeSeek);
		textAlphaSeek = (SeekBar) ((View) pages.get(4))
				.findViewById(R.id.textAlphaSeek);
		backAlphaSeek = (SeekBar) ((View) pages.get(4))
				.findViewById(R.id.backAlphaSeek);
		gaugeAlphaSeek = (SeekBar) ((View) pages.get(4))
				.findViewById(R.id.gaugeAlphaSeek);
		widthSeek = (SeekBar) ((View) pages.get(4)).findViewById(R.id.widthSeek);
		heightSeek = (SeekBar) ((View) pages.get(4))
				.findViewById(R.id.heightSeek);
		graphAlphaSeek = (SeekBar) ((View) pages.get(4))
				.findViewById(R.id.graphAlphaSeek);
		heavyProcessThresholdSeek = (SeekBar) ((View) pages.get(4))
				.findViewById(R.id.heavyProcessThresholdSeek);
		widthText = (TextView) ((View) pages.get(4))
				.findViewById(R.id.widthText);
		tabulationSeek = (SeekBar) ((View) pages.get(4))
				.findViewById(R.id.tabulationSeek);

		dndCheck = (CheckBox) ((View) pages.get(5)).findViewById(R.id.dndCheck);
		snapCheck = (CheckBox) ((View) pages.get(5)).findViewById(R.id.snapCheck);
		autoBandwidthCheck = (CheckBox) ((View) pages.get(5))
				.findViewById(R.id.autoBandwidthCheck);
		resetTrafficButton = (Button) ((View) pages.get(5))
				.findViewById(R.id.resetTrafficButton);
		autostartCheck = (CheckBox) ((View) pages.get(5))
				.findViewById(R.id.autostartCheck);
		overlayTypeSpinner = (Spinner) ((View) pages.get(5))
				.findViewById(R.id.overlayTypeSpinner);
		tabulationCheck = (CheckBox) ((View) pages.get(5))
				.findViewById(R.id.tabulationCheck);
		internalSdCheck = (CheckBox) ((View) pages.get(5))
				.findViewById(R.id.internalSDCheck);
		externalSdCheck = (CheckBox) ((View) pages.get(5))
				.findViewById(R.id.externalSDCheck);
		forceEstimatedCurrentCheck = (CheckBox) ((View) pages.get(5))
				.findViewById(R.id.forceEstimatedCurrentCheck);
		fahrenheitsCheck = (CheckBox) ((View) pages.get(5))
				.findViewById(R.id.fahrenheitsCheck);
		colorizeCheck = (CheckBox) ((View) pages.get(5))
				.findViewById(R.id.colorizeCheck);
		hideFullscreenCheck = (CheckBox) ((View) pages.get(5))
				.findViewById(R.id.hideFullscreenCheck);
		multicoreCheck = (CheckBox) ((View) pages.get(5))
				.findViewById(R.id.multicoreCheck);
		notificationCheck = (CheckBox) ((View) pages.get(5))
				.findViewById(R.id.notificationCheck);
		keepInMemoryCheck = (CheckBox) ((View) pages.get(5))
				.findViewById(R.id.keepInMemoryCheck);
		bandwidthEdit = (EditText) ((View) pages.get(5))
				.findViewById(R.id.bandwidthEdit);
		ioSpeedEdit = (EditText) ((View) pages.get(5))
				.findViewById(R.id.ioSpeedEdit);
		secondSdPathEdit = (EditText) ((View) pages.get(5))
				.findViewById(R.id.secondSdPathEdit);
		separateNetworkCheck = (CheckBox) ((View) pages.get(5))
				.findViewById(R.id.separateNetworkCheck);
		battCapacityEdit = (EditText) ((View) pages.get(5))
				.findViewById(R.id.battCapacityEdit);
		autoResizeCheck = (CheckBox) ((View) pages.get(5))
				.findViewById(R.id.autoResizeCheck);
		simpleNetworkTypeCheck = (CheckBox) ((View) pages.get(5))
				.findViewById(R.id.simpleNetworkTypeCheck);
		altRamModeCheck = (CheckBox) ((View) pages.get(5)).findViewById(R.id.altRamModeCheck);

		((View) pages.get(5)).findViewById(R.id.donateButton);
		((View) pages.get(5)).findViewById(R.id.backupButton);
		((View) pages.get(5)).findViewById(R.id.restoreButton);
		
		// On API 23 and up pages.get(6) is null and findViewById throws; the catch leaves
		// blacklistView and exclusionModesSpinner null, and every later use checks for that.
		try {
			blacklistView = (ListView) ((View) pages.get(6))
					.findViewById(R.id.listView1);
			exclusionModesSpinner = (Spinner) ((View) pages.get(6))
					.findViewById(R.id.exclusionModesSpinner);
		} catch (Exception ignored) {

		}

		// log
		statsCheck = (CheckBox) ((View) pages.get(8)).findViewById(R.id.statsCheck);
		chartButton = (Button) ((View) pages.get(8))
				.findViewById(R.id.chartButton);
		logIntervalSpinner = (Spinner) ((View) pages.get(8))
				.findViewById(R.id.logIntervalSpinner);

		// xposed
		xposedStatusBarInjectCheck = (CheckBox) ((View) pages.get(7))
				.findViewById(R.id.xposedStatusBarInjectCheck);
		xposedHideNotificationCheck = (CheckBox) ((View) pages.get(7))
				.findViewById(R.id.xposedHideNotificationCheck);

		xposedStatusBarPositionSpinner = (Spinner) ((View) pages.get(7))
				.findViewById(R.id.xposedStatusBarPositionSpinner);

		// theme
		textColorSpot = (ColorSpotView) ((View) pages.get(3))
				.findViewById(R.id.textColorSpot);
		backColorSpot = (ColorSpotView) ((View) pages.get(3))
				.findViewById(R.id.backColorSpot);
		plateColorSpot = (ColorSpotView) ((View) pages.get(3))
				.findViewById(R.id.plateColorSpot);
		plateWidthSeek = (SeekBar) ((View) pages.get(3))
				.findViewById(R.id.plateWidthSeek);
		plateHeightSeek = (SeekBar) ((View) pages.get(3))
				.findViewById(R.id.plateHeightSeek);
		barWidthSeek = (SeekBar) ((View) pages.get(3))
				.findViewById(R.id.barWidthSeek);

		globalTextColorCheck = (CheckBox) ((View) pages.get(3))
				.findViewById(R.id.globalTextColorCheck);
		globalPlateColorCheck = (CheckBox) ((View) pages.get(3))
				.findViewById(R.id.globalPlateColorCheck);
		horDividersCheck = (CheckBox) ((View) pages.get(3))
				.findViewById(R.id.horDividersCheck);
		barGapCheck = (CheckBox) ((View) pages.get(3))
				.findViewById(R.id.barGapCheck);
		simpleGradientCheck = (CheckBox) ((View) pages.get(3))
				.findViewById(R.id.simpleGradientCheck);
		themeSpinner = (Spinner) ((View) pages.get(3))
				.findViewById(R.id.themeSpinner);
		modifyThemeButton = (Button) ((View) pages.get(3))
				.findViewById(R.id.modifyThemeBtn);

		registerForContextMenu(chartButton);

		prefs = App.prefs();

		longtapSpinner.setOnItemSelectedListener(this);
		delaySpinner.setOnItemSelectedListener(this);
		backDrawSpinner.setOnItemSelectedListener(this);
		interfaceSpinner.setOnItemSelectedListener(this);
		rowsSpinner.setOnItemSelectedListener(this);
		logIntervalSpinner.setOnItemSelectedListener(this);
		if (exclusionModesSpinner != null) {
			exclusionModesSpinner.setOnItemSelectedListener(this);
		}
		fontSpinner.setOnItemSelectedListener(this);

		dndCheck.setOnCheckedChangeListener(this);
		snapCheck.setOnCheckedChangeListener(this);
		showCpuCheck.setOnCheckedChangeListener(this);
		showFreqCheck.setOnCheckedChangeListener(this);
		showNetCheck.setOnCheckedChangeListener(this);
		showMemCheck.setOnCheckedChangeListener(this);
		showBattCheck.setOnCheckedChangeListener(this);
		showTimeCheck.setOnCheckedChangeListener(this);
		autostartCheck.setOnCheckedChangeListener(this);
		showWifiCheck.setOnCheckedChangeListener(this);
		showProcessCheck.setOnCheckedChangeListener(this);
		showTempCheck.setOnCheckedChangeListener(this);
		cpuPlateCheck.setOnCheckedChangeListener(this);
		fahrenheitsCheck.setOnCheckedChangeListener(this);
		freqPlateCheck.setOnCheckedChangeListener(this);
		ramPlateCheck.setOnCheckedChangeListener(this);
		wifiPlateCheck.setOnCheckedChangeListener(this);
		netPlateCheck.setOnCheckedChangeListener(this);
		battPlateCheck.setOnCheckedChangeListener(this);
		tempPlateCheck.setOnCheckedChangeListener(this);
		kbpsCheck.setOnCheckedChangeListener(this);
		colorizeCheck.setOnCheckedChangeListener(this);
		cellCheck.setOnCheckedChangeListener(this);
		cellPlateCheck.setOnCheckedChangeListener(this);
		currCheck.setOnCheckedChangeListener(this);
		gpsCheck.setOnCheckedChangeListener(this);
		ioCheck.setOnCheckedChangeListener(this);
		ioPlateCheck.setOnCheckedChangeListener(this);
		customLabelCheck.setOnCheckedChangeListener(this);
		customLabelCheck2.setOnCheckedChangeListener(this);
		customLabelCheck3.setOnCheckedChangeListener(this);
		autoBandwidthCheck.setOnCheckedChangeListener(this);
		hideFullscreenCheck.setOnCheckedChangeListener(this);
		keepInMemoryCheck.setOnCheckedChangeListener(this);
		tabulationCheck.setOnCheckedChangeListener(this);
		multicoreCheck.setOnCheckedChangeListener(this);
		sdcardCheck.setOnCheckedChangeListener(this);
		storagePlateCheck.setOnCheckedChangeListener(this);
		gpsPlateCheck.setOnCheckedChangeListener(this);
		currentPlateCheck.setOnCheckedChangeListener(this);
		audioPlateCheck.setOnCheckedChangeListener(this);
		internalSdCheck.setOnCheckedChangeListener(this);
		externalSdCheck.setOnCheckedChangeListener(this);
		ambientTempCheck.setOnCheckedChangeListener(this);
		separateNetworkCheck.setOnCheckedChangeListener(this);
		netTypeCheck.setOnCheckedChangeListener(this);
		simpleNetworkTypeCheck.setOnCheckedChangeListener(this);
		altRamModeCheck.setOnCheckedChangeListener(this);

		sizeSeek.setOnSeekBarChangeListener(seekBarListener);
		textAlphaSeek.setOnSeekBarChangeListener(seekBarListener);
		backAlphaSeek.setOnSeekBarChangeListener(seekBarListener);
		graphAlphaSeek.setOnSeekBarChangeListener(seekBarListener);
		gaugeAlphaSeek.setOnSeekBarChangeListener(seekBarListener);
		widthSeek.setOnSeekBarChangeListener(seekBarListener);
		heightSeek.setOnSeekBarChangeListener(seekBarListener);
		heavyProcessThresholdSeek.setOnSeekBarChangeListener(seekBarListener);
		tabulationSeek.setOnSeekBarChangeListener(seekBarListener);

		presetsSpinner.setOnItemSelectedListener(new PresetSelectListener(this));
		
		// The first run picks the default from the platform level (on from API 18) and stores it,
		// so loadSettingsFromPrefs later reads a real value rather than its false fallback.
		if (!prefs.contains("notification")) {
			prefs.edit().putBoolean("notification", Build.VERSION.SDK_INT >= 18).commit();
		}
		
		// Below API 16 the alternative RAM mode is hidden and forced off in prefs before loading,
		// so the checkbox loads as unchecked.
		if (Build.VERSION.SDK_INT < 16) {
			altRamModeCheck.setVisibility(View.GONE);
			prefs.edit().putBoolean("altRamMode", false).apply();
		}

		if (Build.VERSION.SDK_INT >= 24) {
			devToolsCheck.setVisibility(View.GONE);
		}

		notificationCheck
				.setOnCheckedChangeListener(new NotificationToggleListener(
						this));

		forceEstimatedCurrentCheck.setOnCheckedChangeListener(new ForceEstimatedListener(this));

		joystick.setOnDriveListener(new JoystickDriveListener(this));
		if (blacklistView != null) {
			blacklistView.setOnItemClickListener(new BlacklistItemClickListener(this));
		}
		statsCheck.setOnCheckedChangeListener(new StatsCheckListener(this));

		autoResizeCheck.setOnCheckedChangeListener(new AutoResizeListener(this));

		resetTrafficButton.setOnClickListener(new ResetTrafficClickListener(this));


		bandwidthEdit.addTextChangedListener(textWatcher);
		ioSpeedEdit.addTextChangedListener(textWatcher);
		battCapacityEdit.addTextChangedListener(textWatcher);
		secondSdPathEdit.addTextChangedListener(textWatcher);
		devToolsCheck.setOnCheckedChangeListener(new DevToolsListener(this));


		SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		Sensor sensor = null;
		// The ambient temperature sensor type exists from API 14. Otherwise it falls back to the
		// older temperature type, and with neither the option is disabled.
		if (Build.VERSION.SDK_INT >= 14) {
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
		}
		if (sensor == null) {
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_TEMPERATURE);
		}
		if (sensor == null) {
			ambientTempCheck.setEnabled(false);
			ambientTempCheck.setText(getString(R.string.not_available));
		}

		
		themeSpinner.setOnItemSelectedListener(new ThemeSelectListener(this));
		
		// Array sizes must match the colorViewN, colorPlateN and colorBarN ids in the layouts and
		// the lengths of Theme.labelColors, plateColors and barColors used in applyThemeToViews
		// and readThemeFromViews. A missing id returns null and the setOnClickListener call
		// throws.
		colorSpotsBar0 = new ColorSpotView[20];
		colorSpotsPlate = new ColorSpotView[13];
		colorSpotsBar = new ColorSpotView[3];

		ColorSpotClickListener colorSpotClickListener = new ColorSpotClickListener(this);
		GlobalColorCheckListener globalColorCheckListener = new GlobalColorCheckListener(this);
		PlateSeekListener plateSeekListener = new PlateSeekListener(this);

        modifyThemeButton.setOnClickListener(new ModifyThemeClickListener(this));

		for (int i = 0; i < 20; ++i) {
			String idName = "colorView" + i;
			int resID = getResources().getIdentifier(idName, "id",
					getPackageName());
			colorSpotsBar0[i] = (ColorSpotView) (((View) pages.get(1)))
					.findViewById(resID);
			colorSpotsBar0[i].setOnClickListener(colorSpotClickListener);
		}

		for (int i = 0; i < 13; ++i) {
			String idName = "colorPlate" + i;
			int resID = getResources().getIdentifier(idName, "id",
					getPackageName());
			colorSpotsPlate[i] = (ColorSpotView) (((View) pages.get(2)))
					.findViewById(resID);
			colorSpotsPlate[i].setTag("themeView");
			colorSpotsPlate[i].setOnClickListener(colorSpotClickListener);

		}

		for (int i = 0; i < 3; ++i) {
			final String idName = "colorBar" + i;
			int resID = getResources().getIdentifier(idName, "id",
					getPackageName());
			colorSpotsBar[i] = (ColorSpotView) (((View) pages.get(3)))
					.findViewById(resID);
			colorSpotsBar[i].setOnClickListener(colorSpotClickListener);

		}

		// From API 21 the audio plate and its color spot (the last plate slot) are hidden.
		// loadSettingsFromPrefs checks this visibility to force the audio plate off.
		if (Build.VERSION.SDK_INT >= 21) {
			audioPlateCheck.setVisibility(View.GONE);
			colorSpotsPlate[colorSpotsPlate.length - 1].setVisibility(View.GONE);
		}

		textColorSpot.setOnClickListener(colorSpotClickListener);
		backColorSpot.setOnClickListener(colorSpotClickListener);
		plateColorSpot.setOnClickListener(colorSpotClickListener);
		globalTextColorCheck
				.setOnCheckedChangeListener(globalColorCheckListener);
		globalPlateColorCheck
				.setOnCheckedChangeListener(globalColorCheckListener);
		horDividersCheck.setOnCheckedChangeListener(globalColorCheckListener);
		barGapCheck.setOnCheckedChangeListener(globalColorCheckListener);
		simpleGradientCheck.setOnCheckedChangeListener(globalColorCheckListener);
		
		plateWidthSeek.setOnSeekBarChangeListener(plateSeekListener);
		plateHeightSeek.setOnSeekBarChangeListener(plateSeekListener);
		barWidthSeek.setOnSeekBarChangeListener(plateSeekListener);

		// The listeners are registered before loading, so loading depends on settingsReady already
		// being false (set above) to avoid saving.
		App.activityState = true;
		loadSettingsFromPrefs();

		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(),
					0).versionName;
		} catch (NameNotFoundException ignored) {
			// If the package's own info cannot be read, a fixed placeholder string is used. It
			// still differs from the stored version, so the about dialog appears.
			versionName = "100500";
		}

		String prevVersionName = App.specialPrefs()
				.getString("version", "0");
		// The about dialog is shown once per version change, including the first run, where the
		// stored default is "0".
		if (!prevVersionName.equals(versionName)) {
			App.specialPrefs().edit()
					.putString("version", versionName).commit();
			showAboutDialog();
		}

		// With no preset stored, the default preset (-1) loads first and its callback finishes the
		// setup. Otherwise postLoadSettings runs directly.
		if (!prefs.contains("preset")) {

			PresetManager.getInstance().loadPreset(this, -1,
					new PresetLoadCallback(this));
		} else {
			postLoadSettings(false);
		}
	}

	/**
	 * Runs after a 100 ms delay, letting queued selection callbacks from the initial setSelection
	 * calls settle first.
	 */
	final void postLoadSettings(final boolean restartService) {
		 handler.postDelayed(new PostLoadRunnable(this, restartService), 100);
	}

	@Override
	public void invalidateOptionsMenu() {
		// Below API 11 there is no super implementation to call, so this is a no-op there.
		if (Build.VERSION.SDK_INT >= 11) {
			super.invalidateOptionsMenu();
		}
	}

	final void loadSettingsFromPrefs() {

		// The settingsReady guard is saved and cleared so that the setChecked, setProgress and
		// setSelection calls below fire listeners without saveSettings writing half-loaded widget
		// state back to prefs. It is restored at the end, so onCreate leaves it false until
		// something else sets it.
		final boolean settingsReady0 = settingsReady;
		settingsReady = false;

		textAlphaSeek.setProgress(prefs.getInt("textAlpha", 0));
		backAlphaSeek.setProgress(prefs.getInt("backAlpha", 200));
		graphAlphaSeek.setProgress(prefs.getInt("graphAlpha", 120));
		gaugeAlphaSeek.setProgress(prefs.getInt("gaugeAlpha", 20));

		heavyProcessThresholdSeek.setProgress(prefs.getInt(
				"heavyProcessThreshold", 0));

		widthSeek.setProgress(prefs.getInt("widthSeek", 4));
		heightSeek.setProgress(prefs.getInt("padding", 3));
		sizeSeek.setProgress(prefs.getInt("size", 3));
		OverlayUtils.setSeekValue(tabulationSeek, prefs.getInt(
				"tabulationSpace", 8));

		dndCheck.setChecked(prefs.getBoolean("dnd", true));
		snapCheck.setChecked(prefs.getBoolean("snap", true));

		showCpuCheck.setChecked(prefs.getBoolean("showCpu", true));
		showFreqCheck.setChecked(prefs.getBoolean("showFreq", false));

		showNetCheck.setChecked(prefs.getBoolean("showNet",
				false));
		showMemCheck.setChecked(prefs.getBoolean("showMem", true));
		showBattCheck.setChecked(prefs.getBoolean("showBatt", true));
		showTimeCheck.setChecked(prefs.getBoolean("showTime", false));
		autostartCheck.setChecked(prefs
				.getBoolean("autostart", true));
		showTempCheck.setChecked(prefs.getBoolean("showTemp", false));
		showWifiCheck.setChecked(prefs.getBoolean("showWifi", false));
		showProcessCheck.setChecked(prefs.getBoolean(
				"showProcess", false));
		sdcardCheck.setChecked(prefs.getBoolean("sdcard", false));
		internalSdCheck.setChecked(prefs
				.getBoolean("internalSDCard", false));
		externalSdCheck.setChecked(prefs.getBoolean("secondSDCard", false));
		forceEstimatedCurrentCheck.setChecked(prefs.getBoolean("forceEstimated", false));

		cpuPlateCheck.setChecked(prefs.getBoolean("cpuPlate",
				false));
		freqPlateCheck.setChecked(prefs.getBoolean("freqPlate",
				true));
		ramPlateCheck.setChecked(prefs.getBoolean("ramPlate",
				false));
		wifiPlateCheck.setChecked(prefs.getBoolean("wifiPlate", true));
		netPlateCheck.setChecked(prefs.getBoolean("netPlate", true));
		battPlateCheck.setChecked(prefs.getBoolean("battPlate", false));
		tempPlateCheck.setChecked(prefs.getBoolean(
				"tempPlate", false));
		ioPlateCheck.setChecked(prefs.getBoolean("ioPlate", false));

		kbpsCheck.setChecked(prefs.getBoolean("showKbps", false));

		autoResizeCheck
				.setChecked(prefs.getBoolean("autoResize", true));

		cellPlateCheck.setChecked(prefs.getBoolean(
				"cellSignalPlate", false));
		cellCheck.setChecked(prefs.getBoolean("cellSignal",
				false));
		gpsCheck.setChecked(prefs.getBoolean("showGps", false));
		ioCheck.setChecked(prefs.getBoolean("showIO", false));
		autoBandwidthCheck.setChecked(prefs.getBoolean("autoBandwidth", false));
		hideFullscreenCheck.setChecked(prefs.getBoolean("fullScreenHide", false));
		tabulationCheck.setChecked(prefs.getBoolean("tabulation", false));
		multicoreCheck.setChecked(prefs.getBoolean("multicore", true));
		currCheck.setChecked(prefs.getBoolean("battCurrent",
				false));
		notificationCheck.setChecked(prefs.getBoolean("notification", false));
		keepInMemoryCheck.setChecked(prefs.getBoolean("keepInMemory", true));
		
		currentPlateCheck.setChecked(prefs.getBoolean("currentPlate",
				false));
		if (audioPlateCheck.getVisibility() == View.VISIBLE) {
			audioPlateCheck.setChecked(prefs.getBoolean("audioPlate", false));
		} else {
			audioPlateCheck.setChecked(false);
		}
		gpsPlateCheck.setChecked(prefs.getBoolean("gpsPlate", false));
		storagePlateCheck.setChecked(prefs.getBoolean("sdPlate", false));

		customLabelCheck.setChecked(prefs.getBoolean(
				"showCustomLabel1", false));
		customLabelCheck2.setChecked(prefs.getBoolean(
				"showCustomLabel2", false));
		customLabelCheck3.setChecked(prefs.getBoolean(
				"showCustomLabel3", false));
		ambientTempCheck.setChecked(prefs.getBoolean("showSensorTemp", false));
		fahrenheitsCheck.setChecked(prefs.getBoolean("fahrenheits",
				false));
		simpleNetworkTypeCheck.setChecked(prefs.getBoolean("simpleNetType", false));
		colorizeCheck.setChecked(prefs.getBoolean("colorize", true));
		separateNetworkCheck.setChecked(prefs.getBoolean(
				"separateNetwork", false));
		netTypeCheck.setChecked(prefs.getBoolean("networkType", false));
		
		altRamModeCheck.setChecked(prefs.getBoolean("altRamMode", false));

		CheckBox toggle = devToolsCheck;
		ActivityManager manager = (ActivityManager) getSystemService(
				ACTIVITY_SERVICE);
		boolean devServiceRunning = false;
		// The dev tools checkbox reflects whether LoadAverageService is currently running, not any
		// stored preference.
		for (ActivityManager.RunningServiceInfo service :
				manager.getRunningServices(Integer.MAX_VALUE)) {
			if (LoadAverageService.class.getName().equals(
					service.service.getClassName())) {
				devServiceRunning = true;
				break;
			}
		}
		toggle.setChecked(devServiceRunning);

		// With no current reader, only the estimated current is available, so the force option is
		// hidden. When a reader exists, the battery capacity layout appears only when estimation
		// is forced.
		if (BatteryInfo.getCurrentReader() == null) {
			forceEstimatedCurrentCheck.setVisibility(View.GONE);
			currCheck.setText(R.string.battery_ma_estimated);
		} else {
			View batteryLayout = ((View) pages.get(5)).findViewById(
					R.id.batteryLayout);
			if (forceEstimatedCurrentCheck.isChecked()) {
				batteryLayout.setVisibility(View.VISIBLE);
				currCheck.setText(R.string.battery_ma_estimated);
			} else {
				batteryLayout.setVisibility(View.GONE);
				currCheck.setText(R.string.battery_ma);
			}
		}

		// Migration: the old boolean key becomes overlayMode (true gives 1, false gives 0) and is
		// removed, so it runs only once.
		if (prefs.contains("hackICS")) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("overlayMode",
					prefs.getBoolean("hackICS", false) ? 1 : 0);
			editor.remove("hackICS");
			editor.commit();
		}
		// The default mode is 1 from API 11, else 0. The listener is attached after setSelection
		// so the initial selection is not handled as a user change.
		overlayTypeSpinner.setSelection(prefs.getInt("overlayMode",
				Build.VERSION.SDK_INT >= 11 ? 1 : 0));
		overlayTypeSpinner.setOnItemSelectedListener(new OverlayTypeSelectListener(this));

		updateDndAvailability(overlayTypeSpinner.getSelectedItemPosition());


		TextView xposedStatusText = (TextView) (((View) pages.get(7)))
				.findViewById(R.id.xposedStatusText);

		ViewGroup xposedControlPanel = (ViewGroup) (((View) pages.get(7)))
				.findViewById(R.id.xposedControls);
		// The xposed controls and their listeners are set up only when the framework reports
		// enabled. Otherwise the listeners stay unset and the panel is hidden.
		if (XposedManager.isXposedEnabled()) {
			xposedStatusText.setText(R.string.xposed_ready);
			xposedControlPanel.setVisibility(View.VISIBLE);

			xposedStatusBarInjectCheck.setChecked(prefs.getBoolean(
					"xposedSBInject", false));
			xposedStatusBarInjectCheck
					.setOnCheckedChangeListener(new XposedStatusBarListener(this));

			xposedHideNotificationCheck.setChecked(App.specialPrefs().getBoolean("blockNotification", false));
			xposedHideNotificationCheck.setOnCheckedChangeListener(new XposedHideNotificationListener(this));

			xposedStatusBarPositionSpinner.setSelection(prefs.getInt(
					"xposedSBPosition", 0));
			xposedStatusBarPositionSpinner
					.setOnItemSelectedListener(new XposedPositionSelectListener(this));

			TextView xposedWarning = (TextView) (((View) pages.get(7))).
					findViewById(R.id.xposedWarning);
			xposedWarning.setVisibility(prefs.getBoolean("xposedShowWarning", true) ?
					View.VISIBLE : View.GONE);
			xposedWarning.setOnClickListener(new XposedWarningClickListener(this));
		} else {
			xposedStatusText.setText(R.string.xposed_not_found);
			xposedControlPanel.setVisibility(View.GONE);
		}

		bandwidthEdit.setText(String.valueOf(prefs.getInt("netBandwidth", 50)));
		ioSpeedEdit.setText(String.valueOf(prefs.getInt("ioMaxSpeed", 2000)));
		battCapacityEdit.setText(String.valueOf(prefs.getInt(
				"battCapacity", 1500)));

		secondSdPathEdit.setText(prefs.getString("secondSDPath2",
						"sdcard/external_sd"));
		longtapSpinner.setSelection(prefs.getInt("longtapAction3", 0));
		
		// A stored index past the adapter's end is reset to 0 and committed before selecting, so
		// setSelection never gets an out-of-range position.
		if (prefs.getInt("backDraw", 0) >= backDrawSpinner.getAdapter()
				.getCount()) {
			prefs.edit().putInt("backDraw", 0).commit();
		}
		backDrawSpinner.setSelection(prefs.getInt("backDraw", 0));
		rowsSpinner.setSelection(prefs.getInt("numOfRows",
				1));
		interfaceSpinner.setSelection(prefs.getInt(
				"interface", 0));
		delaySpinner.setSelection(prefs.getInt("delayPos", 2));
		logIntervalSpinner.setSelection(prefs.getInt("logInterval", 4));

		themeSpinner.setSelection(prefs.getInt("themePos", 0));

		presetsSpinner.setSelection(prefs.getInt("preset", 0));
		if (exclusionModesSpinner != null) {
			exclusionModesSpinner.setSelection(prefs.getInt(
					"exclusionMode", 0));
		}
		
		fontSpinner.setSelection(prefs.getInt("font", 0));

		String desc = autoResizeCheck.isChecked() ? getResources().getString(
				R.string.additional_width_) : getResources().getString(
				R.string.width_);
		widthText.setText(desc);
		
		// The blacklist loads only when an exclusion mode other than 0 is active and the page
		// exists.
		if (exclusionModesSpinner != null &&
				exclusionModesSpinner.getSelectedItemPosition() != 0) {
			loadBlacklist();
		}

		statsCheck.setChecked(prefs.getBoolean("debug", false));

		// The theme store is reloaded before applyThemeToViews so the views show the stored
		// current theme.
		ThemeStore.reload();
		applyThemeToViews();

		settingsReady = settingsReady0;
	}

	private void updateDndAvailability(int selectedOverlayMode) {
		// Overlay mode 1 disables the dnd option; any other mode enables it.
		if (selectedOverlayMode == 1) {
			dndCheck.setEnabled(false);
		} else {
			dndCheck.setEnabled(true);
		}
	}

	final void applyThemeToViews() {
		// Same guard as in loadSettingsFromPrefs: pushing theme values into the checkboxes and
		// seekbars must not trigger a save while only some views are updated.
		final boolean settingsReady0 = settingsReady;
		settingsReady = false;

		Theme currTheme = ThemeStore.getCurrent();
		new StringBuilder("theme id=").append(currTheme.id);

		((View) pages.get(3)).findViewById(R.id.themeContent).setVisibility(
				currTheme.id == 7 ? View.VISIBLE : View.GONE);
		((View) pages.get(3)).findViewById(R.id.emptyFrame).setVisibility(
				currTheme.id != 7 ? View.VISIBLE : View.GONE);

		// With a simple gradient, the middle bar color spot and its label are hidden. Its value is
		// still read back by readThemeFromViews.
		colorSpotsBar[1].setVisibility(!currTheme.simpleGradient ? View.VISIBLE : View.GONE);
		((View) pages.get(3)).findViewById(R.id.midColorText).setVisibility(
				!currTheme.simpleGradient ? View.VISIBLE : View.GONE);

		for (int i = 0; i < 20; ++i) {
			colorSpotsBar0[i].setColor(currTheme.labelColors[i]);
		}

		for (int i = 0; i < 13; ++i) {
			colorSpotsPlate[i].setColor(currTheme.plateColors[i]);
		}

		for (int i = 0; i < 3; ++i) {
			colorSpotsBar[i].setColor(currTheme.barColors[i]);
		}

		textColorSpot.setColor(currTheme.textColor);
		backColorSpot.setColor(currTheme.backColor);
		plateColorSpot.setColor(currTheme.plateColor);

		globalTextColorCheck.setChecked(currTheme.globalTextColor);
		globalPlateColorCheck.setChecked(currTheme.globalPlateColor);
		horDividersCheck.setChecked(currTheme.horDividers);
		simpleGradientCheck.setChecked(currTheme.simpleGradient);
		barGapCheck.setChecked(currTheme.barGap);

		OverlayUtils.setSeekValue(plateWidthSeek, currTheme.plateWidth);
		OverlayUtils.setSeekValue(plateHeightSeek, currTheme.plateHeight);
		OverlayUtils.setSeekValue(barWidthSeek, currTheme.barWidth);

		settingsReady = settingsReady0;
	}

	final void selectTheme(int position) {
		// Reselecting the current position does nothing, so spinner setup callbacks do not restart
		// the service.
		if (position != prefs.getInt("themePos", 0)) {
			prefs.edit().putInt("themePos", position).commit();
			ThemeStore.selectTheme(position);
			applyThemeToViews();
			OverlayUtils.restartService(getApplicationContext());
		}
	}

	final void showColorPicker(int color, ColorPickerListener listener) {
		ColorPickerDialog dialog = new ColorPickerDialog(this, color);
		dialog.setListener(listener);
		dialog.show();
	}

	/**
	 * Mirror of applyThemeToViews: it copies every theme control back into the given Theme, using
	 * the same loop bounds as the spot arrays.
	 */
	final void readThemeFromViews(Theme theme) {
		for (int i = 0; i < 20; ++i) {
			theme.labelColors[i] = colorSpotsBar0[i].getColor();
		}

		for (int i = 0; i < 13; ++i) {
			theme.plateColors[i] = colorSpotsPlate[i].getColor();
		}

		for (int i = 0; i < 3; ++i) {
			theme.barColors[i] = colorSpotsBar[i].getColor();
		}

		theme.textColor = textColorSpot.getColor();
		theme.backColor = backColorSpot.getColor();
		theme.plateColor = plateColorSpot.getColor();

		theme.plateWidth = OverlayUtils.getSeekValue(plateWidthSeek);
		theme.plateHeight = OverlayUtils.getSeekValue(plateHeightSeek);
		theme.barWidth = OverlayUtils.getSeekValue(barWidthSeek);

		theme.barGap = barGapCheck.isChecked();
		theme.horDividers = horDividersCheck.isChecked();
		theme.globalPlateColor = globalPlateColorCheck.isChecked();
		theme.globalTextColor = globalTextColorCheck.isChecked();
		theme.simpleGradient = simpleGradientCheck.isChecked();
	}
	
	public void onStatsButton(View v) {
		startActivity(new Intent(this, LogActivity.class));
	}

	public void onDonateButton(View v) {
		openUrl(OverlayConstants.cooltoolStoreUrls[1]);
	}

	private void openUrl(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		try {
			startActivity(i);
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(),
					R.string.application_not_found, Toast.LENGTH_SHORT).show();
		}
	}

	private void loadBlacklist() {
		if (pages.containsKey(6)) {
			final ProgressBar progress = (ProgressBar) ((View) pages.get(6))
					.findViewById(R.id.empty_progress);
			progress.setVisibility(View.VISIBLE);
			((View) pages.get(6)).findViewById(R.id.empty_text).setVisibility(
					View.GONE);
			// The task gets the progress bar so it can hide it when loading ends. This method is a
			// no-op when the blacklist page is absent.
			new BlacklistLoadTask(this, progress).execute(this);
		}
	}

	public void onBlackListRefresh(View view) {
		// Only called from the blacklist page's button, so exclusionModesSpinner is non-null here.
		// Count is zeroed before reloading so the list shows empty while loading.
		if (exclusionModesSpinner.getSelectedItemPosition() != 0) {
			blacklistAdapter.count = 0;
			blacklistAdapter.notifyDataSetChanged();
			loadBlacklist();
		} else {
			Toast.makeText(this, R.string.activate_exclusion_list_first, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Settings are saved before starting. Without the overlay permission, the system settings
	 * screen opens with request code 1234, and onActivityResult starts the service once permission
	 * is granted.
	 */
	private void toggleService() {
		if (!OverlayUtils.isServiceRunning()) {
			saveSettings();
			if (OverlayUtils.hasOverlayPermission(this)) {
				OverlayUtils.startService(getApplicationContext());
			} else {
				startActivityForResult(new Intent(
						"android.settings.action.MANAGE_OVERLAY_PERMISSION",
						Uri.parse("package:" + getPackageName())), 1234);
			}
		} else {
			OverlayUtils.stopService(getApplicationContext());
		}
		invalidateOptionsMenu();
	}

	public void onBtn2(View v) {
		// The stored preset is applied before finishing, and the back key also goes through here.
		PresetManager.getInstance().applyPreset(prefs.getInt("preset", 0), null);
		finish();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back still reaches super after onBtn2, so default back handling runs after finish().
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBtn2(null);
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onResetSettings(View view) {
		showDialog(2);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Each spinner ignores a selection equal to its stored value (-1 when unset never
		// matches), which filters out callbacks caused by loading.
		if (backDrawSpinner.getId() == parent.getId()) {
			if (position == prefs.getInt("backDraw", -1)) {
				return;
			}
		} else if (delaySpinner.getId() == parent.getId()) {
			if (position == prefs.getInt("delayPos", -1)) {
				return;
			}
		} else if (rowsSpinner.getId() == parent.getId()) {
			if (position == prefs.getInt("numOfRows", -1)) {
				return;
			}
		} else if (interfaceSpinner.getId() == parent.getId()) {
			if (position == prefs.getInt("interface", -1)) {
				return;
			}
		} else if (longtapSpinner.getId() == parent.getId()) {
			if ( position == prefs.getInt("longtapAction3", -1) ) return;
		} else if (logIntervalSpinner.getId() == parent.getId()) {
			if (position == prefs.getInt("logInterval", -1)) {
				return;
			}
		} else if (fontSpinner == parent) {
			if (position == prefs.getInt("font", -1)) {
				return;
			}
		} else if (exclusionModesSpinner != null && exclusionModesSpinner.getId() == parent.getId()) {
			if (position == prefs.getInt("exclusionMode", -1)) {
				return;
			} else if (position != 0) {
				loadBlacklist();
			}
		}

		saveSettings();
	}


	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		// Changes to these two options need a service restart to take effect, but only after
		// loading finishes.
		if (settingsReady && (button == keepInMemoryCheck || button == hideFullscreenCheck)) {
			OverlayUtils.restartService(getApplicationContext());
		}
		saveSettings();
	}

	final void saveSettings() {
		// Listeners fire during inflation and programmatic loading; until settingsReady is true
		// every save is dropped, so no partially populated widget set ever overwrites prefs.
		if (!settingsReady) {
			return;
		}

		Editor editor = prefs.edit();

		// spinners
		editor.putInt("font", fontSpinner.getSelectedItemPosition());
		editor.putInt("interface", interfaceSpinner.getSelectedItemPosition());
		editor.putInt("longtapAction3", longtapSpinner.getSelectedItemPosition());
		editor.putInt("logInterval", logIntervalSpinner.getSelectedItemPosition());

		// seekbars
		editor.putInt("textAlpha", textAlphaSeek.getProgress());
		editor.putInt("backAlpha", backAlphaSeek.getProgress());
		editor.putInt("graphAlpha", graphAlphaSeek.getProgress());
		editor.putInt("gaugeAlpha", gaugeAlphaSeek.getProgress());
		editor.putInt("size", sizeSeek.getProgress());
		editor.putInt("widthSeek", widthSeek.getProgress());
		editor.putInt("padding", heightSeek.getProgress());
		editor.putInt("heavyProcessThreshold", heavyProcessThresholdSeek.getProgress());
		editor.putInt("tabulationSpace", OverlayUtils.getSeekValue(tabulationSeek));

		// checkboxes
		editor.putBoolean("dnd", dndCheck.isChecked());
		editor.putBoolean("snap", snapCheck.isChecked());

		editor.putBoolean("showCpu", showCpuCheck.isChecked());
		editor.putBoolean("showNet", showNetCheck.isChecked());
		editor.putBoolean("showFreq", showFreqCheck.isChecked());
		editor.putBoolean("showMem", showMemCheck.isChecked());
		editor.putBoolean("showBatt", showBattCheck.isChecked());
		editor.putBoolean("showTime", showTimeCheck.isChecked());
		editor.putBoolean("autostart", autostartCheck.isChecked());
		editor.putBoolean("showWifi", showWifiCheck.isChecked());
		editor.putBoolean("showProcess",
				showProcessCheck.isChecked());
		editor.putBoolean("showTemp", showTempCheck.isChecked());


		editor.putBoolean("cpuPlate", cpuPlateCheck.isChecked());
		editor.putBoolean("freqPlate", freqPlateCheck.isChecked());
		editor.putBoolean("ramPlate", ramPlateCheck.isChecked());
		editor.putBoolean("wifiPlate", wifiPlateCheck.isChecked());
		editor.putBoolean("netPlate", netPlateCheck.isChecked());
		editor.putBoolean("battPlate", battPlateCheck.isChecked());
		editor.putBoolean("tempPlate", tempPlateCheck.isChecked());
		editor.putBoolean("showKbps", kbpsCheck.isChecked());
		editor.putBoolean("autoResize",
				autoResizeCheck.isChecked());
		editor.putBoolean("fahrenheits",
				fahrenheitsCheck.isChecked());
		editor.putBoolean("colorize", colorizeCheck.isChecked());
		editor.putBoolean("showIO", ioCheck.isChecked());
		editor.putBoolean("ioPlate", ioPlateCheck.isChecked());

		editor.putBoolean("cellSignal", cellCheck.isChecked());
		editor.putBoolean("cellSignalPlate",
				cellPlateCheck.isChecked());
		editor.putBoolean("battCurrent", currCheck.isChecked());
		editor.putBoolean("showGps", gpsCheck.isChecked());
		editor.putBoolean("autoBandwidth", autoBandwidthCheck.isChecked());
		editor.putBoolean("fullScreenHide", hideFullscreenCheck.isChecked());
		editor.putBoolean("keepInMemory", keepInMemoryCheck.isChecked());
		editor.putBoolean("tabulation", tabulationCheck.isChecked());
		editor.putBoolean("multicore", multicoreCheck.isChecked());
		editor.putBoolean("sdcard", sdcardCheck.isChecked());
		editor.putBoolean("internalSDCard", internalSdCheck.isChecked());
		editor.putBoolean("secondSDCard", externalSdCheck.isChecked());
		editor.putBoolean("forceEstimated", forceEstimatedCurrentCheck.isChecked());
		editor.putBoolean("sdPlate", storagePlateCheck.isChecked());
		editor.putBoolean("gpsPlate", gpsPlateCheck.isChecked());
		editor.putBoolean("currentPlate",
				currentPlateCheck.isChecked());
		editor.putBoolean("audioPlate", audioPlateCheck.isChecked());


		editor.putBoolean("showCustomLabel1",
				customLabelCheck.isChecked());
		editor.putBoolean("showCustomLabel2",
				customLabelCheck2.isChecked());
		editor.putBoolean("showCustomLabel3",
				customLabelCheck3.isChecked());

		editor.putBoolean("showSensorTemp",
				ambientTempCheck.isChecked());

		editor.putBoolean("separateNetwork",
				separateNetworkCheck.isChecked());
		editor.putBoolean("networkType",
				netTypeCheck.isChecked());
		editor.putBoolean("simpleNetType", simpleNetworkTypeCheck.isChecked());
		editor.putBoolean("altRamMode", altRamModeCheck.isChecked());

		editor.putBoolean("debug", statsCheck.isChecked());

		editor.putInt("backDraw", backDrawSpinner.getSelectedItemPosition());

		editor.putInt("delayPos", delaySpinner.getSelectedItemPosition());
		editor.putInt("numOfRows", rowsSpinner.getSelectedItemPosition());
		
		if (exclusionModesSpinner != null) {
			editor.putInt("exclusionMode", exclusionModesSpinner.getSelectedItemPosition());
		}

		// Empty fields, and non-numeric or out-of-int-range text, keep the stored value instead of
		// writing 0.
		try {
			if (bandwidthEdit.getText().length() != 0) {
				editor.putInt("netBandwidth",
						Integer.parseInt(bandwidthEdit.getText().toString()));
			}
		} catch (NumberFormatException ignored) {
		}

		try {
			if (ioSpeedEdit.getText().length() != 0) {
				editor.putInt("ioMaxSpeed",
						Integer.parseInt(ioSpeedEdit.getText().toString()));
			}
		} catch (NumberFormatException ignored) {
		}

		try {
			if (battCapacityEdit.getText().length() != 0) {
				editor.putInt("battCapacity",
						Integer.parseInt(battCapacityEdit.getText().toString()));
			}
		} catch (NumberFormatException ignored) {
		}

		if (secondSdPathEdit.getText().length() != 0) {
			editor.putString("secondSDPath2",
					secondSdPathEdit.getText().toString());
		}

		editor.commit();

		// The broadcast only goes out when the service is running; otherwise the service reads the
		// committed prefs when it next starts.
		Intent intent = new Intent("cooltool_intent");
		if (OverlayUtils.isServiceRunning()) {
			sendBroadcast(intent);
		}
		// Any failure from BackupManager is only printed, so a save never fails because of backup
		// registration.
		try {
			BackupManager backupManager = new BackupManager(this);
			backupManager.dataChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showAboutDialog() {
		final Dialog dialog = new Dialog(this, R.style.MyDialogTheme);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.about);
		Button ok = (Button) dialog.findViewById(R.id.aboutOK);
		TextView text = (TextView) dialog.findViewById(R.id.aboutText);
		TextView versionText = (TextView) dialog
				.findViewById(R.id.versionText);
		SpannableStringBuilder ssb = new SpannableStringBuilder(getResources()
				.getText(R.string.abouttext));
		CharSequence tempLink = OverlayConstants.cooltoolStoreUrls[1];
		String changelog = getString(R.string.changelog);
		final String patternLink = "%1$s";
		// The about text must contain the %1$s and %2$s placeholders. indexOf returns -1 if either
		// is missing and replace then throws. The link span covers exactly the inserted link text.
		int pos1 = ssb.toString().indexOf(patternLink);
		ssb.replace(pos1, pos1 + patternLink.length(), tempLink);
		ssb.setSpan(new AboutLinkSpan(this, tempLink), pos1, pos1
				+ tempLink.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		final String patternLink2 = "%2$s";
		int pos2 = ssb.toString().indexOf(patternLink2);
		ssb.replace(pos2, pos2 + patternLink2.length(), changelog);
		text.setText(ssb);
		versionText.setText(versionName);
		ok.setOnClickListener(new DismissClickListener(dialog));
		dialog.show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Builder m = new AlertDialog.Builder(this);

		switch (id) {
		case 1:
			m.setTitle(R.string.reset_traffic_stats_title);
			m.setMessage(R.string.are_you_sure);
			m.setIcon(android.R.drawable.ic_dialog_alert);
			m.setPositiveButton(android.R.string.yes, new ResetTrafficYesListener());
			m.setNegativeButton(android.R.string.no, new ResetTrafficNoListener());
			break;
		case 2:
			m.setTitle(R.string.warning_);
			m.setMessage(R.string.settings_reset);
			m.setIcon(android.R.drawable.ic_dialog_alert);
			m.setPositiveButton(android.R.string.yes, new ResetSettingsYesListener(this));
			m.setNegativeButton(android.R.string.no, new ResetSettingsNoListener());
			break;
		case 4:
			m.setTitle(R.string.pro_version_required);
			m.setMessage(R.string.do_you_want_to_upgrade_);
			m.setIcon(android.R.drawable.ic_dialog_alert);
			m.setPositiveButton(android.R.string.yes, new UpgradeYesListener(this));
			m.setNegativeButton(android.R.string.no, new UpgradeNoListener());
			break;
		case 5:
			m.setTitle(R.string.restore_settings_from_backup);
			m.setMessage(R.string.overwrite_current_settings);
			m.setIcon(android.R.drawable.ic_dialog_alert);
			m.setPositiveButton(android.R.string.yes, new RestoreYesListener(this));
			m.setNegativeButton(android.R.string.no, new RestoreNoListener());
			break;
		default:
			break;
		}
		return m.create();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.im_toggleService);
		if (item != null) {
			boolean running = OverlayUtils.isServiceRunning();
			item.setChecked(running);
			item.setIcon(running ? R.drawable.checkbox_red : R.drawable.checkbox_off);
			item.setTitle(running ? R.string.stop : R.string.start);
			// The service toggle stays disabled while serviceToggleLocked is set, which is true
			// from construction.
			item.setEnabled(!serviceToggleLocked);
		}

		// The im_killer item is hidden from API 23 on. findItem must find it in R.menu.menu, or
		// this throws.
		if (Build.VERSION.SDK_INT >= 23) {
			menu.findItem(R.id.im_killer).setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle gets first chance at the home button. Every item is reported as
		// handled.
		if (drawerToggle == null || !drawerToggle.onOptionsItemSelected(item)) {
			int itemId = item.getItemId();
			if (itemId == R.id.im_toggleService) {
				toggleService();
			} else if (itemId == R.id.im_about) {
				showAboutDialog();
			} else if (itemId == R.id.im_resetTraffic) {
				showDialog(1);
			} else if (itemId == R.id.im_killer) {
				android.support.v4.app.b.f(MagicCPUActivity.this);
			} else if (itemId == R.id.im_share) {
				Resources res = getResources();

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.share_subj));
				share.putExtra(Intent.EXTRA_TEXT, res.getString(R.string.share_text) +
						" " + OverlayConstants.cooltoolStoreUrls[1]);

				final ProgressDialog progressDialog = ProgressDialog.show(this, "", res.getString(R.string.loading_));
				new Thread(new ShareRunnable(this, share, res, progressDialog)).start();
			} else if (itemId == R.id.im_rate) {
				openUrl(OverlayConstants.cooltoolStoreUrls[1]);
			} else if (itemId == R.id.im_help) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://docs.example/faq.html")));
			} else if (itemId == R.id.im_policy) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.example/privacy-policy.html")));
			}
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// -1 is RESULT_OK, so any successful result, such as the one from CustomizeList (9999),
		// triggers a save.
		if (resultCode == -1) {
			saveSettings();
		}
		if (requestCode == 1234) {
			if (OverlayUtils.hasOverlayPermission(this)) {
				Toast.makeText(this, R.string.permission_granted,
						Toast.LENGTH_SHORT).show();
				// After the permission is granted the service is started here, finishing the
				// request started in toggleService.
				if (!OverlayUtils.isServiceRunning()) {
					toggleService();
				}
			} else {
				Toast.makeText(this, R.string.permission_not_granted,
						Toast.LENGTH_SHORT).show();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onCustomizeClick(View v) {
		startActivityForResult(new Intent(this, CustomizeList.class), 9999);
	}

	public void onBackupButton(View v) {
		android.support.v4.app.b.b(this, getString(R.string.uploading));
		new BackupUploader().upload(0, new BackupCallback());
	}

	public void onRestoreButton(View v) {
		showDialog(5);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.chart_context_menu, menu);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Log types 0–7 follow the order of the chart menu items. Any other item passes -1 to the
		// dialog.
		int logType = -1;
		int itemId = item.getItemId();
		if (itemId == R.id.im_cpu_chart) {
			logType = 0;
		} else if (itemId == R.id.im_freq_chart) {
			logType = 1;
		} else if (itemId == R.id.im_ram_chart) {
			logType = 2;
		} else if (itemId == R.id.im_traffic_chart) {
			logType = 3;
		} else if (itemId == R.id.im_battery_chart) {
			logType = 4;
		} else if (itemId == R.id.im_current_chart) {
			logType = 5;
		} else if (itemId == R.id.im_temp_chart) {
			logType = 6;
		} else if (itemId == R.id.im_io_chart) {
			logType = 7;
		}

		final String title = item.getTitle().toString();

		final ChartTypeDialog dialog = new ChartTypeDialog(logType, title);
		dialog.show(this);
		return super.onContextItemSelected(item);
	}

	public void onViewChartButton(View v) {
		openContextMenu(v);
	}

	public void onDeleteLogButton(View view) {
		SQLiteOpenHelper mDatabaseHelper = new LogDatabaseHelper(this);
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		// A failing delete, e.g. when the Log table does not exist yet, shows a nothing-to-clear
		// message instead. The database and helper are closed in both cases.
		try {
			db.execSQL("DELETE FROM Log");
			Toast.makeText(this, R.string.database_deleted, Toast.LENGTH_SHORT)
					.show();
		} catch (Exception e) {
			Toast.makeText(this, R.string.nothing_to_clear, Toast.LENGTH_SHORT)
					.show();
		}
		db.close();
		mDatabaseHelper.close();
	}

	public void onCalcTrafficButton(View view) {
		new TrafficCalcTask(this).execute();
	}

}
