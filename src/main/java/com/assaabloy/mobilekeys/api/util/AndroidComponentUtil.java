package com.assaabloy.mobilekeys.api.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class containing various useful convenience methods for manipulating Android Components.
 */
public class AndroidComponentUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(AndroidComponentUtil.class);

    /**
     * Enable or disable the provided Android Component class
     *
     * @param context   Application Context
     * @param component Component class to enable/disable
     * @param enabled   Whether enable or disable the provided component
     */
    public static void toggleComponent(Context context, Class component, boolean enabled) {

        LOGGER.debug("{} service {}", enabled ? "enable" : "disable", component);

        ComponentName componentName = new ComponentName(context, component);

        // DONT_KILL_APP keeps the app process running while the component state changes. The
        // setting persists until changed again.
        context.getPackageManager().setComponentEnabledSetting(
                componentName,
                enabled ?
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
        );
    }

    /**
     * Check if the provided Android component is enabled or not
     *
     * @param context   Application context
     * @param component Component to check
     * @return true if enabled, false otherwise
     */
    public static boolean isComponentEnabled(Context context, Class component) {

        ComponentName componentName = new ComponentName(context, component);

        // Only an explicit ENABLED state counts. A component left in the DEFAULT state returns
        // false even if the manifest enables it.
        return context.getPackageManager().getComponentEnabledSetting(componentName) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    /**
     * Matches by fully qualified class name. On newer Android versions the list holds only the
     * caller's own services.
     */
    public static boolean isServiceRunning(Context context, Class serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Integer.MAX_VALUE is passed so the list is not truncated before the match.
        List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo service : runningServices) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
