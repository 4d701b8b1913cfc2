/*
 * Builds the tab's view in code as a single padded, centred TextView. Its text is the
 * about_us_text string with the app's version name filled in.
 */
package com.quatetra.avatar.pick;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatetra.avatar.R;
import com.quatetra.avatar.utils.Global;

/**
 * The "about us" tab of PickGalleryTabActivity: the app's name, version and what it does.
 */
public class AboutUsFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		TextView tv = new TextView(getActivity());
		// 24 dp converted to pixels and applied on all four sides; setTextSize below takes scaled
		// pixels.
		int pad = (int) (24 * getResources().getDisplayMetrics().density);
		tv.setPadding(pad, pad, pad, pad);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		tv.setTextSize(16);
		tv.setText(getString(R.string.about_us_text, Global.getVersionName(getActivity())));
		return tv;
	}
}
