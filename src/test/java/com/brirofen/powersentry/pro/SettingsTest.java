/*
 * Tests the tabbed Configuration screen and the older ConfigurationOld form on the Robolectric
 * phone. The tabbed screen saves each field to AppPreferences as it is typed, clicked or selected.
 * It also checks sms and email tags, runs an SMTP test against the local GreenMail server and
 * handles log files through the FileProvider. The old form saves only on its Save button, and
 * Cancel leaves the preferences untouched. Most waits go through Phone.await, because mail tests
 * and sends run off the main thread.
 */
package com.brirofen.powersentry.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.PowerManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brirofen.powersentry.pro.Fragments.SMTPFragment;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import mabbas007.tagsedittext.TagsEditText;

public class SettingsTest extends OnPhone {

    /**
     * The TabPosition extra chooses the opening tab: 0 holds recipients and messages, 1 holds the
     * mail server settings.
     */
    private Activity settings(int tab) throws Exception {
        return phone.start(new Intent(phone.app, Configuration.class).putExtra("TabPosition", tab));
    }

    /**
     * setText fires the field's text watchers, which is how the tabbed screen saves as typed.
     */
    private void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void messageTabSavesTagsMessagesBoxesDelayAndSchedule() throws Exception {
        Activity settings = settings(0);
        TagsEditText numbers = settings.findViewById(R.id.edtAlertSmsSelect);
        // A trailing space finishes a tag, and each finished tag is saved straight away.
        numbers.append("5551234 ");
        assertEquals("5551234", phone.pref.getSendSmsNumber());
        TagsEditText emails = settings.findViewById(R.id.edtEmailTo);
        emails.append("ops@example.test ");
        assertEquals("ops@example.test", phone.pref.getEmailTo());

        type(settings, R.id.edtPowerOffMessageDisplay, "Mains down");
        type(settings, R.id.edtPowerOnMessageDisplay, "Mains back");
        type(settings, R.id.edtScheduleNotifyDisplay, "Still here");
        assertEquals("Mains down", phone.pref.getPowerOffMessage());
        assertEquals("Mains back", phone.pref.getPowerOnMessage());
        assertEquals("Still here", phone.pref.getScheduleNotifyMessage());

        ((CheckBox) settings.findViewById(R.id.cbSendSmsOn)).performClick();
        // Checking send-on-restore saves the setting and enables the power-on message row.
        assertTrue(phone.pref.getIsSendSmsEmailWhenOn());
        assertTrue(settings.findViewById(R.id.viewPowerOnMessage).isEnabled());
        ((CheckBox) settings.findViewById(R.id.cbScreenAlwaysOn)).performClick();
        assertTrue(phone.pref.getIsScreenAlwasyOn());

        // The delay row opens a dialog; picking a radio button saves the delay in milliseconds and
        // updates the label.
        settings.findViewById(R.id.viewAlertDelay).performClick();
        RadioButton seconds10 = ShadowDialog.getLatestDialog().findViewById(R.id.radio10Seconds);
        seconds10.performClick();
        assertEquals(10000, phone.pref.getAlertDelay());
        assertEquals("10 Seconds", text(settings, R.id.txtAlertDelayTime));

        Spinner schedule = settings.findViewById(R.id.spScheduledNotify);
        // 31 entries, where position n means n days, so position 7 reads "7 Days".
        assertEquals(31, schedule.getCount());
        assertEquals("7 Days", schedule.getItemAtPosition(7));
        schedule.setSelection(7);
        phone.idle();
        assertEquals(7, phone.pref.getScheduledNotifiy());
        // Turning the schedule off by choosing 0 also clears the stored last-sent time.
        phone.pref.saveLastDayScheduleNotifySent("17-Dec-2026 10:00:00");
        schedule.setSelection(0);
        phone.idle();
        assertEquals(0, phone.pref.getScheduledNotifiy());
        assertEquals("", phone.pref.getLastDayScheduleNotifySent());

        // Screen-always-on takes effect on the main screen as a wake lock.
        phone.installBaseApp();
        phone.plugged(true);
        ActivityController<?> main = phone.controller(phone.launchIntent()).setup();
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        assertTrue(first.isHeld());
        // Pausing releases the first lock, and resuming takes a new one.
        main.pause().resume();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(first.isHeld());
    }

