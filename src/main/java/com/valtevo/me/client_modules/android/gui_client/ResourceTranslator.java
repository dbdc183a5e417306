/*
 * Maps resource names to integer IDs at run time by reflecting over the application's generated R
 * class, so callers look resources up by string. The first lookup fills one name-to-ID table per
 * resource type through the synchronized initIfNecessary, using the IlsApp context. initExplicitly
 * can run the same build earlier. Each get...Id method reads its table and turns a missing name
 * into a NullPointerException that names the resource. The context-taking helpers fall back to the
 * IlsApp context when given null.
 */
package com.valtevo.me.client_modules.android.gui_client;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.valtevo.me.client_modules.android.social_location.ils.IlsApp;

import java.lang.reflect.Field;
import java.util.Hashtable;

/**
 * Utility class to fix compilation on R-Incompatible libraries.
 */
public class ResourceTranslator {
	private ResourceTranslator() {
		// only static
	}

	private static Hashtable<String, Integer> layouts = new Hashtable<String, Integer>();
	private static Hashtable<String, Integer> drawables = new Hashtable<String, Integer>();
	private static Hashtable<String, Integer> dimensions = new Hashtable<String, Integer>();
	private static Hashtable<String, Integer> styles = new Hashtable<String, Integer>();
	private static Hashtable<String, Integer> ids = new Hashtable<String, Integer>();
	private static Hashtable<String, Integer> raws = new Hashtable<String, Integer>();
	private static Hashtable<String, Integer> arrays = new Hashtable<String, Integer>();
	private static Hashtable<String, Integer> strings = new Hashtable<String, Integer>();
	private static Hashtable<String, Integer> plurals = new Hashtable<String, Integer>();
	/**
	 * Set only after every nested R class has been read without error. A failed or skipped build
	 * leaves it false, and the next lookup tries again.
	 */
	private static boolean loaded = false;
	/**
	 * Synchronized so that two first lookups cannot build the tables at the same time. Once loaded
	 * is true, calls only check the flag.
	 */
	private static synchronized void initIfNecessary() {
		if (!loaded) buildReplaceTables();
	}

	public static Drawable getDrawable(final Context context, final String resourceName) {
		Context actualContext = context;
		if(actualContext == null) {
			actualContext = IlsApp.getAppContext();
		}
		return actualContext.getResources().getDrawable(getDrawableId(resourceName));
	}
	
	public static int getDrawableId(final String resourceName) {
		initIfNecessary();
		try {
			return drawables.get(resourceName).intValue();
			
		} catch (NullPointerException e) {
			// Hashtable.get returns null for an unknown name, so intValue throws. The rethrow adds
			// the name to the message.
			throw new NullPointerException("Missing DrawableId: " + resourceName);
		}
	}

	public static int getLayoutId(final String resourceName) {
		initIfNecessary();
		try {
			return layouts.get(resourceName).intValue();
		} catch (NullPointerException e) {
			throw new NullPointerException("Missing LayoutId: " + resourceName);
		}
	}

	public static int getWidgetId(final String widgetName) {
		initIfNecessary();
		try {
			return ids.get(widgetName).intValue();
		} catch (NullPointerException e) {
			throw new NullPointerException("Missing WidgetId: " + widgetName);
		}
	}

	public static int getRawId(final String rawName) {
		initIfNecessary();
		try {
			return raws.get(rawName).intValue();
		} catch (NullPointerException e) {
			throw new NullPointerException("Missing RawId: " + rawName);
		}
	}

	public static int getStringId(final String stringName) {
		initIfNecessary();
		try {
			return strings.get(stringName).intValue();
		} catch (NullPointerException e) {
			throw new NullPointerException("Missing StringId: " + stringName);
		}
	}

	public static String getString(final Context context, final String stringName) {
		Context actualContext = context;
		if(actualContext == null) {
			actualContext = IlsApp.getAppContext();
		}
		return actualContext.getResources().getString(getStringId(stringName));
	}

	/**
	 * Unlike the other lookups, an unknown array name throws a NullPointerException without the
	 * name in its message.
	 */
	public static int getArray(final String arrayName) {
		initIfNecessary();
		return arrays.get(arrayName).intValue();
	}

