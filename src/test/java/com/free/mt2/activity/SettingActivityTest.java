/*
 * Robolectric tests of the settings screen: one builds SettingActivity and checks that each
 * preference key it declares exists and already holds its default in the default
 * SharedPreferences, one clicks the privacy-policy row and checks the WebViewActivity intent it
 * starts, and one goes from MainActivity's menu to settings and back. The last test writes new
 * values straight into the shared preferences before delivering a cancelled result. The check is
 * therefore that MainActivity reads theme and rotation again when it regains focus, not that it
 * takes them from anything the settings screen returns.
 */
package com.free.mt2.activity;

import static com.free.mt2.Host.menu;
import static com.free.mt2.Host.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.free.mt2.Host;
import com.free.mt2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	@Test
	public void showsEverySettingWithTheDefaultsTheCodeReads() {
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		// String defaults are read with getString and a null fallback, so a key that was never
		// written fails with its own name as the message instead of matching a default supplied
		// here.
		String[][] defaults = { { SettingActivity.PREF_KEY_THEME, "0" }, { SettingActivity.PREF_KEY_DISPLAY_SCROLL_POSITION, "0" },
				{ SettingActivity.PREF_KEY_BOOKMARK_SORT, "create_date" }, { SettingActivity.PREF_KEY_BOOKMARK_SORT_TYPE, "DESC" } };
		for (String[] pair : defaults) {
			assertNotNull(pair[0], activity.findPreference(pair[0]));
			assertEquals(pair[0], pair[1], sp.getString(pair[0], null));
		}
		// These five switches must be stored as true; reading them with false as the fallback
		// makes a missing key fail rather than pass.
		for (String key : new String[] { SettingActivity.PREF_KEY_BROWSER_ZOOM, SettingActivity.PREF_KEY_DISPLAY_ROTATE,
				SettingActivity.PREF_KEY_DISPLAY_SCROLL, SettingActivity.PREF_KEY_VOLUME, SettingActivity.PREF_KEY_EXIT }) {
			assertNotNull(key, activity.findPreference(key));
			assertEquals(key, true, sp.getBoolean(key, false));
		}
	}

	@Test
	public void privacyPolicyOpensTheArticleView() {
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		ListView list = activity.getListView();
		Preference privacy = activity.findPreference("preferenceKeyPrivacyPolicy");
		// The position is found by comparing each adapter item to the Preference object, so the
		// test does not depend on where the row sits in the list; performItemClick then takes the
		// same route a tap does.
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) == privacy) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
		// getNextStartedActivity pops the intent Robolectric recorded; url and org_url carry the
		// same address, and title and blog are the fixed strings the article view shows.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("http://docs.example/doc/privacy_policy.html", intent.getStringExtra("url"));
		assertEquals("http://docs.example/doc/privacy_policy.html", intent.getStringExtra("org_url"));
		assertEquals("プライバシーポリシー", intent.getStringExtra("title"));
		assertEquals("MT2からのお知らせ", intent.getStringExtra("blog"));
	}

	@Test
	public void comingBackToTheListsAppliesThemeAndOrientation() throws Exception {
		Host.feed();
		MainActivity main = started();
		// Host.menu selects item 7 of the main screen's menu; the next assertion confirms it
		// launched SettingActivity.
		menu(main, 7);
		Intent settings = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());

		// commit writes synchronously, so both values are stored before the result arrives; theme
		// "1" with rotation off is expected to give the white background and a portrait lock.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString(SettingActivity.PREF_KEY_THEME, "1")
				.putBoolean(SettingActivity.PREF_KEY_DISPLAY_ROTATE, false).commit();
		// The result is RESULT_CANCELED with no data, so the new background and orientation can
		// only come from the preferences being read again.
		shadowOf((Activity) main).receiveResult(settings, Activity.RESULT_CANCELED, null);
		assertEquals(main.getResources().getColor(R.color.white_background),
				((ColorDrawable) main.findViewById(R.id.main_layout).getBackground()).getColor());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
	}
}
