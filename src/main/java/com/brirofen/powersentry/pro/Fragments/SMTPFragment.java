/*
 * Edits the SMTP settings used for alert email, saving every change as it is made and letting the
 * user send a test message. onCreateView inflates the layout, and initView fills the fields from
 * AppPreferences before attaching listeners, so any keystroke or spinner change runs getData and
 * then saveConfig. The test button checks the four fields and starts testConfig. testConfig
 * captures the settings on the UI thread, sends one message through JavaMail in the background,
 * then shows the result text. The str fields are shared state: getData must refresh them before
 * saveConfig or testConfig reads them.
 */
package com.brirofen.powersentry.pro.Fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.brirofen.powersentry.pro.AppPreferences;
import com.brirofen.powersentry.pro.CommonUtilities;
import com.brirofen.powersentry.pro.R;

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

public class SMTPFragment extends Fragment implements View.OnClickListener {
    final int PICK_CONTACT = 102;
    View rootview;
    EditText edtSmtpServer, edtSmtpUserName, edtSmtpPassword, edtSmtpPort;
    Spinner spSmtpAuthentication;
    /**
     * Snapshots of the inputs taken by getData. saveConfig and testConfig read these instead of
     * the views, so they are only as current as the last getData call.
     */
    String strSmtpServer, strSmtpUserName, strSmtpPassword, strSmtpPort, strSmtpAuthentication;
    Button btnTestConfiguration, btnCancelConfiguration;
    AppPreferences pref;
    TextView txtTestConfiguration;
    /**
     * Timeout in milliseconds (30 seconds), used for both the connection and socket reads during
     * the test send.
     */
    int timeout = 30000;
    int count;
    PackageInfo pinfo;
    String versionName;
    ImageView imgHelp;

