/*
 * Lists the user's linked-account avatars as a grid of image files from the app's external
 * "avatar" directory. Tapping a cell stores its position in selected, enables the bottom button,
 * and redraws the grid so that cell is highlighted. The bottom button returns the chosen file's
 * Uri as the host activity's OK result and finishes the activity. The account ids and nicknames
 * are copied from Global once, when the view is created.
 */
package com.quatetra.avatar.pick;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;

import com.quatetra.avatar.R;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;
import com.quatetra.avatar.widget.GalleryImageView;
import com.quatetra.constant.SNSType;

import java.io.File;
import java.util.ArrayList;

public class MyAvatarFragment extends Fragment implements View.OnClickListener {
	
	public static final String TAG = MyAvatarFragment.class.getName();
	
	GridView mGrid; // 中间的grid
	Button bottomBtn; // 底部按钮
	GridAdapter mAdapter;
	
	String taotao_id;
	String weibo_nick, weibo_id;
	String renren_nick, renren_id;
	String qq_nick, qq_id;
	
	int selected = -1;
	AbsListView.LayoutParams lp;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragement_my_avatar, container, false);
	}
	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		// Read once here. Accounts linked or unlinked later do not appear until the view is
		// created again.
		weibo_id = Global.gWeiboToken.uid;
		weibo_nick = Global.gWeiboToken.username;
		renren_id = String.valueOf(Global.gRenren.getUserId());
		renren_nick = Global.gRenren.getUsername();
		qq_id = Global.gTencentToken.uid;
		qq_nick = Global.gTencentToken.username;
		mGrid = (GridView) view.findViewById(R.id.grid);
		bottomBtn = (Button) view.findViewById(R.id.bottom_btn);
		bottomBtn.setOnClickListener(this);
		// Stays disabled until onItemClick runs, so onClick never looks up position -1.
		bottomBtn.setEnabled(false);
		mAdapter = new GridAdapter();
		mGrid.setAdapter(mAdapter);
		mGrid.setOnItemClickListener(mAdapter);
	}

	
	@Override
	public void onClick(View v) {
		switch ( v.getId() ) {
		case R.id.bottom_btn:
			// The grid entry string is the file name inside the avatar directory, the same path
			// that getView builds.
			Uri uri = Uri.fromFile(new File(getActivity().getExternalFilesDir("avatar"), (String) mAdapter.getItem(selected)));
			Intent intent = new Intent();
			intent.setData(uri);
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
			break;
		default:
			break;
		}
	}
	
	class GridAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		
		ArrayList<String> pics = new ArrayList<String>();

		@Override
		public int getCount() {
			// The list is rebuilt on every call, in the order QQ, Weibo, Renren. The QQ entry is
			// gated on the nickname and always uses the fixed suffix "00". getItem reads this
			// list, so it depends on getCount having run first.
			pics.clear();
			if ( !TextUtils.isEmpty(qq_nick) ) {
				pics.add(SNSType.QQ_PREFIX+"00");
			}
			if ( !TextUtils.isEmpty(weibo_id) ) {
				pics.add(SNSType.WB_PREFIX+weibo_id);
			}
			if ( !TextUtils.isEmpty(renren_id ) ) {
				pics.add(SNSType.RR_PREFIX+renren_id);
			}
			return pics.size();
		}

		@Override
		public Object getItem(int position) {
			return pics.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			GalleryImageView view = (GalleryImageView) convertView;
			
			// A recycled view keeps its layout params and mask, so these are set only on a new
			// view.
			if ( view == null ) {
				view = new GalleryImageView(getActivity());
				view.setLayoutParams(lp);
				view.setMask(getResources().getDrawable(R.drawable.gallery_selector));
			}
			
			if ( selected == position ) {
				view.isSelected = true;
			} else {
				view.isSelected = false;
			}
			String content = (String) getItem(position);
			Bitmap bmp = Utils.getLocalAvatar(getActivity(), content, true);
			
			File dir = getActivity().getExternalFilesDir("avatar");
			File f = new File(dir, content);
			Log.e(TAG, "path:" + f.getPath());
			
			// If Utils.getLocalAvatar gives no bitmap, for example because the file is missing,
			// the cell shows the placeholder image.
			if ( bmp == null ) {
				view.setImageResource(R.drawable.bad_avatar);
			} else {
				view.setImageBitmap(bmp);
			}
			return view;
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selected = position;
			bottomBtn.setEnabled(true);
			// invalidateViews makes getView run again for every visible cell, which moves the
			// highlight to the new position.
			mGrid.invalidateViews();
		}
		
	}
}
