/*
 * Tests the main screen and the screens it leads to, on the Robolectric phone from OnPhone. The
 * tests cover the launch-time check for the base app and the store link it offers, and the POWER
 * ON or POWER FAIL label taken from the sticky battery state. They also cover the clock and saved
 * settings, the alert toggles with their prerequisites, the watch button, the quit dialog and the
 * drawer's About entry. Most tests install the base app and set the plugged state before starting,
 * because the screen reads both as it opens.
 */
package com.brirofen.powersentry.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.TimerTask;

public class MainActivityTest extends OnPhone {

    private void handle(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store";
        info.activityInfo.name = "store.Page";
        shadowOf(phone.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    @Test
    public void withoutBaseAppTheStartEndsOnInstallScreenThatOpensTheStore() throws Exception {
        phone.plugged(true);
        Activity main = phone.start(phone.launchIntent());
        // Without the base app, the launch screen finishes itself and asks for AppNotInstalled.
        assertTrue(main.isFinishing());
        Activity install = phone.startNext();
        assertTrue(install instanceof AppNotInstalled);

        String https = "https://play.google.com/store/apps/details?id=com.brirofen.powersentry";
        // From here on, starting an intent that no activity resolves throws, so which link the
        // button opens depends on what handle has registered.
        shadowOf(phone.app).checkActivities(true);
        // With only the web link resolvable, the button opens the web page.
        handle(https);
        install.findViewById(R.id.btnInstall).performClick();
        assertEquals(https, shadowOf(phone.app).getNextStartedActivity().getDataString());

        // Once the market link also resolves, the button prefers it.
        handle("market://details?id=com.brirofen.powersentry");
        install.findViewById(R.id.btnInstall).performClick();
        assertEquals("market://details?id=com.brirofen.powersentry",
                shadowOf(phone.app).getNextStartedActivity().getDataString());
    }

    @Test
    public void withBaseAppTheMainScreenStaysAndShowsPowerOn() throws Exception {
        phone.installBaseApp();
        phone.plugged(true);
        Activity main = phone.start(phone.launchIntent());
        assertFalse(main.isFinishing());
        // With the base app present, the main screen starts no other activity.
        assertNull(shadowOf(phone.app).getNextStartedActivity());
        assertEquals("POWER ON", text(main, R.id.txtNotification));
    }

    @Test
    public void mainScreenShowsPowerFailClockSavedSettingsDrawerAndAsksBeforeQuitting() throws Exception {
        phone.pref.saveSendSmsNumber("5551234");
        phone.pref.saveEmailTo("ops@example.test");
        phone.pref.saveIsPlaySound(true);
        phone.installBaseApp();
        // Starting unplugged shows POWER FAIL in red.
        phone.plugged(false);
        MainActivity main = (MainActivity) phone.start(phone.launchIntent());

        assertEquals("POWER FAIL", text(main, R.id.txtNotification));
        assertEquals(Color.parseColor("#FF0000"), ((TextView) main.findViewById(R.id.txtNotification)).getCurrentTextColor());
        // The clock is filled by a timer, so the test waits for a 12-hour time with AM or PM.
        phone.await(() -> text(main, R.id.txtClock).matches("(0[1-9]|1[0-2]):[0-5]\\d (AM|PM)"));
        assertEquals("5551234", text(main, R.id.txtAlertSms));
        assertEquals("ops@example.test", text(main, R.id.txtAlertEmail));
        assertTrue(main.togglePlaySound.isChecked());
        // Saved recipients alone do not switch these toggles on; the toggle test shows what else
        // each one needs.
        assertFalse(main.toggleSendMail.isChecked());
        assertFalse(main.toggleSendSms.isChecked());

        ListView drawer = main.findViewById(R.id.left_drawer);
        // Drawer position 0 is SETTINGS and position 1 is ABOUT US.
        assertEquals(Arrays.asList("SETTINGS", "ABOUT US"),
                Arrays.asList(drawer.getAdapter().getItem(0), drawer.getAdapter().getItem(1)));

        // Back only asks for confirmation, and the screen finishes only after the positive button.
        main.onBackPressed();
        AlertDialog quit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to quit?", ((TextView) quit.findViewById(android.R.id.message)).getText().toString());
        assertFalse(main.isFinishing());
        quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void alertTogglesSaveOnlyWhatIsReadyAndOpenSettingsForTheRest() throws Exception {
        phone.installBaseApp();
        phone.plugged(true);
        MainActivity main = (MainActivity) phone.start(phone.launchIntent());

        // The sound toggle needs nothing else and saves at once.
        main.togglePlaySound.performClick();
        assertTrue(phone.pref.getIsPlaySound());

        // With no recipient, the mail toggle springs back off and opens settings on tab 0. With a
        // recipient but no SMTP server, user name and password, it opens tab 1. With all of them
        // set, it saves on.
        main.toggleSendMail.performClick();
        assertFalse(main.toggleSendMail.isChecked());
        assertFalse(phone.pref.getIsSendEmail());
        assertEquals(0, shadowOf(phone.app).getNextStartedActivity().getIntExtra("TabPosition", -1));
        phone.pref.saveEmailTo("ops@example.test");
        main.toggleSendMail.performClick();
        assertEquals(1, shadowOf(phone.app).getNextStartedActivity().getIntExtra("TabPosition", -1));
        phone.pref.saveSmtpServer("smtp.example.test");
        phone.pref.saveSmtpUserName("sentry@example.test");
        phone.pref.saveSmtpPassword("secret");
        main.toggleSendMail.performClick();
        assertTrue(phone.pref.getIsSendEmail());

        // The SMS toggle first requests SEND_SMS and READ_PHONE_STATE. With both granted but no
        // number saved, it opens Configuration. With a number, it saves on.
        main.toggleSendSms.performClick();
        assertFalse(main.toggleSendSms.isChecked());
        assertEquals(Arrays.asList(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE),
                Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        shadowOf(phone.app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
        main.toggleSendSms.performClick();
        assertFalse(phone.pref.getIsSendSms());
        assertEquals(Configuration.class.getName(),
                shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());
        phone.pref.saveSendSmsNumber("5551234");
        main.toggleSendSms.performClick();
        assertTrue(phone.pref.getIsSendSms());
    }

    @Test
    public void startAndStopSentrySaveAndLogTheWatchAndStartingUnpluggedSoundsTheAlert() throws Exception {
        phone.pref.saveIsWriteLogOn(true);
        phone.pref.saveIsPlaySound(true);
        phone.installBaseApp();
        phone.plugged(true);
        // The controller is kept so the screen can be destroyed explicitly at the end.
        ActivityController<?> screen = phone.controller(phone.launchIntent()).setup();
        MainActivity main = (MainActivity) screen.get();
        phone.idle();

        // Watching on shows STOP SENTRY on green, watching off shows START SENTRY on red, and each
        // change is saved and logged.
        main.btnWatch.performClick();
        assertEquals("STOP SENTRY", main.btnWatch.getText().toString());
        assertEquals(Color.parseColor("#00CC00"), ((ColorDrawable) main.btnWatch.getBackground()).getColor());
        assertTrue(phone.pref.getIsWatchOn());
        assertTrue(phone.log().contains("Watching started"));

        main.btnWatch.performClick();
        assertEquals("START SENTRY", main.btnWatch.getText().toString());
        assertEquals(Color.parseColor("#FF0000"), ((ColorDrawable) main.btnWatch.getBackground()).getColor());
        assertFalse(phone.pref.getIsWatchOn());
        assertTrue(phone.log().contains("Watching stopped"));

        // Starting to watch while already unplugged raises the alert straight away through
        // MediaPlayerService's off sound.
        phone.plugged(false);
        main.btnWatch.performClick();
        phone.idle();
        assertEquals("POWER FAIL", text(main, R.id.txtNotification));
        assertTrue(phone.service(MediaPlayerService.class).mediaPlayerOFF.isPlaying());

        // Destroying the screen cancels the shared static timer, and a cancelled java.util.Timer
        // throws IllegalStateException on schedule.
        screen.pause().stop().destroy();
        assertThrows(IllegalStateException.class, () -> MainActivity.timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    @Test
    public void drawerOpensAboutUsAndItsBackControlClosesIt() throws Exception {
        phone.installBaseApp();
        phone.plugged(true);
        Activity main = phone.start(phone.launchIntent());
        ListView drawer = main.findViewById(R.id.left_drawer);
        // Item 1 of the drawer is ABOUT US.
        drawer.performItemClick(null, 1, 1);

        Activity about = phone.startNext();
        assertTrue(about instanceof AboutUs);
        // The label is "v" followed by the package's version name.
        assertEquals("v1.0.34", text(about, R.id.txtVersion));
        // The title and back control live in the support action bar's custom view, not in the
        // content layout.
        TextView title = ((AboutUs) about).getSupportActionBar().getCustomView().findViewById(R.id.lblActionBarTitle);
        assertEquals("About Us", title.getText().toString());
        ((AboutUs) about).getSupportActionBar().getCustomView().findViewById(R.id.viewBack).performClick();
        assertTrue(about.isFinishing());
    }
}
