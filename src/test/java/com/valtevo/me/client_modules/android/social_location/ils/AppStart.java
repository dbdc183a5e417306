/*
 * A Robolectric test that starts the app's main activity against a local short-URL server, prints
 * the title and the list entries, and renders the whole window to a PNG.
 */
package com.valtevo.me.client_modules.android.social_location.ils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.valtevo.me.client_modules.android.ils.R;
import com.valtevo.me.client_modules.android.social_location.ils.main_screen.IlsMain;
import com.valtevo.me.client_modules.android.social_location.ils.shorturls.BitlyUrlShortener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import shortener.ShortUrlServer;

/**
 * The start: does the host's part and no more. It starts the short-URL stand-in, Android creates
 * IlsApp (from the manifest), then starts IlsMain; this prints the entries it lists and writes the screen to target/ils-main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// The short-URL service is this machine's stand-in; the app's own setting points at it.
		ShortUrlServer shortener = ShortUrlServer.start();
		// Set before the activity is built, so any request IlsMain makes during setup already goes
		// to this server.
		BitlyUrlShortener.service = "localhost:" + shortener.getPort();
		// setup drives create, start, postCreate, resume and visible, so the list is filled and
		// the window laid out before they are read.
		IlsMain main = Robolectric.buildActivity(IlsMain.class).setup().get();
		ListView list = main.findViewById(R.id.ils_selection_list);
		System.out.println(main.getTitle());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			System.out.println("  " + list.getAdapter().getItem(i));
		}
		View screen = main.getWindow().getDecorView();
		// The decor view's laid-out size sets the bitmap size, and NATIVE graphics mode makes draw
		// produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The target directory must already exist.
		try (FileOutputStream out = new FileOutputStream("target/ils-main.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen written to target/ils-main.png");
		shortener.stop();
	}
}
