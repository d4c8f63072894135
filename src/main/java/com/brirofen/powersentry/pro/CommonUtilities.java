/*
 * Static helpers shared by the app. Two of them build alert texts from the messages in
 * AppPreferences, adding a fixed "Power Sentry - " prefix. GetTotalPowerTimeout parses two
 * date-time strings, splits their difference into days, hours, minutes and seconds, and renders it
 * with plural string resources. saveErrorLog appends a timestamped entry to a per-day log file,
 * but only when the write-log setting is on.
 */
package com.brirofen.powersentry.pro;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommonUtilities 
{
	public static final String titleMainEmail = "MainActivity_Send_Email_";
	public static final String titleMainSms = "MainActivity_Send_SMS_";
	public static final String titleConfigEmail = "Configuration_Test_Email";
	
	public static final String appPackageName = "com.brirofen.powersentry";
	
	private static final String strFilename = "PowerSentryLog.txt";
	
	public static String GetPowerOnMessage(AppPreferences pref)
	{
		// An empty stored message is replaced with a default, so the prefix check below always
		// passes and every result starts with "Power Sentry - ".
		String strMessage = pref.getPowerOnMessage();
		
		if(strMessage.length() == 0)
			strMessage = "Power restored";
		
		if(strMessage.length() > 0)
			strMessage = "Power Sentry - " + strMessage;
		
		return strMessage;
	}
	
	public static String GetPowerOffMessage(AppPreferences pref)
	{
		// Can be "" when only other messages were customised. That case falls back to "Power off".
		String strMessage = pref.getPowerOffMessage();
		
		if(strMessage.length() == 0)
			strMessage = "Power off";
		
		if(strMessage.length() > 0)
			strMessage = "Power Sentry - " + strMessage;
		
		return strMessage;
	}
	
	public static String GetTotalPowerTimeout(String strPowerOffTime, 
			String strPowerOnTime, 
			Context context)
	{
		String strReturn = "";
		
		Date d1 = null;
		Date d2 = null;

		try 
		{
			// Both strings must match the default-locale DateFormat.getDateTimeInstance() format,
			// the same format saveErrorLog uses for its timestamps. A ParseException makes the
			// method return "".
			d1 = DateFormat.getDateTimeInstance().parse(strPowerOffTime);
			d2 = DateFormat.getDateTimeInstance().parse(strPowerOnTime);

		    //in milliseconds
		    long diff = d2.getTime()- d1.getTime();

		    System.out.println ("startDate : " + d1);
		    System.out.println ("endDate : "+ d2);
		    System.out.println ("different : " + diff);

		    // Example: a diff of 93,784,000 ms gives 4 seconds, 3 minutes (1563 % 60), 2 hours (26
		    // % 24) and 1 day.
		    long diffSeconds = diff / 1000 % 60;
		    long diffMinutes = diff / (60 * 1000) % 60;
		    long diffHours = diff / (60 * 60 * 1000) % 24;
		    long diffDays = diff / (24 * 60 * 60 * 1000);
		    
		    Resources resources = context.getResources();
		    
		    // The count is passed twice, once to choose the plural form and once as the format
		    // argument.
		    String sDays = resources.getQuantityString(R.plurals.str_days, 
		    		(int) diffDays, (int) diffDays);
		    
		    String sHours = resources.getQuantityString(R.plurals.str_hours, 
		    		(int) diffHours, (int) diffHours);
		    
		    String sMins = resources.getQuantityString(R.plurals.str_mins, 
		    		(int) diffMinutes, (int) diffMinutes);
		    		    
		    String sSecs = resources.getQuantityString(R.plurals.str_secs, 
		    		(int) diffSeconds, (int) diffSeconds);
		    
		    // The largest non-zero leading unit decides which units appear. Smaller units are
		    // always listed after it even when they are zero, so 1 day and 5 seconds still shows
		    // hours and minutes.
		    if(diffDays > 0)
		    	strReturn = String.format("%s, %s, %s and %s",
			    		sDays,
			    		sHours,
			    		sMins,
			    		sSecs);
		    else if(diffHours > 0)
		    	strReturn = String.format("%s, %s and %s",
			    		sHours,
			    		sMins,
			    		sSecs);
		    else if(diffMinutes > 0)
		    	strReturn = String.format("%s and %s",
			    		sMins,
			    		sSecs);
		    else
		    	strReturn = String.format("%s",
			    		sSecs);
		    		
		} 
		catch (ParseException e) 
		{
		    e.printStackTrace();
		    strReturn = "";
		}
	
		return strReturn;
	}
	
	public static void saveErrorLog(Context context, String strTitle, String strError, String strError2)
	{
		// Returns immediately unless the write-log preference is on, so callers can log without
		// checking it themselves.
		AppPreferences pref = new AppPreferences(context);
		
		if(!pref.getIsWriteLogOn())
			return;
		
		try
	    {
			
			String strFileLocation = "";
		    
			// On Android R and later, the path starts from the app-specific external files
			// directory with every "data" in it replaced by "media". Earlier versions use the root
			// of external storage.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) 
			{
				strFileLocation = (context.getExternalFilesDir(null).
						getAbsolutePath() + "/").replaceAll("data", "media");
			} 
			else
			{
				strFileLocation = Environment.getExternalStorageDirectory().
						getAbsolutePath() + "/";
			}
			
		    // Each day gets its own file named "yyyy-MM-dd - PowerSentryLog.txt" inside a
		    // PowerSentry folder.
		    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		    Date dt = new Date();
		    String strDate = sdf.format(dt);
		    
	    	File dir = new File(strFileLocation + "PowerSentry");

	    	String strNewFilename = strDate + " - " + strFilename;
	    	
		    // Creating the folder also creates that day's empty file. The existence check below
		    // covers a folder that already exists.
		    if(!dir.exists()) 
		    {
		        dir.mkdirs();
		        File file1 = new File(dir + File.separator + strNewFilename);
			    FileWriter filewriter1 = new FileWriter(file1);
			    filewriter1.flush();
			    filewriter1.close();		    
		    }
		    
	    	File file = new File(dir + File.separator + strNewFilename);

		    // Ensures the file exists before FileReader opens it, which would otherwise throw.
		    if(!file.exists()) 
		    {
			    FileWriter filewriter = new FileWriter(file);
			    filewriter.flush();
			    filewriter.close();
		    } 
		    
			// The whole existing log is read into memory first because the FileWriter below
			// truncates the file. The old text is written back with the new entry after it.
			StringBuilder output = new StringBuilder();
		    String line;
		    
		    BufferedReader br = new BufferedReader(new FileReader(dir + File.separator + strNewFilename));

			while((line = br.readLine()) != null) 
		    {
		        output.append(line);
		        output.append('\n');
		    }
		     	
		    br.close();
				
		    // A newline is added only in front of non-empty error strings, so empty ones add no
		    // blank lines.
		    if(strError.length() > 0)
				strError = "\n" + strError;
			
	    	if(strError2.length() > 0)
				strError2 = "\n" + strError2;
			
		    FileWriter filewriter = new FileWriter(file);
			// Entry layout is a timestamp line, then the title, then each non-empty error on its
			// own line, then a dashed separator.
			filewriter.append(output + DateFormat.getDateTimeInstance().format(new Date()) + 
	    			"\n" + strTitle + strError + strError2 + "\n---------------");
			filewriter.flush();
			filewriter.close(); 

	    }
	    catch (Exception e) 
	    {
	    	// Any I/O failure is only printed, so the entry is lost and the caller is not told.
	    	e.printStackTrace();
	    }
	}

}
