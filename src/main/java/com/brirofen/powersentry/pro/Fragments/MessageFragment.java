/*
 * Settings screen for alert messages, recipients, alert delay, scheduled notifications and
 * logging. onCreateView inflates the layout and builds the AppPreferences store. initView then
 * finds the views, restores saved values through setPreAuthenticateData, and attaches the
 * listeners. Nearly every change handler calls getData and then saveConfig, which writes every
 * setting back and sets the host activity's result to RESULT_OK. The screen can also email or
 * delete the files in a PowerSentry log folder, and asks for storage permission when logging is
 * switched on.
 */
package com.brirofen.powersentry.pro.Fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.brirofen.powersentry.pro.AppPreferences;
import com.brirofen.powersentry.pro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import mabbas007.tagsedittext.TagsEditText;

/**
 * The fragment listens to its own views: onClick only reacts to viewAlertDelay, and
 * onCheckedChanged serves the three checkboxes registered in initView.
 */
public class MessageFragment extends Fragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    CheckBox cbScreenAlwaysOn;
    CheckBox cbWriteLog;
    CheckBox cbSendSmsOn;
    View viewAlertDelay;
    View viewPowerOnMessage;
    AppPreferences pref;
    String versionName;
    PackageInfo pinfo;
    /**
     * Comma-joined snapshots of the SMS and email tag lists. getData fills them and saveConfig
     * reads them, and they stay null until getData first runs.
     */
    String strAlertSmsSelect;
    String strEmailTo;
    String strRemarks;
    TextView txtAlertDelayTime;
    TextView txtPowerOnMessage;
    View rootview;
    TagsEditText edtEmailTo;
    EditText edtPowerOffMessageDisplay;
    EditText edtPowerOnMessageDisplay;
    EditText edtScheduleNotifyDisplay;
    /**
     * Counts radio-group callbacks since the delay dialog was last opened, so the dialog's
     * auto-dismiss can skip the callback fired while the stored choice is restored.
     */
    int count;
    Spinner spScheduledNotify;
    /**
     * Stays false until setPreAuthenticateData finishes, so the setChecked calls made while
     * restoring do not run onCheckedChanged's logic or save.
     */
    boolean isPreAuthenticated;
    TagsEditText edtAlertSmsSelect;
    TextView btnSendLog;
    final int PICK_CONTACT = 102;
    boolean isUpdated = false;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootview = inflater.inflate(R.layout.fragment_message, container, false);
        // pref has to exist before initView, which restores values from it and whose listeners
        // write to it.
        pref = new AppPreferences(getActivity().getApplicationContext());
        initView();
        return rootview;
    }

    private void initView() {
        viewAlertDelay = rootview.findViewById(R.id.viewAlertDelay);
        viewPowerOnMessage = rootview.findViewById(R.id.viewPowerOnMessage);
        btnSendLog = rootview.findViewById(R.id.btnSendLog);
        edtEmailTo = rootview.findViewById(R.id.edtEmailTo);
        cbSendSmsOn = (CheckBox) rootview.findViewById(R.id.cbSendSmsOn);
        cbScreenAlwaysOn = (CheckBox) rootview.findViewById(R.id.cbScreenAlwaysOn);
        cbWriteLog = rootview.findViewById(R.id.cbWriteLog);
        edtAlertSmsSelect = rootview.findViewById(R.id.edtAlertSmsSelect);
        txtAlertDelayTime = (TextView) rootview.findViewById(R.id.txtAlertDelayTime);
        edtPowerOffMessageDisplay = (EditText) rootview.findViewById(R.id.edtPowerOffMessageDisplay);
        edtPowerOnMessageDisplay = (EditText) rootview.findViewById(R.id.edtPowerOnMessageDisplay);
        txtPowerOnMessage = (TextView) rootview.findViewById(R.id.txtPowerOnMessage);
        edtScheduleNotifyDisplay = (EditText) rootview.findViewById(R.id.edtScheduleNotifyDisplay);
        spScheduledNotify = (Spinner) rootview.findViewById(R.id.spScheduledNotify);

        viewAlertDelay.setOnClickListener(this);
        // The checkbox listeners are attached before the restore below, which is why
        // onCheckedChanged depends on the isPreAuthenticated gate.
        cbSendSmsOn.setOnCheckedChangeListener(this);
        cbScreenAlwaysOn.setOnCheckedChangeListener(this);
        cbWriteLog.setOnCheckedChangeListener(this);

        // Restoring here, before the tag, text-watcher and spinner listeners are attached, keeps
        // the restored values from being saved straight back.
        setPreAuthenticateData();

        // Keeps the soft keyboard hidden for the host window even though this screen holds several
        // edit fields.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The value becomes "v" plus the installed versionName, or stays "v" alone if the package
        // lookup fails.
        versionName = "v";

        try {
            pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionName = versionName + pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // On losing focus, the SMS field is validated with Patterns.PHONE. If there are tags and
        // the last is valid, the text is split on single spaces and becomes the new tag list; an
        // invalid last tag is dropped with a toast.
        edtAlertSmsSelect.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus == false) {
                    List<String> tags = edtAlertSmsSelect.getTags();

                    if (tags.size() > 0) {
                        String validation = tags.get(tags.size() - 1);
                        if (Patterns.PHONE.matcher(validation).matches()) {
                            String smsNumber = String.valueOf(edtAlertSmsSelect.getText());
                            String[] separated = smsNumber.split(" ");

                            edtAlertSmsSelect.setTags(separated);
                        } else {
                            if (!Patterns.PHONE.matcher(validation).matches()) {
                                tags.remove(tags.size() - 1);
                                String[] result = tags.toArray(new String[0]);
                                edtAlertSmsSelect.setTags(result);
                                Toast.makeText(getActivity(), "Invalid sms number", Toast.LENGTH_SHORT).show();
                            }
                        }

                    } else {
                        // With no tags yet, the whole typed text is tested as one number. A match
                        // becomes the only tag, while non-matching, non-empty text is cleared.
                        if (Patterns.PHONE.matcher(edtAlertSmsSelect.getText()).matches()) {
                            String smsNumber = String.valueOf(edtAlertSmsSelect.getText());
                            edtAlertSmsSelect.setTags(new String[]{smsNumber});
                        } else {
                            if (!Patterns.PHONE.matcher(edtAlertSmsSelect.getText()).matches() && edtAlertSmsSelect.length() != 0) {
                                // tags is empty on this branch, so setting it clears the invalid
                                // text.
                                String[] result = tags.toArray(new String[0]);
                                edtAlertSmsSelect.setTags(result);
                                Toast.makeText(getActivity(), "Invalid sms number", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        });

        // Runs whenever the tag set changes. Only the newest tag is checked, and it is removed if
        // it is not a phone pattern. The list that remains is saved joined by commas, so two
        // numbers would be stored as "111,222".
        edtAlertSmsSelect.setTagsListener(new TagsEditText.TagsEditListener() {
            @Override
            public void onTagsChanged(Collection<String> collection) {
                List<String> tags = edtAlertSmsSelect.getTags();

                if (tags.size() > 0) {

                    {
                        String validation = tags.get(tags.size() - 1);
                        if (!Patterns.PHONE.matcher(validation).matches()) {
                            tags.remove(tags.size() - 1);
                            String[] result = tags.toArray(new String[0]);
                            edtAlertSmsSelect.setTags(result);
                            Toast.makeText(getActivity(), "Invalid sms number", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                // This saves directly, without saveConfig, so the other settings are not rewritten
                // here.
                pref.saveSendSmsNumber(TextUtils.join(",", tags));
            }

            @Override
            public void onEditingFinished() {

            }
        });

        // The same focus-loss handling as the SMS field, using Patterns.EMAIL_ADDRESS. For
        // example, a last tag "bob@" fails the match, is removed, and a toast is shown.
        edtEmailTo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus == false) {
                    List<String> tags = edtEmailTo.getTags();

                    if (tags.size() > 0) {
                        String validation = tags.get(tags.size() - 1);
                        if (Patterns.EMAIL_ADDRESS.matcher(validation).matches()) {
                            String email = String.valueOf(edtEmailTo.getText());
                            String[] separated = email.split(" ");

                            edtEmailTo.setTags(separated);
                        } else {
                            if (!Patterns.EMAIL_ADDRESS.matcher(validation).matches()) {
                                tags.remove(tags.size() - 1);
                                String[] result = tags.toArray(new String[0]);
                                edtEmailTo.setTags(result);
                                Toast.makeText(getActivity(), "Invalid email address", Toast.LENGTH_SHORT).show();
                            }
                        }

                    } else {
                        if (Patterns.EMAIL_ADDRESS.matcher(edtEmailTo.getText()).matches()) {
                            String email = String.valueOf(edtEmailTo.getText());
                            edtEmailTo.setTags(new String[]{email});
                        } else {
                            if (!Patterns.EMAIL_ADDRESS.matcher(edtEmailTo.getText()).matches() && edtEmailTo.length() != 0) {
                                String[] result = tags.toArray(new String[0]);
                                edtEmailTo.setTags(result);
                                Toast.makeText(getActivity(), "Invalid email address", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        });

        // Mirrors the SMS tag listener: the newest tag must be a valid email address, and the
        // remaining list is stored comma-joined through saveEmailTo.
        edtEmailTo.setTagsListener(new TagsEditText.TagsEditListener() {
            @Override
            public void onTagsChanged(Collection<String> collection) {
                List<String> tags = edtEmailTo.getTags();

                if (tags.size() > 0) {

                    {
                        String validation = tags.get(tags.size() - 1);
                        if (!Patterns.EMAIL_ADDRESS.matcher(validation).matches()) {
                            tags.remove(tags.size() - 1);
                            String[] result = tags.toArray(new String[0]);
                            edtEmailTo.setTags(result);
                            Toast.makeText(getActivity(), "Invalid email address", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                pref.saveEmailTo(TextUtils.join(",", tags));
            }

            @Override
            public void onEditingFinished() {

            }
        });

        // These watchers are added after the restore. From then on every keystroke in any of the
        // three message fields saves all settings.
        edtPowerOffMessageDisplay.addTextChangedListener(new HTCEditTextFix(edtPowerOffMessageDisplay));
        edtPowerOnMessageDisplay.addTextChangedListener(new HTCEditTextFix(edtPowerOnMessageDisplay));
        edtScheduleNotifyDisplay.addTextChangedListener(new HTCEditTextFix(edtScheduleNotifyDisplay));


        // This builds 31 entries in which the index equals the number of days: index 0 is "Never",
        // 1 is "1 Day" and 30 is "30 Days". The stored int is that index.
        List<String> scheduled_delay = new ArrayList<>();
        for (int i = 0; i <=30; ++i){
            if (i == 0) scheduled_delay.add( "Never");
            else if(i == 1) scheduled_delay.add( String.valueOf(i) + " Day");
            else scheduled_delay.add( String.valueOf(i) + " Days");
        }
        ArrayAdapter<String> dataAdapterScheduled = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, scheduled_delay);
        dataAdapterScheduled.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spScheduledNotify.setAdapter(dataAdapterScheduled);

        // The saved index is applied before the listener is attached. A stored value outside 0 to
        // 30 would not match any entry.
        spScheduledNotify.setSelection(pref.getScheduledNotifiy());
        spScheduledNotify.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                pref.saveScheduledNotifiy(pos);
                // Choosing "Never" also clears the record of the last day a scheduled notification
                // was sent.
                if(pos == 0){
                    pref.saveLastDayScheduleNotifySent("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        btnSendLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendEmailWithLog();
            }
        });
    }

    /**
     * Wraps every entry found by fetchLogFiles as a content URI and opens a chooser for a
     * multi-attachment send. With no entries it only shows a toast.
     */
    private void sendEmailWithLog(){
        ArrayList<Uri> uris = new ArrayList<Uri>();
        ArrayList<String> logFiles = fetchLogFiles();
        if (logFiles.size() > 0){
            for (String file : logFiles) {
                File fileIn = new File(file);
                // FileProvider.getUriForFile needs this authority to match a provider declared for
                // the app, and throws IllegalArgumentException for a file outside that provider's
                // configured paths.
                Uri u = FileProvider.getUriForFile(getActivity(), "com.brirofen.powersentry.pro.provider", fileIn);
                uris.add(u);
            }

            Intent sharingIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            sharingIntent.setType("plain/text");
            String email = getString(R.string.support_email);

            // The recipient is only filled in when the support_email string resource is not empty.
            if (email.length() > 0) {
                sharingIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ email});
            }

            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "The Power Sentry Log files");
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Hello Support, \n\nPlease find the attached The Power Sentry Log files");
            sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            startActivity(Intent.createChooser(sharingIntent, "Email:"));
        }else{
            Toast.makeText(getActivity(), "No logs found for " + getString(R.string.app_name_full), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the full path of every entry in the PowerSentry folder, which may include
     * subdirectories. It returns an empty list when the folder is missing or unreadable.
     */
    private ArrayList<String> fetchLogFiles() {
        ArrayList<String> logFiles = new ArrayList<String>();
        String targetPath = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and above, every occurrence of "data" in the app's external files path is
            // replaced. A path ending Android/data/<package>/files becomes
            // Android/media/<package>/files/PowerSentry.
            targetPath = (getContext().getExternalFilesDir(null).getAbsolutePath() + "/PowerSentry").replaceAll("data", "media");
        }else{
            targetPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PowerSentry";
        }

        File targetDirectory = new File(targetPath);

        // listFiles returns null when the path is not a directory or cannot be read, so that case
        // leaves the list empty.
        File[] files = targetDirectory.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                logFiles.add(targetPath + File.separator + files[i].getName());
            }
        }

        return logFiles;
    }

    /**
     * Only acts once restoring has finished. Checking or unchecking the SMS box enables or
     * disables the power-on message view. Checking write-log without storage permission reverts
     * the box and requests permission. Unchecking write-log offers to delete the logs.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isPreAuthenticated) {
            if (isChecked) {

                if (compoundButton == cbSendSmsOn) {
                    viewPowerOnMessage.setEnabled(true);
                    viewPowerOnMessage.setClickable(true);
                }

                if (compoundButton == cbWriteLog){

                    // The box is unticked and false is saved before the request, so logging only
                    // turns on after onRequestPermissionsResult ticks it again.
                    if (!checkStoragePermission()){
                        cbWriteLog.setChecked(false);
                        pref.saveIsWriteLogOn(false);
                        checkWriteLogPermission();
                    }
                }
            } else {
                if (compoundButton == cbSendSmsOn) {
                    viewPowerOnMessage.setEnabled(false);
                    viewPowerOnMessage.setClickable(false);
                }

                if (compoundButton == cbWriteLog){
                    // The unchecked state is saved below whatever the user answers in the dialog.
                    dialogConfirmDeleteLogs();
                }
            }
            // saveConfig reads the strings that getData fills, so the order of these two calls
            // matters.
            getData();
            saveConfig();
        }
    }

    /**
     * On API 23 and above this returns true if either ACCESS_MEDIA_LOCATION or
     * WRITE_EXTERNAL_STORAGE is granted. Below API 23 it always returns false.
     */
    private boolean checkStoragePermission(){
        int permissionState = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionState = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_MEDIA_LOCATION);

            if (permissionState == PackageManager.PERMISSION_GRANTED) {
                return true;
            }else{
                permissionState = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permissionState == PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Copies every stored setting into the views and then raises isPreAuthenticated, which arms
     * onCheckedChanged.
     */
    private void setPreAuthenticateData() {
        // TextUtils.split returns an empty array for an empty string, so an unset list gives no
        // tags.
        edtEmailTo.setTags(TextUtils.split(pref.getEmailTo(), ","));
        edtAlertSmsSelect.setTags(TextUtils.split(pref.getSendSmsNumber(), ","));

        cbSendSmsOn.setChecked(pref.getIsSendSmsEmailWhenOn());
        cbScreenAlwaysOn.setChecked(pref.getIsScreenAlwasyOn());
        cbWriteLog.setChecked(pref.getIsWriteLogOn());

        // The delay is stored in milliseconds, so 300000 ms is 300 s, shown as "5 minutes". A
        // value outside the seven listed leaves the label's layout text unchanged.
        int powerOffDelay = pref.getAlertDelay();

        if (powerOffDelay == 0)
            txtAlertDelayTime.setText("Immediate");
        if (powerOffDelay == 10000)
            txtAlertDelayTime.setText("10 Seconds");
        if (powerOffDelay == 30000)
            txtAlertDelayTime.setText("30 Seconds");
        if (powerOffDelay == 60000)
            txtAlertDelayTime.setText("1 minute");
        if (powerOffDelay == 300000)
            txtAlertDelayTime.setText("5 minutes");
        if (powerOffDelay == 900000)
            txtAlertDelayTime.setText("15 minutes");
        if (powerOffDelay == 3600000)
            txtAlertDelayTime.setText("1 hour");


        edtPowerOffMessageDisplay.setText(pref.getPowerOffMessage());
        edtPowerOnMessageDisplay.setText(pref.getPowerOnMessage());
        edtScheduleNotifyDisplay.setText(pref.getScheduleNotifyMessage());


        // The power-on message view is enabled and clickable only while the SMS checkbox is
        // ticked, matching what onCheckedChanged does later.
        if (cbSendSmsOn.isChecked()) {
            viewPowerOnMessage.setEnabled(true);
            viewPowerOnMessage.setClickable(true);
        } else {
            viewPowerOnMessage.setEnabled(false);
            viewPowerOnMessage.setClickable(false);
        }

        isPreAuthenticated = true;
    }

    @Override
    public void onClick(View view) {
        if (view == viewAlertDelay) {
            showAlertDialog();
        }

    }

    /**
     * Shows the delay picker. Each selection saves the delay in milliseconds, updates the label
     * and persists all settings. Any exception while building the dialog is only printed.
     */
    private void showAlertDialog() {
        try {
            final Dialog dialogAlert = new Dialog(getActivity());
            dialogAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogAlert.setContentView(R.layout.dialog_alert);

            dialogAlert.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            RadioGroup radioGroup = (RadioGroup) dialogAlert.findViewById(R.id.radioGroupAlert);
            RadioButton radioImmediate = (RadioButton) dialogAlert.findViewById(R.id.radioImmediate);
            RadioButton radio10Seconds = (RadioButton) dialogAlert.findViewById(R.id.radio10Seconds);
            RadioButton radio30Seconds = (RadioButton) dialogAlert.findViewById(R.id.radio30Seconds);
            RadioButton radio1Minute = (RadioButton) dialogAlert.findViewById(R.id.radio1Minute);
            RadioButton radio5Minutes = (RadioButton) dialogAlert.findViewById(R.id.radio5Minutes);
            RadioButton radio15Minutes = (RadioButton) dialogAlert.findViewById(R.id.radio15Minutes);
            RadioButton radio1Hour = (RadioButton) dialogAlert.findViewById(R.id.radio1Hour);


            // count is reset each time the dialog opens, so it only counts this dialog's
            // selections.
            count = 0;
            // The listener is attached before the stored choice is checked below, so that restore
            // also fires it, re-saving the same delay and making count 1.
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkedRadioButtonId) {

                    if (checkedRadioButtonId == R.id.radioImmediate) {
                        pref.saveAlertDelay(0);
                        txtAlertDelayTime.setText("Immediate");
                    }

                    if (checkedRadioButtonId == R.id.radio10Seconds) {
                        pref.saveAlertDelay(10000);
                        txtAlertDelayTime.setText("10 Seconds");
                    }

                    if (checkedRadioButtonId == R.id.radio30Seconds) {
                        pref.saveAlertDelay(30000);
                        txtAlertDelayTime.setText("30 Seconds");
                    }

                    if (checkedRadioButtonId == R.id.radio1Minute) {
                        pref.saveAlertDelay(60000);
                        txtAlertDelayTime.setText("1 minute");
                    }

                    if (checkedRadioButtonId == R.id.radio5Minutes) {
                        pref.saveAlertDelay(300000);
                        txtAlertDelayTime.setText("5 minutes");
                    }

                    if (checkedRadioButtonId == R.id.radio15Minutes) {
                        pref.saveAlertDelay(900000);
                        txtAlertDelayTime.setText("15 minutes");
                    }

                    if (checkedRadioButtonId == R.id.radio1Hour) {
                        pref.saveAlertDelay(3600000);
                        txtAlertDelayTime.setText("1 hour");
                    }
                    getData();
                    saveConfig();
                    count++;
                    // The thread waits 500 ms on its own monitor and then dismisses the dialog
                    // only if count exceeds 1. Because the restore already made count 1, the first
                    // tap the user makes (count 2) closes it. If the stored delay matched no
                    // button, the first tap only makes count 1, and the second tap closes it.
                    Thread background = new Thread() {
                        public void run() {

                            try {
                                // Close the dialog shortly after a user-made selection
                                synchronized (this) {
                                    wait(500);
                                    if (count > 1) {
                                        dialogAlert.dismiss();
                                    }
                                }

                            } catch (InterruptedException e) {
                            }

                        }
                    };

                    // start thread
                    background.start();
                }
            });

            // The delays here and in the listener above must use the same millisecond values, or
            // the stored choice will not be re-selected.
            int powerOffDelay = pref.getAlertDelay();
            if (powerOffDelay == 0)
                radioImmediate.setChecked(true);
            if (powerOffDelay == 10000)
                radio10Seconds.setChecked(true);
            if (powerOffDelay == 30000)
                radio30Seconds.setChecked(true);
            if (powerOffDelay == 60000)
                radio1Minute.setChecked(true);
            if (powerOffDelay == 300000)
                radio5Minutes.setChecked(true);
            if (powerOffDelay == 900000)
                radio15Minutes.setChecked(true);
            if (powerOffDelay == 3600000)
                radio1Hour.setChecked(true);
            dialogAlert.show();
            // Cancels on the back key's release only, ignoring key events already cancelled, and
            // consumes that event.
            dialogAlert.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {

                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                            && !event.isCanceled()) {
                        dialogAlert.cancel();
                        return true;
                    }

                    return false;
                }


            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * TextWatcher that, on every change, adds a zero-length white foreground span at the change
     * start and then saves all settings.
     */
    private class HTCEditTextFix implements TextWatcher {
        private EditText editText;

        public HTCEditTextFix(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The span starts and ends at start with the SPAN_COMPOSING flag, so it colours no
            // characters.
            this.editText.getText().setSpan(new ForegroundColorSpan(Color.WHITE), start, start, Spanned.SPAN_COMPOSING);
            getData();
            saveConfig();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    }

    private void getData() {
        strAlertSmsSelect = TextUtils.join(",", edtAlertSmsSelect.getTags().toArray());
        strEmailTo = TextUtils.join(",", edtEmailTo.getTags().toArray());
    }

    /**
     * Writes every setting on the screen, not only the one that changed, so each caller must run
     * getData first or stale tag strings are stored.
     */
    private void saveConfig() {
        pref.saveSendSmsNumber(strAlertSmsSelect);
        pref.saveEmailTo(strEmailTo);
        if (cbSendSmsOn.isChecked()) {
            pref.saveIsSendSmsEmailWhenOn(true);
        } else {
            pref.saveIsSendSmsEmailWhenOn(false);
        }
        if (cbWriteLog.isChecked()) {
            pref.saveIsWriteLogOn(true);
        } else {
            pref.saveIsWriteLogOn(false);
        }

        pref.savePowerOffMessage(edtPowerOffMessageDisplay.getText().toString());
        pref.savePowerOnMessage(edtPowerOnMessageDisplay.getText().toString());

        if (cbScreenAlwaysOn.isChecked()) {
            pref.saveIsScreenAlwasyOn(true);
        } else {
            pref.saveIsScreenAlwasyOn(false);
        }

        pref.saveScheduleNotifyMessage(edtScheduleNotifyDisplay.getText().toString());
        // Marks the host activity's result as RESULT_OK with an empty intent whenever settings are
        // saved.
        Intent returnIntent = new Intent();
        getActivity().setResult(Activity.RESULT_OK, returnIntent);
    }

    /**
     * The request code that onRequestPermissionsResult matches to the storage request.
     */
    public static final int REQUEST_ID_WRITE_LOG_PERMISSIONS = 1;
    /**
     * Requests both storage permissions on API 23 and above when neither is granted. Below API 23
     * it does nothing. The answer arrives in onRequestPermissionsResult.
     */
    private void checkWriteLogPermission() {
        boolean hasPermission = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || checkStoragePermission());

        if (!hasPermission) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.requestPermissions(
                        new String[]{Manifest.permission.ACCESS_MEDIA_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_ID_WRITE_LOG_PERMISSIONS
                );
                return;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_ID_WRITE_LOG_PERMISSIONS: {
                // Either result counts, as in checkStoragePermission: below Android 10 only
                // WRITE_EXTERNAL_STORAGE can be granted. setChecked calls back into
                // onCheckedChanged, which checks permission again and saves.
                if (grantResults.length > 0
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                        || grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    cbWriteLog.setChecked(true);
                } else {
                    cbWriteLog.setChecked(false);
                }
                return;
            }
        }
    }

    /**
     * Confirmation before removing logs. Only "Yes" deletes, while "No", a tap outside the dialog
     * or the back key just close it.
     */
    private void dialogConfirmDeleteLogs() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("The Power Sentry");
        builder.setMessage("Do you want to delete all power sentry log files?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        deleteLogFiles();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog dialog = builder.create();
        dialog.show();
        // This is set after show, so tapping outside cancels it even though the builder disabled
        // cancelling.
        dialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Deletes each entry in the PowerSentry folder and prints any exception instead of passing it
     * on.
     */
    private void deleteLogFiles(){
        try {
            String targetPath = "";

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Must build the same path as fetchLogFiles, so that the files deleted are the ones
                // offered for sending.
                targetPath = (getContext().getExternalFilesDir(null).getAbsolutePath() + "/PowerSentry").replaceAll("data", "media");
            }else{
                targetPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PowerSentry";
            }

            File file = new File(targetPath);
            // A missing folder or a plain file at that path is skipped without error.
            if (file.isDirectory()) {
                String[] children = file.list();
                for (int i = 0; i < children.length; i++) {
                    // File.delete's result is not checked, and a non-empty subdirectory stays in
                    // place because delete only removes empty directories.
                    new File(file, children[i]).delete();
                }
            }

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
