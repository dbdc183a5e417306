/*
 * Static helpers for clamping, location checks and bitmap scaling. hasLocationChanged only
 * delegates to IlsLocationManager, so both places apply the same rule.
 */
package com.valtevo.me.client_modules.android.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;

import com.valtevo.me.client_modules.android.social_location.ils.location.IlsLocationManager;

/**
 * Android helpers.
 */
public class Utilities {

	/**
	 * If min is greater than max the result is min; clamp(15, 0, 10), for example, is 10.
	 */
	public static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	public static float clamp(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}

	/** The rule by which IlsLocationManager forwards a fix: moved more than half of old's accuracy. */
	public static boolean hasLocationChanged(Location old, Location nu) {
		return IlsLocationManager.hasLocationChanged(old, nu);
	}

	/** @return { network provider enabled, GPS provider enabled } */
	public static boolean[] getAvailablePositionSources(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return new boolean[] { lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER),
				lm.isProviderEnabled(LocationManager.GPS_PROVIDER) };
	}

	/** Scales to cover width x height and crops the centre. */
	public static Bitmap getRescaledBitmapToFill(Bitmap source, int width, int height) {
		// The larger ratio covers both sides. A 200x100 source for a 50x50 target scales by 0.5 to
		// 100x50, and the crop then starts at x 25, y 0.
		float scale = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());
		// Math.max stops rounding from leaving the scaled bitmap smaller than the crop, which
		// createBitmap would reject.
		Bitmap scaled = Bitmap.createScaledBitmap(source, Math.max(width, Math.round(source.getWidth() * scale)),
				Math.max(height, Math.round(source.getHeight() * scale)), true);
		return Bitmap.createBitmap(scaled, (scaled.getWidth() - width) / 2, (scaled.getHeight() - height) / 2, width, height);
	}

	/** Scales to fit into width x height, keeping the aspect ratio. */
	public static Bitmap getRescaledBitmapWithSameAspectRatio(Bitmap source, int width, int height) {
		// The smaller ratio fits both sides, so 200x100 into 50x50 gives 50x25; Math.max keeps
		// each side at least 1 pixel.
		float scale = Math.min((float) width / source.getWidth(), (float) height / source.getHeight());
		return Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * scale)),
				Math.max(1, Math.round(source.getHeight() * scale)), true);
	}
}
