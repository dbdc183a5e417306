package com.valtevo.me.client_modules.android;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.social_location.ils.IlsConstants;
import com.valtevo.trax.client.android.AndroidStorageHandler;

import java.io.File;
import java.io.FileFilter;

/**
 * static helper class for basic layout settings using android-specific
 * resource-IDs.
 * 
 */
public class BasicLayout {
	
	private static boolean alreadyApplied = false;
	
	private BasicLayout() {
		// make class uninstantiable
	}
	
	/**
	 * use this method to apply basic layout settings thru android-specific
	 * resource-IDs any time before any component uses layout settings.
	 * 
	 * @param context context to use for resource-retrival
	 */
	public static void applyLayout(final Context context) {
		// A static flag makes repeated calls apply the settings and delete the files only once per
		// process.
		if (!alreadyApplied) {
			removeOldPictureData();
			final Resources resources = context.getResources();
			// The "hundred_default_pixels" dimension divided by 100 gives the scale factor. For
			// example, 150 px on a 1.5x screen gives 1.5.
			GuiSettings.setSizeMultiplicator(
					resources.getDimension(ResourceTranslator.getDimensionsId("hundred_default_pixels")) / 100f);
			IlsConstants.Layout.SHADOW_WIDTH_LIGHT = 
					resources.getDimensionPixelSize(ResourceTranslator.getDimensionsId("shadow_width_light"));
			IlsConstants.Layout.DETAILSCREEN_CONTENT_TEXT_SIZE = resources.getDimensionPixelOffset(ResourceTranslator.getDimensionsId("details_content_text_size"));
			alreadyApplied = true;
		}
	}
	
	private static void removeOldPictureData(){
		final File baseDirectory = new File(Environment.getExternalStorageDirectory(), AndroidStorageHandler.SD_CARD_DIRECTORY);
		if(baseDirectory.exists() && baseDirectory.isDirectory()){
			final File[] listFiles = baseDirectory.listFiles(
					new FileFilter() {
						@Override
						public boolean accept(File pathname) {
							String fileName = pathname.getName();
							// Only plain files whose names contain both "http" and ".png" are
							// removed. Subdirectories and other files are kept.
							return pathname.isFile() && fileName.contains("http") && fileName.contains(".png");
						}
					});
			// listFiles returns null if the directory cannot be read
			if(listFiles != null){
				for(File f : listFiles){
					// The delete result is ignored. A file that could not be deleted is tried
					// again in the next process.
					f.delete();
				}
			}
		}
	}

}