    @Test
    public void tagsAreCheckedWhenTypedAndWhenTheFieldIsLeft() throws Exception {
        Activity settings = settings(0);
        TagsEditText numbers = settings.findViewById(R.id.edtAlertSmsSelect);
        TagsEditText emails = settings.findViewById(R.id.edtEmailTo);

        // "call-me" is rejected with a toast and dropped, while the valid tag stays saved.
        numbers.append("5551234 call-me ");
        assertEquals("Invalid sms number", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("5551234"), numbers.getTags());
        assertEquals("5551234", phone.pref.getSendSmsNumber());

        numbers.requestFocus();
        // Spaces are stripped because a space would end the tag. Without a trailing space the
        // number stays as untagged text until focus leaves the field, and then it is checked and
        // saved, joined to the others with a comma.
        numbers.append("+1 (555) 987-6543".replace(" ", ""));
        emails.requestFocus();
        assertEquals("5551234,+1(555)987-6543", phone.pref.getSendSmsNumber());

        // An invalid address is checked when focus leaves the field: a toast appears and the field
        // is cleared.
        emails.append("not-an-address");
        numbers.requestFocus();
        assertEquals("Invalid email address", ShadowToast.getTextOfLatestToast());
        assertEquals("", emails.getText().toString());
        emails.requestFocus();
        emails.append("ops@example.test");
        numbers.requestFocus();
        assertEquals("ops@example.test", phone.pref.getEmailTo());
    }

    @Test
    public void mailSetupSavesAsTypedAndTestsTheSettings() throws Exception {
        // A fresh local SMTPS server, with the dynamic port that is typed in below.
        mail = new Mail();
        phone.pref.saveEmailTo("ops@example.test");
        Activity settings = settings(1);
        type(settings, R.id.edtSmtpServer, "127.0.0.1");
        type(settings, R.id.edtSmtpUserName, "sentry@example.test");
        type(settings, R.id.edtSmtpPassword, "secret");
        type(settings, R.id.edtSmtpPort, mail.port());
        ((Spinner) settings.findViewById(R.id.spSmtpAuthentication)).setSelection(1);
        // Selection 1 of the authentication spinner saves true. The spinner is then set back to 0
        // so the test mail goes out without authentication, matching what Mail.configure saves.
        phone.idle();
        assertEquals("127.0.0.1", phone.pref.getSmtpServer());
        assertEquals("sentry@example.test", phone.pref.getSmtpUserName());
        assertEquals("secret", phone.pref.getSmtpPassword());
        assertEquals(mail.port(), phone.pref.getSmtpPort());
        assertTrue(phone.pref.getSmtpAuthentication());
        ((Spinner) settings.findViewById(R.id.spSmtpAuthentication)).setSelection(0);
        phone.idle();

        // The test button mails "Power Sentry Test" to the saved recipient and then shows Success.
        settings.findViewById(R.id.btnTestConfiguration).performClick();
        MimeMessage message = mail.await(phone, 1);
        assertEquals("Power Sentry Test", message.getSubject());
        assertEquals("ops@example.test", message.getAllRecipients()[0].toString());
        phone.await(() -> text(settings, R.id.txtTestConfiguration).equals("Success"));

        // With the server stopped, the test reports a result that starts with "Failure : ".
        mail.server.stop();
        settings.findViewById(R.id.btnTestConfiguration).performClick();
        phone.await(() -> text(settings, R.id.txtTestConfiguration).startsWith("Failure : "));

        // A server that takes the connection and never answers: the test ends at its timeout,
        // shortened here from 30 s.
        for (Fragment page : ((FragmentActivity) settings).getSupportFragmentManager().getFragments()) {
            if (page instanceof SMTPFragment) {
                // The field is private, so reflection sets it on the live SMTPFragment.
                Field timeout = SMTPFragment.class.getDeclaredField("timeout");
                timeout.setAccessible(true);
                timeout.setInt(page, 1000);
            }
        }
        // Port 0 picks a free port, and this socket accepts connections but never replies.
        try (ServerSocket silent = new ServerSocket(0)) {
            type(settings, R.id.edtSmtpPort, String.valueOf(silent.getLocalPort()));
            settings.findViewById(R.id.btnTestConfiguration).performClick();
            // The button stays disabled while a test runs and is enabled again when the test ends.
            assertFalse(settings.findViewById(R.id.btnTestConfiguration).isEnabled());
            phone.await(() -> settings.findViewById(R.id.btnTestConfiguration).isEnabled());
            assertTrue(text(settings, R.id.txtTestConfiguration).startsWith("Failure : "));
        }

        // The help icon and the Cancel button both open the same help page.
        settings.findViewById(R.id.imgHelp).performClick();
        assertEquals(Uri.parse("http://help.example/help/email-setup-help/"),
                shadowOf(phone.app).getNextStartedActivity().getData());
        settings.findViewById(R.id.btnCancelConfiguration).performClick();
        assertEquals(Uri.parse("http://help.example/help/email-setup-help/"),
                shadowOf(phone.app).getNextStartedActivity().getData());
    }

