/*
 * Runs the app once off a device and reports its first screen: main hands the one test to JUnit,
 * whose Robolectric runner launches the screen through Host, prints the title, the visible row
 * titles, the track line and the play or pause state, then draws the window into a PNG file.
 */
package com.cyrevik.bestadhan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app under Robolectric, the host here: launches Audio25806 as the launcher would,
 * prints what the screen shows and saves a screenshot to screen.png (or the path given).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	private static String png = "screen.png";

	public static void main(String[] args) {
		if (args.length > 0) png = args[0];
		// JUnit runs show under the Robolectric runner named on the class; each failure's stack
		// trace goes to standard error and the exit status is 0 only when every test passed.
		Result result = JUnitCore.runClasses(Start.class);
		result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void show() throws IOException {
		Audio25806 screen = Host.launch().activity;
		System.out.println("Title: " + screen.getSupportActionBar().getTitle());
		RecyclerView list = screen.findViewById(R.id.recycler);
		// getChildCount counts only the rows the list has laid out, so rows beyond the window are
		// not printed.
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("Row " + (i + 1) + ": " + text(list.getChildAt(i), R.id.item_title));
		}
		View root = screen.getWindow().getDecorView();
		System.out.println("Track: " + text(root, R.id.track_title) + "  " + text(root, R.id.time_current)
			+ " / " + text(root, R.id.time_total));
		// Prints play when the play view is VISIBLE and pause when it is INVISIBLE or GONE.
		System.out.println("Shows: " + (root.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause"));
		// The bitmap takes the decor view's laid out size; createBitmap throws when either side is
		// 0.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png);
	}

	private static CharSequence text(View parent, int id) {
		return ((TextView)parent.findViewById(id)).getText();
	}
}
