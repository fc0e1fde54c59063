package com.free.mt2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.free.mt2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsOnItsLayoutWithTheReviewPrompt() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertNotNull(activity.findViewById(R.id.new_list));
		assertEquals(2, activity.getTabHost().getTabWidget().getTabCount());
		AlertDialog review = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(review.isShowing());
		assertEquals(activity.getString(R.string.title_review), shadowOf(review).getTitle());
		assertEquals(activity.getString(R.string.btn_review_write), review.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals(activity.getString(R.string.btn_review_cancel), review.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		assertEquals(activity.getString(R.string.btn_review_ok), review.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
	}
}
