/*
 * Decides whether the device looks rooted by combining independent checks: test-keys in the build
 * tags, a Superuser APK file, any installed package from a fixed list, and any of a fixed set of
 * filesystem paths existing. isDeviceRooted runs them in that order, so later checks run only when
 * earlier ones find nothing. The nested ShellRunner starts a process for a named command and
 * collects its standard output as lines.
 */
package app.belnoren;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class RootDetector {
    private static final String[] SU_PACKAGES = {"com.noshufou.android.su", "com.thirdparty.superuser", "eu.chainfire.supersu", "com.koushikdutta.superuser", "com.zachspong.temprootremovejb", "com.ramdroid.appquarantine"};
    private static final String[] SU_PATHS = {"/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/"};

    public static final boolean isDeviceRooted(Context context) {
        return hasTestKeys() || hasSuperuserApk() || hasSuPackages(context) || hasSuPaths();
    }

    private static boolean hasSuPackages(Context context) {
        // Every package in the list is queried even after a hit; a missing package throws
        // NameNotFoundException, which simply leaves found unchanged.
        boolean found = false;
        for (String packageName : SU_PACKAGES) {
            try {
                context.getPackageManager().getPackageInfo(packageName, 0);
                found = true;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return found;
    }

    private static boolean hasSuPaths() {
        boolean found = false;
        String suffix = "";
        // Stops at the first listed path that exists.
        for (String path : SU_PATHS) {
            if (new File(path + suffix).exists()) {
                found = true;
                break;
            }
        }
        return found;
    }

    private static final boolean hasTestKeys() {
        String tags = Build.TAGS;
        // The null check makes an absent tag string count as not rooted instead of throwing.
        return tags != null && tags.contains("test-keys");
    }

    private static final boolean hasSuperuserApk() {
        boolean result = false;
        // Any exception from the file check is swallowed and reported as not found.
        try {
            if (new File("/system/app/Superuser.apk").exists()) {
                result = true;
            } else {
                result = false;
            }
        } catch (Exception e) {
        }
        return result;
    }

    private static final boolean hasSuBinary() {
        ArrayList<String> output = ShellRunner.execute(ShellRunner.ShellCommand.check_su_binary);
        // A null result, meaning the process could not start, and empty output both count as no
        // binary found.
        return output != null && !output.isEmpty();
    }

    public static final class ShellRunner {
        // Returns the command's output lines, or null if the process could not be started.
        public static final ArrayList<String> execute(ShellCommand command) {
            Process process = null;
            ArrayList<String> output = new ArrayList<>();
            BufferedReader reader = null;

            try {
                // Failure to start the process returns null rather than an empty list, letting
                // callers tell the two cases apart.
                process = Runtime.getRuntime().exec(command.commandArgs);
            } catch (Exception e) {
                return null;
            }

            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // A read error ends collection early and returns whatever lines were read so far.
            try {
                String line;

                while ((line = reader.readLine()) != null) {
                    output.add(line);
                }
            } catch (Exception e) {
            }

            return output;
        }

        private ShellRunner() {
        }

        public enum ShellCommand {
            check_su_binary(new String[]{"/system/xbin/which", ""}),
            system_reboot(new String[]{"/system/bin/su", "", "reboot now"});

            /**
             * Passed as-is to Runtime.exec, so the first element is the program to run and the
             * rest are its arguments.
             */
            public String[] commandArgs;

            /**
             * Matches the constant identifier exactly and throws IllegalArgumentException for
             * unknown names.
             */
            public static ShellCommand parseName(String name) {
                return Enum.valueOf(ShellCommand.class, name);
            }

            private ShellCommand(String[] commandArgs) {
                this.commandArgs = commandArgs;
            }
        }
    }
}
