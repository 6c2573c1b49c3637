/*
 * Collects static helpers with no state: string and network checks, build switches read from a
 * system property, unit conversion, list sizing, byte formatting, device naming and a one-button
 * alert.
 */
package com.evsalix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Static helpers shared by the whole app.
 */
public class Utils {

	/**
	 * False for null, empty and blank strings.
	 */
	public static boolean isValidString(String s) {
		// trim() removes only characters up to U+0020, so a string made of other whitespace counts
		// as valid.
		return s != null && s.trim().length() > 0;
	}

	/**
	 * The build is chosen at run time by the system property "evsalix.app": "16mm" for the 16mm
	 * (Mediaset) build, "remix" for the Remix build; anything else is the default build.
	 */
	public static boolean is16mmApp() {
		// Read on every call, so a change to the property takes effect at once. A missing property
		// gives null, which equalsIgnoreCase treats as no match.
		return "16mm".equalsIgnoreCase(System.getProperty("evsalix.app"));
	}

	public static boolean isRemixApp() {
		return "remix".equalsIgnoreCase(System.getProperty("evsalix.app"));
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no default network; that counts as
		// unavailable.
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	public static int getPixelFromDp(Resources resources, int dp) {
		// Example: 16 dp at density 2.0 gives 32. The cast drops any fraction, so 3 dp at density
		// 1.5 gives 4 rather than 4.5.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
	}

	/**
	 * Sizes a ListView to the total height of its rows, for a list inside a scrolling view.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		// The UNSPECIFIED mode sets no width limit, so each row reports its natural height.
		int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			// Passing null as the convert view means no recycling, so a fresh view is built for
			// every row.
			View item = adapter.getView(i, null, listView);
			item.measure(width, View.MeasureSpec.UNSPECIFIED);
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Dividers sit only between rows. Example: 3 rows of 40px with 2px dividers give 120 + 2*2
		// = 124.
		params.height = totalHeight + listView.getDividerHeight() * (adapter.getCount() - 1);
		listView.setLayoutParams(params);
		listView.requestLayout();
	}

	/**
	 * E.g. 1500 bytes gives "1.5 kB" (si) or "1.5 KiB".
	 */
	public static String humanReadableByteCount(double bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		// Example: 999 with si gives "999 B".
		if (bytes < unit) {
			return String.format("%.0f B", bytes);
		}
		// exp is the whole power of the unit. For 1500 with si, log(1500)/log(1000) ≈ 1.06 gives
		// 1, so the prefix is 'k' and the value 1500/1000 = 1.5.
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		// exp 1 picks k (or K) and exp 6 picks E; binary units add an "i", as in KiB.
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		// String.format uses the default locale, so the decimal separator can be a comma.
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// The check is case-sensitive and avoids repeating the maker. Maker "abc" with model "abc
		// 5" gives "abc 5", while model "Z1" gives "abc Z1".
		if (model != null && manufacturer != null && model.startsWith(manufacturer)) {
			return model;
		}
		return manufacturer + " " + model;
	}

	public static void showOkAlert(Activity activity, String title, String message, String okText) {
		// Runs on the calling thread, unlike AppDelegate.showAlert, so call it on the main thread.
		// The null listener makes the button just close the dialog.
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(okText, null)
				.show();
	}
}