    @Test
    public void mailFormsRequireEachFieldInTurnBeforeTesting() throws Exception {
        Activity settings = settings(1);
        // The new form checks these fields in this order, and each click flags only the first
        // empty one, which is then filled before the next click.
        int[] fields = {R.id.edtSmtpServer, R.id.edtSmtpUserName, R.id.edtSmtpPassword, R.id.edtSmtpPort};
        for (int id : fields) {
            type(settings, id, "");
        }
        for (int id : fields) {
            settings.findViewById(R.id.btnTestConfiguration).performClick();
            assertEquals("This field is required", ((EditText) settings.findViewById(id)).getError().toString());
            type(settings, id, " x ");
        }

        // The old form checks the recipient first and leaves the server unflagged.
        Activity old = phone.start(new Intent(phone.app, ConfigurationOld.class));
        type(old, R.id.edtSmtpPort, "");
        old.findViewById(R.id.btnTestConfiguration).performClick();
        assertEquals("This field is required", ((EditText) old.findViewById(R.id.edtEmailTo)).getError().toString());
        assertNull(((EditText) old.findViewById(R.id.edtSmtpServer)).getError());
        for (int id : new int[] {R.id.edtEmailTo, R.id.edtSmtpServer, R.id.edtSmtpUserName, R.id.edtSmtpPassword}) {
            type(old, id, "x");
        }
        // The port is checked only after the other four fields are filled, and the test result
        // text stays empty.
        old.findViewById(R.id.btnTestConfiguration).performClick();
        assertEquals("This field is required", ((EditText) old.findViewById(R.id.edtSmtpPort)).getError().toString());
        assertEquals("", text(old, R.id.txtTestConfiguration));
    }

