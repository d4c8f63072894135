/*
 * Stores every app setting in one private SharedPreferences file, through typed getter and save
 * pairs keyed by the constants below. Each save puts one value and commits at once. The three
 * message getters check the MessageSet flag. Until any message saver has written "1" to it, they
 * return built-in defaults. After that they return only stored values, which may be empty strings.
 */
package com.brirofen.powersentry.pro;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences 
{
	/**
	 * Read side of the preference file. Each getter supplies its own default for keys never
	 * written.
	 */
	private SharedPreferences _sharedPrefs;
	/**
	 * One editor is created in the constructor and reused by every save, and each save commits
	 * immediately.
	 */
	private SharedPreferences.Editor _prefsEditor;
	/**
	 * Kept only so getScheduleNotifyMessage can read its default text from string resources.
	 */
	private Context _context;
	
	/**
	 * Name of the preference file, so every AppPreferences instance reads and writes the same
	 * data.
	 */
	private static final String APP_SHARED_PREFS = "AppPreferences";
		
	// Preferences keys constants
	public static final String KEY_PREFS_EMAIL_TO = "EmailTo";
	public static final String KEY_PREFS_SMTP_SERVER = "SmtpServer";
	public static final String KEY_PREFS_SMTP_USERNAME = "SmtpUserName";
	public static final String KEY_PREFS_SMTP_PASSWORD = "SmtpPassword";
	public static final String KEY_PREFS_SMTP_PORT = "SmtpPort";
	public static final String KEY_PREFS_SMTP_AUTHENTICATION = "SmtpAuthentication";
	public static final String KEY_PREFS_SEND_SMS_NUMBER = "SendSmsNumber";
	public static final String KEY_PREFS_IS_PLAY_SOUND = "IsPlaySound";
	public static final String KEY_PREFS_IS_SEND_EMAIL = "IsSendEmail";
	public static final String KEY_PREFS_IS_SEND_SMS = "IsSendSms";
	public static final String KEY_PREFS_IS_WATCH_ON = "IsWatchOn";
	public static final String KEY_PREFS_ALERT_DELAY = "AlertDelay";
	public static final String KEY_PREFS_MESSAGE_SET = "MessageSet";
	public static final String KEY_PREFS_POWER_OFF_MESSAGE = "PowerOffMessage";
	public static final String KEY_PREFS_POWER_ON_MESSAGE = "PowerOnMessage";
	public static final String KEY_PREFS_IS_SEND_SMS_EMAIL_WHEN_ON = "IsSendSmsEmailWhenOn";
	public static final String KEY_PREFS_IS_WRITE_LOG_ON = "IsWriteLogOn";
	public static final String KEY_PREFS_IS_SCREEN_ALWAYS_ON = "IsScreenAlwaysOn";
	public static final String KEY_PREFS_SCHEDULE_NOTIFY = "ScheduleNotify";
	public static final String KEY_PREFS_SCHEDULE_NOTIFY_MESSAGE = "ScheduleNotifyMessage";
	public static final String KEY_PREFS_LAST_DAY_SCHEDULE_NOTIFY_SENT = "LastDayScheduleNotifySent";

	/**
	 * Instances share no Java state, but all of them point at the same underlying file, so a value
	 * committed by one is read by the others.
	 */
	public AppPreferences(Context context)
	{
		this._sharedPrefs = context.getSharedPreferences(APP_SHARED_PREFS, 
				Context.MODE_PRIVATE);
		
		this._prefsEditor = _sharedPrefs.edit();
		
		this._context = context;
	}
	
	public String getEmailTo()
	{
		return _sharedPrefs.getString(KEY_PREFS_EMAIL_TO, "");
	}

	public void saveEmailTo(String value)
	{
		_prefsEditor.putString(KEY_PREFS_EMAIL_TO, value);
		// commit writes synchronously before returning, so a getter called right after sees the
		// new value.
		_prefsEditor.commit();
	}
	
	public String getSmtpServer()
	{
		return _sharedPrefs.getString(KEY_PREFS_SMTP_SERVER, "");
	}

	public void saveSmtpServer(String value)
	{
		_prefsEditor.putString(KEY_PREFS_SMTP_SERVER, value);
		_prefsEditor.commit();
	}
	
	public String getSmtpUserName()
	{
		return _sharedPrefs.getString(KEY_PREFS_SMTP_USERNAME, "");
	}

	public void saveSmtpUserName(String value)
	{
		_prefsEditor.putString(KEY_PREFS_SMTP_USERNAME, value);
		_prefsEditor.commit();
	}
	
	public String getSmtpPassword()
	{
		return _sharedPrefs.getString(KEY_PREFS_SMTP_PASSWORD, "");
	}

	public void saveSmtpPassword(String value)
	{
		_prefsEditor.putString(KEY_PREFS_SMTP_PASSWORD, value);
		_prefsEditor.commit();
	}
	
	public String getSmtpPort()
	{
		// The port is stored as text and defaults to "25" when nothing has been saved.
		return _sharedPrefs.getString(KEY_PREFS_SMTP_PORT, "25");
	}

	public void saveSmtpPort(String value)
	{
		_prefsEditor.putString(KEY_PREFS_SMTP_PORT, value);
		_prefsEditor.commit();
	}
	
	public boolean getSmtpAuthentication()
	{
		return _sharedPrefs.getBoolean(KEY_PREFS_SMTP_AUTHENTICATION, false);
	}

	public void saveSmtpAuthentication(boolean value)
	{
		_prefsEditor.putBoolean(KEY_PREFS_SMTP_AUTHENTICATION, value);
		_prefsEditor.commit();
	}
	
	public String getSendSmsNumber()
	{
		return _sharedPrefs.getString(KEY_PREFS_SEND_SMS_NUMBER, "");
	}

	public void saveSendSmsNumber(String value)
	{
		_prefsEditor.putString(KEY_PREFS_SEND_SMS_NUMBER, value);
		_prefsEditor.commit();
	}
	
	public boolean getIsPlaySound()
	{
		return _sharedPrefs.getBoolean(KEY_PREFS_IS_PLAY_SOUND, false);
	}

	public void saveIsPlaySound(boolean value)
	{
		_prefsEditor.putBoolean(KEY_PREFS_IS_PLAY_SOUND, value);
		_prefsEditor.commit();
	}
	
	public boolean getIsSendEmail()
	{
		return _sharedPrefs.getBoolean(KEY_PREFS_IS_SEND_EMAIL, false);
	}

	public void saveIsSendEmail(boolean value)
	{
		_prefsEditor.putBoolean(KEY_PREFS_IS_SEND_EMAIL, value);
		_prefsEditor.commit();
	}
	
	public boolean getIsSendSms()
	{
		return _sharedPrefs.getBoolean(KEY_PREFS_IS_SEND_SMS, false);
	}

	public void saveIsSendSms(boolean value)
	{
		_prefsEditor.putBoolean(KEY_PREFS_IS_SEND_SMS, value);
		_prefsEditor.commit();
	}
	
	public boolean getIsWatchOn()
	{
		return _sharedPrefs.getBoolean(KEY_PREFS_IS_WATCH_ON, false);
	}

	public void saveIsWatchOn(boolean value)
	{
		_prefsEditor.putBoolean(KEY_PREFS_IS_WATCH_ON, value);
		_prefsEditor.commit();
	}
	
	public int getAlertDelay()
	{
		// Defaults to 0 when no delay has been saved.
		return _sharedPrefs.getInt(KEY_PREFS_ALERT_DELAY, 0);
	}

	public void saveAlertDelay(int value)
	{
		_prefsEditor.putInt(KEY_PREFS_ALERT_DELAY, value);
		_prefsEditor.commit();
	}
	
	public String getMessageSet()
	{
		return _sharedPrefs.getString(KEY_PREFS_MESSAGE_SET, "");
	}

	public void saveMessageSet(String value)
	{
		_prefsEditor.putString(KEY_PREFS_MESSAGE_SET, value);
		_prefsEditor.commit();
	}
	
	public String getPowerOffMessage()
	{
		String strReturn = "";
		
		// An empty flag means no custom message was ever saved, so the fixed text "Power Off" is
		// returned. Once any message is saved, this returns the stored off-message or "" if only
		// another message was saved. Example: saving only a power-on message makes this return "",
		// which CommonUtilities.GetPowerOffMessage then turns into "Power off".
		if(getMessageSet().length() == 0)
		{
			strReturn = "Power Off";
		}
		else
		{
			strReturn = _sharedPrefs.getString(KEY_PREFS_POWER_OFF_MESSAGE, "");
		}
		
		return strReturn;
	}

	public void savePowerOffMessage(String value)
	{
		_prefsEditor.putString(KEY_PREFS_POWER_OFF_MESSAGE, value);
		_prefsEditor.commit();
		
		// Setting the flag after the commit switches all three message getters from defaults to
		// stored values at once.
		saveMessageSet("1");
	}

	public String getPowerOnMessage()
	{
		String strReturn = "";
		
		if(getMessageSet().length() == 0)
		{
			// Default used until any custom message has been saved.
			strReturn = "Power Restored";
		}
		else
		{
			strReturn = _sharedPrefs.getString(KEY_PREFS_POWER_ON_MESSAGE, "");
		}
		
		return strReturn;
	}

	public void savePowerOnMessage(String value)
	{
		_prefsEditor.putString(KEY_PREFS_POWER_ON_MESSAGE, value);
		_prefsEditor.commit();
		
		// Same flag as the other message savers, so saving this message also affects the power-off
		// and schedule-notify getters.
		saveMessageSet("1");
	}
	
	public boolean getIsSendSmsEmailWhenOn()
	{
		return _sharedPrefs.getBoolean(KEY_PREFS_IS_SEND_SMS_EMAIL_WHEN_ON, false);
	}

	public void saveIsSendSmsEmailWhenOn(boolean value)
	{
		_prefsEditor.putBoolean(KEY_PREFS_IS_SEND_SMS_EMAIL_WHEN_ON, value);
		_prefsEditor.commit();
	}	
	
	public boolean getIsWriteLogOn()
	{
		return _sharedPrefs.getBoolean(KEY_PREFS_IS_WRITE_LOG_ON, false);
	}

	public void saveIsWriteLogOn(boolean value)
	{
		_prefsEditor.putBoolean(KEY_PREFS_IS_WRITE_LOG_ON, value);
		_prefsEditor.commit();
	}
	
	public boolean getIsScreenAlwasyOn()
	{
		return _sharedPrefs.getBoolean(KEY_PREFS_IS_SCREEN_ALWAYS_ON, false);
	}

	public void saveIsScreenAlwasyOn(boolean value)
	{
		_prefsEditor.putBoolean(KEY_PREFS_IS_SCREEN_ALWAYS_ON, value);
		_prefsEditor.commit();
	}
	
	public int getScheduledNotifiy()
	{
		// Integer setting that defaults to 0 when unset.
		return _sharedPrefs.getInt(KEY_PREFS_SCHEDULE_NOTIFY, 0);
	}

	public void saveScheduledNotifiy(int value)
	{
		_prefsEditor.putInt(KEY_PREFS_SCHEDULE_NOTIFY, value);
		_prefsEditor.commit();
	}
	
	public String getLastDayScheduleNotifySent()
	{
		// Stored as text and returns "" before anything has been saved.
		return _sharedPrefs.getString(KEY_PREFS_LAST_DAY_SCHEDULE_NOTIFY_SENT, "");
	}

	public void saveLastDayScheduleNotifySent(String value)
	{
		_prefsEditor.putString(KEY_PREFS_LAST_DAY_SCHEDULE_NOTIFY_SENT, value);
		_prefsEditor.commit();
	}
	
	public String getScheduleNotifyMessage()
	{
		String strReturn = "";
		
		if(getMessageSet().length() == 0)
		{
			// With no custom messages saved, the default comes from the str_schedulenotify string
			// resource, which needs the stored context.
			strReturn = _context.getResources().getString(R.string.str_schedulenotify);
		}
		else
		{
			strReturn = _sharedPrefs.getString(KEY_PREFS_SCHEDULE_NOTIFY_MESSAGE, "");
		}
		
		return strReturn;
	}

	public void saveScheduleNotifyMessage(String value)
	{
		_prefsEditor.putString(KEY_PREFS_SCHEDULE_NOTIFY_MESSAGE, value);
		_prefsEditor.commit();
		
		// Marks messages as customised, exactly as savePowerOffMessage and savePowerOnMessage do.
		saveMessageSet("1");
	}
}
