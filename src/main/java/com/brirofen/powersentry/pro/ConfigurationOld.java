/*
 * Fills the form from AppPreferences in setPreAuthenticateData and then sends every click through
 * a single onClick. The test button first checks that the email and SMTP fields are filled. It
 * then runs the testConfig AsyncTask, which snapshots the fields on the UI thread, sends one
 * message with JavaMail on a background thread, logs the outcome through
 * CommonUtilities.saveErrorLog and shows a "Success" or "Failure" dialog. The alert-delay row
 * opens a radio dialog that writes the chosen delay in milliseconds to preferences at once, apart
 * from Save. The str* fields carry values from getData to saveConfig and testConfig, so getData
 * must run before either of them reads.
 */
package com.brirofen.powersentry.pro;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Single-screen settings form with the SMS number, the email and SMTP fields, the alert delay and
 * the power on/off messages. Save writes every field to AppPreferences and finishes with
 * RESULT_OK. Cancel finishes with RESULT_CANCELED.
 */
public class ConfigurationOld extends AppCompatActivity implements View.OnClickListener
{
    EditText edtAlertSmsSelect, edtEmailTo, edtSmtpServer, edtSmtpUserName, edtSmtpPassword, edtSmtpPort;

    Spinner spSmtpAuthentication;

    Button btnSaveConfiguration, btnCancelConfiguration, btnTestConfiguration;

    CheckBox cbSendSmsOn;

    AppPreferences pref;

    /**
     * Counts check changes in the open alert-delay dialog. It is reset to 0 each time the dialog
     * opens and read by the delayed dismiss threads.
     */
    int count;
    PackageInfo pinfo;
    /**
     * Holds "v" followed by the package version name and is appended to the test email body. If
     * the package lookup fails it stays plain "v".
     */
    String versionName;

    /**
     * Clickable row that opens the alert-delay dialog. txtAlertDelayTime shows the current choice
     * as text.
     */
    View viewAlertDelay;
    TextView txtAlertDelayTime;

    /**
     * Row that is enabled and clickable only while cbSendSmsOn is checked.
     */
    View viewPowerOnMessage;
    TextView edtPowerOnMessageDisplay,edtPowerOffMessageDisplay, txtPowerOnMessage;
    final int PICK_CONTACT = 102;

    TextView txtTestConfiguration;

