/*
 * Tests the main screen's power alerts from start to finish on the Robolectric phone, with a local
 * GreenMail server and the shadow SmsManager standing in for the outside world. Each test saves
 * preferences, installs the base app, sets the plugged state, starts the main screen and taps the
 * watch button. It then flips power through Phone.power, which sends the sticky battery change
 * followed by the system's power broadcast. Mail and texts leave from background work, so results
 * are polled with Phone.await or Mail.await and are not read straight away.
 */
package com.brirofen.powersentry.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.telephony.SmsManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

public class AlertTest extends OnPhone {

    /**
     * The shadow records the last text the app handed to the default SmsManager, and the
     * assertions read that record.
     */
    private ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    /** The main screen, watching while plugged in, with every alert on and no alert delay. */
    private MainActivity watching() throws Exception {
        // Assigning the field lets OnPhone.close stop this server after the test.
        mail = new Mail();
        mail.configure(phone.pref, "ops@example.test");
        phone.pref.saveSendSmsNumber("5551234");
        phone.pref.saveIsPlaySound(true);
        phone.pref.saveIsSendEmail(true);
        phone.pref.saveIsSendSms(true);
        // The null and non-null checks on the last text must see only texts sent by this test.
        sms().clearLastSentTextMessageParams();
        phone.installBaseApp();
        // Starting plugged in means the screen opens on POWER ON, so the later power(false) is a
        // real change.
        phone.plugged(true);
        MainActivity main = (MainActivity) phone.start(phone.launchIntent());
        // Watching is started before any power change is sent, and idle then starts whatever
        // services the tap asked for.
        main.btnWatch.performClick();
        phone.idle();
        return main;
    }

    @Test
    public void powerOffSoundsTheBeepAndSendsSmsAndMail() throws Exception {
        MainActivity main = watching();
        phone.power(false);

        assertEquals("POWER FAIL", text(main, R.id.txtNotification));
        MediaPlayerService player = phone.service(MediaPlayerService.class);
        // The off sound loops, and it keeps playing until power returns, as the restore test
        // checks.
        assertTrue(player.mediaPlayerOFF.isPlaying());
        assertTrue(player.mediaPlayerOFF.isLooping());

        // Waits for the first received message, since the send runs off the main thread.
        MimeMessage message = mail.await(phone, 1);
        assertEquals("ops@example.test", message.getRecipients(Message.RecipientType.TO)[0].toString());
        assertEquals("Power Sentry - Power Off", message.getSubject());
        // The mail body puts " - " after the subject, while the text below uses "- " with no
        // leading space.
        assertTrue(((String) message.getContent()).startsWith("Power Sentry - Power Off - "));
        phone.await(() -> sms().getLastSentTextMessageParams() != null);
        assertEquals("5551234", sms().getLastSentTextMessageParams().getDestinationAddress());
        assertTrue(sms().getLastSentTextMessageParams().getText().startsWith("Power Sentry - Power Off- "));
    }

    @Test
    public void belowAndroid13PowerFailStillSoundsTheBeepAndTheScreenClosesCleanly() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // Lowering SDK_INT to Android 12L runs the code paths for releases before Android 13. The
        // finally block restores it because the field is static and every later test reads it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            phone.pref.saveIsPlaySound(true);
            phone.installBaseApp();
            phone.plugged(true);
            MainActivity main = (MainActivity) phone.start(phone.launchIntent());
            main.btnWatch.performClick();
            phone.power(false);
            assertTrue(phone.service(MediaPlayerService.class).mediaPlayerOFF.isPlaying());
            // Tearing down the first screen after a power fail on these releases must not throw.
            phone.activities.get(0).pause().stop().destroy();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void powerRestoredStopsTheBeepPlaysTheChimeAndSendsTheOutageLength() throws Exception {
        // Turns on the restore alerts that the second mail and the outage-length text depend on.
        phone.pref.saveIsSendSmsEmailWhenOn(true);
        MainActivity main = watching();
        phone.power(false);
        // Waiting for the power-off mail first makes the restore mail the second one received.
        mail.await(phone, 1);

        phone.power(true);
        assertEquals("POWER ON", text(main, R.id.txtNotification));
        MediaPlayerService player = phone.service(MediaPlayerService.class);
        assertFalse(player.mediaPlayerOFF.isPlaying());
        assertTrue(player.mediaPlayerON.isPlaying());

        // Index 2 counts both mails received so far.
        MimeMessage message = mail.await(phone, 2);
        assertEquals("Power Sentry - Power Restored", message.getSubject());
        // (?s) lets .* run across line breaks. The mail's lines are separated by CRLF, and the
        // length ends in "sec" or "secs".
        assertTrue(((String) message.getContent()).matches(
                "(?s)Power Sentry - Power Restored - .+\r\nIt was down for \\d+ secs?\r\n.*"));
        // The power-off text already filled the last-sent record, so the wait is for a text that
        // carries the outage length.
        phone.await(() -> sms().getLastSentTextMessageParams().getText().contains("It was down for"));
        // In the text, the message and the length share one line, joined by ". ".
        assertTrue(sms().getLastSentTextMessageParams().getText().matches(
                "Power Sentry - Power Restored- .+\\. It was down for \\d+ secs?"));
    }

