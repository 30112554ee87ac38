/*
 * Reads meta-data entries from the current activity's own application manifest, either checking
 * that a key exists or returning its value as a string, int, double or boolean. Each method
 * repeats the same package-manager lookup independently, so there is no shared state and no call
 * order to keep. If the package cannot be found, each logs an error under the AppConfig tag and
 * returns its starting default: false, empty string, 0 or 0.0.
 */
package com.ea.nimble.bridge;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.ea.nimble.ApplicationEnvironment;
import com.ea.nimble.Log;

public class NimbleCppApplicationConfiguration {
    public static boolean configValueExists(String configName) {
        boolean configValueExists = false;

        try {
            // A current activity must be available here, since both the package manager and the
            // package name come from it.
            PackageManager packageManager = ApplicationEnvironment.getCurrentActivity().getPackageManager();
            ApplicationInfo applicationInfo = packageManager
                    .getApplicationInfo(ApplicationEnvironment.getCurrentActivity().getPackageName(),
                            PackageManager.GET_META_DATA);

            // Only presence is tested, so a key set to false, 0 or an empty string still counts as
            // existing.
            configValueExists = applicationInfo.metaData.containsKey(configName);
        } catch (PackageManager.NameNotFoundException exception) {
            // Only the package lookup failure is caught here; the key itself has not been
            // consulted yet.
            Log.Helper.LOGES("AppConfig", "Config value can not be retrieved. Please make sure value exists in " +
                    "config file.");
        }

        return configValueExists;
    }

    public static String getConfigValueAsString(String configName) {
        // The empty default survives only a failed package lookup; an absent key makes
        // Bundle.getString return null instead.
        String configValue = "";

        try {
            PackageManager packageManager = ApplicationEnvironment.getCurrentActivity().getPackageManager();
            ApplicationInfo applicationInfo = packageManager
                    .getApplicationInfo(ApplicationEnvironment.getCurrentActivity().getPackageName(),
                            PackageManager.GET_META_DATA);

            configValue = applicationInfo.metaData.getString(configName);
        } catch (PackageManager.NameNotFoundException exception) {
            Log.Helper.LOGES("AppConfig", "Config value can not be retrieved. Please make sure value exists in " +
                    "config file.");
        }

        return configValue;
    }

    public static int getConfigValueAsInt(String configName) {
        int configValue = 0;

        try {
            PackageManager packageManager = ApplicationEnvironment.getCurrentActivity().getPackageManager();
            ApplicationInfo applicationInfo = packageManager
                    .getApplicationInfo(ApplicationEnvironment.getCurrentActivity().getPackageName(),
                            PackageManager.GET_META_DATA);

            // Bundle.getInt gives 0 for an absent or differently typed key, which looks the same
            // as a real 0, so call configValueExists first when that difference matters.
            configValue = applicationInfo.metaData.getInt(configName);
        } catch (PackageManager.NameNotFoundException exception) {
            Log.Helper.LOGES("AppConfig", "Config value can not be retrieved. Please make sure value exists in " +
                    "config file.");
        }

        return configValue;
    }

    public static double getConfigValueAsDouble(String configName) {
        double configValue = 0.0;

        try {
            PackageManager packageManager = ApplicationEnvironment.getCurrentActivity().getPackageManager();
            ApplicationInfo applicationInfo = packageManager
                    .getApplicationInfo(ApplicationEnvironment.getCurrentActivity().getPackageName(),
                            PackageManager.GET_META_DATA);

            // Manifest meta-data holds decimal values as floats. Absent or differently typed keys
            // yield 0.0, the same as a real zero.
            configValue = applicationInfo.metaData.getFloat(configName);
        } catch (PackageManager.NameNotFoundException exception) {
            Log.Helper.LOGES("AppConfig", "Config value can not be retrieved. Please make sure value exists in " +
                    "config file.");
        }

        return configValue;
    }

    public static boolean getConfigValueAsBoolean(String configName) {
        boolean configValue = false;

        try {
            PackageManager packageManager = ApplicationEnvironment.getCurrentActivity().getPackageManager();
            ApplicationInfo applicationInfo = packageManager
                    .getApplicationInfo(ApplicationEnvironment.getCurrentActivity().getPackageName(),
                            PackageManager.GET_META_DATA);

            // An absent or non-boolean key reads as false, the same as this method's default after
            // a failed lookup.
            configValue = applicationInfo.metaData.getBoolean(configName);
        } catch (PackageManager.NameNotFoundException exception) {
            Log.Helper.LOGES("AppConfig", "Config value can not be retrieved. Please make sure value exists in " +
                    "config file.");
        }

        return configValue;
    }
}
