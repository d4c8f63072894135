/*
 * Runs the main screen of a power-outage monitor. It watches whether the device is plugged into AC
 * or USB power and, while watching is on, raises alerts by sound, SMS and email after a
 * configurable delay. Power changes arrive as broadcasts from PowerConnectionService into
 * mReceiver, which either calls powerOff or resets the counter. A one-second Timer then drives
 * checkCounterForMail, which counts down and fires the power-off alerts and, once those have gone
 * out, the power-restored alerts. A second Timer sends a scheduled notification every configured
 * number of days, and a third drives the on-screen clock; settings live in AppPreferences and
 * shared state in static fields.
 */
package com.brirofen.powersentry.pro;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StrictMode;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.io.IOException;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Listens for its own clicks, which come only from the watch button, and for checked changes on
 * the three alert toggles. onClick and onCheckedChanged compare the source view against the fields
 * to decide what changed.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Drawer entries. The index of each title is the position DrawerItemClickListener switches on,
     * so reordering this array changes which screen each entry opens.
     */
    private String[] mTitles;

    /**
     * Static, like txtComment, dialog and the timers below, so the value is shared by every
     * instance of the activity. initView and onRestoreInstanceState each assign a fresh
     * AppPreferences.
     */
    static AppPreferences pref;
    Button btnWatch;
    TextView txtAlertRing, txtAlertEmail, txtAlertSms, txtClock;
    ToggleButton togglePlaySound, toggleSendMail, toggleSendSms;
    static TextView txtComment;
    TextView txtNotification;
    PackageInfo pinfo;
    String versionName;
    Timer mTimer;

    /**
     * Power-state flags set by powerOff, mReceiver and onClick and consumed by
     * checkCounterForMail. isPowerOff marks an outage whose alerts are still pending, and
     * isPowerOffMailSent records that those alerts fired. isPowerOn marks a restore, which is
     * reported only when isPowerOffMailSent is set.
     */
    static boolean isWatching, isPowerOff, isPowerOn, isPowerOffMailSent;
    /**
     * Request codes for the permission requests. onRequestPermissionsResult acts only on
     * REQUEST_ID_SMS_PERMISSIONS.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    public static final int REQUEST_ID_SMS_PERMISSIONS = 2;
    public static final int REQUEST_ID_TELEPHOE_PERMISSIONS = 3;
    public static final int REQUEST_ID_WRITE_LOG_PERMISSIONS = 1;
    static Dialog dialog;
    /**
     * timer drives the one-second alert countdown started in onClick, and timerClock refreshes the
     * clock label. Both are cancelled in onDestroy.
     */
    static Timer timer, timerClock;

    boolean serviceBound = false;
    BroadcastReceiver sendBroadcastReceiver = new SentReceiver();
    /**
     * Body of the most recent SMS built by the sendSMS task. SentReceiver reads it when it logs a
     * send result, and a later task overwrites it.
     */
    String smsBody = "";

    private MediaPlayerService player;  //MediaPlayerService object
    /**
     * Intent actions sent to MediaPlayerService. The ON pair is used for the power-restored tone
     * and the OFF pair for the power-failure alarm.
     */
    public final static String ACTION_PLAY_ON = "com.powersentry.audioplayer.ACTION_PLAY_ON";
    public final static String ACTION_STOP_ON = "com.powersentry.audioplayer.ACTION_STOP_ON";
    public final static String ACTION_PLAY_OFF = "com.powersentry.audioplayer.ACTION_PLAY_OFF";
    public final static String ACTION_STOP_OFF = "com.powersentry.audioplayer.ACTION_STOP_OFF";

    /**
     * Remaining seconds of the notification delay. powerOff loads it from the alert delay, each
     * checkCounterForMail call decrements it, and alerts fire on the tick where it is zero; once
     * it is negative the countdown is idle.
     */
    static int counter;
    /**
     * The Disconnect and Connect pairs hold the endTime and remarks extras of the last power
     * broadcasts. strPowerTimeout holds the outage length computed from the two times.
     */
    static String strDisconnectEndTime, strConnectEndTime, strDisconnectRemarks, strConnectRemarks, strPowerTimeout;
    static MediaPlayer mediaPlayerOFF, mediaPlayerON;

    /**
     * Period of the scheduled-notify check in startScheduleTimer. At 10000 ms the day-count
     * comparison runs every ten seconds.
     */
    public int ScheduleIntervalMillis = 10000;
    public int ScheduleIntervalMillisX = 3600000;

    /**
     * Held only while the screen-always-on preference is set. It is acquired in
     * checkScreenAlwaysOn and released by releaseScreenAlwaysOn.
     */
    protected PowerManager.WakeLock mWakeLock;

    /**
     * dateFormater is the format used to store the last scheduled-notify time. dateFormatterLog is
     * used for message text and is tried first when that stored value is parsed back.
     */
    SimpleDateFormat dateFormater = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.getDefault());
    SimpleDateFormat dateFormatterLog = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss aa", Locale.getDefault());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();
        checkBaseAppInstalled();

    }

    private void initView() {
        // Preferences are loaded first because setData, alertPowerCut and the startup log all read
        // them.
        pref = new AppPreferences(getApplicationContext());
        txtAlertRing = (TextView) findViewById(R.id.txtAlertRing);
        txtAlertEmail = (TextView) findViewById(R.id.txtAlertEmail);
        txtAlertSms = (TextView) findViewById(R.id.txtAlertSms);
        txtComment = (TextView) findViewById(R.id.txtComment);
        txtNotification = (TextView) findViewById(R.id.txtNotification);
        txtClock = (TextView) findViewById(R.id.txtClock);

        togglePlaySound = (ToggleButton) findViewById(R.id.togglePlaySound);
        toggleSendMail = (ToggleButton) findViewById(R.id.toggleSendMail);
        toggleSendSms = (ToggleButton) findViewById(R.id.toggleSendSms);
        btnWatch = (Button) findViewById(R.id.btnStartWatch);

        btnWatch.setOnClickListener(this);

        // Position 0 opens the settings screen and position 1 the about screen, as matched in
        // DrawerItemClickListener.
        mTitles = new String[]{"SETTINGS", "ABOUT US"};
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_item, mTitles));
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // The toggle ties the home button to the drawer. onPostCreate syncs its indicator, and
        // onOptionsItemSelected lets it consume taps on that button.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                // Invalidating the options menu on both drawer transitions makes the activity
                // rebuild its menu for the new drawer state.
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // setData runs before the toggle listeners are attached further down. Restoring the saved
        // checked states here therefore does not trigger onCheckedChanged and its permission and
        // configuration checks.
        setData();
        // Builds the power-cut dialog once and keeps it in the static dialog field, which the
        // power-on path and checkPowerPlugged dismiss.
        alertPowerCut();

        // Each initializer releases any player left in the static field before creating a new one,
        // so recreating the activity does not pile up MediaPlayer instances.
        initializeMediaPlayerON();
        initializeMediaPlayerOFF();

        if (mediaPlayerOFF == null)
            initializeMediaPlayerOFF();
        try {
            mediaPlayerOFF.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }

        mediaPlayerOFF.setVolume(1, 1);
        // The failure sound loops until stopped, while the restore sound set up below plays once.
        mediaPlayerOFF.setLooping(true);

        if (mediaPlayerON == null)
            initializeMediaPlayerON();
        try {
            mediaPlayerON.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mediaPlayerON.setVolume(1, 1);
        mediaPlayerON.setLooping(false);

        togglePlaySound.setOnCheckedChangeListener(this);
        toggleSendMail.setOnCheckedChangeListener(this);
        toggleSendSms.setOnCheckedChangeListener(this);

        setUpActionBar();
        // versionName starts as the prefix v and gets the installed version appended. If the
        // package lookup fails it stays as just that prefix, and sendMail appends it to every
        // email body.
        versionName = "v";

        try {
            pinfo = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            versionName += pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Starts the power service and registers mReceiver for its broadcasts; onResume later
        // unregisters and registers it again.
        setBroadCastReceiver();

        try {
            // The service is both started and bound, so it keeps running independently of the
            // binding. serviceConnection fills player and serviceBound when the bind completes.
            Intent playerIntent = new Intent(this, MediaPlayerService.class);
            startService(playerIntent);
            bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Clearing the outage start lets enableStartWatch fill in a fresh time and message the
        // first time watching begins.
        strDisconnectEndTime = "";
        strDisconnectRemarks = "";

        // The schedule timer starts whatever the watch state is, but it sends only when a
        // scheduled-notify interval greater than zero is configured.
        startScheduleTimer();

        // Posted to the main thread one second later, by which point onResume's checkPowerPlugged
        // has normally set the power text that this log entry includes.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If log writing is enabled but storage access is missing, a storage permission
                // request is raised before the startup entry is logged.
                if (pref.getIsWriteLogOn() == true) {
                    if (!checkStoragePermission()) {
                        checkWriteLogPermission();
                    }
                }

                // The entry is a pipe-separated summary, for example Started At <time>|Email is
                // On|Watching stopped|POWER ON|Scheduled Notify at : <last time>.
                String currDate = DateFormat.getDateTimeInstance().format(new Date());
                String msg = "Started At " + currDate;

                msg += "|Email is ";
                boolean isSendMail = pref.getIsSendEmail();
                if (isSendMail)
                    msg += "On";
                else
                    msg += "Off";

                boolean isWatchStarted = pref.getIsWatchOn();
                if (isWatchStarted)
                    msg += "|Watching started";
                else
                    msg += "|Watching stopped";

                msg += "|" + txtNotification.getText().toString();

                msg += "|Scheduled Notify at : " + pref.getLastDayScheduleNotifySent();
                CommonUtilities.saveErrorLog(MainActivity.this, "App Started", msg, "");
            }
        }, 1000);

    }

    /**
     * On API 23 and later, either ACCESS_MEDIA_LOCATION or WRITE_EXTERNAL_STORAGE being granted is
     * enough; otherwise both are requested together. Below API 23 nothing is asked. The request
     * uses code 1, which onRequestPermissionsResult does not act on, so the answer only affects
     * the system permission state.
     */
    private void checkWriteLogPermission() {
        boolean result = false;

        int currentapiVersion = Build.VERSION.SDK_INT;
        if (currentapiVersion >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(MainActivity.this,
                    android.Manifest.permission.ACCESS_MEDIA_LOCATION)
                    == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(MainActivity.this,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                result = true;
            }
        } else {
            result = true;
        }

        if (!result) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_MEDIA_LOCATION,
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_ID_WRITE_LOG_PERMISSIONS);
            }
        }
    }

    private void stopScheduleTimer() {
        try {
            // On the first call mTimer is still null. The resulting exception is caught and
            // printed, so this can be called before any timer exists.
            mTimer.cancel();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * The Timer is replaced rather than reused because a cancelled java.util.Timer cannot schedule
     * again. Ticks run every ScheduleIntervalMillis ms on the Timer's own thread, so UI work goes
     * through runOnUiThread.
     */
    private void startScheduleTimer() {
        stopScheduleTimer();
        try {
            mTimer = new Timer();
            // With the same value as delay and period, the first check runs ten seconds after
            // start and then every ten seconds.
            mTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {

                    Date currDate = Calendar.getInstance().getTime();
                    Date lastRunDate = Calendar.getInstance().getTime();

                    // An empty stored time means no scheduled notify has been sent yet.
                    String strLastRunDate = pref.getLastDayScheduleNotifySent();
                    int scheduleSetting = pref.getScheduledNotifiy();

                    // A setting of zero or less disables scheduled notifies, and the tick then
                    // does nothing.
                    if (scheduleSetting > 0) {

                        if (strLastRunDate.length() == 0) {
                            // Seeds a fixed past timestamp so the first check is already overdue
                            // and sends on this tick. The formatter parses only the leading date,
                            // hour and minute of the literal. If that fails, the current time is
                            // used instead, which delays the first send by the full interval.
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
                            Date convertedDate = null;
                            try {
                                convertedDate = formatter.parse("2020-01-01T00:00:00-0000");
                                strLastRunDate = dateFormatterLog.format(convertedDate);
                            } catch (Exception e) {
                                e.printStackTrace();
                                strLastRunDate = dateFormatterLog.format(currDate);
                            }
                        }

                        try {
                            // Stored values are written with dateFormater, so this parse fails on
                            // them and the fallback below is the one that succeeds; only the
                            // seeded value above is in dateFormatterLog form. If neither format
                            // parses, this tick is skipped and the same value is retried ten
                            // seconds later.
                            lastRunDate = dateFormatterLog.parse(strLastRunDate);
                        } catch (Exception e1) {

                            try {
                                e1.printStackTrace();

                                lastRunDate = dateFormater.parse(strLastRunDate);
                            } catch (Exception e2) {

                                e2.printStackTrace();
                                return;
                            }
                        }

                        try {
                            // Whole days come from integer division, so partial days are dropped.
                            // A last send 3 days and 20 hours ago gives diffdays 3, which triggers
                            // when the setting is 3 but not when it is 4.
                            long diffInMillisec = currDate.getTime() - lastRunDate.getTime();
                            long diffdays = diffInMillisec / (1000 * 60 * 60 * 24);

                            if (diffdays >= scheduleSetting) {
                                // sendMail uses its second argument as the subject and builds the
                                // body as subject - first argument. The sixth argument "1" marks a
                                // scheduled notify, so the email is sent even when watching is
                                // off.
                                final String subject = "Power Sentry - " + pref.getScheduleNotifyMessage();
                                String strTime = dateFormatterLog.format(currDate);
                                CommonUtilities.saveErrorLog(MainActivity.this, subject, "Scheduled Notify at " + strTime, "");

                                if (pref.getIsSendEmail()) {
                                    // This tick runs on the Timer thread, so the toast is posted
                                    // to the UI thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getApplicationContext(), "Sending Scheduled Notify Email", Toast.LENGTH_SHORT).show();
                                        }
                                    });

                                    strTime = dateFormatterLog.format(currDate);
                                    // The empty fifth argument means no outage length is appended
                                    // to the body.
                                    new sendMail().execute(txtNotification.getText().toString() + " - " + strTime, subject, "0", "0", "", "1");
                                } else
                                    CommonUtilities.saveErrorLog(MainActivity.this, subject, "Email is Off for Scheduled Notify at " + strTime, "");

                                if (pref.getIsSendSms()) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getApplicationContext(), "Sending Scheduled Notify SMS", Toast.LENGTH_SHORT).show();
                                        }
                                    });

                                    strTime = dateFormatterLog.format(currDate);
                                    // Passing "0" as the third argument means no outage length is
                                    // appended to the SMS.
                                    new sendSMS().execute(txtNotification.getText().toString() + " - " + strTime, subject, "0", "");
                                }

                                // The send time is stored even if the email or SMS later fails, so
                                // the next scheduled notify waits a full interval from now.
                                pref.saveLastDayScheduleNotifySent(dateFormater.format(currDate));

                            }
                        } catch (Exception e) {

                            e.printStackTrace();
                        }

                    }

                }
            }, ScheduleIntervalMillis, ScheduleIntervalMillis);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * This activity requires the package com.brirofen.powersentry on the device. Without it,
     * AppNotInstalled is shown and this activity finishes. initView has already run by then, so
     * onDestroy still performs its cleanup.
     */
    private void checkBaseAppInstalled() {
        // getPackageInfo throws NameNotFoundException when the package is absent, which leaves
        // isPackageInstalled false.
        PackageManager manager = getPackageManager();
        boolean isPackageInstalled = false;
        try {
            manager.getPackageInfo("com.brirofen.powersentry", 0);
            isPackageInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (!isPackageInstalled) {
            startActivity(new Intent(this, AppNotInstalled.class));
            finish();
        }
    }

    /**
     * Leaves the player in the initialized state with the restore-tone asset as its data source,
     * so callers must prepare it before starting. A failed asset open is only printed, and the
     * player then has no data source.
     */
    private void initializeMediaPlayerON() {

        if (mediaPlayerON != null)
            mediaPlayerON.release();
        mediaPlayerON = new MediaPlayer();

        AssetFileDescriptor afd = null;
        try {
            afd = getAssets().openFd("a1_ascendent-64kbps.mp3");
            mediaPlayerON.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Same setup as initializeMediaPlayerON, using the asset played for the looping failure alarm.
     */
    private void initializeMediaPlayerOFF() {

        if (mediaPlayerOFF != null)
            mediaPlayerOFF.release();
        mediaPlayerOFF = new MediaPlayer();

        AssetFileDescriptor afd = null;
        try {
            afd = getAssets().openFd("beep.mp3");
            mediaPlayerOFF.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after onCreate's restore makes the drawer indicator match whether the drawer is
        // open.
        mDrawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first chance at the home button tap. Other items fall through
        // to the default handling.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces the default title with an inflated custom view showing the full app name. It also
     * turns the home button into the drawer opener with a custom icon and no elevation shadow.
     */
    private void setUpActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater layoutInflater = LayoutInflater.from(MainActivity.this);
        View customView = layoutInflater.inflate(R.layout.layout_actionbar, null);
        ((TextView) customView.findViewById(R.id.lblActionBarTitle)).setText(getString(R.string.app_name_full));
        actionBar.setCustomView(customView);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.mipmap.ic_drawer);
        actionBar.setElevation(0);
    }

    @Override
    protected void onDestroy() {
        releaseScreenAlwaysOn();
        super.onDestroy();
        unregisterReceiver(mReceiver);

        // Persists watching as off, so code that later reads getIsWatchOn treats the monitor as
        // stopped.
        pref.saveIsWatchOn(false);
        try {
            // Either timer may be null if it was never started; the exception is swallowed.
            timerClock.cancel();
            timer.cancel();
        } catch (Exception ex) {
        }

        try {
            // Unbinding throws when nothing is bound, and unregistering throws when the SMS
            // receiver is not registered; both cases are caught and printed.
            unbindService(serviceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            unregisterReceiver(sendBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The schedule timer is also stopped, so no scheduled notify fires after the activity is
        // gone.
        stopScheduleTimer();

    }

    /**
     * Sends PowerConnectionService one start request per power action. It then listens for the two
     * app-defined power broadcasts that mReceiver handles.
     */
    private void setBroadCastReceiver() {
        Intent intent = new Intent(this, PowerConnectionService.class);
        intent.setAction("android.intent.action.ACTION_POWER_CONNECTED");
        startService(intent);

        intent = new Intent(this, PowerConnectionService.class);
        intent.setAction("android.intent.action.ACTION_POWER_DISCONNECTED");
        startService(intent);

        final IntentFilter filters = new IntentFilter();
        filters.addAction("com.powers.power_disconnect");
        filters.addAction("com.powers.power_connect");
        // On API 33 and later the receiver is registered as not exported, so broadcasts from other
        // apps are not delivered to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, filters, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, filters);
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only for a service in this process that returns its LocalBinder. The
            // binder gives direct access to the service object.
            MediaPlayerService.LocalBinder binder = (MediaPlayerService.LocalBinder) service;
            player = binder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; player keeps its last reference.
            serviceBound = false;
        }
    };

    BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("TAG", "onReceive: Broadcast");
            // On power loss, the broadcast's endTime and remarks extras become the outage start
            // and message used by the power-off alerts, and powerOff then starts the countdown.
            if (intent.getAction().equals("com.powers.power_disconnect")) {
                strDisconnectEndTime = intent.getStringExtra("endTime");
                strDisconnectRemarks = intent.getStringExtra("remarks");

                powerOff();
            }
            if ((intent.getAction().equals("com.powers.power_connect"))) {
                try {
                    // Any sound still playing is stopped before the restore is handled, and
                    // failures are ignored.
                    stopPlaying();
                } catch (Exception e) {

                }
                // Setting counter to 1 schedules the power-on branch of checkCounterForMail. The
                // next tick shows 1 and decrements to 0, and the tick after that sends the restore
                // alerts if the power-off alerts went out.
                counter = 1;
                txtComment.setText("");
                txtNotification.setText("POWER ON");
                txtNotification.setTextColor(Color.parseColor("#00CC00"));
                txtClock.setTextColor(Color.parseColor("#00CC00"));
                try {
                    CommonUtilities.saveErrorLog(MainActivity.this, "Power mode changed to " + txtNotification.getText().toString(), "", "");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                strConnectEndTime = intent.getStringExtra("endTime");
                strConnectRemarks = intent.getStringExtra("remarks");

                // Outage length from the stored disconnect time to this connect time. It is
                // appended to the restore SMS and email.
                strPowerTimeout = CommonUtilities.GetTotalPowerTimeout(strDisconnectEndTime, strConnectEndTime, getApplicationContext());

                try {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (pref.getIsPlaySound() && pref.getIsWatchOn()) {
                    setPlayOnMedia();
                }
                // isPowerOn is marked only while watching, so a restore during a stopped watch
                // never produces a restore message.
                if (pref.getIsWatchOn()) {
                    isPowerOn = true;
                    isPowerOff = false;
                }
            }
            // Runs for both actions and re-reads the sticky battery state, so the labels follow
            // the actual plug state.
            checkPowerPlugged(MainActivity.this);
        }
    };

    /**
     * Starts and binds the player service with the media extra only when it is not already bound.
     * When it is bound, the media argument is not used.
     */
    private void playAudio(String media) {
        //Check is service is active
        if (!serviceBound) {
            Intent playerIntent = new Intent(MainActivity.this, MediaPlayerService.class);
            playerIntent.putExtra("media", media);
            startService(playerIntent);
            bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Always updates the labels and logs the change, but arms the countdown only while watching.
     */
    private void powerOff() {

        txtNotification.setText("POWER FAIL");
        txtNotification.setTextColor(Color.parseColor("#FF0000"));
        txtClock.setTextColor(Color.parseColor("#FF0000"));
        CommonUtilities.saveErrorLog(MainActivity.this, "Power mode changed to " + txtNotification.getText().toString(), "", "");

        if (pref.getIsWatchOn()) {
            // The alert delay is stored in milliseconds, and the counter counts one-second ticks.
            // 30000 ms gives 30, so alerts go out about 30 seconds after the failure. A delay
            // under 1000 ms gives 0, and the call below fires the alerts at once.
            counter = pref.getAlertDelay() / 1000;

            isPowerOff = true;
            isPowerOn = false;

            // Called once here so the screen updates immediately and a zero delay fires without
            // waiting for the next timer tick.
            checkCounterForMail();
        }
    }

    /**
     * Persists and shows the watching state. If no outage start is recorded yet, the current time
     * and the configured power-off message are used, so a later alert has content.
     */
    private void enableStartWatch() {
        pref.saveIsWatchOn(true);
        btnWatch.setBackgroundColor(Color.parseColor("#00CC00"));
        btnWatch.setText("STOP SENTRY");
        isWatching = true;
        if (strDisconnectEndTime.length() == 0) {
            strDisconnectEndTime = DateFormat.getDateTimeInstance().format(new Date());
            strDisconnectRemarks = CommonUtilities.GetPowerOffMessage(pref);
        }
    }

    /**
     * Counterpart of enableStartWatch that leaves the outage fields untouched.
     */
    private void enableStopWatch() {
        btnWatch.setBackgroundColor(Color.parseColor("#FF0000"));
        btnWatch.setText("START SENTRY");
        isWatching = false;
        pref.saveIsWatchOn(false);
    }

    private void setData() {
        txtAlertSms.setText(pref.getSendSmsNumber());
        txtAlertEmail.setText(pref.getEmailTo());
        togglePlaySound.setChecked(pref.getIsPlaySound());
        toggleSendMail.setChecked(pref.getIsSendEmail());
        toggleSendSms.setChecked(pref.getIsSendSms());

        // Each launch starts with watching off, whatever was saved before.
        enableStopWatch();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves whether the service was bound, whether watching was on, the outage start and
        // whether the power-cut dialog was showing, for onRestoreInstanceState.
        outState.putBoolean("ServiceState", serviceBound);
        outState.putBoolean("is_watching", isWatching);
        outState.putString("strDisconnectEndTime", strDisconnectEndTime);

        try {
            outState.putBoolean("is_playing", dialog != null && dialog.isShowing());
        } catch (Exception e) {
            outState.putBoolean("is_playing", false);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        serviceBound = savedInstanceState.getBoolean("ServiceState");
        pref = new AppPreferences(getApplicationContext());
        isWatching = savedInstanceState.getBoolean("is_watching");
        strDisconnectEndTime = savedInstanceState.getString("strDisconnectEndTime");
        // A restored watching state goes back through enableStartWatch, which also persists it in
        // preferences.
        if (isWatching) {
            enableStartWatch();
            try {
                if (savedInstanceState.getBoolean("is_playing") == true) {
                    IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                    Intent batteryStatus = getApplicationContext().registerReceiver(null, ifilter);
                    int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                    boolean isCharging = status == BatteryManager.BATTERY_PLUGGED_AC
                            || status == BatteryManager.BATTERY_PLUGGED_USB;
                    if (!isCharging) {
                        if (pref.getIsPlaySound() && pref.getIsWatchOn()) {
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            enableStopWatch();
        }
    }

    @Override
    public void onClick(View view) {
        // One button both starts and stops watching. Which happens depends on the persisted watch
        // flag, not on isWatching.
        if (view == btnWatch) {
            // Every press resets the outage flags, so a power-off alert from a previous run cannot
            // trigger a restore message.
            isPowerOff = false;
            isPowerOn = false;
            isPowerOffMailSent = false;
            try {
                // Cancels any countdown from an earlier start. The first time, timer is null and
                // the exception is swallowed.
                timer.cancel();
            } catch (Exception ex) {
            }

            // registerReceiver with a null receiver returns the last sticky battery broadcast
            // without registering anything. Only AC and USB count as plugged, so wireless charging
            // and the default -1 read as power off.
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = getApplicationContext().registerReceiver(null, ifilter);
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            boolean isCharging = status == BatteryManager.BATTERY_PLUGGED_AC
                    || status == BatteryManager.BATTERY_PLUGGED_USB;

            if (pref.getIsWatchOn() != true) {
                enableStartWatch();

                CommonUtilities.saveErrorLog(MainActivity.this, "Watching started", "", "");
                try {
                    if (strDisconnectEndTime.length() == 0) {
                        pref = new AppPreferences(getApplicationContext());
                        strDisconnectRemarks = CommonUtilities.GetPowerOffMessage(pref);
                        strDisconnectEndTime = strDisconnectRemarks + " - " + DateFormat.getDateTimeInstance().format(new Date());
                    }
                } catch (Exception e) {
                    pref = new AppPreferences(getApplicationContext());
                    strDisconnectRemarks = CommonUtilities.GetPowerOffMessage(pref);
                    strDisconnectEndTime = strDisconnectRemarks + " - " + DateFormat.getDateTimeInstance().format(new Date());
                }
                // A new Timer is needed because a cancelled one cannot be reused. It ticks every
                // second starting now, and runs checkCounterForMail on the UI thread because that
                // method updates views.
                timer = new Timer();
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                checkCounterForMail();
                            }
                        });
                    }
                }, 0, 1000); //1000 = 1 Second

                // Starting while plugged in plays the restore tone as confirmation. Starting while
                // unplugged is treated as an outage and arms the countdown at once.
                if (isCharging) {
                    stopPlaying();
                    if (pref.getIsPlaySound() && isWatching) {
                        setPlayOnMedia();
                    }
                } else {
                    powerOff();
                }
            } else {

                enableStopWatch();
                CommonUtilities.saveErrorLog(MainActivity.this, "Watching stopped", "", "");

                stopPlaying();

                // Zero plus the cleared label leaves the countdown idle. With the flags already
                // reset, the next tick fires nothing and drops counter below zero.
                counter = 0;
                txtComment.setText("");

            }

        }
    }

    /**
     * Stops both sounds first so the alarm never overlaps the restore tone. It then asks the
     * service to play the failure alarm, but only while watching.
     */
    public void setPlaySound() {
        try {
            stopPlaying();
        } catch (Exception ex) {
        }

        try {
            if (pref.getIsWatchOn() == true) {
                Intent playIntent = new Intent(MainActivity.this, MediaPlayerService.class);
                playIntent.setAction(ACTION_PLAY_OFF);
                startService(playIntent);
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * Same pattern for the restore tone, without a watch check; mReceiver and onClick check
     * watching before calling it.
     */
    public void setPlayOnMedia() {
        try {
            stopPlaying();
        } catch (Exception ex) {
        }

        try {
            Intent playIntent = new Intent(MainActivity.this, MediaPlayerService.class);
            playIntent.setAction(ACTION_PLAY_ON);
            startService(playIntent);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Sends one text to one number. The SMS_SENT pending intent is broadcast with the send result,
     * which sendBroadcastReceiver reads through getResultCode. FLAG_IMMUTABLE is given because
     * Android 12 and later require a mutability flag. No delivery intent is passed, so only the
     * send result is reported.
     */
    private void sendSMS(String strNumber, String smsBody) {

        String SENT = "SMS_SENT";

        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0,
                new Intent(SENT), PendingIntent.FLAG_IMMUTABLE);
        registerReceiver(sendBroadcastReceiver, new IntentFilter(SENT));

        SmsManager smsManager = SmsManager.getDefault();
        smsManager.sendTextMessage(strNumber, null, smsBody, sentPI, null);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Turning a toggle on runs its preconditions, while turning it off just saves false. A
        // setChecked(false) in the on branch re-enters this method through the off branch, which
        // is how a rejected toggle also saves false.
        if (isChecked) {
            if (buttonView == togglePlaySound) {
                pref.saveIsPlaySound(isChecked);
            }

            if (buttonView == toggleSendMail) {
                // Email needs a recipient and full SMTP settings. Otherwise the toggle is reverted
                // and settings open on the first tab when the recipient is empty, or on the second
                // tab if not.
                if (isConfigurationOK()) {
                    pref.saveIsSendEmail(isChecked);
                } else {
                    toggleSendMail.setChecked(false);
                    Intent configIntent = new Intent(MainActivity.this, Configuration.class);
                    if (pref.getEmailTo().length() == 0) {
                        configIntent.putExtra("TabPosition", 0);
                    } else {
                        configIntent.putExtra("TabPosition", 1);
                    }
                    startActivity(configIntent);
                }
            }

            if (buttonView == toggleSendSms) {

                // SMS needs both SEND_SMS and READ_PHONE_STATE. Even with both granted,
                // openSetting still requires a saved number before the preference is turned on.
                if ((ContextCompat.checkSelfPermission(MainActivity.this,
                        android.Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(MainActivity.this,
                                android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)) {
                    openSetting(true);

                } else {
                    toggleSendSms.setChecked(false);
                    // Only the missing permissions are requested. onRequestPermissionsResult
                    // re-checks the toggle, which runs this branch again.
                    checkSmsPermission();
                }
            }
        } else {
            if (buttonView == togglePlaySound) {
                pref.saveIsPlaySound(isChecked);
                stopPlaying();
            }

            if (buttonView == toggleSendMail) {
                pref.saveIsSendEmail(isChecked);
            }

            if (buttonView == toggleSendSms) {
                pref.saveIsSendSms(isChecked);
            }

        }
    }

    /**
     * Only the checked case does anything. An empty number reverts the toggle and opens settings;
     * otherwise SMS sending is saved as on.
     */
    private void openSetting(boolean isChecked) {
        if (isChecked) {
            if (pref.getSendSmsNumber().length() == 0) {
                toggleSendSms.setChecked(false);
                startActivity(new Intent(this, Configuration.class));
            } else {
                pref.saveIsSendSms(true);
            }
        }
    }

    /**
     * Builds the request from only the missing permissions, in the order SEND_SMS then
     * READ_PHONE_STATE, so grantResults follows that order. Nothing is requested when both are
     * granted.
     */
    private void checkSmsPermission() {
        int sendSmsPermission = ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.SEND_SMS);
        int phonePermission = ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.READ_PHONE_STATE);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (sendSmsPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.SEND_SMS);
        }
        if (phonePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.READ_PHONE_STATE);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                    REQUEST_ID_SMS_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_ID_SMS_PERMISSIONS:
                // The first result must be granted, and a second one too when present. If only
                // READ_PHONE_STATE was requested and granted, the length is 1 and the toggle is
                // checked. Checking it reruns onCheckedChanged, which confirms both permissions
                // and the saved number before saving.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (grantResults.length > 1) {
                        if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                            toggleSendSms.setChecked(true);
                        } else {
                            toggleSendSms.setChecked(false);
                        }
                    } else {
                        toggleSendSms.setChecked(true);
                    }

                } else {
                    toggleSendSms.setChecked(false);
                }
        }
    }

    /**
     * True when a recipient is stored; SMTP settings are not checked.
     */
    private boolean isEmailOK() {
        boolean result = false;

        String strEmail = pref.getEmailTo();

        if (strEmail.length() == 0) {
            result = false;
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Checks recipient, SMTP server, user name, password and port in that order, and the first
     * empty one makes the result false. The authentication flag is not part of the check.
     */
    private boolean isConfigurationOK() {
        boolean result = false;

        String strEmail = pref.getEmailTo();
        String strSMTPServer = pref.getSmtpServer();
        String strSMTPUser = pref.getSmtpUserName();
        String strPassword = pref.getSmtpPassword();
        String strPort = pref.getSmtpPort();
        if (strEmail.length() == 0) {
            result = false;
        } else if (strSMTPServer.length() == 0) {
            result = false;
        } else if (strSMTPUser.length() == 0) {
            result = false;
        } else if (strPassword.length() == 0) {
            result = false;
        } else if (strPort.length() == 0) {
            result = false;

        } else {
            result = true;
        }

        return result;
    }

    @Override
    protected void onPause() {
        // The SMS result receiver is dropped while paused; when none is registered, the exception
        // is printed and ignored. An SMS sent later registers it again.
        super.onPause();
        try {
            unregisterReceiver(sendBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Unregisters and re-registers the power receiver, which also re-sends the two start
            // requests to PowerConnectionService.
            unregisterReceiver(mReceiver);
            setBroadCastReceiver();

        } catch (Exception e) {
            Log.e("TAG", "onResume: " + e.getMessage());
        }
        Log.e("TAG", "onResume: ");
        // Labels are refreshed because the settings screen may have changed the recipient and
        // number.
        txtAlertEmail.setText(pref.getEmailTo());
        txtAlertSms.setText(pref.getSendSmsNumber());

        checkPowerPlugged(MainActivity.this);

        // The clock timer and the screen wake lock are set up on each resume, each replacing the
        // previous one.
        startClock();
        checkScreenAlwaysOn();
    }

    /**
     * Sets the labels from the sticky battery broadcast rather than the last power broadcast. When
     * plugged in, it also dismisses the power-cut dialog if watching; when unplugged, it shows the
     * remaining delay while watching.
     */
    private void checkPowerPlugged(Context context) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.registerReceiver(null, ifilter);
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean isCharging = status == BatteryManager.BATTERY_PLUGGED_AC
                || status == BatteryManager.BATTERY_PLUGGED_USB;
        if (isCharging) {
            txtComment.setText("");
            txtNotification.setText("POWER ON");
            txtNotification.setTextColor(Color.parseColor("#00CC00"));
            txtClock.setTextColor(Color.parseColor("#00CC00"));

            if (isWatching) {
                try {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else {

            if (pref.getIsWatchOn()) {
                // Shows counter as it stands, which is negative once the alerts have fired.
                txtComment.setText("Notification Delay: " + counter);
            }
            txtNotification.setText("POWER FAIL");
            txtNotification.setTextColor(Color.parseColor("#FF0000"));
            txtClock.setTextColor(Color.parseColor("#FF0000"));
        }
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    /**
     * Quitting asks for confirmation. Yes stops both sounds before finishing, while No or a touch
     * outside just closes the dialog.
     */
    private void closeActivity() {
        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
        alert.setTitle("The Power Sentry");
        alert.setMessage("Do you want to quit?").setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        stopPlaying();
                        finish();

                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alertDlg = alert.create();
        alertDlg.show();
        alertDlg.setCanceledOnTouchOutside(true);
    }

    /**
     * Plays the restore tone on the activity's own MediaPlayer off the main thread, after stopping
     * the service sounds. The player is created if missing and set to play once.
     */
    public class playPowerOnBeep extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                stopPlaying();
            } catch (Exception ex) {
            }

            try {
                if (mediaPlayerON == null)
                    initializeMediaPlayerON();
                mediaPlayerON.prepare();
                mediaPlayerON.setVolume(1, 1);
                mediaPlayerON.setLooping(false);
                mediaPlayerON.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }


    /**
     * Creates the power-cut dialog without a title and without dismissal on an outside touch.
     * Exceptions during setup are printed, and dialog stays as far as it was built.
     */
    public void alertPowerCut() {
        try {
            dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            //SET THE CONTENT BY PASSING THE LAYOUT AS A PARAMETER
            dialog.setContentView(R.layout.dialog_dismiss);

            dialog.setCanceledOnTouchOutside(false);
            //CHANGE THE SIZE OF THE DIALOG HERE
            dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);


            View btnDismiss = dialog.findViewById(R.id.btnDismiss);
            btnDismiss.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    stopPlaying();
                    dialog.dismiss();
                }

            });

            // Back key stops the sound and cancels the dialog
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode,
                                     KeyEvent event) {
                    // Acting only on the key-up of an uncancelled back press handles each press
                    // once; other keys return false and keep their default handling.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                        stopPlaying();
                        dialog.cancel();
                        return true;
                    }
                    return false;
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens Configuration for position 0 and AboutUs for position 1, closing the drawer in both
     * cases; other positions are ignored.
     */
    private class DrawerItemClickListener implements
            ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position,
                                long id) {
            if (position == 0) {
                Intent intnt = new Intent(MainActivity.this, Configuration.class);
                startActivity(intnt);
                mDrawerLayout.closeDrawer(mDrawerList);
            } else if (position == 1) {
                Intent intnt = new Intent(MainActivity.this, AboutUs.class);
                startActivity(intnt);
                mDrawerLayout.closeDrawer(mDrawerList);
            }
        }
    }

    /**
     * Sends both stop actions to MediaPlayerService. Each is in its own try, so a failure on the
     * first still sends the second.
     */
    public void stopPlaying() {
        try {
            Intent stopIntent = new Intent(MainActivity.this, MediaPlayerService.class);
            stopIntent.setAction(ACTION_STOP_OFF);
            startService(stopIntent);
        } catch (Exception ex) {
        }
        try {
            Intent stopIntent2 = new Intent(MainActivity.this, MediaPlayerService.class);
            stopIntent2.setAction(ACTION_STOP_ON);
            startService(stopIntent2);

        } catch (Exception ex) {
        }
    }

    /**
     * Maps the send result code to a message, logs it with the last SMS body and shows it as a
     * toast. Codes not listed give an empty message, and nothing is logged or shown.
     */
    class SentReceiver extends BroadcastReceiver {
        @Override

        public void onReceive(Context context, Intent intent) {
            String message;
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    message = "SMS Sent Successfully";
                    break;

                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    message = "Unable to send SMS. Reason - Generic error. No details are available.";
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    message = "Unable to send SMS. Reason - Radio is not available or is OFF.";
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    message = "Unable to send SMS. Reason - Protocol data unit is not provided.";
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    message = "Unable to send SMS. Reason - Cellular service not available.";
                    break;
                default:
                    message = "";
            }
            if (message.length() > 0) {
                CommonUtilities.saveErrorLog(MainActivity.this, message, smsBody, "");
                Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();

            }
        }

    }

    /**
     * One tick of the alert countdown, run each second on the UI thread and once from powerOff.
     * While unplugged it shows the outage length so far. While counter is positive it only shows
     * the delay. On the tick where counter is zero it fires pending power-off alerts or, after
     * those, the restore alerts.
     */
    private void checkCounterForMail() {
        String strTimeSpent = "";
        String strMessage = "";

        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = getApplicationContext().registerReceiver(null, ifilter);
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean isCharging = status == BatteryManager.BATTERY_PLUGGED_AC
                || status == BatteryManager.BATTERY_PLUGGED_USB;
        if (!isCharging) {

            // The outage length runs from the recorded start to now and is recomputed on every
            // tick.
            String endTime = DateFormat.getDateTimeInstance().format(new Date());
            strPowerTimeout = CommonUtilities.GetTotalPowerTimeout(strDisconnectEndTime, endTime, getApplicationContext());
            strTimeSpent = strPowerTimeout;

            strMessage += "Power Outage: " + strTimeSpent;

        }
        txtComment.setText(strMessage);

        // A negative counter means the countdown is done. Only the outage text stays on screen,
        // and counter stops decreasing because the decrement below is skipped.
        if (counter < 0)
            return;

        txtComment.setText("Notification Delay: " + counter + "\n" + strMessage);
        if (counter > 0) {
        } else {
            // Clearing isPowerOff makes the failure alerts fire once per outage.
            // isPowerOffMailSent arms the restore alerts even when no channel is enabled.
            if (isPowerOff) {
                isPowerOff = false;
                isPowerOffMailSent = true;
                if (pref.getIsPlaySound() && pref.getIsWatchOn()) {
                    setPlaySound();
                }
                if (pref.getIsSendSms() && pref.getIsWatchOn()) {
                    Toast.makeText(getApplicationContext(), "Sending Power Off SMS", Toast.LENGTH_SHORT).show();
                    // Three arguments are enough here because sendSMS reads the fourth only when
                    // the third is "1".
                    new sendSMS().execute(strDisconnectEndTime, strDisconnectRemarks, "0");
                }
                if (pref.getIsSendEmail() && pref.getIsWatchOn()) {
                    Toast.makeText(getApplicationContext(), "Sending Power Off Email", Toast.LENGTH_SHORT).show();
                    new sendMail().execute(strDisconnectEndTime, strDisconnectRemarks, "0", "0", "", "0");
                }
            }

            // Restore alerts need a restore marked by mReceiver, failure alerts already sent, and
            // the send-when-on setting. For example, with a 30-second delay, power back after 10
            // seconds sends nothing, because the failure alerts never fired.
            if (isPowerOn && isPowerOffMailSent) {
                isPowerOn = false;
                isPowerOffMailSent = false;
                if (pref.getIsSendSmsEmailWhenOn()) {
                    if (pref.getIsSendSms() && pref.getIsWatchOn()) {
                        Toast.makeText(getApplicationContext(), "Sending Power On SMS", Toast.LENGTH_SHORT).show();
                        new sendSMS().execute(strConnectEndTime, strConnectRemarks, "1", strPowerTimeout);
                    }
                    if (pref.getIsSendEmail() && pref.getIsWatchOn()) {
                        Toast.makeText(getApplicationContext(), "Sending Power On Email", Toast.LENGTH_SHORT).show();
                        new sendMail().execute(strConnectEndTime, strConnectRemarks, "1", "0", strPowerTimeout, "0");
                    }
                }
            }
        }
        // After the alerts, counter goes from 0 to -1, which ends the countdown.
        counter--;
    }

    /**
     * Arguments are the time text, the remarks, "0" for power off or "1" for restore, and an
     * optional outage length. For a restore with remarks Power failed, time 10:05 and length 2
     * min, the body is Power failed- 10:05. It was down for 2 min
     */
    public class sendSMS extends AsyncTask<String, String, Void> {
        String number = "";

        @Override
        protected Void doInBackground(String... params) {
            try {
                smsBody = "";
                smsBody = params[1] + "- " + params[0];

                if (params[2].equals("1") && params[3].length() > 0)
                    smsBody += ". It was down for " + params[3];

                String strTo = pref.getSendSmsNumber();
                // Numbers are comma separated, and spaces inside each are removed, so "12 34, 56"
                // gives 1234 and 56. A failure ends the loop, so numbers after the failing one are
                // not tried.
                String[] strSMSTo = TextUtils.split(strTo, ",");
                for (int i = 0; i < strSMSTo.length; i++) {
                    number = strSMSTo[i];
                    number = number.replaceAll(" ", "");
                    sendSMS(number, smsBody);
                }


            } catch (Exception ex) {
                // The error log names the number that was being sent when the failure happened.
                String errMsgSuff = "", toNum = " to number " + number;
                if (params[2].equals("0"))
                    errMsgSuff = "SMS failed to send for Power Off";
                else
                    errMsgSuff = "SMS failed to send for Restored";

                errMsgSuff += " - " + ex.getMessage();

                CommonUtilities.saveErrorLog(MainActivity.this, errMsgSuff + toNum, smsBody, "");
                publishProgress(errMsgSuff);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Progress updates run on the UI thread, which is why the failure toast is raised
            // through publishProgress.
            Toast.makeText(getApplicationContext(), values[0], Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Arguments are the time text, remarks used as the subject, "0" or "1" for power off or
     * restore, then the outage length at index 4 and the scheduled flag at index 5.
     */
    public class sendMail extends AsyncTask<String, String, Boolean> {
        String msgError = "Message Sent Success.";
        String emailBody, subject;
        boolean isScheduleNotify = false;

        @Override
        protected Boolean doInBackground(String... params) {
            subject = params[1];

            // Remarks Power failed and time 10:05 give Power failed - 10:05. A restore with a
            // length adds a line with the outage length, and every body ends with the version
            // footer.
            emailBody = params[1] + " - " + params[0];

            if (params[2].equals("1") && params[4].length() > 0)
                emailBody += "\nIt was down for " + params[4];

            if (params[5].length() > 0 && params[5] == "1")
                isScheduleNotify = true;

            emailBody += "\n\nThe Power Sentry Andriod App - " + versionName;

            // Up to 50 attempts while watching is on or for a scheduled notify
            for (int retryCount = 1; retryCount <= 50; retryCount++) {
                // Watching is re-read before each attempt, so stopping the monitor ends the
                // retries after the current wait. Scheduled notifies skip this check.
                if (isWatching || isScheduleNotify) {
                    String value = "";
                    try {
                        Properties props = new Properties();
                        // mail.smtp.auth and starttls.enable both take the same stored
                        // authentication setting, and the one port serves both the socket factory
                        // and SMTP.
                        props.put("mail.smtp.host", pref.getSmtpServer());
                        props.put("mail.smtp.socketFactory.port", pref.getSmtpPort());
                        props.put("mail.smtp.auth", pref.getSmtpAuthentication());
                        props.put("mail.smtp.port", pref.getSmtpPort());
                        props.put("mail.smtp.starttls.enable", pref.getSmtpAuthentication());
                        // The SSL socket factory makes the connection encrypted from the first
                        // byte on the configured port, and the certificate must name the server.
                        props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                        props.put("mail.smtp.ssl.checkserveridentity", "true");

                        // Relaxes StrictMode on this worker thread only, so its network access is
                        // not flagged.
                        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                        StrictMode.setThreadPolicy(policy);
                        Session session = Session.getInstance(props,
                                new Authenticator() {
                                    // Credentials are read from preferences when the session asks
                                    // for them, and the same user name is the sender address
                                    // below.
                                    protected PasswordAuthentication getPasswordAuthentication() {
                                        return new PasswordAuthentication(pref.getSmtpUserName(), pref.getSmtpPassword());
                                    }
                                });

                        MimeMessage msg = new MimeMessage(session);
                        msg.setFrom(new InternetAddress(pref.getSmtpUserName()));
                        String strTo = pref.getEmailTo();
                        String[] strMailTo = TextUtils.split(strTo, ",");
                        // Recipients are comma separated and trimmed, and each is added as a TO
                        // address. One malformed address makes InternetAddress throw, which fails
                        // the whole attempt.
                        for (int i = 0; i < strMailTo.length; i++) {
                            msg.addRecipient(Message.RecipientType.TO, new InternetAddress(strMailTo[i].trim()));
                        }

                        msg.setSubject(subject);
                        msg.setText(emailBody);

                        // On success the task logs, toasts through progress and returns true at
                        // once.
                        Transport.send(msg);
                        msgError = "";
                        value = "Email Sent Successfully";
                        publishProgress(value);
                        CommonUtilities.saveErrorLog(MainActivity.this, value, emailBody, msgError);
                        return true;
                    } catch (Exception e) {
                        msgError = "";
                        if (params[2].equals("0"))
                            value += "Email failed to send for Power Off";
                        else
                            value += "Email failed to send for Restored";

                        value += " - " + e.getMessage();

                        value += " - Retry Count: " + String.valueOf(retryCount);
                        publishProgress(value);
                        CommonUtilities.saveErrorLog(MainActivity.this, value, emailBody, msgError);

                        try {
                            // Waits fifteen seconds between attempts, so with 50 attempts the task
                            // waits up to about 12.5 minutes before giving up and returning false.
                            Thread.sleep(15000);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }

                    }

                } else {

                    // When watching is off and the email is not a scheduled notify, the abort is
                    // logged and shown once, and no further attempts are made.
                    msgError = "";
                    String value = "";
                    if (params[2].equals("0"))
                        value += "Aborting Email Send for Power Off";
                    else
                        value += "Aborting Email Send for Restored";

                    value += " - Watching is turned off";
                    publishProgress(value);
                    CommonUtilities.saveErrorLog(MainActivity.this, value, emailBody, msgError);

                    break;
                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {

        }

        @Override
        protected void onProgressUpdate(String... values) {
            Toast.makeText(getApplicationContext(), values[0], Toast.LENGTH_LONG)
                    .show();
        }
    }


    /**
     * Counterpart of playPowerOnBeep for the looping failure alarm, played only while watching is
     * on in preferences.
     */
    public class playPowerOffBeep extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                stopPlaying();
            } catch (Exception ex) {
            }
            try {
                if (pref.getIsWatchOn() == true) {
                    if (mediaPlayerOFF == null)
                        initializeMediaPlayerOFF();
                    mediaPlayerOFF.prepare();
                    mediaPlayerOFF.setVolume(1, 1);
                    mediaPlayerOFF.setLooping(true);
                    mediaPlayerOFF.start();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }


    private void startClock() {
        txtClock.setText("");
        try {
            // Any previous clock timer is cancelled. On the first resume it is null, and the
            // exception is ignored.
            timerClock.cancel();
        } catch (Exception ex) {
        }
        timerClock = new Timer();
        timerClock.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Calendar c = Calendar.getInstance();
                        int minutes = c.get(Calendar.MINUTE);
                        int hours = c.get(Calendar.HOUR_OF_DAY);

                        //Make the 24 hour time format to 12 hour time format
                        if (hours > 12)
                            hours -= 12;
                        else if (hours == 0)
                            hours = 12;

                        // Hours and minutes under 10 get a leading zero, and the AM/PM text comes
                        // from the default locale's symbols indexed by Calendar.AM_PM. So 13:05
                        // shows as 01:05 PM in English, and 00:30 as 12:30 AM.
                        txtClock.setText(((hours < 10) ? "0" + hours : hours) + ":" + ((minutes < 10) ? "0" + minutes : minutes) + " " + new DateFormatSymbols().getAmPmStrings()[c.get(Calendar.AM_PM)]);
                    }
                });
            }
        }, 0, 1000); //1000 = 1 Second

    }

    /**
     * Releasing first means repeated resumes never hold more than one lock from this activity. The
     * lock has no timeout and stays held until it is released here or in onDestroy.
     */
    private void checkScreenAlwaysOn() {
        if (pref.getIsScreenAlwasyOn()) {
            releaseScreenAlwaysOn();
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
            mWakeLock.acquire();
        } else {
            releaseScreenAlwaysOn();
        }
    }

    private void releaseScreenAlwaysOn() {
        try {
            // Throws when no lock was created or it is already released; both cases are ignored.
            mWakeLock.release();
        } catch (Exception ex) {
        }
    }

    /**
     * Same test as the start of checkWriteLogPermission, but without requesting anything. On API
     * 23 and later either permission is enough, and older versions always return true.
     */
    private boolean checkStoragePermission() {
        boolean result = false;

        int currentapiVersion = Build.VERSION.SDK_INT;
        if (currentapiVersion >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(MainActivity.this,
                    android.Manifest.permission.ACCESS_MEDIA_LOCATION)
                    == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(MainActivity.this,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                result = true;
            }
        } else {
            result = true;
        }

        return result;
    }

}
