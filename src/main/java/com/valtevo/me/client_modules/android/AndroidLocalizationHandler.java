package com.valtevo.me.client_modules.android;

import com.valtevo.trax.shared.io.Util;

import java.util.Locale;

/**
 * handles android localization aspects
 */
public class AndroidLocalizationHandler {

	private AndroidLocalizationHandler(){
		// non instantiable
	}

	/**
	 * @return true, if the country's convention suggests to use the metric system
	 * by default; false for the US and the UK.
	 */
	public static boolean useMetricSystem() {
		Locale defLocale = Locale.getDefault();
		// Only the country part is compared, so any language set for the US or UK gives false. A
		// locale with no country gives true (metric).
		if (defLocale.getCountry().equals(Locale.US.getCountry())
				|| defLocale.getCountry().equals(Locale.UK.getCountry())) {
			return false;
		}
		return true;
	}

	public static String getLanguageCode() {
		return Util.urlEncode(Locale.getDefault().getLanguage());
	}

	public static String getCountryCode() {
		return Util.urlEncode(Locale.getDefault().getCountry());
	}

}
