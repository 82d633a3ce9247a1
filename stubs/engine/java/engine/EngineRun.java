/*
 * Stand-in for the game engine's side of a run: starts AppActivity under Robolectric, grants the
 * install-time permissions, then calls the plug-ins' static methods as the engine does through
 * JNI and prints what they return and the native callbacks they make.
 *   -Durl=...      data URI of the launch intent
 *   -Dcall="Class.method arg ...; ..."   static calls, classes by simple name
 *   -Dgrant=true|false   the user's answer to a permission dialog (false when not given)
 * Start: mvn -q test -Dtest=EngineRun -Dcall="Helper.getDeviceModel"
 */
package engine;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.alnolia.dfs.AppActivity;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class EngineRun {

    @Test
    public void run() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN);
        if (System.getProperty("url") != null) {
            launch.setData(Uri.parse(System.getProperty("url")));
        }
        Activity activity = Robolectric.buildActivity(AppActivity.class, launch).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET);
        boolean grant = Boolean.getBoolean("grant");
        ShadowActivity.PermissionsRequest answered = null;
        for (String call : System.getProperty("call", "").split(";")) {
            String[] words = call.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            Object result = invoke(words[0], Arrays.copyOfRange(words, 1, words.length));
            System.out.println(call.trim() + " -> " + result);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                if (grant) {
                    shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                }
                System.out.println("permission dialog " + Arrays.toString(request.requestedPermissions) + " -> " + grant);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("native callbacks: " + Natives.calls);
    }

    private static Object invoke(String target, String[] args) throws Exception {
        String className = target.substring(0, target.lastIndexOf('.'));
        String methodName = target.substring(target.lastIndexOf('.') + 1);
        Class<?> type;
        try {
            type = Class.forName("com.alnolia.DeviceHelper." + className);
        } catch (ClassNotFoundException e) {
            type = Class.forName("org.cocos2dx.plugin." + className);
        }
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    Class<?> param = method.getParameterTypes()[i];
                    values[i] = param == int.class ? Integer.valueOf(args[i])
                            : param == long.class || param == Long.class ? Long.valueOf(args[i])
                            : param == boolean.class ? Boolean.valueOf(args[i]) : args[i];
                }
                method.setAccessible(true);
                Object result = method.invoke(null, values);
                return method.getReturnType() == void.class ? "(void)" : result;
            }
        }
        throw new NoSuchMethodException(target + " with " + args.length + " arguments");
    }
}