    /**
     * Snapshot of the form taken by getData. saveConfig and testConfig read these values instead
     * of the widgets.
     */
    String strAlertSmsSelect, strEmailTo, strSmtpServer, strSmtpUserName, strSmtpPassword, strSmtpPort,strSmtpAuthentication,strRemarks;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.configuration_old);
        pref = new AppPreferences(getApplicationContext());
        // initView also loads the stored values, so the form is filled before the action bar is
        // set up.
        initView();
        setUpActionBar();

    }

    private void setUpActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        final View view = LayoutInflater.from(this).inflate(R.layout.layout_actionbar, null);
        final TextView titleText = (TextView) view.findViewById(R.id.lblActionBarTitle);
        titleText.setText("Settings");
        actionBar.setCustomView(view);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    private void initView()
    {
        viewAlertDelay = findViewById(R.id.viewAlertDelay);
        viewPowerOnMessage = findViewById(R.id.viewPowerOnMessage);
        edtEmailTo = (EditText) findViewById(R.id.edtEmailTo);
        edtSmtpServer = (EditText) findViewById(R.id.edtSmtpServer);
        edtSmtpUserName = (EditText) findViewById(R.id.edtSmtpUserName);
        edtSmtpPassword = (EditText) findViewById(R.id.edtSmtpPassword);
        edtSmtpPort = (EditText) findViewById(R.id.edtSmtpPort);
        cbSendSmsOn = (CheckBox) findViewById(R.id.cbSendSmsOn);
        edtAlertSmsSelect = (EditText) findViewById(R.id.edtAlertSmsSelect);
        txtTestConfiguration = (TextView) findViewById(R.id.txtTestConfiguration);
        txtAlertDelayTime = (TextView) findViewById(R.id.txtAlertDelayTime);
        edtPowerOffMessageDisplay = (TextView) findViewById(R.id.edtPowerOffMessageDisplay);
        edtPowerOnMessageDisplay = (TextView) findViewById(R.id.edtPowerOnMessageDisplay);
        txtPowerOnMessage = (TextView) findViewById(R.id.txtPowerOnMessage);
        spSmtpAuthentication = (Spinner) findViewById(R.id.spSmtpAuthentication);

        btnTestConfiguration = (Button) findViewById(R.id.btnTestConfiguration);
        btnSaveConfiguration = (Button) findViewById(R.id.btnSaveConfiguration);
        btnCancelConfiguration = (Button) findViewById(R.id.btnCancelConfiguration);

        btnTestConfiguration.setOnClickListener(this);
        btnSaveConfiguration.setOnClickListener(this);
        btnCancelConfiguration.setOnClickListener(this);
        viewAlertDelay.setOnClickListener(this);

        edtEmailTo.addTextChangedListener(new HTCEditTextFix(edtEmailTo));
        // Keeps the power-on message row enabled and clickable only while the box is checked.
        cbSendSmsOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    viewPowerOnMessage.setEnabled(true);
                    viewPowerOnMessage.setClickable(true);
                } else {
                    viewPowerOnMessage.setEnabled(false);
                    viewPowerOnMessage.setClickable(false);
                }
            }
        });


        // Position 0 is "False" and position 1 is "True". setPreAuthenticateData relies on this
        // order, saveConfig parses the label with Boolean.parseBoolean, and testConfig passes the
        // label unchanged as a mail property.
        final List<String> SmtpAuth = new ArrayList<String>();

        SmtpAuth.add("False");
        SmtpAuth.add("True");
        ArrayAdapter<String> smtpAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, SmtpAuth);
        smtpAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spSmtpAuthentication.setAdapter(smtpAdapter);

        // Keeps the soft keyboard hidden when the screen opens, even though text fields are
        // present.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        );
        setPreAuthenticateData();
        versionName = "v";
        try {
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName += pinfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    private void setPreAuthenticateData()
    {

        edtAlertSmsSelect.setText(pref.getSendSmsNumber());

        cbSendSmsOn.setChecked(pref.getIsSendSmsEmailWhenOn());

        edtEmailTo.setText(pref.getEmailTo());

        edtSmtpServer.setText(pref.getSmtpServer());

        edtSmtpUserName.setText(pref.getSmtpUserName());

        edtSmtpPassword.setText(pref.getSmtpPassword());

        edtSmtpPort.setText(pref.getSmtpPort());

        // Maps the stored boolean to a spinner index: false gives 0 ("False") and true gives 1
        // ("True").
        if (!pref.getSmtpAuthentication()) {
            spSmtpAuthentication.setSelection(0);
        } else {
            spSmtpAuthentication.setSelection(1);
        }

        // The delay is stored in milliseconds, and only the exact values 0, 60000, 300000, 900000
        // and 3600000 get a label. For example, 5 * 60 * 1000 = 300000 shows "5 minutes". Any
        // other value leaves the label's existing text in place.
        int delaySelected = pref.getAlertDelay();
        if (delaySelected == 0) {
            txtAlertDelayTime.setText("Immediate");
        }
        if (delaySelected == 60 * 1000) {
            txtAlertDelayTime.setText("1 minute");
        }
        if (delaySelected == 5 * 60 * 1000) {
            txtAlertDelayTime.setText("5 minutes");
        }
        if (delaySelected == 15 * 60 * 1000) {
            txtAlertDelayTime.setText("15 minutes");
        }
        if (delaySelected == 60 * 60 * 1000) {
            txtAlertDelayTime.setText("1 hour");
        }



        edtPowerOffMessageDisplay.setText(pref.getPowerOffMessage());

        edtPowerOnMessageDisplay.setText(pref.getPowerOnMessage());

        // The change listener fires only when setChecked actually changes the state, so the row is
        // synced here for the case where the stored value matches the default.
        if (cbSendSmsOn.isChecked()) {
            viewPowerOnMessage.setEnabled(true);
            viewPowerOnMessage.setClickable(true);
        } else {
            viewPowerOnMessage.setEnabled(false);
            viewPowerOnMessage.setClickable(false);

        }

    }

    @Override
    public void onClick(View v)
    {
        // The checks are separate ifs compared by identity, and each clicked view matches at most
        // one of them.
        if (v == btnTestConfiguration) {
            // Runs only when the required fields are filled, and it saves nothing. The test uses
            // the values currently typed in the form.
            if (checkValidataion()) {
                getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                );
                txtTestConfiguration
                        .setText("Please wait for few seconds. Check your mailbox..");
                // A new task is created for each test, because an AsyncTask instance can execute
                // only once.
                new testConfig().execute();
            }
        }

        // getData must come first, because saveConfig reads the str* fields and not the widgets.
        if (v == btnSaveConfiguration) {
            getData();
            saveConfig();
        }

        // Discards the text edits. Delay choices were already written by the dialog, so Cancel
        // does not undo them.
        if (v == btnCancelConfiguration) {
            Intent i = new Intent();
            setResult(RESULT_CANCELED, i);
            finish();
        }
        if (v == viewAlertDelay) {
            showAlertDialog();
        }

    }

    private void showAlertDialog()
    {

        try {
            // custom dialog
            final Dialog dialogAlert = new Dialog(this);
            dialogAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);

            dialogAlert.setContentView(R.layout.dialog_alert);
            // Sizes the dialog to its content instead of the default dialog width.
            dialogAlert.getWindow().setLayout(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            RadioGroup radioGroupAlert = (RadioGroup) dialogAlert
                    .findViewById(R.id.radioGroupAlert);
            RadioButton radioImmediate = (RadioButton) dialogAlert
                    .findViewById(R.id.radioImmediate);
            RadioButton radio1Minute = (RadioButton) dialogAlert
                    .findViewById(R.id.radio1Minute);
            RadioButton radio5Minutes = (RadioButton) dialogAlert
                    .findViewById(R.id.radio5Minutes);
            RadioButton radio15Minutes = (RadioButton) dialogAlert
                    .findViewById(R.id.radio15Minutes);
            RadioButton radio1Hour = (RadioButton) dialogAlert
                    .findViewById(R.id.radio1Hour);

            // Reset before the pre-check below, which fires the listener and raises the count to
            // 1.
            count = 0;

            radioGroupAlert
                    .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        public void onCheckedChanged(RadioGroup group,
                                                     int checkedId)
                        {
                            // Each option writes its delay to preferences at once and updates the
                            // row label. For example, 15 * 60 * 1000 = 900000 ms.
                            if (checkedId == R.id.radioImmediate) {
                                pref.saveAlertDelay(0);
                                txtAlertDelayTime.setText("Immediate");
                            }
                            if (checkedId == R.id.radio1Minute) {
                                pref.saveAlertDelay(1 * 60 * 1000);
                                txtAlertDelayTime.setText("1 minute");
                            }
                            if (checkedId == R.id.radio5Minutes) {
                                pref.saveAlertDelay(5 * 60 * 1000);
                                txtAlertDelayTime.setText("5 minutes");
                            }
                            if (checkedId == R.id.radio15Minutes) {
                                pref.saveAlertDelay(15 * 60 * 1000);
                                txtAlertDelayTime.setText("15 minutes");
                            }
                            if (checkedId == R.id.radio1Hour) {
                                pref.saveAlertDelay(60 * 60 * 1000);
                                txtAlertDelayTime.setText("1 hour");
                            }
                            count++;
                            // The first check comes from the initial selection; later ones close the dialog shortly after
                            Thread t = new Thread() {

                                // Each check change starts its own thread that waits 500 ms and
                                // then dismisses the dialog if more than one change has happened.
                                // Example: a stored delay of 5 minutes pre-checks that button,
                                // making count 1 with no dismiss; tapping "1 hour" makes count 2
                                // and closes the dialog about half a second later. If the stored
                                // delay matches no button, nothing is pre-checked, so the first
                                // tap leaves count at 1 and the dialog stays open.
                                public void run() {
                                    try {
                                        // wait needs the monitor of the object it is called on,
                                        // here the Thread itself. Nothing notifies it, so the call
                                        // is simply a 500 ms delay.
                                        synchronized (this) {
                                            wait(500);
                                            if (count > 1) {
                                                dialogAlert.dismiss();

                                            }
                                        }
                                    } catch (InterruptedException ex) {
                                    }
                                }
                            };
                            t.start();

                        }
                    });

            // Runs after the listener is registered, so the matching button's check is counted as
            // the first change.
            int delaySelected = pref.getAlertDelay();
            if (delaySelected == 0) {
                radioImmediate.setChecked(true);
            }
            if (delaySelected == 60 * 1000) {
                radio1Minute.setChecked(true);
            }
            if (delaySelected == 5 * 60 * 1000) {
                radio5Minutes.setChecked(true);
            }
            if (delaySelected == 15 * 60 * 1000) {
                radio15Minutes.setChecked(true);
            }
            if (delaySelected == 60 * 60 * 1000) {
                radio1Hour.setChecked(true);
            }

            dialogAlert.show();

            // Cancels the dialog when Back is released and not cancelled, and consumes that key.
            // Every other key falls through with false.
            dialogAlert.setOnKeyListener(new Dialog.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface arg0, int keyCode,
                                     KeyEvent event)
                {
                    if ((keyCode == KeyEvent.KEYCODE_BACK)
                            && (event.getAction() == KeyEvent.ACTION_UP)
                            && !event.isCanceled())
                    {
                        dialogAlert.cancel();
                        return true;
                    }
                    return false;
                }
            });
        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Checks the fields in order and stops at the first empty one, focusing it and showing an
     * error. Only emptiness after trimming is tested, so a field holding only spaces fails but any
     * other text passes. The SMS number is not checked.
     */
    private boolean checkValidataion()
    {
        if (edtEmailTo.getText().toString().trim().length() == 0) {
            edtEmailTo.requestFocus();
            edtEmailTo.setError("This field is required");

            return false;
        }

        if (edtSmtpServer.getText().toString().trim().length() == 0) {
            edtSmtpServer.requestFocus();
            edtSmtpServer.setError("This field is required");
            return false;

        }

        if (edtSmtpUserName.getText().toString().trim().length() == 0) {
            edtSmtpUserName.requestFocus();
            edtSmtpUserName.setError("This field is required");
            return false;

        }

        if (edtSmtpPassword.getText().toString().trim().length() == 0) {
            edtSmtpPassword.requestFocus();
            edtSmtpPassword.setError("This field is required");
            return false;

        }

        if (edtSmtpPort.getText().toString().trim().length() == 0) {
            edtSmtpPort.requestFocus();
            edtSmtpPort.setError("This field is required");
            return false;

        }

        return true;
    }


    private void getData() {

        strAlertSmsSelect = edtAlertSmsSelect.getText().toString();

        strEmailTo = edtEmailTo.getText().toString();

        strSmtpServer = edtSmtpServer.getText().toString();

        strSmtpUserName = edtSmtpUserName.getText().toString();

        strSmtpPassword = edtSmtpPassword.getText().toString();

        strSmtpPort = edtSmtpPort.getText().toString();

        // Yields "False" or "True", the spinner labels built in initView.
        strSmtpAuthentication = spSmtpAuthentication
                .getSelectedItem().toString();

    }

    /**
     * Writes without validation, so Save works even when the fields checked by the test are empty.
     */
    private void saveConfig() {
        pref.saveSendSmsNumber(strAlertSmsSelect);
        pref.saveEmailTo(strEmailTo);
        pref.saveSmtpServer(strSmtpServer);
        pref.saveSmtpUserName(strSmtpUserName);
        pref.saveSmtpPassword(strSmtpPassword);
        pref.saveSmtpPort(strSmtpPort);
        // parseBoolean ignores case, so "True" becomes true and "False" becomes false.
        pref.saveSmtpAuthentication(Boolean.parseBoolean(strSmtpAuthentication));

        if (cbSendSmsOn.isChecked()) {
            pref.saveIsSendSmsEmailWhenOn(true);
        } else {
            pref.saveIsSendSmsEmailWhenOn(false);
        }

        // The power on and off messages are saved exactly as they are shown in these views.
        pref.savePowerOffMessage(edtPowerOffMessageDisplay.getText().toString());
        pref.savePowerOnMessage(edtPowerOnMessageDisplay.getText().toString());

        // Finishes with an empty result intent. The caller gets only the result code.
        Intent i = new Intent();
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * onPreExecute runs on the UI thread and reads the widgets through getData. doInBackground
     * uses only the str* fields and props. onPostExecute is back on the UI thread and shows the
     * result dialog.
     */
    public class testConfig extends AsyncTask<Void, Void, Void>
    {
        String msgError;
        String endTime;
        Properties props;

        protected void onPreExecute()
        {
            super.onPreExecute();

            // The start time is captured once and used in both the message body and the log
            // entries.
            endTime = DateFormat.getDateTimeInstance().format(new Date());
            // Assumed result, replaced with "Failure" if any step in doInBackground throws.
            msgError = "Success";
            getData();
            props = new Properties();

            // The same "True"/"False" label turns on both SMTP auth and STARTTLS. The socket
            // factory is an SSLSocketFactory on the configured port, and the certificate must name
            // the server.
            props.put("mail.smtp.host", strSmtpServer);
            props.put("mail.smtp.socketFactory.port", strSmtpPort);
            props.put("mail.smtp.auth", strSmtpAuthentication);
            props.put("mail.smtp.port", strSmtpPort);
            props.put("mail.smtp.starttls.enable", strSmtpAuthentication);
            props.put("mail.smtp.socketFactory.class",
                    "javax.net.ssl.SSLSocketFactory");
            props.put("mail.smtp.ssl.checkserveridentity", "true");

        }

        @Override
        protected Void doInBackground(Void... arg0)
        {

            try {
                // A new session is built for each test. The Authenticator supplies the typed
                // username and password when the server asks for authentication.
                Session session = Session.getInstance(props,
                        new Authenticator() {
                            protected PasswordAuthentication getPasswordAuthentication() {
                                return new PasswordAuthentication(strSmtpUserName, strSmtpPassword);
                            }
                        });

                MimeMessage message = new MimeMessage(session);
                // The sender address is the SMTP username, so a username that InternetAddress
                // cannot parse throws and ends in "Failure".
                message.setFrom(new InternetAddress(strSmtpUserName));
                message.addRecipient(Message.RecipientType.TO, new InternetAddress(strEmailTo));

                message.setSubject("Power Sentry Test");

                message.setText(endTime + "\n\n" + " Power Sentry Test Message - " + versionName);

                // Connects, sends and closes in one blocking call, which is why it runs in
                // doInBackground.
                Transport.send(message);

                // A successful send is logged under a timestamped "Configuration_Test_Email" label
                // together with the message body.
                CommonUtilities.saveErrorLog(ConfigurationOld.this,
                        DateFormat.getDateTimeInstance().format(new Date()) + " Configuration_Test_Email", endTime, endTime
                                + "\n\n" + " Power Sentry Test Message - "
                                + versionName);

            } catch (Exception e) {

                e.printStackTrace();

                msgError = "Failure";
                // A failure logs the exception's message under the same kind of timestamped label.
                CommonUtilities.saveErrorLog(
                        ConfigurationOld.this,
                        DateFormat.getDateTimeInstance().format(new Date()) + " Configuration_Test_Email", endTime, e.getMessage()
                                .toString());

            }

            return null;
        }

        protected void onPostExecute(Void unused)
        {
            errorDialog(msgError);
        }
    }

    /**
     * On each text change it attaches a zero-length white ForegroundColorSpan at the change's
     * start offset, flagged SPAN_COMPOSING. The before and after callbacks do nothing.
     */
    private class HTCEditTextFix implements TextWatcher
    {

        private EditText mEditText;

        public HTCEditTextFix(EditText editText) {
            mEditText = editText;
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            mEditText.getText().setSpan(
                    new ForegroundColorSpan(Color.WHITE), start, start,
                    Spanned.SPAN_COMPOSING);
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void afterTextChanged(Editable s) {
        }

    }

    private void errorDialog(String msg)
    {
        // Skips the dialog while the activity is finishing, so no dialog is attached to a window
        // that is going away.
        if (!isFinishing()) {
            // Clears the "Please wait" notice set when the test started.
            txtTestConfiguration.setText("");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Power Sentry");
            builder.setMessage(msg).setCancelable(true)
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            final AlertDialog alert = builder.create();

            alert.show();
        }
    }

}
