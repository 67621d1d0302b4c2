/*
 * Decides whether the device looks rooted by running six probes: build tags, files on disk, two
 * shell commands and installed packages. isDeviceRooted chains them with short-circuit OR, so the
 * first true result stops the check and later probes never run. Shell probes destroy their process
 * in finally and give false on any failure.
 */
package com.lib.customtools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class RootChecker {
	// Check if device rooted (by several methods)
	public static boolean isDeviceRooted(Context context) {

		// The cheap property and file checks come first, so processes are started only when those
		// find nothing.
		return checkRootMethod1() || checkRootMethod2() || checkRootMethod3()
				|| checkRootMethod4() || checkRootMethod5()
				|| checkRootMethod6(context);
	}

	// Method # 1
	private static boolean checkRootMethod1() {
		String buildTags = android.os.Build.TAGS;
		// Null tags give false instead of a NullPointerException.
		return buildTags != null && buildTags.contains("test-keys");
	}

	// Method # 2
	private static boolean checkRootMethod2() {
		return new File("/system/app/Superuser.apk").exists();
	}

	// Method # 3
	private static boolean checkRootMethod3() {
		String[] paths = { "/sbin/su", "/system/bin/su", "/system/xbin/su",
				"/data/local/xbin/su", "/data/local/bin/su",
				"/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su" };
		// Returns true at the first existing path.
		for (String path : paths) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}

	// Method # 4
	private static boolean checkRootMethod4() {
		Process process = null;
		boolean is_root_method4 = false;
		try {
			process = Runtime.getRuntime().exec(
					new String[] { "/system/xbin/which", "su" });
			BufferedReader in = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
			String getShellPath = in.readLine();
			// which prints a path only when it finds su, so any output line counts as root; no
			// output makes readLine return null.
			if (getShellPath != null) {
				is_root_method4 = true;
			}
		} catch (Throwable t) {
			is_root_method4 = false;
		} finally {
			if (process != null)
				process.destroy();
		}
		return is_root_method4;
	}

	// Method # 5
	private static boolean checkRootMethod5() {
		Process process = null;
		boolean is_root_method5 = false;
		try {
			process = Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(
					process.getOutputStream());
			os.writeBytes("echo \"Do I have root?\" /system/sd/temporary.txt\n");
			os.writeBytes("exit\n");
			os.flush();
			try {
				final Lock lock = new Lock();
				synchronized (lock) {
					// Waits up to one second for the su shell; if it is still running, exitValue
					// throws IllegalThreadStateException, which the inner catch turns into false.
					lock.wait(1000);
				}
				if (process != null) {
					int exit_value = process.exitValue();
					if (exit_value != 255) {
						is_root_method5 = true;
					}
				}
			} catch (Exception e) {
				is_root_method5 = false;
			}
		} catch (IOException e) {
			is_root_method5 = false;
		} finally {
			if (process != null)
				process.destroy();
		}
		return is_root_method5;
	}

	// Method # 6 known root-related apps installed
	private static boolean checkRootMethod6(Context context) {
		return isPackageInstalled("eu.chainfire.supersu", context)
				|| isPackageInstalled("com.noshufou.android.su", context)
				|| isPackageInstalled("com.thirdparty.superuser", context)
				|| isPackageInstalled("eu.chainfire.supersu", context)
				|| isPackageInstalled("com.koushikdutta.superuser", context)
				|| isPackageInstalled("com.zachspong.temprootremovejb", context)
				|| isPackageInstalled("com.ramdroid.appquarantine", context);

	}

	// Internal: check the package on the device
	private static boolean isPackageInstalled(String packagename, Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			// getPackageInfo throws NameNotFoundException for an absent package, which is the
			// false path.
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Empty class whose instance serves only as the monitor for the timed wait.
	 */
	private static final class Lock {
	}

}
