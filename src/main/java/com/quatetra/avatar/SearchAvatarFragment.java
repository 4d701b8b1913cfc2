/*
 * Provides the search box and tag buttons inside GalleryTabActivity but runs no search itself. A
 * query from the keyboard, the search button or a tag is passed to SearchAvatarActivity in an
 * intent carrying the host's mType and EXTRA_QUERY, and the host activity starts it for a result.
 * The grid, OK button, progress panel and header from the shared layout are hidden here. After
 * each launch the box and the stored query are cleared, so the same text can be submitted again.
 */
package com.quatetra.avatar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

public class SearchAvatarFragment extends Fragment implements View.OnClickListener, TextWatcher, TextView.OnEditorActionListener{

	private final String TAG = SearchAvatarFragment.class.getName();
	
	public static final int REQUEST_SELECT_APPICON = 1010;
	public static final int REQUEST_PICK = 1011;
	public static final String EXTRA_QUERY = "query";
	
	EditText mSearch;
	View okBtn;
	View search_btn;
	View search_clean_btn;
	LinearLayout tag_list;
	GridView mGrid;
	
	PullToRefreshGridView mPullToRefreshGridView;
	
	ArrayAdapter<String> mAdapter; 
	
	AbsListView.LayoutParams lp;
	
	int selected = -1;
	int mType = 0;
	
	AlertDialog ad = null;
	
	int page = 1;
	
	// data
	String query;
	
	View prog_panel;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Reuses the search activity's layout; onViewCreated hides the parts this fragment does
		// not use.
		return inflater.inflate(R.layout.activity_search_avatar, container, false);
	}
	
	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		
		mSearch = (EditText)v.findViewById(R.id.search_text);
		mSearch.addTextChangedListener(this);
		mSearch.setOnEditorActionListener(this);
		
		search_clean_btn = v.findViewById(R.id.search_clear);
		search_clean_btn.setVisibility(View.INVISIBLE);
		search_clean_btn.setOnClickListener(this);
		// The result grid is hidden because results are shown in SearchAvatarActivity.
		v.findViewById(R.id.pull_refresh_grid).setVisibility(View.INVISIBLE);
		
		okBtn = v.findViewById(R.id.ok_btn);
		okBtn.setVisibility(View.GONE);
		
		prog_panel = v.findViewById(R.id.prog_panel);
		prog_panel.setVisibility(View.GONE);
		
		// The cast requires the host to be a GalleryTabActivity; its mode is copied so the
		// launched search behaves the same way.
		GalleryTabActivity tabActivity = ((GalleryTabActivity)getActivity());
		
		mType = tabActivity.mType;
		
		View btn = v.findViewById(R.id.back_btn);
		btn.setOnClickListener(this);
		
		btn = v.findViewById(R.id.search_btn);
		btn.setOnClickListener(this);
		
		btn = v.findViewById(R.id.header);
		btn.setVisibility(View.GONE);

		tag_list = (LinearLayout) v.findViewById(R.id.tag_list);
		int cnt = tag_list.getChildCount();
		// Tag buttons one level inside LinearLayout rows get this listener, and onClick treats any
		// Button as a tag search.
		for( int i=0;i<cnt;i++) {
			View cv = tag_list.getChildAt(i);
			if(cv instanceof LinearLayout ) {
				ViewGroup vg = (ViewGroup) cv;
				int c = vg.getChildCount();
				for( int j=0;j<c;j++) {
					View tagBtn = vg.getChildAt(j);
					tagBtn.setOnClickListener(this);
				}
			}
		}	
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_btn:
			doSearch(mSearch.getText());
			break;
		case R.id.search_clear:
			mSearch.setText("");
			afterTextChanged(null);
			break;
		default:
			if(v instanceof Button ) {
				String tag = ((Button)v).getText().toString();
				mSearch.setText(tag);
				doSearch(tag); 
			}
			break;
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean ret = false;
		if( actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL ) {
			ret = doSearch( v.getText() );
		}
		return ret;
	}
	
	private boolean doSearch(CharSequence text) {
		boolean ret = false;
		if(!TextUtils.isEmpty(text)) {
			String input = text.toString();
			// query is reset to "" after each launch, so any non-empty text passes this check and
			// the same query can start a new search.
			if(!TextUtils.isEmpty(input) && (query == null || !query.equals(input)) ) {
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive() && !TextUtils.isEmpty(mSearch.getText())) {
					imm.hideSoftInputFromWindow(mSearch.getWindowToken(), 0);
				}
				Intent intent = new Intent(getActivity(), SearchAvatarActivity.class);
				intent.putExtra("type", mType);
				intent.putExtra(SearchAvatarFragment.EXTRA_QUERY, input);
				// Started on the host activity with request code 10001, so the result goes to the
				// host's onActivityResult.
				getActivity().startActivityForResult(intent, 10001);
				// The transition is applied on the parent activity when the host is embedded in
				// one, and skipped when there is none.
				Activity act = getActivity().getParent();
				if( act != null ) {
					act.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
				}
				// Clearing the box fires afterTextChanged, which hides the clear button again.
				query = "";
				mSearch.setText("");
				ret = true;
			}
		} else {
			Toast.makeText(getActivity(), "请输入头像名称", Toast.LENGTH_SHORT).show();
		}
		return ret;
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		String text = "";
		if(s != null ) {
			text = s.toString();
		}
		// The clear button is shown only while the box holds text.
		if(text.length()>0) {
			search_clean_btn.setVisibility(View.VISIBLE);
		}
		else {
			search_clean_btn.setVisibility(View.INVISIBLE);
		}
		text.trim();
		
	}
}