    @Test
    public void logsAreAskedForSentThroughTheFileProviderAndOfferedForDeletion() throws Exception {
        // On a phone the app's external folders lie under external storage, where the provider's
        // paths look; Robolectric keeps them apart, and FileProvider keeps the roots it read first.
        ShadowEnvironment.setExternalStorageDirectory(
                phone.app.getExternalFilesDir(null).toPath().getParent().getParent().getParent());
        // Clearing this private static cache makes FileProvider read its roots again against the
        // storage directory set above.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Activity settings = settings(0);
        CheckBox writeLog = settings.findViewById(R.id.cbWriteLog);
        // With no log file yet, Send Log shows a toast and starts nothing.
        settings.findViewById(R.id.btnSendLog).performClick();
        assertEquals("No logs found for The Power Sentry", ShadowToast.getTextOfLatestToast());

        // Checking Write Log first requests media location and storage permissions and leaves the
        // box unchecked until the result arrives.
        writeLog.performClick();
        assertFalse(writeLog.isChecked());
        assertFalse(phone.pref.getIsWriteLogOn());
        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_MEDIA_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(request.requestedPermissions));
        // Below Android 10 there is no media-location permission to grant: only storage is.
        shadowOf(phone.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Media location denied with storage granted is still enough to turn logging on.
        settings.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertTrue(writeLog.isChecked());
        assertTrue(phone.pref.getIsWriteLogOn());

        CommonUtilities.saveErrorLog(phone.app, "Power mode changed to POWER FAIL", "", "");
        assertTrue(phone.log().contains("Power mode changed to POWER FAIL"));
        // Send Log starts a chooser whose inner intent is ACTION_SEND_MULTIPLE, carrying the day's
        // log file through the app's provider authority.
        settings.findViewById(R.id.btnSendLog).performClick();
        Intent send = shadowOf(phone.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        assertEquals("com.brirofen.powersentry.pro.provider", files.get(0).getAuthority());
        // Reading the URI back through the content resolver shows that the provider maps it to the
        // real log file.
        assertTrue(new String(phone.app.getContentResolver().openInputStream(files.get(0)).readAllBytes())
                .contains("Power mode changed to POWER FAIL"));

        // Unchecking turns logging off and offers to delete the logs, and the positive button
        // removes today's file.
        writeLog.performClick();
        assertFalse(phone.pref.getIsWriteLogOn());
        AlertDialog delete = (AlertDialog) ShadowDialog.getLatestDialog();
        delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.idle();
        File log = phone.logFile();
        assertFalse(log.exists());
    }

    @Test
    public void oldSettingsFormSavesCancelsTestsAndSetsTheDelay() throws Exception {
        mail = new Mail();
        mail.configure(phone.pref, "ops@example.test");
        Activity old = phone.start(new Intent(phone.app, ConfigurationOld.class));
        // The old form fills its fields from the saved preferences when it opens.
        assertEquals("ops@example.test", text(old, R.id.edtEmailTo));

        old.findViewById(R.id.btnTestConfiguration).performClick();
        assertEquals("Power Sentry Test", mail.await(phone, 1).getSubject());
        // The old form reports the test result in an AlertDialog and not in a text field.
        phone.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Success", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        old.findViewById(R.id.viewAlertDelay).performClick();
        ((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.radio5Minutes)).performClick();
        // 5 minutes is 300000 ms.
        assertEquals(300000, phone.pref.getAlertDelay());
        assertEquals("5 minutes", text(old, R.id.txtAlertDelayTime));

        type(old, R.id.edtAlertSmsSelect, "5551234");
        type(old, R.id.edtSmtpServer, "smtp.example.test");
        // Save writes the edited fields to preferences and finishes with RESULT_OK.
        old.findViewById(R.id.btnSaveConfiguration).performClick();
        assertEquals("5551234", phone.pref.getSendSmsNumber());
        assertEquals("smtp.example.test", phone.pref.getSmtpServer());
        assertEquals(Activity.RESULT_OK, shadowOf(old).getResultCode());
        assertTrue(old.isFinishing());

        Activity cancelled = phone.start(new Intent(phone.app, ConfigurationOld.class));
        type(cancelled, R.id.edtSmtpServer, "other.example.test");
        // Cancel finishes with result code 0 and saves nothing, so the server typed into this form
        // is discarded.
        cancelled.findViewById(R.id.btnCancelConfiguration).performClick();
        assertEquals(0, shadowOf(cancelled).getResultCode());
        assertTrue(cancelled.isFinishing());
        assertEquals("smtp.example.test", phone.pref.getSmtpServer());
    }
}
