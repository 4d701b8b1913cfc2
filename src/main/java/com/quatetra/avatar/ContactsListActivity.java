/*
 * Shows the device's contacts in a searchable grid and offers ways to import or refresh contact
 * avatars. The activity only hosts CursorLoaderListFragment and, on resume, may open
 * ViewContactActivity for a contact id and phone stored in Global. Inside the fragment, loader 0
 * carries the data: search text sets mCurFilter and restarts the loader, onCreateLoader builds the
 * contacts query, and onLoadFinished swaps the cursor into ContactsAdapter and rebuilds its
 * section indexer. A ContactPhotoLoader is shared with the adapter and is paused, resumed, cleared
 * and stopped along the fragment's lifecycle. Static flags in Global (needRefreshList,
 * backToContactsList, the refresh-avatar flag) carry requests between screens.
 */
package com.quatetra.avatar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;

import com.quatetra.avatar.utils.Global;
import com.quatetra.avatar.widget.GridFragment;

public class ContactsListActivity extends BaseLoginActivity{
	
	public static final String PROMPT_GALLERY="gallery";
	public static final String PROMPT_WEIBO="weibo";
	public static final String PROMPT_QQ="qq";
	public static final String PROMPT_RENREN="renren";
	public static final String PROMPT_SETAVATAR="setavatar";
	
	public static final String TAG="ContactsListActivity";
	
	/**
	 * Column order of every contacts query; position 0 is _id, which onGridItemClick reads with
	 * getLong(0), so reordering these names changes the value it reads.
	 */
	static final String[] CONTACTS_SUMMARY_PROJECTION = {"_id", "display_name", "lookup", "photo_id"};
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        FragmentManager fm = getSupportFragmentManager();

