/*
 * Base FragmentActivity with a shared mType field; PickGalleryTabActivity sets it to 2.
 */
package com.quatetra.avatar.pick;

import android.support.v4.app.FragmentActivity;

public class TabActivityBase extends FragmentActivity {
	
	public int mType = 0;

}
