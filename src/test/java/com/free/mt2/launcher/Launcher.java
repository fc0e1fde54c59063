/*
 * The start: does the host's part, as "am start" would. Under Robolectric it starts the activity
 * named on the command line (MainActivity by default; a short name is taken from
 * com.free.mt2.activity) with any key=value arguments as string extras, lets its work finish, prints
 * what the screen shows (title, a dialog on top, the rows of each list, the latest toast) and
 * writes a PNG screenshot of the window to target/screen.png.
 *   mvn -q test-compile exec:java -Dexec.args="BlogListActivity"
 */
package com.free.mt2.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	/**
	 * A relative path, so it resolves against the working directory; run from the project root it
	 * lands under target.
	 */
	private static final String SCREENSHOT = "target/screen.png";

	public static void main(String[] args) {
		// The test runs in Robolectric's own class loader, so the arguments go through a property.
		System.setProperty("mt2.args", String.join("\n", args));
		// runClasses runs the single @Test below; each failure's trace goes to stderr and the exit
		// code is 0 only when the run succeeded.
		Result result = JUnitCore.runClasses(Launcher.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		String name = "MainActivity";
		Intent intent = new Intent();
		// An argument containing = becomes a string extra split at the first =, so "url=a=b" gives
		// key url and value "a=b"; any other non-empty argument names the activity, and the last
		// one wins.
		for (String arg : System.getProperty("mt2.args", "").split("\n")) {
			if (arg.contains("=")) {
				intent.putExtra(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
			} else if (!arg.isEmpty()) {
				name = arg;
			}
		}
		// A name without a dot is taken as a simple class name in the activity package.
		if (!name.contains(".")) {
			name = "com.free.mt2.activity." + name;
		}
		Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(name), intent).setup().get();
		// Lets background loads finish and post their results.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}

		System.out.println("title: " + activity.getTitle());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only a dialog that is still showing is printed; visible buttons are listed in positive,
		// neutral, negative order, and items only when the dialog has a list view.
		if (dialog != null && dialog.isShowing()) {
			ShadowAlertDialog shadow = shadowOf(dialog);
			System.out.println("dialog: " + shadow.getTitle());
			if (shadow.getMessage() != null) {
				System.out.println("  message: " + shadow.getMessage());
			}
			for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL,
					DialogInterface.BUTTON_NEGATIVE }) {
				Button button = dialog.getButton(which);
				if (button != null && button.getVisibility() == View.VISIBLE) {
					System.out.println("  button: " + button.getText());
				}
			}
			if (dialog.getListView() != null) {
				for (CharSequence item : shadow.getItems()) {
					System.out.println("  item: " + item);
				}
			}
		}
		View root = activity.getWindow().getDecorView();
		printLists(root);
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}

		// The decor view is drawn into an ARGB bitmap of its own size; a showing dialog has its
		// own window, so it is drawn on top, centred by shifting the canvas by half the size
		// difference, e.g. a 900-wide dialog over a 1080-wide root shifts 90 pixels right.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		if (dialog != null && dialog.isShowing()) {
			View top = dialog.getWindow().getDecorView();
			canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
			top.draw(canvas);
		}
		try (OutputStream out = new FileOutputStream(SCREENSHOT)) {
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + SCREENSHOT);
	}

	/**
	 * Walks the view tree depth first: a WebView reports its last loaded URL, a ListView prints
	 * its resource name (or list when it has no id), a hidden mark, its row count and each row's
	 * text built fresh from the adapter, and any other ViewGroup is searched through its children.
	 * A ListView is matched before the ViewGroup case, so views inside it are not walked.
	 */
	private static void printLists(View view) {
		if (view instanceof WebView) {
			System.out.println("page: " + shadowOf((WebView) view).getLastLoadedUrl());
		} else if (view instanceof ListView) {
			ListView list = (ListView) view;
			ListAdapter adapter = list.getAdapter();
			int rows = adapter == null ? 0 : adapter.getCount();
			String name = list.getId() == View.NO_ID ? "list" : list.getResources().getResourceEntryName(list.getId());
			System.out.println(name + (list.isShown() ? "" : " (hidden)") + ": " + rows + " rows");
			for (int i = 0; i < rows; i++) {
				System.out.println("  " + texts(adapter.getView(i, null, list)));
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printLists(group.getChildAt(i));
			}
		}
	}

	/**
	 * Flattens a row into one line: a visible TextView gives its text and a hidden one gives
	 * nothing, and a ViewGroup joins its children's non-empty texts with " | " in child order, so
	 * a row with a visible title and date and a hidden badge prints as title | date.
	 */
	private static String texts(View view) {
		if (view instanceof TextView) {
			return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
		}
		StringBuilder line = new StringBuilder();
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				String text = texts(group.getChildAt(i));
				if (!text.isEmpty()) {
					line.append(line.length() == 0 ? "" : " | ").append(text);
				}
			}
		}
		return line.toString();
	}
}
