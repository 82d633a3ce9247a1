/*
 * Collects device, app, network, memory and CPU facts for a cocos2d-x plugin host, always reading
 * the host Context from PluginWrapper. It also writes diagnostic reports into a Logs folder on
 * external storage, zips them with copied log files and a screenshot, and hands the zip to an
 * email app. The single instance helper_ is built when the class loads: it registers itself as a
 * plugin listener, registers a connectivity receiver and fixes the locale, and onDestroy later
 * unregisters that receiver. Device id and location lookups that need a permission answer through
 * PermissionRequestManager, then isPermissionGranted, then a native callback. The methods share
 * static state: mFolder, filePath, imgFilePath and the traffic counters. createDirectory must have
 * run before the report writers, and setFilePath must have run before mailing.
 */
package com.alnolia.DeviceHelper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.cocos2dx.plugin.PluginListener;
import org.cocos2dx.plugin.PluginWrapper;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class Helper implements PermissionResponseCallback, PluginListener {
	/**
	 * getCurrencySymbol puts this in place of a symbol that equals "Rs." in any letter case.
	 */
	public static final String RUPEE_SYMBOL = "\u20B9";
	private static final String APP_NAME_KEY = "";
	private static final String TAG = "Helper";
	/**
	 * isTargetingMarshmallow compares this API level against both the app's target SDK and the
	 * running device.
	 */
	private static final int MARSHMALLOW_SDK_VERSION = 23;
	/**
	 * This is the only instance, and it is built during class initialization, so the first use of
	 * any static member runs the constructor. It is also the callback object passed to
	 * PermissionRequestManager.
	 */
	private static final Helper helper_ = new Helper();
	/**
	 * This is assigned after helper_ during class initialization, so the constructor must not read
	 * it. Its order sets the order of names in getAllowedPermissions' result.
	 */
	private static final String[] permissionArray = new String[] {
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.CAMERA,
			"android.permission.FLASHLIGHT",
			Manifest.permission.ACCESS_COARSE_LOCATION
	};
	/**
	 * The constructor sets this from the host Context's configuration, with Locale.US as the
	 * fallback. Only the currency methods read it.
	 */
	private static Locale currentLocale_;

	/**
	 * These hold the byte totals seen by the previous getCurrentNetworkUsage call for each
	 * direction. Because they start at 0, the first delta is the whole device total since boot.
	 */
	private static long lastSentData = 0;
	private static long lastReceivedData = 0;
	/**
	 * takeScreenshot stores the screenshot source path here, and mailer reads it afterwards.
	 */
	private static String imgFilePath;
	/**
	 * This is the directory that mailer copies MsgLog, AppLog and their Prev_ files from. Only
	 * setFilePath assigns it.
	 */
	private static String filePath;
	/**
	 * This is the Logs folder under external storage, and it stays null until createDirectory
	 * runs. The report writers, mailer, zip and WriteEmailTo all build their paths from it.
	 */
	private static File mFolder;
	
	/**
	 * This is the chunk size for stream copies and zip reads.
	 */
	private static final int BUFFER = 1024;
	
	/**
	 * The constructor registers this for connectivity changes, and onDestroy unregisters it.
	 */
	private NetworkChangedReceiver receiver;

	private Helper() {
		PluginWrapper.addListener(this);
		
		if (receiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			receiver = new NetworkChangedReceiver();
			Context context = PluginWrapper.getContext();
			// Without a Context, no receiver is registered and the locale stays null until the
			// Locale.US fallback below.
			if(context != null) {
				context.registerReceiver(receiver, filter);
				currentLocale_ = context.getResources().getConfiguration().locale;
			}
			else {
				OLog.OLOG_E("Context is null in PluginWrapper. CALLBACKS FOR NETWORK CHANGE WILL NOT BE TRIGGERED AND DEFAULT LOCALE WILL BE USED");
			}
			
			// This fallback covers both a missing Context and a configuration whose locale is
			// null.
			if(currentLocale_ == null) {
				currentLocale_ = Locale.US;
			}
		}
	}
	
	/**
	 * Joins the names of the granted permissions from permissionArray with commas. For example, if
	 * only storage and camera are granted, it returns
	 * "android.permission.WRITE_EXTERNAL_STORAGE,android.permission.CAMERA". The trailing comma is
	 * cut off.
	 */
	public static String getAllowedPermissions() {
		String allowedPermissions = "";
		for(String permissionName : permissionArray) {
			int check = PluginWrapper.getContext().checkCallingOrSelfPermission(permissionName);
			if(check == PackageManager.PERMISSION_GRANTED) {
				allowedPermissions = allowedPermissions + permissionName + ",";
			}
		}
		// This early return keeps substring from being called with an end index of -1 when nothing
		// is granted.
		if(allowedPermissions.isEmpty()) {
			return allowedPermissions;
		}
		return allowedPermissions.substring(0, allowedPermissions.length() - 1);
	}

	public static String getDeviceModel() {
		String s = "";
		try {
			s = Build.MODEL;
		} catch (Exception e) {

		}
		return s;
	}

	public static String getDeviceOEM() {
		String s = "";
		try {
			s = Build.MANUFACTURER;
		} catch(Exception e) {

		}
		return s;
	}

	/**
	 * Copies an image to the root of external storage under its base name and returns the new
	 * path, or "" on any failure.
	 */
	static String saveAndGetExternalImagePath(String imagePath) {
		String imageName = "";
		try {
			imageName = imagePath.substring(imagePath.lastIndexOf("/") + 1, imagePath.length());
			
			File file = new File(Environment.getExternalStorageDirectory(), imageName);
			InputStream in;
			// Assets are opened by base name only, so "assets/ui/a.png" opens the asset "a.png" at
			// the asset root.
			if (imagePath.startsWith("assets")) {
				in = PluginWrapper.getContext().getResources().getAssets().open(imageName);
			} else {
				in = new FileInputStream(imagePath);
			}

			OutputStream out = null;
			try {
				out = new FileOutputStream(file);

				byte[] buf = new byte[BUFFER];
				int len;
				while((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
				out.flush();
			} finally {
				// The finally block closes the input even when the output could not be opened, in
				// which case out is still null.
				in.close();
				if (out != null) out.close();
			}
		} catch(FileNotFoundException e) {
			return "";
		} catch(Exception e) {
			return "";
		}
		// This rebuilds the same path that was used for the File above.
		return Environment.getExternalStorageDirectory().toString() + "/" + imageName;
	}

	/**
	 * Formats the number with the default locale's grouping and no fraction digits. In a US
	 * locale, "1234.56" becomes "1,235". Input that cannot be parsed becomes -1 and is formatted
	 * as "-1".
	 */
	public static String getNumberInFormat(String number) {
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(0);

		double num;
		try {
			num = Double.parseDouble(number);
		} catch(Exception e) {
			e.printStackTrace();
			num = -1;
		}

		return nf.format(num);
	}

	/**
	 * The symbol comes from currentLocale_, not from the locale that getNumberInFormat uses.
	 */
	public static String getCurrencySymbol() {
		String currSymbol = Currency.getInstance(currentLocale_).getSymbol();
		if(currSymbol.equalsIgnoreCase("Rs.")) {
			currSymbol = RUPEE_SYMBOL;
		}

		return currSymbol;
	}

	public static String getCurrencyCode() {
		return Currency.getInstance(currentLocale_).getCurrencyCode();
	}

	public static String getDeviceOSVersion() {
		String s = "";
		try {
			s = Build.VERSION.RELEASE;
		} catch (Exception e) {

		}
		return s;
	}

	public static boolean isTargetingMarshmallow()
	{
		return isTargetingMarshmallow(PluginWrapper.getContext());
	}

	/**
	 * Both conditions must hold: the app targets API 23 or higher and the device runs API 23 or
	 * higher. Only then do the callers switch to runtime permission requests or skip telephony
	 * reads.
	 */
	static boolean isTargetingMarshmallow(Context context)
	{
		return (getTargetSdkVersion(context) >= MARSHMALLOW_SDK_VERSION)
				&& (Build.VERSION.SDK_INT >= MARSHMALLOW_SDK_VERSION);
	}

	static int getTargetSdkVersion(Context context)
	{
		// HONEYCOMB (11) is returned when the Context is null or the package lookup fails, which
		// makes isTargetingMarshmallow false.
		int targetSdkVersion = Build.VERSION_CODES.HONEYCOMB;
		if (context != null)
		{
			try
			{
				targetSdkVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.targetSdkVersion;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
		}
		return targetSdkVersion;
	}

	/**
	 * Wi-Fi is checked first. Otherwise the result is "2G", "3G" or "NA" from
	 * getMobileNetworkType.
	 */
	public static String getNetworkType() {
		Context context = PluginWrapper.getContext();
		String networkType = "";
		if (isConnectedWifi()) {
			networkType = "WIFI";
		} else {          // otherwise classify the active mobile connection
			networkType = getMobileNetworkType(context);
		}
		return networkType;
	}


	public static String getApplicationPackageName(Context context){
		return context.getApplicationContext().getPackageName();
	}

	/**
	 * Reads ANDROID_ID directly, with no permission check, and expects a non-null Context.
	 */
	public static String getAndroidId() {
		Context context = PluginWrapper.getContext();
		return android.provider.Settings.Secure.getString(context.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
	}

	/**
	 * Returns "" when the Context is null, under the runtime-permission model, or without
	 * READ_PHONE_STATE. In those cases getDeviceIdForced is the asynchronous route.
	 */
	public static String getDeviceId() {
		Context context = PluginWrapper.getContext();

		String android_id = "";
		if(context != null && !isTargetingMarshmallow(context))
		{
			boolean hasPermission = (context.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
			if(hasPermission)
			{
				try {
					TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
					if (telephonyManager != null)
						android_id = telephonyManager.getDeviceId();
				} catch (Exception e) {
					// Setting null here lets the ANDROID_ID fallback below take over.
					android_id = null;
				}
				// When the telephony lookup gives no id, the Android id from Settings.Secure is used
				// instead.
				if (!isStringNotBlank(android_id))
					android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
		}
		return android_id;
	}

	/**
	 * The id does not come back from this call. The permission result reaches isPermissionGranted,
	 * then deviceIdExec, which passes the id to deviceIdCb.
	 */
	public static void getDeviceIdForced() {
		PermissionRequestManager.requestPermission(Manifest.permission.READ_PHONE_STATE, helper_);
	}

	/**
	 * When permission is denied, deviceIdCb gets "". When it is granted, the telephony id is sent
	 * without an ANDROID_ID fallback, and an exception leaves it as "".
	 */
	private void deviceIdExec(boolean isPermissionGranted) {
		if(!isPermissionGranted) {
			deviceIdCb("");
		}
		else {
			Context context = PluginWrapper.getContext();
			String android_id = "";
			try {
				TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
				if(telephonyManager != null)
				android_id = telephonyManager.getDeviceId();
			} catch(Exception e) {

			}
			deviceIdCb(android_id);
		}
	}
	
	public static boolean isNetworkAvailable() {        
		Context context = PluginWrapper.getContext();
		return isNetworkAvailable(context);
	}

	/**
	 * Throws for a null Context. It returns false and logs when ACCESS_NETWORK_STATE is not
	 * granted.
	 */
	public static boolean isNetworkAvailable(Context context) {
		boolean isNetworkAvailable = false;
		if(context == null)
			throw new NullPointerException("Context is Null");

		String permission = "android.permission.ACCESS_NETWORK_STATE";
		int check = context.checkCallingOrSelfPermission(permission);
		if (check != PackageManager.PERMISSION_GRANTED) 
		{
			OLog.OLOG_E(Helper.TAG, "Add ACCESS_NETWORK_STATE first");
		}
		else
		{
			ConnectivityManager connectivityManager = 
					(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			// Only a connected network counts, not one that is still connecting.
			isNetworkAvailable = activeNetworkInfo != null && activeNetworkInfo.isConnected();
		}
		return isNetworkAvailable;
	}

	/**
	 * Returns "" under the runtime-permission model, when the Context is null, or when the
	 * telephony call throws.
	 */
	public static String getOperator() 
	{
		Context context = PluginWrapper.getContext();
		String carrierName = "";
		if (context != null && !isTargetingMarshmallow(context))
		{
			try 
			{
				TelephonyManager tManager = 
						(TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				carrierName = tManager.getNetworkOperatorName();
			} 
			catch (Exception e) 
			{

			}
		}
		return carrierName;
	}
	
	/**
	 * Returns "" when the Context, the package manager or the installer name is missing.
	 */
	public static String getInstallerStoreName()
	{
		String installerSource = "";
		Context context = PluginWrapper.getContext();
		if (context != null)
		{
			PackageManager pm = context.getPackageManager();
			if(pm != null)
			{
				installerSource = pm.getInstallerPackageName(context.getPackageName());
				if(installerSource == null) {
					installerSource = "";
				}
			}
		}
		return installerSource;
	}

	/**
	 * The result always arrives through the native onLocationUpdate, either right away or after
	 * the permission response.
	 */
	public static void getLocation() {
		if(isTargetingMarshmallow()) {
			getLocationForced();
		}
		else {
			locationExec(true);
		}
	}

	private static void getLocationForced() {
		PermissionRequestManager.requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION, helper_);
	}
	
	/**
	 * For example, a denied permission sends ("0.0", "0.0"), because "%s" formats the double
	 * values.
	 */
	private static void locationExec(boolean isPermissionGranted) {
		Location location = null;
		
		if(!isPermissionGranted) {
			//Permission not granted so send 0, 0
			location = new Location("");
			location.setLatitude(0);
			location.setLongitude(0);

			onLocationUpdate(String.format("%s", location.getLatitude()), String.format(
					"%s", location.getLongitude()));
			return;
		}
		Context context = PluginWrapper.getContext();
		try {
		LocationManager locationManager = 
				(LocationManager) context.
				getSystemService(Context.LOCATION_SERVICE);
			
			if(locationManager != null) {
				Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_COARSE);
				criteria.setCostAllowed(false);
				// Passing false for enabledOnly lets a disabled provider be chosen as well.
				String provider = locationManager.getBestProvider(criteria, false);
				if(Helper.isStringNotBlank(provider)) {
					location = locationManager.getLastKnownLocation(provider);
				}
			}
		}
		catch (Exception e) {
		}
		// No provider, no last known fix, or a caught exception all end up reporting 0, 0.
		if(location == null) {
			location = new Location("");
			location.setLatitude(0);
			location.setLongitude(0);
		}

		onLocationUpdate(String.format("%s", location.getLatitude()), String.format(
				"%s", location.getLongitude()));
	}

	/**
	 * Returns true when the string is non-null and has non-whitespace content.
	 */
	static boolean isStringNotBlank(String str)
	{
		if(str != null && !str.trim().isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * Tries three sources in order: a metadata string under APP_NAME_KEY, a string resource whose
	 * id is stored under that key, and the package manager label. Returns null when the Context is
	 * null or the package is not found.
	 */
	public static String getApplicationName() {
		Context context = PluginWrapper.getContext();
		String applicationName = null;
		if (context != null)
		{
			try
			{
				ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
						context.getPackageName(), PackageManager.GET_META_DATA);
				if (ai != null)
				{
					if (ai.metaData != null)
					{
						applicationName = ai.metaData.getString(APP_NAME_KEY);
						// A blank metadata string is retried as a string resource id stored under
						// the same key. If that lookup throws, the name becomes null.
						if (!Helper.isStringNotBlank(applicationName))
						{
							try
							{
								applicationName = context.getResources().getString(ai.metaData.getInt(APP_NAME_KEY));
							}
							catch (Exception e)
							{
								applicationName = null;
							}
						}
					}
				}
				// If the name is still blank, the package manager's application label is used.
				if (!Helper.isStringNotBlank(applicationName))
				{
					final PackageManager pm = context.getPackageManager();
					applicationName = (String) pm.getApplicationLabel(pm.getApplicationInfo(context.getPackageName(), 0));
				}
			}
			catch (NameNotFoundException e)
			{
				applicationName = null;
				e.printStackTrace();
			}
		}
		return applicationName;
	}

	/**
	 * Returns null when the Context is missing or the package lookup fails.
	 */
	public static String getAppVersionName() {

		Context context = PluginWrapper.getContext();
		String versionName = null;
		if (context != null)
		{
			try
			{
				PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				versionName = pi.versionName;
			}
			catch (NameNotFoundException e)
			{
				versionName = null;
				e.printStackTrace();
			}
		}
		return versionName;
	}

	/**
	 * Computed as totalMemory() minus the available memory. Returns 0 if anything throws.
	 */
	public static long usedMemory()
	{
		long used = 0;
		try
		{
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager) PluginWrapper.getContext().getSystemService(Context.ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(mi);
			used = totalMemory() - mi.availMem; 
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return used;
	}

	@SuppressLint("NewApi") 
	static long totalMemory()
	{
		long total = 0;
		try
		{
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager) PluginWrapper.getContext().getSystemService(Context.ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(mi);
			// totalMem exists only from API 16 (JELLY_BEAN); below that, the fixed 10000 is
			// returned.
			total = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? mi.totalMem : 10000;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return total;
	}

	/**
	 * Divides by 1024 until less than one more unit remains. For example, 1536 becomes 1.5 at
	 * index 1, giving "1.5 KB".
	 */
	static String normalizeMem(Long num)
	{
		//64.3 GB
		String mem = "";
		try
		{
			String[] memUnit = { "B", "KB", "MB", "GB", "TB", "PB", "XB", "ZB", "YB" };
			int index = 0; double val = num;
			// The cast to int happens before the division, so the test uses the whole part of val.
			while(((int)val/1024) > 0)
			{
				val = val/1024;
				index++;
			}

			mem = String.format("%.1f", val) + " " +memUnit[index];
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return mem;
	}

	static boolean isLowMemory()
	{
		boolean lowMem = false;
		try
		{
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager) PluginWrapper.getContext().getSystemService(Context.ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(mi);
			lowMem =  mi.lowMemory; 
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return lowMem;
	}

	static long thresholdMemory()
	{
		long threshold = 0;
		try
		{
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager) PluginWrapper.getContext().getSystemService(Context.ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(mi);
			threshold =  mi.threshold; 
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return threshold;
	}

	/**
	 * Returns device-wide transmitted bytes when sentData is true and received bytes otherwise,
	 * counted since boot. Returns -1 if the call throws.
	 */
	static long getTotalNetworkUsage(boolean sentData)
	{
		long usage = -1;
		try 
		{
			if (sentData)
			{
				usage = TrafficStats.getTotalTxBytes();
			}
			else 
			{
				usage = TrafficStats.getTotalRxBytes();
			}
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
		return usage;
	}

	/**
	 * Returns the bytes moved since the previous call for that direction and stores the new total.
	 * For example, a stored 5000 and a current 8200 give 3200, and 8200 is kept. Each call changes
	 * shared state, so createAppInfoReport moves the baseline forward.
	 */
	static int getCurrentNetworkUsage(boolean sentData)
	{
		int usage = 0;
		try
		{
			long currentData = getTotalNetworkUsage(sentData);
			if (sentData)
			{
				usage = (int)(currentData - lastSentData);
				lastSentData = currentData;
			}
			else
			{
				usage = (int)(currentData - lastReceivedData);
				lastReceivedData = currentData;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return usage;
	}

	/**
	 * Returns true only when a process named exactly like the package is at IMPORTANCE_FOREGROUND.
	 * Returns false when the process list is null.
	 */
	static boolean isAppOnForeground()
	{
		boolean appInFg = false;

		Context context = PluginWrapper.getContext();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		final List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null) {
			return appInFg;
		}

		final String packageName = context.getPackageName();
		for (final RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
				return true;
			}
		}
		return appInFg;
	}

	/**
	 * mkdir creates only the last path level. The path is returned and stored in mFolder whether
	 * or not creation succeeds.
	 */
	static String createDirectory()
	{
		// The folder is always the fixed "Logs" directory under external storage.
		mFolder = new File(Environment.getExternalStorageDirectory().toString() + "/Logs");
		{
			if (!mFolder.exists())
			{
				OLog.OLOG_I(TAG, "creating directory: " + mFolder.toString());
				boolean result = false;
				try{
					result = mFolder.mkdir();        
				}
				catch(Exception se){
					OLog.OLOG_E(TAG, "Failed to create directory: " + mFolder.toString() + ". Failure reason: " + se.getMessage());        
				}        
				if(result) {
					OLog.OLOG_E(TAG, "DIR created..!!");
				}
			}
		}
		return mFolder.toString();
	}

	/**
	 * Splits the path at the last '/' or, failing that, the last '\'. For example, "/sd/a.jpg"
	 * gives "/sd/" and "a.jpg", while a name with no separator gets an empty directory. The file
	 * is then overwritten as JPEG at quality 30.
	 */
	static void compressImg(String imgToBeCompressed)
	{
		int locOfFileName = imgToBeCompressed.lastIndexOf("/");
		if (locOfFileName == -1)
			locOfFileName = imgToBeCompressed.lastIndexOf("\\");
		String imgDir = imgToBeCompressed.substring(0, locOfFileName + 1);
		String fileName = imgToBeCompressed.substring(locOfFileName + 1);

		try 
		{
			Bitmap bitmap = BitmapFactory.decodeFile(imgDir+fileName);
			File f = new File(imgDir, fileName);
			// This has no effect when the file already exists, and that is the usual case, since
			// it was just decoded.
			f.createNewFile();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 30, bos);
			byte[] bitmapdata = bos.toByteArray();
			FileOutputStream fos = new FileOutputStream(f);
			try {
				fos.write(bitmapdata);
				fos.flush();
			} finally {
				fos.close();
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}  
	}

	//write thread and app reports, then mail them together with the given screenshot
	static void takeScreenshot(String mImgPath, String mMailRecip)
	{

		try
		{
			// The reports and mailer build paths from mFolder, so it is set first when still
			// unset.
			if (mFolder == null)
			{
				createDirectory();
			}
			
			// mailer reads imgFilePath, so it must be assigned before that call.
			imgFilePath = mImgPath;
			// Both reports must exist before mailer copies and zips the Logs folder contents.
			createThreadReport();
			createAppInfoReport();
				
			mailer(mMailRecip);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	//write the thread and app-info reports into the Logs folder
	static void createSnapshot() {
		// Unlike takeScreenshot, this always calls createDirectory and sends no mail.
		createDirectory();
		createThreadReport();
		createAppInfoReport();
	}

	/**
	 * Returns the percentage of CPU time spent not idle, sampled from
	 * /proc/stat over ~360 ms (0 on error).
	 */
	static float getCpuUsage() 
	{
		RandomAccessFile reader = null;
		float val = 0;
		try {
			reader = new RandomAccessFile("/proc/stat", "r");
			String load = reader.readLine();
			// Cpu time accounting (see proc/stat)
			long user1, nice1, sys1, idle1, iowait1, irq1, softirq1;

			// The first line of /proc/stat is the aggregate "cpu" row. Splitting on runs of spaces
			// leaves the label at index 0, so the time fields start at index 1: user, nice,
			// system, idle, iowait, irq, softirq.
			String[] toks = load.split(" +"); // Split on one or more spaces
			idle1 = Long.parseLong(toks[4]);
			user1 = Long.parseLong(toks[1]);
			nice1 = Long.parseLong(toks[2]);
			sys1 = Long.parseLong(toks[3]);
			iowait1 = Long.parseLong(toks[5]);
			irq1 = Long.parseLong(toks[6]);
			softirq1 = Long.parseLong(toks[7]);

			try
			{
				// The two samples are taken 360 ms apart, and only the differences between them
				// are used.
				Thread.sleep(360);
			}
			catch (Exception ex) { }

			// Seeking back and reading again returns fresh counters, because /proc/stat is
			// regenerated on each read.
			reader.seek(0);
			load = reader.readLine();
			reader.close();

			long idle2, user2, nice2, sys2, iowait2, irq2, softirq2;
			toks = load.split(" +"); // Split on one or more spaces

			idle2 = Long.parseLong(toks[4]);
			user2 = Long.parseLong(toks[1]);
			nice2 = Long.parseLong(toks[2]);
			sys2 = Long.parseLong(toks[3]);
			iowait2 = Long.parseLong(toks[5]);
			irq2 = Long.parseLong(toks[6]);
			softirq2 = Long.parseLong(toks[7]);

			long user = user2 - user1;
			long nice = nice2 - nice1;
			long sys = sys2 - sys1;
			long idle = idle2 - idle1;
			long iowait = iowait2 - iowait1;
			long irq = irq2 - irq1;
			long softirq = softirq2 - softirq1;
			// For example, deltas of user 30, sys 10, idle 60 and zero elsewhere give 40 / 100 *
			// 100 = 40.0.
			val = (user + nice + sys + iowait + irq + softirq)
					/ (float) (user + nice + sys + idle + iowait + irq + softirq) 
					* 100;

		} catch (IOException ex) {
			ex.printStackTrace();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return val;
	}

	//create report on local device. Includes static info
	static void createAppInfoReport()
	{
		try
		{
			// A null mFolder throws here, the general catch absorbs it, and no report is written.
			String mPath = mFolder.toString() + "/" + "AppInfo.txt";
			PrintWriter writer = new PrintWriter(mPath, "UTF-8");


			// This blocks for about 360 ms while getCpuUsage samples.
			float stat = getCpuUsage();
			String cpuStat = String.format("%4.1f", stat);
			cpuStat += " %";

			writer.println("\nApplication info for \n" + getApplicationName() + "\nversion: " + getAppVersionName() + "\n\n");
			writer.println("\nDevice Info:");
			writer.println("Device Id: " + getDeviceId());
			writer.println("Device Model and OEM: " + getDeviceModel() + ", " + getDeviceOEM());
			writer.println("Device OS version: "+ getDeviceOSVersion());
			writer.println("\nNetwork Info:");
			writer.println("Mobile Network type: " + getNetworkType());
			writer.println("Is connected to network: " + isNetworkAvailable(PluginWrapper.getContext()));
			writer.println("Is connected to wifi: " + isConnectedWifi());
			writer.println("Service Provider: " + getOperator());

			writer.println("\nUsage Info:");
			writer.println("CPU Usage: " + cpuStat);
			writer.println("Memory Usage / Total Available Memory: " + normalizeMem(usedMemory()) + 
					"/ " + normalizeMem(totalMemory()));
			// Each report advances the shared traffic counters, so the "app" figures are the
			// traffic since the previous report.
			writer.println("(Sent) Data sent by App/ Total Data sent by device: " + "(Bytes)" +  
					getCurrentNetworkUsage(true) + "/ " + getTotalNetworkUsage(true));
			writer.println("(Received) Data rcvd by App / Total Data rcvd by device: " + "(Bytes)" +  
					getCurrentNetworkUsage(false) + "/ " + getTotalNetworkUsage(false));
			writer.println("Is App in foreground: " + isAppOnForeground());
			writer.close();
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	//create thread state report on local device / tablet
	static void createThreadReport()
	{
		// Captures the live threads at this moment; threads that start later are not listed.
		Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
		Thread[] threadArray = threadSet.toArray(new Thread[threadSet.size()]);

		String mPath = "";
		try
		{
			// If mFolder is null, mPath stays "", opening the writer fails, and the catch below
			// absorbs it.
			mPath = mFolder.toString() + "/" + "ThreadState.txt";
		}
		catch(Exception e)
		{
			e.printStackTrace();
			OLog.OLOG_E(TAG, "Cause: " + e.getCause());
		}


		try
		{
			OLog.OLOG_I(TAG, "Thread state captured. Writing to file. ");

			PrintWriter writer = new PrintWriter(mPath, "UTF-8");
			for (int i = 0; i < threadArray.length; ++i) {
				final StackTraceElement[] stack;
				writer.println("\n\n\n");
				writer.println("Thread id = " + threadArray[i].getId());
				writer.println("Thread Name = " + threadArray[i].getName());
				writer.println("Thread priority = " + threadArray[i].getPriority());
				writer.println("Thread activeCount = " + Thread.activeCount());
				writer.println("Thread class = " + threadArray[i].getClass());
				writer.println("Thread state = " + threadArray[i].getState());
				writer.println("Thread group = " + threadArray[i].getThreadGroup());
				writer.println("Thread isAlive = " + threadArray[i].isAlive());
				stack = threadArray[i].getStackTrace();
				int stlen = stack.length;
				writer.println("Thread current stack = " + "<" + stlen + " entries in thread stack" + ">");
				for (int j = 0; j < stlen; ++j)
				{
					writer.println("\n..In File " + stack[j].getFileName() + ",");
					writer.println("in class " + stack[j].getClassName() + ",");
					writer.println("in method " + stack[j].getMethodName() + ",");
					writer.println("on line " + stack[j].getLineNumber() + ",");
				}
			}
			writer.close();
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * May return null when no network is active.
	 */
	private static NetworkInfo getNetworkInfo(Context context) 
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}
	
	private static boolean isConnectedWifi() 
	{
		Context context = PluginWrapper.getContext();
		NetworkInfo info = getNetworkInfo(context);
		return (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI);
	}
	
	//mailer setup and report attach [both the threadstate and system state reports are mailed]
	private static void mailer(String mMailRecip)
	{
		String mailSubject = "Bug auto-raised by AlnoliaProfiler for Device: " + 
				getDeviceModel() + ", " + getDeviceOEM() + ", Version: " + 
				getAppVersionName() + ", on OS: " + getDeviceOSVersion();

		int indx = 0;
		// There are seven slots: two fixed reports and five optional copies. indx counts the
		// filled ones. Unfilled slots stay null and fail inside zip's per-file catch, so the zip
		// holds only the files that were actually copied.
		String[] files = new String[7];
		files[indx++] = mFolder.toString() + "/" + "ThreadState.txt";
		files[indx++] = mFolder.toString() + "/" + "AppInfo.txt";

		// The source directory is filePath from setFilePath. A log copy that fails is simply left
		// out of the zip.
		File src = new File(filePath, "MsgLog" + ".txt");
		File dest = new File(mFolder.toString() + "/", "MsgLog" + ".txt");
		try {
			copy(src, dest);
			files[indx++] = mFolder.toString() + "/" + "MsgLog" + ".txt";
		} catch (IOException e) {
			e.printStackTrace();
		}

		File srcSS = new File(imgFilePath);
		File destSS = new File(mFolder.toString()  + "/", "Screenshot" + ".jpg");
		try {
			copy(srcSS, destSS);
			files[indx++] = mFolder.toString() + "/" + "Screenshot" + ".jpg";
		} catch (IOException e) {
			e.printStackTrace();
		}



		File appLogSource = new File(filePath, "AppLog" + ".txt");
		File appLogDest = new File(mFolder.toString() + "/", "AppLog" + ".txt");
		try {
			copy(appLogSource, appLogDest);
			files[indx++] = mFolder.toString() + "/" + "AppLog" + ".txt";
		} catch (IOException e) {
			e.printStackTrace();
		}

		File prevAsrc = new File(filePath, "Prev_AppLog" + ".txt");
		File prevAdest = new File(mFolder.toString() + "/", "Prev_AppLog" + ".txt");
		try {
			copy(prevAsrc, prevAdest);
			files[indx++] = mFolder.toString() + "/" + "Prev_AppLog" + ".txt";
		} catch (IOException e) {
			e.printStackTrace();
		}

		File prevMsrc = new File(filePath, "Prev_MsgLog" + ".txt");
		File prevMdest = new File(mFolder.toString() + "/", "Prev_MsgLog" + ".txt");
		try {
			copy(prevMsrc, prevMdest);
			files[indx++] = mFolder.toString() + "/" + "Prev_MsgLog" + ".txt";
		} catch (IOException e) {
			e.printStackTrace();
		}

		// zip writes into mFolder, and WriteEmailTo attaches the same name from that folder.
		String zip_folder = "AppState" + ".zip";
		zip(files, zip_folder);
		WriteEmailTo(mMailRecip, mailSubject, "\n\n<Bug Description here>\n\n\n\n", zip_folder);
	}

	/**
	 * Opens an email composer addressed to mEmail with the subject, body, and the file named
	 * mattach in mFolder attached.
	 */
	public static void WriteEmailTo(String mEmail, String mTitle, String mBody, String mattach) {

		if (mFolder == null)
		{
			createDirectory();
		}

		final String fileNameWithAttach = mFolder.toString() + "/" + mattach;

		String[] TO = { mEmail };

		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		// ACTION_SENDTO with a "mailto:" URI limits the handlers to email apps.
		emailIntent.setData(Uri.parse("mailto:"));
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mBody);
		emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, mTitle);
		emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileNameWithAttach)));

		// The host Context must be an Activity for this cast to succeed.
		Activity hActivity = (Activity)PluginWrapper.getContext();

		// Checking resolveActivity first avoids starting the intent when no app can handle it; a
		// log line is written instead.
		if (emailIntent.resolveActivity(hActivity.getPackageManager()) != null) {
			hActivity.startActivity(emailIntent);
		}
		else {
			OLog.OLOG_I("WriteToMail", "Send mail action failed!!");
		}
	}

	public static void setFilePath(String mPath) {
		filePath = mPath;
	}

	/**
	 * Writes each file into mFolder/zipFileName under its base name. A file that cannot be opened
	 * or read is skipped, and any other exception is printed, not thrown.
	 */
	public static void zip(String[] _files, String zipFileName) {
		try {
			OLog.OLOG_I("Helper::zip", "About to compress files");
			if (mFolder == null)
			{
				createDirectory();
			}
            String zipfile = mFolder.toString() + "/" + zipFileName;
			BufferedInputStream origin = null;
			FileOutputStream dest = new FileOutputStream(zipfile);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
			byte data[] = new byte[BUFFER];

			for (int i = 0; i < _files.length; i++) {
				Log.v("Compress", "Adding: " + _files[i]);
				try {
					FileInputStream fi = new FileInputStream(_files[i]);
					origin = new BufferedInputStream(fi, BUFFER);

					try {
						ZipEntry entry = new ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1));
						out.putNextEntry(entry);
						int count;

						while ((count = origin.read(data, 0, BUFFER)) != -1) {
							out.write(data, 0, count);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Closing each input after its entry keeps only one file open at a time.
					origin.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Closing the stream finishes the archive, so a zip that is never closed is
			// incomplete.
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Throws IOException when src cannot be opened; mailer treats that as leaving the file out.
	 */
	public static void copy(File src, File dst) throws IOException
	{
		InputStream in = new FileInputStream(src);
		OutputStream out = null;
		try {
			out = new FileOutputStream(dst);

			byte[] buf = new byte[BUFFER];
			int len;
			while ((len = in.read(buf)) > 0)
			{
				out.write(buf, 0, len);
			}
		} finally {
			in.close();
			if (out != null) out.close();
		}
	}

	/**
	 * Starts with "NA". That value stays when nothing is connected, the type is neither Wi-Fi nor
	 * mobile, or the mobile subtype is not listed.
	 */
	private static String getMobileNetworkType(Context context)
	{
		String networkSubType = "NA";
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null && info.isConnected())
		{
			// check Wifi
			if (info.getType() == ConnectivityManager.TYPE_WIFI)
			{
				networkSubType = "WIFI";
			}
			else if (info.getType() == ConnectivityManager.TYPE_MOBILE)
			{
				int networkType = info.getSubtype();
				switch (networkType)
				{
					case TelephonyManager.NETWORK_TYPE_GPRS: // 1
					case TelephonyManager.NETWORK_TYPE_1xRTT: // 7
					case TelephonyManager.NETWORK_TYPE_CDMA: // 4
					case TelephonyManager.NETWORK_TYPE_EDGE: // 2
					case TelephonyManager.NETWORK_TYPE_IDEN: // 11
						networkSubType = "2G";
						break;
					case TelephonyManager.NETWORK_TYPE_EVDO_0: // 5
					case TelephonyManager.NETWORK_TYPE_EVDO_A: // 6
					case TelephonyManager.NETWORK_TYPE_UMTS: // 3
					case TelephonyManager.NETWORK_TYPE_EVDO_B: // 12
					case TelephonyManager.NETWORK_TYPE_HSPA: // 10
					case TelephonyManager.NETWORK_TYPE_HSDPA: // 8
					case TelephonyManager.NETWORK_TYPE_HSUPA: // 9
					// eHRPD, HSPA+ and LTE are grouped under the "3G" label here, alongside the
					// HSPA and EVDO types.
					case TelephonyManager.NETWORK_TYPE_EHRPD: // 14
					case TelephonyManager.NETWORK_TYPE_LTE: // 13
					case TelephonyManager.NETWORK_TYPE_HSPAP: // 15
						networkSubType = "3G";
						break;
				}
			}
		}
		return networkSubType;
	}

	@Override
	public void onResume() {
		
	}
	
	@Override
	public void onPause() {
		
	}
	
	/**
	 * receiver is non-null even when it was never registered. The catch absorbs any failure from
	 * unregistering it.
	 */
	@Override
	public void onDestroy() {
		try {
			if(receiver != null) {
				PluginWrapper.getContext().unregisterReceiver(receiver);
			}
		} catch (Exception e) {

		}
	}
	
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
	}

	/**
	 * Routes a permission result: READ_PHONE_STATE goes to deviceIdExec and ACCESS_COARSE_LOCATION
	 * goes to locationExec. Any other name is ignored.
	 */
	@Override
	public void isPermissionGranted(String permissionName, boolean isPermissionGranted) {
		if(permissionName.equals(Manifest.permission.READ_PHONE_STATE)) {
			deviceIdExec(isPermissionGranted);
		}
		
		if(permissionName.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
			locationExec(isPermissionGranted);
		}
	}

	public static native void onLocationUpdate(String lat, String lng);

	public static native void deviceIdCb(String deviceId);

	/**
	 * Merges the intent extras and the URI query parameters into one JSON object and passes it to
	 * native code. Intents without data are ignored. Query parameters are added last, so they win:
	 * an extra ref=a and a URI ?ref=b give ref "b".
	 */
	public static void ParseIntent(Intent intent) {
		if (intent == null || intent.getData() == null) {
			return;
		}
		JSONObject deepLinkKeyValues = new JSONObject();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			for (String key : bundle.keySet()) {
				try {
					deepLinkKeyValues.put(key, bundle.getString(key));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		Uri arrivedUri = intent.getData();
		Set<String> keys = new HashSet<>();
		// Query parameter names are read only above API 11; otherwise the set stays empty and only
		// extras are sent.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			keys = arrivedUri.getQueryParameterNames();
		}
		for (String key : keys) {
			try {
				deepLinkKeyValues.put(key, arrivedUri.getQueryParameter(key));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		deepIntegratedMessageRecieved(deepLinkKeyValues);
	}
	public static native void deepIntegratedMessageRecieved(JSONObject deepLinkKeyValues);
}