    @Test
    public void alertWaitsForTheDelayThenGoesOut() throws Exception {
        // A 2000 ms alert delay holds back every alert after the outage.
        phone.pref.saveAlertDelay(2000);
        MainActivity main = watching();
        phone.power(false);

        // While the delay runs, the comment line shows the countdown, no text has gone out and the
        // off sound is silent.
        assertTrue(text(main, R.id.txtComment).startsWith("Notification Delay: 1"));
        assertNull(sms().getLastSentTextMessageParams());
        assertFalse(phone.service(MediaPlayerService.class).mediaPlayerOFF.isPlaying());
        phone.await(() -> sms().getLastSentTextMessageParams() != null);
        // Once the delay ends and the text is sent, the comment line switches to the outage time.
        assertTrue(text(main, R.id.txtComment).contains("Power Outage: "));
        mail.await(phone, 1);
    }

    @Test
    public void mailSendIsAbortedWhenWatchingStopsFirst() throws Exception {
        // Background tasks are collected in this list and not run, so watching can be stopped
        // before the mail task starts.
        List<Runnable> queued = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        // With logging on, the abort is written to the day's log file, which the test reads back.
        phone.pref.saveIsWriteLogOn(true);
        MainActivity main = watching();
        phone.power(false);
        // The second tap stops watching while the power-off mail task is still queued.
        main.btnWatch.performClick();

        // The held tasks run only now, so the send finds watching off and aborts, which both the
        // log line and the empty server show.
        for (Runnable task : queued) {
            task.run();
        }
        phone.idle();
        assertTrue(phone.log().contains("Aborting Email Send for Power Off - Watching is turned off"));
        assertEquals(0, mail.server.getReceivedMessages().length);
    }

    @Test
    public void scheduledCheckInGoesOutOnceTheDaysHavePassed() throws Exception {
        mail = new Mail();
        mail.configure(phone.pref, "ops@example.test");
        phone.pref.saveSendSmsNumber("5551234");
        phone.pref.saveIsSendEmail(true);
        phone.pref.saveIsSendSms(true);
        // A scheduled check-in every 2 days.
        phone.pref.saveScheduledNotifiy(2);
        sms().clearLastSentTextMessageParams();
        // The test writes and parses the stored last-sent time with this same pattern.
        SimpleDateFormat saved = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.getDefault());
        long day = 24 * 60 * 60 * 1000L;
        // Two days minus one minute ago, so the check-in is not due yet.
        phone.pref.saveLastDayScheduleNotifySent(saved.format(new Date(System.currentTimeMillis() - 2 * day + 60000)));
        phone.installBaseApp();
        phone.plugged(true);
        // The controller is only built here, so the check interval can be cut to 100 ms before
        // setup runs the lifecycle.
        MainActivity main = (MainActivity) phone.controller(phone.launchIntent()).get();
        main.ScheduleIntervalMillis = 100;
        phone.activities.get(0).setup();
        phone.idle();

        // Half a second allows several 100 ms checks, and none of them sends while the time is not
        // yet due.
        Thread.sleep(500);
        phone.idle();
        assertEquals(0, mail.server.getReceivedMessages().length);

        // Moving the last-sent time to two days plus one minute ago makes the next periodic check
        // send, with no restart needed.
        phone.pref.saveLastDayScheduleNotifySent(saved.format(new Date(System.currentTimeMillis() - 2 * day - 60000)));
        MimeMessage message = mail.await(phone, 1);
        String subject = "Power Sentry - " + phone.app.getString(R.string.str_schedulenotify);
        assertEquals(subject, message.getSubject());
        // The check-in message is followed by the current power state.
        assertTrue(((String) message.getContent()).startsWith(subject + " - POWER ON - "));
        phone.await(() -> sms().getLastSentTextMessageParams() != null);
        assertTrue(sms().getLastSentTextMessageParams().getText().startsWith(subject + "- POWER ON - "));
        // After sending, the stored last-sent time is moved to within the last day.
        assertTrue(saved.parse(phone.pref.getLastDayScheduleNotifySent()).getTime() > System.currentTimeMillis() - day);
    }
}