        // Create the list fragment and add it as our sole content.
        if (fm.findFragmentById(android.R.id.content) == null) {
            // Runs only when no fragment is already in the content area, so a recreated activity
            // whose fragment manager restored the old list does not add a second one.
            CursorLoaderListFragment list = new CursorLoaderListFragment();
            fm.beginTransaction().add(android.R.id.content, list).commit();
        }
    }
    
    
    @Override
	protected void onResume() {
    	// The flag is cleared before the launch, so later resumes do not open the contact screen
    	// again; the contact id and phone come from static fields in Global, and newta is passed
    	// as true.
    	if( Global.getRefreshNewAvatar(this) ) {
    		Global.setRefreshNewAvatar(this,false);
    		Intent intent = new Intent(ContactsListActivity.this, ViewContactActivity.class);
            intent.putExtra("contact_id", Global.VIEW_CONTACT_CONTACT_ID);
            intent.putExtra("newta", true);
            intent.putExtra("phone", Global.VIEW_CONTACT_PHONE);
            startActivity(intent);
    	}

		super.onResume();
	}


    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
        } catch (Exception e) {
            // Exceptions during teardown are ignored.
        }
    }


	/**
	 * Grid fragment that is also the loader callback, the search box watcher and the click handler
	 * for the title and clear buttons. Lifecycle order matters: onCreateView inflates the layout,
	 * onViewCreated wires the views, and onActivityCreated builds the photo loader and adapter and
	 * starts loader 0, so the search and click handlers must not run before that.
	 */
	public static class CursorLoaderListFragment extends GridFragment
    implements LoaderManager.LoaderCallbacks<Cursor>, TextWatcher, View.OnClickListener {
	
	    
        // This is the Adapter being used to display the list's data.
	    ContactsAdapter mAdapter;

        // If non-null, this is the current filter the user has provided.
        String mCurFilter;
        
        /**
         * Created in onActivityCreated and handed to the adapter; onPause, onResume, onDestroy and
         * onLowMemory all use it without a null check, so it must exist before them.
         */
        ContactPhotoLoader mPhotoLoader;
        
        EditText mSearch;
        View search_clean_btn;
        
        
        @Override public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            
            // Empty-state text shown when the query returns no rows; it tells the user how to
            // grant contacts permission in phone security apps.
            setEmptyText("无法设联系人头像？\n请打开权限：360卫士>隐私行为监控>访问\n联系人>头像淘淘>允许；\n腾讯管家>安全防护>软件权限管理>获取\n联系人>头像淘淘>打开");
            
            setHasOptionsMenu(false);
            
            
            // Built before the adapter because ContactsAdapter takes it in its constructor.
            mPhotoLoader = new ContactPhotoLoader(getActivity(), R.drawable.default_contact);

            // Create an empty adapter we will use to display the loaded data.
            mAdapter = new ContactsAdapter(getActivity(), mPhotoLoader);
            setListAdapter(mAdapter);
            // Start out with a progress indicator.
            setListShown(false);
            // A fresh load is about to start, so any earlier request to refresh the list is
            // dropped.
            Global.needRefreshList = false;

            // Prepare the loader.  Either re-connect with an existing one,
            // or start a new one.
            getLoaderManager().initLoader(0, null, this);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        	// The layout must contain contacts_search, title_btn and search_clear, which
        	// onViewCreated looks up and uses without null checks.
        	return inflater.inflate(R.layout.activity_contacts_list, container, false);
        }
        
        @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        	super.onViewCreated(view, savedInstanceState);
        	
        	mSearch = (EditText) view.findViewById(R.id.contacts_search);
            mSearch.addTextChangedListener(this);
            
            View btn = view.findViewById(R.id.title_btn);
            btn.setOnClickListener(this);
            
            
            
            search_clean_btn = view.findViewById(R.id.search_clear);
            // Starts hidden; afterTextChanged shows it once the box holds any text.
            search_clean_btn.setVisibility(View.INVISIBLE);
            search_clean_btn.setOnClickListener(this);
            
        }
        
        @Override
		public void onGridItemClick(GridView g, View v, int position, long id) {
			super.onGridItemClick(g, v, position, id);

			// For id -1 the cache key -1 is dropped; otherwise the row at position is read and its
			// column 0 (_id in the projection) is removed from the photo cache. The contact screen
			// is opened for every id, including -1.
			if(id==-1){
				mPhotoLoader.removeIdFromCache(-1);
			}else{
				Cursor c = (Cursor)mAdapter.getItem(position);
				if(c!=null){
					long photoId = c.getLong(0);
					mPhotoLoader.removeIdFromCache(photoId);
				}
							
			}
			
			Intent intent = new Intent(getActivity(), ViewContactActivity.class);
	        intent.putExtra("contact_id", id);
	        startActivity(intent);
			
		}
        
        @Override
		public void onPause() {
        	super.onPause();
        	
        	// Paired with resume() in onResume, so photo loading follows whether the fragment is
        	// visible.
        	mPhotoLoader.pause();
        }
        
        @Override
		public void onResume() {
        	super.onResume();
        	
        	// needRefreshList is set outside this fragment; when it is true, cached photos are
        	// discarded and the adapter is told to rebind, and the flag is reset so this happens
        	// once per request.
        	if(Global.needRefreshList){
        		Global.needRefreshList = false;
        		mPhotoLoader.clear();
        		mAdapter.notifyDataSetChanged();
        	}


        	mPhotoLoader.resume();
        	// Forces visible cells to redraw even when the data has not changed.
        	mGrid.invalidateViews();

        	
        }
        
        
        @Override
		public void onDestroy() {
        	super.onDestroy();
        	
        	// Called last in the lifecycle; the photo loader is not restarted afterwards.
        	mPhotoLoader.stop();
        }
        
        @Override
        public void onLowMemory() {
            super.onLowMemory();
            // Handling low memory conditions: clear the caches.
            mPhotoLoader.clear();
          }

        @Override
        public void afterTextChanged(Editable s) {
            // A null argument, which onClick passes for the clear button, is treated as empty
            // text.
            String realvalue = "";
            if(s != null)
            	realvalue = s.toString();
            
            // Visibility uses the untrimmed text while the filter uses the trimmed text: typing "
            // " shows the clear button but yields a null filter and no reload.
            if(realvalue.length() > 0){
            	search_clean_btn.setVisibility(View.VISIBLE);
            }else{
            	search_clean_btn.setVisibility(View.INVISIBLE);
            }

            
            realvalue = realvalue.trim();
            // An empty or whitespace-only box becomes null, the same no-filter state as a cleared
            // box, so the equality check below catches it.
            String newFilter = !TextUtils.isEmpty(realvalue) ? realvalue : null;
            
            // don't do anything if the filter hasn't actually changed.
            if ((mCurFilter == null && newFilter == null) || (mCurFilter != null
                    && mCurFilter.equals(newFilter))) {
                return;
            }
            mCurFilter = newFilter;
            // Discards the current load and calls onCreateLoader again, which reads the new
            // mCurFilter.
            getLoaderManager().restartLoader(0, null, this);
            
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Not used
            
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Not used
            
        }
        
        @Override
        public void onClick(View v) {
        	switch(v.getId()){
        	case R.id.title_btn:showImportDialog();
        	break;
        	case R.id.search_clear:{
    			// setText already fires afterTextChanged through the watcher; the explicit call
    			// with null then finds the filter unchanged and returns early.
    			mSearch.setText("");
    			afterTextChanged(null);
    		}break;
        	}
        	
        }
        
        /**
         * The host must be a ContactsListActivity or the cast fails; a type with no case does
         * nothing.
         */
        void login(int type){
        	ContactsListActivity cla = (ContactsListActivity)getActivity();
        	switch(type){
        	case BasePeople.TYPE_QQ:cla.loginTencent();break;
        	case BasePeople.TYPE_RENREN:cla.loginRenren();break;
        	case BasePeople.TYPE_WEIBO:cla.loginWeibo();break;
        	}
        }
        
        /**
         * Hands the type to LoadingActivity through the type extra.
         */
        void refresh(int type){
        	Intent intent = new Intent(getActivity(), LoadingActivity.class);
        	intent.putExtra("type", type);
        	startActivity(intent);
        }
        
        /**
         * Fills rows 0 to 2 with an import label when that service is not logged in and a refresh
         * label when it is. The row order weibo, qq, renren must match indexToType in
         * showImportDialog, and the array needs at least three slots.
         */
        void initMenu(String[] choices){
        	if(Global.weiboNotLogin()){
				choices[0]="导入联系人的微博头像";
			}else{
				choices[0]="刷新联系人的微博头像";
			}
        	
        	if(Global.renrenNotLogin()){
        		choices[2]="导入联系人的人人头像";
        	}else{
        		choices[2]="刷新联系人的人人头像";
        	}
        	
        	if(Global.qqNotLogin()){
				choices[1]="导入联系人腾讯微博头像";
			}else{
				choices[1]="刷新联系人腾讯微博头像";
			}
        }
        
        protected void showImportDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            
            
            
            // Five rows: 0 to 2 are the three services, 3 is batch import from the avatar gallery,
            // 4 is cancel.
            final String[] choices = new String[5];
            // Dialog rows 0..2 map to the weibo, tencent and renren types.
            final int[] indexToType=new int[]{BasePeople.TYPE_WEIBO, BasePeople.TYPE_QQ, BasePeople.TYPE_RENREN};

            
            initMenu(choices);
            
            choices[3]="从头像库批量导入";
            choices[4] = getString(R.string.cancel);
            
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
            		R.layout.alert_choice_item, R.id.alert_choicd_item_tv, choices);
            
            // -1 means no row starts selected.
            builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					switch(which){
					case 0:
					case 1:
					case 2:
						final int type = indexToType[which];
						// The label's prefix decides the action, so the wording in initMenu must
						// keep the "导入" prefix for logged-out services. Example: weibo not logged
						// in gives row 0 an import label, so tapping it calls login(TYPE_WEIBO);
						// once logged in, the same row calls refresh(TYPE_WEIBO).
						if(choices[which].startsWith("导入")){
							login(type);
						}else{
							refresh(type);
						}
						break;
					case 3:
						// Row 3 sets a Global flag and opens MainActivity on tab 1; row 4 has no
						// case, so cancel only dismisses.
						Global.backToContactsList = true;
			            Intent intent = new Intent(getActivity(), MainActivity.class);
			            intent.putExtra("tab", 1);
			            startActivity(intent);
						break;
				
					}
				}
			});

            Dialog dlg = builder.create();
            dlg.show();
        }
        
        
        /**
         * Preselects the stored sort type; choosing row 0 or 1 stores it and restarts loader 0 so
         * the list reloads.
         */
        void showSortDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final String[] choices = {"熟人排序","姓名排序"};
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
            		android.R.layout.simple_list_item_single_choice, choices);
            builder.setSingleChoiceItems(adapter, Global.getSortType(getActivity()),new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					switch(which){
					case 0:
					case 1:Global.setSortType(getActivity(), which);
					getLoaderManager().restartLoader(0, null, CursorLoaderListFragment.this);
					break;
					default:break;
					}
				}
			});

            Dialog dlg = builder.create();
            dlg.show();
        }

        @Override public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // This is called when a new Loader needs to be created.
            
