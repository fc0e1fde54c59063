/*
 * Exercises ImageViewActivity on images served by the local feed server. It checks the title built
 * from the title and blog extras, the limits of the zoom buttons, and drag scrolling after zooming
 * in. It also checks that the save menu writes the download into an MT2 folder on external
 * storage, with toasts when no card is mounted or the download fails.
 */
package com.free.mt2.activity;

import static com.free.mt2.Host.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.free.mt2.Host;
import com.free.mt2.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ImageViewActivityTest {

	/**
	 * Served from stubs/server/data/images/photo1.png, the same file the save test compares
	 * lengths against.
	 */
	private static final String IMAGE = "http://localhost:8080/images/photo1.png";

	@Before
	public void feed() throws Exception {
		Host.feed();
	}

	@Test
	public void showsTheImageWithZoomAndDrag() {
		ImageViewActivity activity = image(IMAGE);
		ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// The layout's first child is the image view and the second holds the zoom controls.
		// Waiting for a non-zero width means the image has been laid out.
		assertTrue(Host.settle(() -> layout.getChildCount() == 2 && layout.getChildAt(0).getWidth() > 0));
		assertEquals("猫のための新しい爪とぎ - ねこ速報", activity.getTitle().toString());
		View image = layout.getChildAt(0);
		// The zoom buttons sit one level inside the second child and are found by resource entry
		// name, not by position.
		ViewGroup zoom = (ViewGroup) ((ViewGroup) layout.getChildAt(1)).getChildAt(0);
		View in = button(zoom, "zoomIn");
		View out = button(zoom, "zoomOut");
		assertFalse(out.isEnabled());

		// Six zoom-in steps run from the smallest scale to the largest. Zoom out starts disabled,
		// and zoom in is disabled after the sixth step.
		for (int i = 0; i < 6; i++) {
			assertTrue(in.isEnabled());
			in.performClick();
			assertTrue(out.isEnabled());
		}
		assertFalse(in.isEnabled());
		// The first draw sets up the view's scroll state. A drag 40 pixels to the left (x 200 to
		// 160) followed by a second draw should move scrollRectX to 40.
		draw(image);
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 100, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 160, 100, 0));
		draw(image);
		assertEquals(40, (int) ReflectionHelpers.getField(image, "scrollRectX"));

		for (int i = 0; i < 6; i++) {
			out.performClick();
			assertTrue(in.isEnabled());
		}
		assertFalse(out.isEnabled());
	}

	@Test
	public void saveMenuWritesTheImageIntoTheMt2Folder() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A query string on the URL must not stop the save. The file written must match the served
		// file's length and have a fourteen-digit name ending in .png.
		ImageViewActivity activity = image(IMAGE + "?size=l");
		menu(activity, 1);
		File folder = new File(Environment.getExternalStorageDirectory(), "MT2");
		File served = new File("stubs/server/data/images/photo1.png");
		assertTrue(Host.settle(() -> folder.list() != null && folder.list().length == 1
				&& folder.listFiles()[0].length() == served.length()));
		assertTrue(folder.list()[0].matches("\\d{14}\\.png"));
	}

	@Test
	public void saveSaysWhenThereIsNoCardOrTheDownloadFails() {
		// With no card mounted, the error toast shows at once and no MT2 folder is created.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ImageViewActivity activity = image(IMAGE);
		menu(activity, 1);
		assertEquals(activity.getString(R.string.msg_sd_error), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "MT2").exists());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// none.png is not served, so the save is expected to end in the save-error toast.
		ImageViewActivity missing = image("http://localhost:8080/images/none.png");
		menu(missing, 1);
		assertTrue(Host.settle(() -> missing.getString(R.string.msg_save_err).equals(ShadowToast.getTextOfLatestToast())));
	}

	/**
	 * Opens the activity with fixed title and blog extras, so the screen title reads "猫のための新しい爪とぎ
	 * - ねこ速報".
	 */
	private static ImageViewActivity image(String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewActivity.class)
				.putExtra("image_url", url).putExtra("title", "猫のための新しい爪とぎ").putExtra("blog", "ねこ速報");
		return Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();
	}

	/**
	 * Throws an AssertionError naming the button when no child has that entry name.
	 */
	private static View button(ViewGroup zoom, String name) {
		for (int i = 0; i < zoom.getChildCount(); i++) {
			if (zoom.getResources().getResourceEntryName(zoom.getChildAt(i).getId()).equals(name)) {
				return zoom.getChildAt(i);
			}
		}
		throw new AssertionError(name);
	}

	/**
	 * Draws into an off-screen bitmap of the view's size. Width and height must already be above
	 * zero, which the settle in the first test waits for.
	 */
	private static void draw(View view) {
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
	}
}
