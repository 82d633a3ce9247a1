/*
 * Receives GCM callbacks for the app. When created, the service sets its sender id from GCMHelper.
 * New tokens are forwarded to GCMHelper.OnTokenReceived, and incoming messages become
 * notifications through NotificationGenerator. A message is shown only if its version extra is
 * absent, empty, or lists "v1" among its underscore-separated entries; a non-empty action extra
 * selects a link notification instead of a plain one. Unregistration, deleted messages and onError
 * do nothing, and recoverable errors defer to the base class.
 */
package org.cocos2dx.plugin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

    /**
     * Keys of the extras read from each incoming message intent.
     */
    public static final String VERSION_EXTRA = "version";
    public static final String MESSAGE_EXTRA = "payload";
    public static final String LINK_EXTRA = "action";

    /**
     * The only message version this service accepts when a message names versions.
     */
    private static final String VERSION = "v1";

    @Override
    public void onCreate() {
        super.onCreate();
        // The id comes from the manifest meta-data and may be null, in which case the array holds
        // a single null.
        String id = GCMHelper.getSenderId(this);
        String[] sIds = { id };
        SetSenderIds(sIds);
    }

    @Override
    protected void onRegistered(Context context, String pushToken) {
        GCMHelper.OnTokenReceived(pushToken);
    }

    @Override
    protected void onUnregistered(Context context, String arg1) {
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        final String message = intent.getExtras().getString(MESSAGE_EXTRA);
        final String version = intent.getExtras().getString(VERSION_EXTRA);
        final String link = intent.getExtras().getString(LINK_EXTRA);

        if (version != null && version.isEmpty() == false) {
            // "v1_v2" splits into ["v1","v2"] and is shown; "v2" alone gives no match and the
            // message is dropped without a notification.
            String[] versions = version.split("_");

            if (ContainsVersion(versions, VERSION) == true) {
                if (link == null || link.isEmpty() == true) {
                    NotificationGenerator.generateNotification(context,
                            message);
                } else {
                    NotificationGenerator.generateLinkNotification(context,
                            message, link);
                }
            }
        } else {
            if (link == null || link.isEmpty() == true) {
                NotificationGenerator.generateNotification(context, message);
            } else {
                NotificationGenerator.generateLinkNotification(context, message,
                        link);
            }
        }
    }

    /**
     * Exact, case-sensitive match. An empty array returns false, and splitting "_v1" yields ["",
     * "v1"], which still matches.
     */
    public boolean ContainsVersion(String[] versions, String currentVersion) {
        if (versions == null || versions.length <= 0) {
            return false;
        }

        for (String version : versions) {
            if (version.equals(currentVersion)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDeletedMessages(Context arg0, int arg1) {

    }

    @Override
    public void onError(Context arg0, String arg1) {

    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        return super.onRecoverableError(context, errorId);
    }
}
