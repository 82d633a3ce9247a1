package org.cocos2dx.plugin;

import android.content.Intent;

/**
 * The activity's life-cycle events that PluginWrapper passes on to the plug-ins.
 */
public interface PluginListener {
    void onResume();

    void onPause();

    void onDestroy();

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Receives every permission result the activity gets, including ones another component asked
     * for.
     */
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
