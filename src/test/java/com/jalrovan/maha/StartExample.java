/*
 * Launches one screen through AppHost and gives its background work two seconds. It then prints
 * the title, each list row's text and the rest of the content's text. When Robolectric's graphics
 * mode is native, it also draws the decor view into a bitmap and writes it as a PNG; otherwise it
 * prints why there is no screenshot.
 */
package com.jalrovan.maha;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

/**
 * Starts the app as a phone would: `mvn -B test -Pstart -Dscreen=Podcast13663` launches the named
 * launcher screen, lets its services and loaders run, prints what it shows and writes
 * target/<screen>.png where Robolectric draws natively. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() throws Exception {
		// The screen system property names the launcher screen; Podcast13663 is used when none is
		// given.
		String screen = System.getProperty("screen", "Podcast13663");
		AppHost host = new AppHost();
		Activity activity = host.launch(screen).get();
		host.pass(Duration.ofSeconds(2));

		System.out.println("== " + screen + ": " + activity.getTitle());
		View content = activity.findViewById(android.R.id.content);
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// A screen without android.R.id.list prints no rows, only its status text.
		ListAdapter adapter = (list != null) ? list.getAdapter() : null;
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// A null convert view makes the adapter build a fresh row for every position,
			// including rows not laid out on screen.
			System.out.println("  row " + i + ": " + texts(adapter.getView(i, null, list)));
		}
		System.out.println("  status: " + texts(content));

		if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
			View root = activity.getWindow().getDecorView();
			// The bitmap takes the decor view's laid-out size; createBitmap throws if either side
			// is zero.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File file = new File("target", screen + ".png");
			try (OutputStream out = new FileOutputStream(file)) {
				// PNG is lossless, so the quality argument has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("  screenshot: " + file);
		}
		else {
			System.out.println("  screenshot: none, Robolectric draws natively only on x86-64 Linux, macOS and Windows");
		}
	}

	/**
	 * The shown texts of a view and its children, the list's rows left out.
	 */
	private static String texts(View view) {
		StringBuilder text = new StringBuilder();
		// Invisible and gone views are skipped along with everything under them, and so are
		// ListViews, whose rows are printed separately.
		if (view.getVisibility() == View.VISIBLE && !(view instanceof ListView)) {
			// Empty text adds nothing, so the output has no empty brackets.
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				text.append('[').append(((TextView) view).getText()).append("] ");
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					text.append(texts(((ViewGroup) view).getChildAt(i)));
				}
			}
		}
		return text.toString();
	}
}
