/*
 * Reports the package name, version code and version name for three packages, along with device
 * and memory diagnostics. The launcher getters look up the running app's own package on each call.
 * The booter and core getters use PackageInfo objects passed in through the two setters, and
 * return "unknown" or -1 until those setters have been called. Version names get a market code and
 * a revision appended by DyLoadConstantsDup. The memory helpers read from ActivityManager,
 * /proc/meminfo or the output of ps.
 */
package cn.seldanix.dyload_base.base_utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * DyLoadPackageInfo holds the launcher, booter and core APK info, including package-name, version-code, version-name
 */
public class DyLoadPackageInfo {

	private static final String TAG = "dyload.base";
	/**
	 * These fields are shared across the whole process because they are static. They hold whatever
	 * the setters were given, and getValidPkgInfo returns them unchanged. Null means the matching
	 * setter was never called.
	 */
	private static PackageInfo mBooterPackageInfo = null;
	private static PackageInfo mCorePackageInfo = null;
		
	/**
	 * The private constructor exists because only static members are used.
	 */
	private DyLoadPackageInfo() {
		
	}

	public static void setBooterPackageInfo(PackageInfo pkginfo) {
		mBooterPackageInfo = pkginfo;
	}	
	
	public static void setCorePackageInfo(PackageInfo pkginfo) {
		mCorePackageInfo = pkginfo;
	}	
	
	/**
	 * Passing null makes getValidPkgInfo query PackageManager for the app itself, so only this
	 * lookup can throw NameNotFoundException.
	 */
	public static String getLauncherPkgName(Context context) throws PackageManager.NameNotFoundException {
		PackageInfo pi = getValidPkgInfo(context, null);		
    	return pi.packageName;
	}
	
	public static String getBooterPkgName(Context context) throws PackageManager.NameNotFoundException {
		// Returns the sentinel "unknown" before setBooterPackageInfo has run. Once the field is
		// set, getValidPkgInfo returns it without asking PackageManager.
		if (mBooterPackageInfo == null) {
			return "unknown";
		}
		PackageInfo pi = getValidPkgInfo(context, mBooterPackageInfo);		
    	return pi.packageName;
	}
	
	public static String getCorePkgName(Context context) throws PackageManager.NameNotFoundException {
		if (mCorePackageInfo == null) {
			return "unknown";
		}
		PackageInfo pi = getValidPkgInfo(context, mCorePackageInfo);		
    	return pi.packageName;
	}	
	
	public static int getLauncherVerCode(Context context) throws PackageManager.NameNotFoundException {		
		PackageInfo pi = getValidPkgInfo(context, null);
		return pi.versionCode;
	}
	
	public static int getBooterVerCode(Context context) throws PackageManager.NameNotFoundException {		
		// Returns -1 when no booter PackageInfo has been set.
		if (mBooterPackageInfo == null) {
			return -1;
		}
		PackageInfo pi = getValidPkgInfo(context, mBooterPackageInfo);
		return pi.versionCode;
	}	
	
	public static int getCoreVerCode(Context context) throws PackageManager.NameNotFoundException {		
		if (mCorePackageInfo == null) {
			return -1;
		}
		PackageInfo pi = getValidPkgInfo(context, mCorePackageInfo);
		return pi.versionCode;
	}	
	
	public static String getLauncherVerName(Context context) throws PackageManager.NameNotFoundException {		
		PackageInfo pi = getValidPkgInfo(context, null);
		// The market code comes from the passed context, not from the package being described. So
		// all three version-name getters append the same market code.
		int market_code = getMarketCode(context);
		String version_no = getSvnRevision(pi);
		return DyLoadConstantsDup.addSuffixToVerName(pi.versionName, market_code, version_no);				
	}

	public static String getBooterVerName(Context context) throws PackageManager.NameNotFoundException {		
		if (mBooterPackageInfo == null) {
			return "unknown";
		}
		PackageInfo pi = getValidPkgInfo(context, mBooterPackageInfo);
		int market_code = getMarketCode(context);
		String version_no = getSvnRevision(pi);
		return DyLoadConstantsDup.addSuffixToVerName(pi.versionName, market_code, version_no);				
	}
	
	public static String getCoreVerName(Context context) throws PackageManager.NameNotFoundException {		
		if (mCorePackageInfo == null) {
			return "unknown";
		}
		PackageInfo pi = getValidPkgInfo(context, mCorePackageInfo);
		int market_code = getMarketCode(context);
		String version_no = getSvnRevision(pi);
		return DyLoadConstantsDup.addSuffixToVerName(pi.versionName, market_code, version_no);				
	}	
	
