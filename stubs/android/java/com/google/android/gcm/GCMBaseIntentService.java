/*
 * Stand-in for the GCM client library's GCMBaseIntentService (no registry serves it), written
 * from its subclass org.cocos2dx.plugin.GCMIntentService: passes GCM's registration answers and
 * messages on to the subclass's callbacks.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
    private String[] mSenderIds;

    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    protected void SetSenderIds(String[] senderIds) {
        mSenderIds = senderIds;
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected void onDeletedMessages(Context context, int total) {
    }

    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
            String registrationId = intent.getStringExtra("registration_id");
            if (registrationId != null) {
                GCMRegistrar.setRegistrationId(this, registrationId);
                onRegistered(this, registrationId);
            } else if (intent.getStringExtra("unregistered") != null) {
                String oldId = GCMRegistrar.getRegistrationId(this);
                GCMRegistrar.setRegistrationId(this, "");
                onUnregistered(this, oldId);
            } else if (intent.getStringExtra("error") != null) {
                onError(this, intent.getStringExtra("error"));
            }
        } else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                String total = intent.getStringExtra("total_deleted");
                onDeletedMessages(this, total == null ? 0 : Integer.parseInt(total));
            } else {
                onMessage(this, intent);
            }
        }
    }
}