    public SMTPFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootview = inflater.inflate(R.layout.fragment_smtp, container, false);
        pref = new AppPreferences(getActivity().getApplicationContext());
        initView();
        return rootview;
    }

    private void initView() {
        edtSmtpServer = (EditText) rootview.findViewById(R.id.edtSmtpServer);
        edtSmtpUserName = (EditText) rootview.findViewById(R.id.edtSmtpUserName);
        edtSmtpPassword = (EditText) rootview.findViewById(R.id.edtSmtpPassword);
        edtSmtpPort = (EditText) rootview.findViewById(R.id.edtSmtpPort);
        txtTestConfiguration = (TextView) rootview.findViewById(R.id.txtTestConfiguration);
        spSmtpAuthentication = (Spinner) rootview.findViewById(R.id.spSmtpAuthentication);
        btnTestConfiguration = (Button) rootview.findViewById(R.id.btnTestConfiguration);
        btnCancelConfiguration = (Button) rootview.findViewById(R.id.btnCancelConfiguration);
        imgHelp = (ImageView) rootview.findViewById(R.id.imgHelp);
        btnTestConfiguration.setOnClickListener(this);
        btnCancelConfiguration.setOnClickListener(this);
        imgHelp.setOnClickListener(this);

        // The spinner items are "False" at position 0 and "True" at position 1.
        // setPreAuthenticateData maps the saved boolean to a position, and saveConfig parses the
        // item text back into a boolean.
        List<String> listAuthentication = new ArrayList<String>();
        listAuthentication.add("False");
        listAuthentication.add("True");
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, listAuthentication);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spSmtpAuthentication.setAdapter(dataAdapter);
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Runs before the text watchers below are attached, so filling the fields from preferences
        // does not itself trigger a save.
        setPreAuthenticateData();
        // Becomes "v" followed by the installed version name, or stays "v" if the package lookup
        // fails. The result is appended to the test message body.
        versionName = "v";
        try {
            pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionName += pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        spSmtpAuthentication.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // Saves the whole form, not only the spinner, because getData rereads every field.
                getData();
                saveConfig();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Each field gets its own watcher, so editing any of the four saves the configuration at
        // once.
        edtSmtpServer.addTextChangedListener(new HTCEditTextFix(edtSmtpServer));
        edtSmtpUserName.addTextChangedListener(new HTCEditTextFix(edtSmtpUserName));
        edtSmtpPassword.addTextChangedListener(new HTCEditTextFix(edtSmtpPassword));
        edtSmtpPort.addTextChangedListener(new HTCEditTextFix(edtSmtpPort));

    }

    private void setPreAuthenticateData() {
        edtSmtpServer.setText(pref.getSmtpServer());
        edtSmtpUserName.setText(pref.getSmtpUserName());
        edtSmtpPassword.setText(pref.getSmtpPassword());
        edtSmtpPort.setText(pref.getSmtpPort());
        if (pref.getSmtpAuthentication() == false) {
            spSmtpAuthentication.setSelection(0);
        } else {
            spSmtpAuthentication.setSelection(1);
        }
    }


    @Override
    public void onClick(View v) {
        // A test starts only when the form is fully filled. The waiting text stays until
        // onPostExecute replaces it.
        if (v == btnTestConfiguration) {
            if (checkValidataion()) {
                getActivity().getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                txtTestConfiguration.setText("Please wait for a few seconds. Check your mailbox..");
                new testConfig().execute();
            }
        }
        // The cancel button and the help icon both open the same setup-help page through an
        // ACTION_VIEW intent.
        if (v == btnCancelConfiguration) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://help.example/help/email-setup-help/")));
        }
        if (v == imgHelp) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://help.example/help/email-setup-help/")));
        }
    }

    /**
     * Checks server, user name, password and port in that order. Only the first field that is
     * blank after trimming gets focus and an error, so "   " counts as empty. Returns true only
     * when all four hold text; the port's format is not checked here.
     */
    private boolean checkValidataion() {
        boolean flagValidation = false;
        if (edtSmtpServer.getText().toString().trim().length() == 0) {
            edtSmtpServer.requestFocus();
            edtSmtpServer.setError("This field is required");
            flagValidation = false;
        } else if (edtSmtpUserName.getText().toString().trim().length() == 0) {
            edtSmtpUserName.requestFocus();
            edtSmtpUserName.setError("This field is required");
            flagValidation = false;
        } else if (edtSmtpPassword.getText().toString().trim().length() == 0) {
            edtSmtpPassword.requestFocus();
            edtSmtpPassword.setError("This field is required");
            flagValidation = false;
        } else if (edtSmtpPort.getText().toString().trim().length() == 0) {
            edtSmtpPort.requestFocus();
            edtSmtpPort.setError("This field is required");
            flagValidation = false;
        } else {
            flagValidation = true;
        }
        return flagValidation;
    }

    /**
     * Copies the current view contents into the str fields. It must run on the UI thread because
     * it reads views, which is why testConfig calls it in onPreExecute.
     */
    private void getData() {
        strSmtpServer = edtSmtpServer.getText().toString();
        strSmtpUserName = edtSmtpUserName.getText().toString();
        strSmtpPassword = edtSmtpPassword.getText().toString();
        strSmtpPort = edtSmtpPort.getText().toString();
        strSmtpAuthentication = spSmtpAuthentication.getSelectedItem().toString();
    }

    /**
     * Writes the last getData snapshot to preferences. Boolean.parseBoolean ignores case, so
     * "True" stores true and "False" stores false. Every save also sets the host activity's result
     * to RESULT_OK with an empty intent.
     */
    private void saveConfig() {
        pref.saveSmtpServer(strSmtpServer);
        pref.saveSmtpUserName(strSmtpUserName);
        pref.saveSmtpPassword(strSmtpPassword);
        pref.saveSmtpPort(strSmtpPort);
        pref.saveSmtpAuthentication(Boolean.parseBoolean(strSmtpAuthentication));
        Intent i = new Intent();
        getActivity().setResult(Activity.RESULT_OK, i);
    }

    /**
     * Sends one test email in three steps. onPreExecute, on the UI thread, snapshots the settings
     * and builds the mail properties; doInBackground sends and logs; onPostExecute shows msgError.
     * msgError keeps "Success" unless the send throws.
     */
    public class testConfig extends AsyncTask<Void, Void, Void> {
        Properties props;
        String msgError = "Success";
        String endTime;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Stays disabled until onPostExecute, so a second test cannot start while one is
            // running.
            btnTestConfiguration.setEnabled(false);
            // Start time of the test in the default locale format. It heads the message body and
            // is passed to the log.
            endTime = DateFormat.getDateTimeInstance()
                    .format(new Date());
            getData();
            props = new Properties();
            props.put("mail.smtp.host", strSmtpServer);
            // The same port is given to SMTP and to the SSL socket factory set below, so the
            // connection is opened as an SSL socket on that port.
            props.put("mail.smtp.socketFactory.port", strSmtpPort);
            // The spinner text "True" or "False" switches SMTP authentication and STARTTLS on or
            // off together.
            props.put("mail.smtp.auth", strSmtpAuthentication);
            props.put("mail.smtp.port", strSmtpPort);
            props.put("mail.smtp.starttls.enable", strSmtpAuthentication);
            props.put("mail.smtp.timeout", timeout);
            props.put("mail.smtp.connectiontimeout", timeout);
            props.put("mail.smtp.socketFactory.class",
                    "javax.net.ssl.SSLSocketFactory");
            // Has JavaMail check the server's host name against its certificate.
            props.put("mail.smtp.ssl.checkserveridentity", "true");
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The Authenticator supplies the saved user name and password when the session
                // asks for credentials. The user name also serves as the From address.
                Session session = Session.getInstance(props,
                        new Authenticator() {
                            protected PasswordAuthentication getPasswordAuthentication() {
                                return new PasswordAuthentication(strSmtpUserName, strSmtpPassword);
                            }
                        });
                Message message = new MimeMessage(session);
                message.setFrom(new InternetAddress(strSmtpUserName));
                String strMailTo[];
                strMailTo = TextUtils.split(pref.getEmailTo(), ",");
                for (int i = 0; i < strMailTo.length; i++) {
                    message.addRecipient(Message.RecipientType.TO, new InternetAddress(strMailTo[i].trim()));
                }
                message.setSubject("Power Sentry Test");
                message.setText(endTime + "\n\n Power Sentry Test Message - " + versionName);
                Transport.send(message);
                // On success, logs the sent body under the current time plus
                // "Configuration_Test_Email".
                CommonUtilities.saveErrorLog(getActivity(), DateFormat.getDateTimeInstance()
                                .format(new Date()) + " Configuration_Test_Email",
                        endTime, endTime + "\n\n Power Sentry Test Message - " + versionName);
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, from a bad address to an authentication or connection failure,
                // becomes the failure text shown to the user, and its message is logged.
                msgError = "Failure : " + e.getMessage() + "\nTap " +
                        "the help button above for specific setup help.";
                CommonUtilities.saveErrorLog(getActivity(), DateFormat.getDateTimeInstance()
                                .format(new Date()) + " Configuration_Test_Email",
                        endTime, String.valueOf(e.getMessage()));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread once the background send has finished or failed.
            btnTestConfiguration.setEnabled(true);
            txtTestConfiguration.setText(msgError);
        }
    }

    /**
     * Clears the status text, then shows the error in a cancelable dialog with a single OK button.
     * Nothing is shown when the host activity is finishing.
     */
    private void errorDialog(String error) {
        if (!getActivity().isFinishing()) {
            txtTestConfiguration.setText("");
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Power Sentry");
            builder.setMessage(error).setCancelable(true)
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    // Saves the configuration whenever the watched field changes.
    private class HTCEditTextFix implements TextWatcher {

        private EditText mEditText;

        public HTCEditTextFix(EditText editText) {
            mEditText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mEditText.getText().setSpan(new ForegroundColorSpan(Color.WHITE), start, start,
                    Spannable.SPAN_COMPOSING);

            // Every character typed rewrites all five settings to preferences.
            getData();
            saveConfig();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
