/*
 * Shows the preferences defined in R.xml.pref, whose keys are the public constants here, and
 * applies the orientation setting. A privacy-policy entry opens WebViewActivity with fixed extras.
 * A static field holds the most recently created instance for the click listener.
 */
package com.free.mt2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.free.mt2.R;
import com.free.mt2.common.Common;

public class SettingActivity extends PreferenceActivity {

	/**
	 * These keys must match the preference XML. MainActivity reads "display_theme_color",
	 * "button_volume" and "exit_confirm" as literal strings, so renaming one here alone breaks
	 * that link.
	 */
	public static final String PREF_KEY_BROWSER_ZOOM = "display_browser_zoom";
	public static final String PREF_KEY_DISPLAY_ROTATE = "display_rotate";
	public static final String PREF_KEY_DISPLAY_SCROLL = "display_scroll_button";
	public static final String PREF_KEY_VOLUME = "button_volume";
	public static final String PREF_KEY_EXIT = "exit_confirm";
	public static final String PREF_KEY_BOOKMARK_SORT = "bookmark_sort";
	public static final String PREF_KEY_BOOKMARK_SORT_TYPE = "bookmark_sort_type";
	public static final String PREF_KEY_THEME = "display_theme_color";
	public static final String PREF_KEY_DISPLAY_SCROLL_POSITION = "display_scroll_button_position";

	/**
	 * Assigned in every onCreate and cleared in onDestroy, so getInstance returns the most
	 * recently created settings screen while it lives.
	 */
	private static SettingActivity instance = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		instance = this;


		addPreferencesFromResource(R.xml.pref);

		// 画面回転設定
		Common.setOrientation(this);

		// The XML must define a PreferenceScreen with this key; otherwise the cast fails or the
		// listener call gets null.
		PreferenceScreen showPrivacyPolicy = (PreferenceScreen) findPreference("preferenceKeyPrivacyPolicy");
		showPrivacyPolicy
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						String url = "http://docs.example/doc/privacy_policy.html";

						// Passes the same address as both url and org_url, plus a fixed title and
						// source label.
						Intent intent = new Intent(SettingActivity
								.getInstance(), WebViewActivity.class);
						intent.putExtra("url", url);
						intent.putExtra("title", "プライバシーポリシー");
						intent.putExtra("blog", "MT2からのお知らせ");
						intent.putExtra("org_url", url);
						SettingActivity.getInstance().startActivity(intent);
						return true;
					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;
	}

	public static SettingActivity getInstance() {
		return instance;
	}
}