Uri baseUri;
            
            // With a filter, the contacts filter URI with the encoded text is queried; otherwise
            // all contacts are.
            if (mCurFilter != null) {
                baseUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI,
                          Uri.encode(mCurFilter));
              } else {
                baseUri = ContactsContract.Contacts.CONTENT_URI;
              }
            
            // Drops contacts whose display name is null or empty.
            String select = "((" + ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) AND (" +
                                ContactsContract.Contacts.DISPLAY_NAME + " != '' ))";
                // Orders by the photo_id expression descending, then by sort_key.
                String sort = "(photo_id % 1) DESC, sort_key";
            
            // The id and args parameters are ignored; every loader gets the same query, built from
            // mCurFilter alone.
            return new CursorLoader(getActivity(), baseUri,
                    CONTACTS_SUMMARY_PROJECTION, select, null, 
                    sort);
        }

        @Override public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // Swap the new cursor in.  (The framework will take care of closing the
            // old cursor once we return.)
        	mAdapter.swapCursor(data);
        	
        	// Runs after the swap so the indexer matches the cursor now in the adapter.
        	updateIndexer(data);
        	
            // The list should now be shown.
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }
            
            mGrid.setFastScrollEnabled(true);
            mGrid.setScrollingCacheEnabled(true);
        }
        
        /**
         * Builds a ContactsSectionIndexer from the index titles and counts in the cursor's extras,
         * with "我" as the profile header. A null cursor or extras without the titles leave the
         * adapter with no indexer.
         */
        private void updateIndexer(Cursor cursor) {
            // Set a section indexer.
            if (cursor == null) {
            	mAdapter.setIndexer(null);
            }else {
                final Bundle bundle = cursor.getExtras();
                if (bundle.containsKey("address_book_index_titles")) {
                	
                	
                    String sections[] = bundle.getStringArray(
                            "address_book_index_titles");
                    int counts[] = bundle.getIntArray(
                            "address_book_index_counts");
                    ContactsSectionIndexer indexer = new ContactsSectionIndexer(sections, counts);
                    indexer.setProfileHeader("我");
                    mAdapter.setIndexer(indexer);
                } else {
                	mAdapter.setIndexer(null);
                }
            }
          }

        @Override public void onLoaderReset(Loader<Cursor> loader) {
            // This is called when the last Cursor provided to onLoadFinished()
            // above is about to be closed.  We need to make sure we are no
            // longer using it.
        	mAdapter.swapCursor(null);
        }
    }
	
}
