package org.cocos2dx.plugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import com.alnolia.dfs.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NotificationGenerator {
	private static final String APP_NAME            = "com.alnolia.InstallReferrerNotifier.app_name";
	private static final String LARGE_ICON          = "com.alnolia.push_notification_large_icon_id";
	private static final String SMALL_ICON          = "com.alnolia.push_notification_small_icon_id";
	private static final String LAUNCH_ACTIVITY     = "com.alnolia.push_launch_activity";
	public static final int NOTIFICATION_ID  = 50;

	/**
	 * Show the notification in the default application context(Activity)
	 * @param message default message
	 */
	public static void generateNotification(String message)
	{
		generateNotification(PluginWrapper.getContext(), message, null, null);
	}

	/**
	 * Show the notification in the default application context(Activity)
	 * @param message default message
	 * @param largeIconStr largeIcon (byte[])
	 */
	public static void generateNotification(String message, byte[] largeIconStr)
	{
		generateNotification(PluginWrapper.getContext(), message, largeIconStr, null);
	}

	/**
	 * Show the notification in the context passed
	 * @param context context (Activity)
	 * @param message default message
	 */
	public static void generateNotification(Context context, String message)
	{
		generateNotification(context, message, null, null);
	}

	/**
	 * Show the notification in the context passed
	 * @param context context (Activity)
	 * @param message default message
	 * @param link deeplink
	 */
	public static void generateLinkNotification(Context context, String message, String link)
	{
		generateNotification(context, message, null, link);
	}

	/**
	 * Download the image and show it in a notification
	 * @param activityName launching Activity
	 * @param title default title
	 * @param message default message
	 * @param imageUrl image url
	 * */
	public static void generateImageNotification(String activityName, String title, String message,
												 String imageUrl)
	{
		// The task is created and executed on the caller's thread, which older AsyncTask versions
		// require to be the main thread.
		new ImageDownloader(activityName, title, message).execute(imageUrl);
	}

	/**
	 * Show the notification in the context passed
	 * @param message default message
	 * @param largeIcon largeIcon (byte[])
	 * @param link deeplink
	 * @param context context (Activity)
	 */
	public static void generateNotification(final Context context, final String message, final byte[] largeIcon, final String link)
	{
		Context currentContext = PluginWrapper.getContext();
		// Without a plugin context there is no main-thread runner, so the notification is posted
		// directly on the calling thread.
		if(currentContext == null) {
			showNotification(context, message, largeIcon, link);
		}
		else {
			//show in main thread and ui tread
			PluginWrapper.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					showNotification(context, message, largeIcon, link);
				}
			});
		}
	}

	/**
	 * Show the notification with contenText, tickerText, and largeIcon come from this method
	 * @param context context (Activity)
	 * @param messageStr default message
	 * @param largeIcon largeIcon (byte[])
	 * @param link deeplink
	 */
	private static void showNotification(Context context, String messageStr, byte[] largeIcon, String link)
	{
		Bitmap largeIconBmp = null;
		if (largeIcon != null) {
		    try {
			    largeIconBmp = BitmapFactory.decodeByteArray(largeIcon, 0, largeIcon.length);
		    }
		    catch(Exception e) {
			    largeIconBmp = null;
			    e.printStackTrace();
		    }
		}
		// An undecodable byte array gives a null bitmap from decodeByteArray rather than an
		// exception, so this check covers both failed decoding and a missing icon.
		if (null == largeIconBmp) {
			largeIconBmp = getLargeIcon(context);
		}
		int smalliconId = getSmallIcon(context);


		// Both builders post under NOTIFICATION_ID, so every notification from this class replaces
		// the previous one instead of stacking.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(smalliconId)
				.setAutoCancel(true)
				.setTicker(messageStr)
				.setDefaults(Notification.DEFAULT_ALL)
				.setContentTitle(getApplicationName(context))
				.setContentText(messageStr);
		if(null != largeIconBmp)
			builder.setLargeIcon(largeIconBmp);
		Class<?> act = null;
		try {
			// getActivityName returns an empty string or null when the meta-data is missing;
			// Class.forName then throws, and the notification falls back to an empty Intent that
			// targets no component.
			act = Class.forName(getActivityName(context));
		} catch (ClassNotFoundException e1) {
		    e1.printStackTrace();
		} catch (Exception e) {
            e.printStackTrace();
        }
		Intent notificationIntent = null;
		if(null != act)
			notificationIntent = new Intent(context, act);
		else
			notificationIntent = new Intent();
		Uri uri = null;
		try {
			// A null link makes Uri.parse throw, which is swallowed here, so the intent ends up
			// with null data and opens the activity without a deeplink.
			uri = Uri.parse(link);
		}catch(Exception e){}
		notificationIntent.setData(uri);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 and flags 0 mean an existing matching PendingIntent is reused with its
		// old extras; Intent equality does compare the data Uri, so links that differ produce
		// distinct intents.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		builder.setContentIntent(pendingIntent);

        // Get an instance of the NotificationManager service
        NotificationManager notificationManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Build the notification and issues it with notification manager.
        notificationManager.notify(NOTIFICATION_ID, builder.build());
	}

	/**
	 * Show the image notification with contenText, tickerText, and largeIcon come from this method
	 * @param activityName launching Activity
	 * @param title default title
	 * @param message default message
	 * @param largeIcon largeIcon (Bitmap)
	 */
	private static void showImageNotification(String activityName, String title, String message,
											  Bitmap largeIcon)
	{
		// Always uses the plugin context. If it is null, getSmallIcon falls back to the launcher
		// icon, but the builder and getSystemService need a non-null context.
		Context context = PluginWrapper.getContext();
		NotificationCompat.BigPictureStyle notiStyle = new NotificationCompat.BigPictureStyle();
		if(null != largeIcon)
			notiStyle.bigPicture(largeIcon);

		int smalliconId = getSmallIcon(context);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(smalliconId)
				.setAutoCancel(true)
				.setTicker(message)
				.setDefaults(Notification.DEFAULT_ALL)
				.setContentTitle(title)
				.setContentText(message)
				.setStyle(notiStyle);
		Class<?> act = null;
		try {
			// Unlike showNotification, the target activity comes from the caller, not from
			// meta-data, and no deeplink data is attached.
			act = Class.forName(activityName);
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Intent notificationIntent = null;
		if(null != act)
			notificationIntent = new Intent(context, act);
		else
			notificationIntent = new Intent();
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		builder.setContentIntent(pendingIntent);
		// Get an instance of the NotificationManager service
		NotificationManager notificationManager =
				(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Build the notification and issues it with notification manager.
		notificationManager.notify(NOTIFICATION_ID, builder.build());
	}

	/**
	 * Downloads the image off the UI thread, then posts the notification on the main thread. A
	 * failed download passes null, and the notification is still shown without a big picture.
	 */
	static class ImageDownloader extends AsyncTask<String, Void, Bitmap> {
		String message;
		String title;
		String activityName;
		public ImageDownloader(String activityName, String title, String message)
		{
			this.activityName = activityName;
			this.title = title;
			this.message = message;
		}
		@Override
		protected Bitmap doInBackground(String... url) {
			// Only the first URL is used; any others are ignored.
			return getBitmapFromURL(url[0]);
		}
		@Override
		protected void onPostExecute(final Bitmap largeIcon) {
			//show in main thread and ui tread
			PluginWrapper.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					// Posted through runOnMainThread because onPostExecute runs on the thread that
					// owns the AsyncTask's handler, which may not be the plugin's UI thread.
					showImageNotification(activityName, title, message, largeIcon);
				}
			});
		}

		//should not be called on UIthread
		private Bitmap getBitmapFromURL(String strURL) {
			Bitmap mIcon11 = null;
			HttpURLConnection connection = null;
			try {
				// Any network or decode failure is caught and yields null, and decodeStream also
				// returns null for data it cannot read as an image.
				URL url = new URL(strURL);
				connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();
				mIcon11 = BitmapFactory.decodeStream(input);
				input.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (connection != null) connection.disconnect();
			}
			return mIcon11;
		}
	}

	/** Get Large Icon Bitmap
	 * @param c : Context
	 * @return largeIcon : Bitmap
	 */
	private static Bitmap getLargeIcon(Context c) {

		Bitmap largeIconId = null;
		if (c != null) {
			c = c.getApplicationContext();
			ApplicationInfo ai = null;
			try {
				ai = c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
				if (ai != null && (ai.metaData != null)) {
					try {
						// getInt returns 0 for an absent key, and decodeResource with id 0 either
						// throws or returns null; both leave the large icon null, so the
						// notification is shown without one.
						int id = ai.metaData.getInt(LARGE_ICON);
						largeIconId = BitmapFactory.decodeResource(c.getResources(), id);
					} catch (Exception e) {
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return largeIconId;

	}

	/** Get Small Icon id
	 * @param c : Context
	 * @return smallIconId : int
	 */
	private static int getSmallIcon(Context c) {
		int smallIconId;
		if (c != null) {
			c = c.getApplicationContext();
			ApplicationInfo ai = null;
			try {
				ai = c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
				if(ai != null && (ai.metaData != null)) {
					try {
						smallIconId = ai.metaData.getInt(SMALL_ICON);
						// Resolving the drawable proves the meta-data id points at a real
						// resource. An absent key (id 0) throws here, and the code falls through
						// to the launcher icon, so a small icon is always set.
						Drawable d = c.getResources().getDrawable(smallIconId);
						if(null != d)
							return smallIconId;
					}catch (Exception e) {
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		// Default used when the context, package info, meta-data or resource is unavailable.
		smallIconId = R.drawable.ic_launcher;
		return smallIconId;
	}

	/** Get Activity name for deeplink
	 * @param c : Context
	 * @return activityName : String
	 */
	private static String getActivityName(Context c) {
		String activityName = "";
		if (c != null) {
			c = c.getApplicationContext();
			ApplicationInfo ai = null;
			try {
				ai = c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
				if(ai != null && (ai.metaData != null)) {
					try {
						activityName = ai.metaData.getString(LAUNCH_ACTIVITY);
					}catch (Exception e) {
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return activityName;
	}

	/** Get Application name for notification title
	 * @param c : Context
	 * @return appName : String
	 */
	private static String getApplicationName(Context c) {
		String appName = null;
		if (c != null) {
			c = c.getApplicationContext();
			try {
				ApplicationInfo ai = c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
				if(ai != null && (ai.metaData != null)) {
					// APP_NAME may hold a literal string or a string resource reference. getString
					// returns null for the resource form, and the code then retries the key as an
					// int resource id.
					appName = ai.metaData.getString(APP_NAME);
					if(null == appName || appName.isEmpty()) {
						try{
							int strRes = ai.metaData.getInt(APP_NAME);
							appName = c.getResources().getString(strRes);
						}catch (Exception e) {
							appName = null;
						}
					}
				}
				// The package label is the final fallback, so the title is null only when the
				// context is null or the package lookup fails.
				if(null == appName || appName.isEmpty())
					appName = (String)c.getPackageManager().getApplicationLabel(c.getPackageManager().getApplicationInfo(c.getPackageName(), 0));
			} catch (PackageManager.NameNotFoundException e) {
				appName = null;
				e.printStackTrace();
			}
		}
		return appName;
	}
}
