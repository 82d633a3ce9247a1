package com.alnolia.dfs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alnolia.DeviceHelper.Helper;

import org.cocos2dx.plugin.PluginWrapper;

/**
 * The game's launcher activity: joins the plug-ins to it and hands them its events.
 */
public class AppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stands for the game's view, which the engine's renderer draws; ads go above it.
        setContentView(new View(this));
        // Sets the context that PluginWrapper hands out, so calls made after this line see this
        // activity.
        PluginWrapper.init(this);
        Helper.ParseIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A link that arrives while the activity is already running is parsed the same way as the
        // launch intent.
        Helper.ParseIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PluginWrapper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        // Listeners are told before the activity itself is torn down.
        PluginWrapper.onDestroy();
        super.onDestroy();
    }
}