	public static int getMarketCode(Context context) {
		return DyLoadConstantsDup.getMarketCode(context);		
	}
	
	public static String getSvnRevision(PackageInfo pkg_info) {
		return DyLoadConstantsDup.getSvnRevision(pkg_info);		
	}
	
	public static String getDeviceName() {
		// Joins manufacturer, model, brand, product and device in that order, separated by "-".
		String device_name = Build.MANUFACTURER + "-" + Build.MODEL + "-" 
                  + Build.BRAND + "-" + Build.PRODUCT + "-" + Build.DEVICE;  
		return device_name;
	}
	
	// available memory (KB) seen by the previous getMemoryInfo() call
	static float mAvailMemSaved = 0;
	
	/**
	 * All values are in KB, and availMem is divided by 1024. Inc is the change since the previous
	 * call, and the saved value starts at 0, so the first call reports Inc equal to Free. For
	 * example, 500000 free followed by 480000 free gives Inc -20000.0.
	 */
	public static String getMemoryInfo(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);		
		float avail_mem = mi.availMem / 1024.0f;
		float mem_saved = avail_mem - mAvailMemSaved;
		mAvailMemSaved = avail_mem;
		// getTotalMemory returns bytes, so dividing by 1024 puts Total in the same KB unit as
		// Free.
		float total_mem = getTotalMemory(context) / 1024.0f;
		return new String("MemInfo(KB): Total:" + total_mem 
				+ "   Free:" + avail_mem + "   Inc:" + mem_saved);
	}
	
  @SuppressLint({ "NewApi", "DefaultLocale" })
	public static long getTotalMemory(Context ctx) {
  	long total_memory = 0;
  	  	
  	ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);		
  	
  	// MemoryInfo.totalMem exists only from JELLY_BEAN on; older releases go through /proc/meminfo.
  	if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {    		
    	try {
    		// MemoryInfo.totalMem is not available here, parse MemTotal from /proc/meminfo; use 800MB on read error
    		RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
    		String load;
    		String mem_total_str;
			while ((load = reader.readLine()) != null) {
				// The match ignores case, and lines before MemTotal are skipped. If no line
				// matches, total_memory stays 0.
				if (load.toLowerCase().indexOf("memtotal") < 0) {
					continue;
				}
				// For a line such as "MemTotal:  2048000 kB", the pattern takes the first digit
				// run with whitespace on both sides, 2048000. Multiplying by 1024 turns that kB
				// figure into 2097152000 bytes.
				Pattern pattern = Pattern.compile("\\s[0-9]+\\s");
				Matcher matcher = pattern.matcher(load);
				matcher.find();
				mem_total_str = matcher.group();
				total_memory = Long.parseLong(mem_total_str.trim()) * 1024;
				break;
			}
			reader.close();
		} catch (IOException e) {
			Log.e(TAG, "getTotalMemory(): read /proc/meminfo error");	    		
    	// 800 * 1024 * 1024 is computed as an int, 838860800, which fits in int before being
    	// widened to long.
    	total_memory = 800 * 1024 * 1024;
		}
  	} else {
    	total_memory = mi.totalMem;
  	}
  	  	
  	Log.d(TAG, "Memory total is " + total_memory + " Bytes");
    	
  	return total_memory;
  }
	
	/**
	 * Runs ps and keeps the header line (the one containing "RSS") plus every line containing this
	 * app's package name, each followed by a newline. On IOException it returns whatever was
	 * collected so far, possibly an empty string.
	 */
	public static String getMemoryUsage(Context context) {
		
  	String result = new String();
  	
		try {
			Process process = Runtime.getRuntime().exec("ps");
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String read;
			while ((read = reader.readLine()) != null) {
				if (read.contains("RSS") || read.contains(context.getPackageName())) {
					result += read + "\n";
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}		
		return result;
	}
	
	/**
	 * With null, fetches the app's own PackageInfo through the application context using
	 * GET_META_DATA. Any non-null argument is returned as is.
	 */
	private static PackageInfo getValidPkgInfo(Context context, PackageInfo pkginfo) throws PackageManager.NameNotFoundException {
		if (pkginfo == null) {
			Context ctxt = context.getApplicationContext();
			PackageManager pm = ctxt.getPackageManager();
	  	pkginfo = pm.getPackageInfo(ctxt.getPackageName(), PackageManager.GET_META_DATA);
		}
		return pkginfo;
	}
}
