/*
 * Shows a grid of avatar galleries: an optional "my works" item, then social network packs, then
 * themes downloaded into the content provider. onStart rebuilds the DIY and social lists and opens
 * a fresh theme cursor, which onStop closes. MyAdapter counts all three kinds and tags each cell
 * with null, a SnsPack or a theme id. onItemClick reads that tag to choose the preview activity,
 * starting each for a result under REQUEST_PREVIEW. onResume rebuilds the social packs when Global
 * asks for it.
 */
package com.quatetra.avatar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.utils.Utils;
import com.quatetra.constant.SNSType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalGalleryFragment extends Fragment implements AdapterView.OnItemClickListener{
	
	
	MyAdapter mAdapter;
	Cursor c = null;
	GridView mGrid = null;
	ImageLoader imgLoader = null;
	
	/**
	 * Item counts that MyAdapter adds to the cursor rows; snsPackCnt is 0 to 3 and diyPackCnt is 0
	 * or 1.
	 */
	int snsPackCnt = 0;
	int diyPackCnt = 0;
	boolean mBusy = false;
	List<SnsPack> snsPackLi = new ArrayList<SnsPack>();
	List<String> diyFileNameList = new ArrayList<String>();
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        return inflater.inflate(R.layout.gallery_grid, container, false);
    }
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		mGrid = (GridView)view.findViewById(R.id.grid);
	}
	
	@Override
	public void onStart(){
		super.onStart();
		imgLoader = ImageLoader.getInstance();
		// A fresh cursor on every start holds only themes with download_id above 0, in ascending
		// order.
		c = getActivity().getContentResolver().query(DBContentProvider.THEME_CONTENT_URI, null, "download_id>0", null, "download_id asc");
		mAdapter = new MyAdapter(getActivity(), c, false);
		mGrid.setAdapter(mAdapter);
		mGrid.setOnItemClickListener(this);
		// Image loading pauses during flings but not during slow scrolls.
		PauseOnScrollListener listener = new PauseOnScrollListener(imgLoader, false, true);
		mGrid.setOnScrollListener(listener);
		initDIYPack();
		initSnsPack();
	}
	
	@Override
    public void onResume(){
		// The flag is cleared after use, so the packs rebuild only once per request. The grid is
		// told of the new count that getCount reads from snsPackCnt.
		if(Global.needRefreshSnsPack){
			initSnsPack();
			mAdapter.notifyDataSetChanged();
		}
		Global.needRefreshSnsPack = false;
		super.onResume();
	}
	
	private void initDIYPack(){
		// Rebuilt on every start, so works deleted meanwhile are gone and none is listed twice.
		diyFileNameList.clear();
		diyPackCnt = 0;
		// getExternalFilesDir returns null when external storage is unavailable, which leaves the
		// count at 0.
		File diyDir = getActivity().getExternalFilesDir("diyimg");
		if(diyDir!=null && diyDir.exists() && diyDir.isDirectory()){
			File[]diyFiles = diyDir.listFiles();
			if(diyFiles==null||diyFiles.length==0){
				return;
			}
			for(File fi : diyFiles){
				String diyFileName = fi.getName();
				// Empty files are skipped, and any number of works still yields one grid item,
				// e.g. 3 files give diyPackCnt 1.
				if(fi.length()>0){
					diyFileNameList.add(diyFileName);
				}
			}
		}
		if(diyFileNameList.size()>0){
			diyPackCnt = 1;
		}
	}
	private void initSnsPack(){
		snsPackLi.clear();
		Global.init(getActivity());
		// Each network is listed when it has a saved pack or is logged in, in the order Renren,
		// QQ, Weibo.
		if(Utils.hasSNSPack(getActivity(), SNSType.TYPE_RENREN) || Utils.login(SNSType.TYPE_RENREN)){
			SnsPack sns1 = new SnsPack();
			sns1.name = "人人好友";
			sns1.type = SNSType.TYPE_RENREN;
			sns1.image_url = "http://cdn.example/img/renren_l.jpg";
			sns1.image_id = R.drawable.renren_l;
			snsPackLi.add(sns1);
		}
		if(Utils.hasSNSPack(getActivity(), SNSType.TYPE_QQ) || Utils.login(SNSType.TYPE_QQ)){
			SnsPack sns2 = new SnsPack();
			sns2.name = "腾讯微博好友";
			sns2.type = SNSType.TYPE_QQ;
			sns2.image_url = "http://cdn.example/img/tengxun_l.jpg";
			sns2.image_id = R.drawable.tengxun_l;
			snsPackLi.add(sns2);
		}
		if(Utils.hasSNSPack(getActivity(), SNSType.TYPE_WEIBO) || Utils.login(SNSType.TYPE_WEIBO)){
			SnsPack sns3 = new SnsPack();
			sns3.name = "新浪微博好友";
			sns3.type = SNSType.TYPE_WEIBO;
			sns3.image_url = "http://cdn.example/img/weibo_l.jpg";
			sns3.image_id = R.drawable.weibo_l;
			snsPackLi.add(sns3);
		}
		snsPackCnt = snsPackLi.size();
	}

	@Override
	public void onStop() {
		super.onStop();
		if(c!=null && !c.isClosed()) 
			c.close();
	}

	class MyAdapter extends CursorAdapter{
		LayoutInflater mInflater = null;

		public MyAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		/**
		 * E.g. 3 themes, 2 packs and DIY work give 6 cells.
		 */
		public int getCount(){
			return super.getCount() + snsPackCnt + diyPackCnt;
		}
		public Object getItem(int position){
			// Positions below snsPackCnt yield null; others move the shared cursor to position
			// minus snsPackCnt. getView calls this only after removing the DIY offset.
			if(position < snsPackCnt){
				return null;
			}
			mCursor.moveToPosition(position-snsPackCnt);
			return mCursor;
		}
		public long getItemId(int position){
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent){
			View view = convertView;
			if(view==null){
				view = mInflater.inflate(R.layout.gallery_item, parent, false);
			}
			// With DIY work, cell 0 is "my works" and the rest shift down by one, e.g. with 2
			// packs cells 1 and 2 become packs 0 and 1, and cell 3 becomes theme row 0.
			if(diyPackCnt>0){
				if(position == 0){
					TextView tv = (TextView)view.findViewById(R.id.gallery_name);
					ImageView iv = (ImageView)view.findViewById(R.id.gallery_img);
					tv.setText("我的作品");
					iv.setImageResource(R.drawable.wode);
					// a null tag marks the DIY item in onItemClick
					view.setTag(null);
					return view;
				}
				else{
					position--;
				}
			}
			if(position<snsPackCnt){
				TextView tv = (TextView)view.findViewById(R.id.gallery_name);
				ImageView iv = (ImageView)view.findViewById(R.id.gallery_img);
				SnsPack sns = snsPackLi.get(position);
				imgLoader.displayImage(sns.image_url, iv, Global.displayOptions);
				tv.setText(sns.name);
				view.setTag(sns);
			}
			else{
				Cursor cursor = (Cursor)getItem(position);
				TextView tv = (TextView)view.findViewById(R.id.gallery_name);
				tv.setText(cursor.getString(cursor.getColumnIndex("theme_name")));
				ImageView iv = (ImageView)view.findViewById(R.id.gallery_img);
				String image_url = cursor.getString(cursor.getColumnIndex("thumbnail_img"));
				imgLoader.displayImage(image_url, iv, Global.displayOptions);

				int theme_id = cursor.getInt(cursor.getColumnIndex("theme_id"));
				view.setTag(Integer.valueOf(theme_id));
			}
			return view;
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView tv = (TextView)view.findViewById(R.id.gallery_name);
			tv.setText(cursor.getString(cursor.getColumnIndex("theme_name")));
			ImageView iv = (ImageView)view.findViewById(R.id.gallery_img);
			String image_url = cursor.getString(cursor.getColumnIndex("thumbnail_img"));
			imgLoader.displayImage(image_url, iv, Global.displayOptions);
			
			int theme_id = cursor.getInt(cursor.getColumnIndex("theme_id"));
			view.setTag(Integer.valueOf(theme_id));
		}
		 @Override
	     public View newView(Context context, Cursor cursor, ViewGroup parent) {
	        return mInflater.inflate(R.layout.gallery_item, parent, false);
	     }
		 
	}

    /**
     * getArguments must hold a bundle, since its "type" is forwarded; a missing key reads as 0.
     */
    void showPreview(int id){
		Intent intent = new Intent(getActivity(), GalleryPreviewActivity.class);
		intent.putExtra("id", id);
		int type = getArguments().getInt("type");

		intent.putExtra("type", type);
		// The result goes to the host activity under REQUEST_PREVIEW. When that activity sits
		// inside a parent, the transition is set on the parent.
		getActivity().startActivityForResult(intent, GalleryTabActivity.REQUEST_PREVIEW);
		// When the host is nested in a parent, the slide transition is set on the parent.
		Activity act = getActivity().getParent();
		if(act!=null){
			act.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The tag set in getView picks the target: null opens the DIY preview, a SnsPack opens the
		// network preview with its type and name, and an Integer opens the theme preview.
		Object obj = view.getTag();
		if(obj == null){
			Intent intent = new Intent(getActivity(), DIYPreviewActivity.class);
			int type = getArguments().getInt("type");
			intent.putExtra("type", type);
			getActivity().startActivityForResult(intent, GalleryTabActivity.REQUEST_PREVIEW);
			Activity act = getActivity().getParent();
			if(act!=null){
				act.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			}
		}
		else if(obj instanceof SnsPack){
			SnsPack sns = (SnsPack)view.getTag();
			Intent intent = new Intent(getActivity(), SNSPreviewActivity.class);
			intent.putExtra("snstype", sns.type);
			intent.putExtra("title", sns.name);
			int type = getArguments().getInt("type");
			intent.putExtra("type", type);
			getActivity().startActivityForResult(intent, GalleryTabActivity.REQUEST_PREVIEW);
			Activity act = getActivity().getParent();
			if(act!=null){
				act.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			}
		}
		else{
			Integer theme_id = (Integer)view.getTag();
			showPreview(theme_id);
		}
	}
	
	class SnsPack{
		public String name;
		public int type;
		public String image_url;
		public int image_id;
	}
}