	public static int getPluralId(final String pluralName) {
		initIfNecessary();
		try {
			return plurals.get(pluralName).intValue();
		} catch (NullPointerException e) {
			throw new NullPointerException("Missing PluralId: " + pluralName);
		}
	}
	
	public static int getDimensionsId(final String resourceName) {
		initIfNecessary();
		try {
			return dimensions.get(resourceName).intValue();
		} catch (NullPointerException e) {
			throw new NullPointerException("Missing DimensionsId: " + resourceName);
		}
	}
	
	public static float getDimension(final Context context, final String name) {
		Context actualContext = context;
		if(actualContext == null) {
			actualContext = IlsApp.getAppContext();
		}
		return actualContext.getResources().getDimension(getDimensionsId(name));
	}

	/**
	 * With no IlsApp context yet, nothing is built and loaded stays false, so the caller's lookup
	 * then throws its "Missing ..." NullPointerException. A build failure is only logged and has
	 * the same result.
	 */
	private static void buildReplaceTables() {
		Context applicationContext = IlsApp.getAppContext();
		if (applicationContext != null) {
			String fallbackRPath = applicationContext.getPackageName() + ".R";
			Log.d("VALTEVO", "[ResourceTranslator] trying fallback path: " + fallbackRPath);
			try {
				buildReplaceTables(fallbackRPath);
			} catch (Exception e) {
				Log.e("VALTEVO", "[ResourceTranslator] Defined Fallback failed too. Sorry, crash immanent.");
				e.printStackTrace();
			}
		}
	}

	private static void buildReplaceTables(final String pathToR) throws ClassNotFoundException, IllegalArgumentException, SecurityException,
			IllegalAccessException {
		Class<?> generatedR = Class.forName(pathToR);
		Class<?>[] classes = generatedR.getClasses();
		// Each nested class, such as R$drawable, is routed by the suffix of its full name. Classes
		// matching no suffix, such as R$styleable or R$color, are skipped, so their fields never
		// reach getInt.
		for (int i = classes.length - 1; i >= 0; i--) {
			String currentName = classes[i].getName();
			if (currentName.endsWith("style")) {
				fillTable(styles, classes[i].getFields());
			} else if (currentName.endsWith("layout")) {
				fillTable(layouts, classes[i].getFields());
			} else if (currentName.endsWith("drawable")) {
				fillTable(drawables, classes[i].getFields());
			} else if (currentName.endsWith("dimen")) {
				fillTable(dimensions, classes[i].getFields());
			} else if (currentName.endsWith("id")) {
				fillTable(ids, classes[i].getFields());
			} else if (currentName.endsWith("raw")) {
				fillTable(raws, classes[i].getFields());
			} else if (currentName.endsWith("string")) {
				fillTable(strings, classes[i].getFields());
			} else if (currentName.endsWith("array")) {
				fillTable(arrays, classes[i].getFields());
			} else if (currentName.endsWith("plurals")) {
				fillTable(plurals, classes[i].getFields());
			}
		}
		loaded = true;
	}

	private static void fillTable(final Hashtable<String, Integer> table, final Field[] fields) throws IllegalArgumentException, IllegalAccessException {
		// Clearing first drops names left over from an earlier build of the same table.
		table.clear();
		for (int i = fields.length - 1; i >= 0; i--) {
			Field currentField = fields[i];
			// Reads each static field's int value. A field that is not an int makes getInt throw
			// IllegalArgumentException, which aborts the whole build before loaded is set.
			table.put(currentField.getName(), currentField.getInt(null));
		}
	}

	public static synchronized void initExplicitly(final Context context) {
		// Uses the given context rather than IlsApp, so it works before the IlsApp context is
		// available. Failures are only logged, and later lookups try again. Synchronized like
		// initIfNecessary, so no lookup reads a table while it is rebuilt.
		if (!loaded) {
			try {
				buildReplaceTables(context.getApplicationContext().getPackageName() + ".R");
			} catch (Exception e) {
				Log.e("Valtevo", "[ResourceTranslator] Explicit init failed! Crash immanent!");
				e.printStackTrace();
			}
		}
	}
}
