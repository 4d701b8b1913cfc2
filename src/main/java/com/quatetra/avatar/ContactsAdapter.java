/*
 * Adapts a contacts cursor to PeopleView tiles and adds one leading item for the user's own
 * avatar. Every position after 0 maps to cursor row position − 1. getView draws position 0 itself,
 * loading photo id -1 and the my-avatar label. Cursor rows are bound by reading the contact id
 * from column 0 and the name from column 1, then handing the tile to the shared
 * ContactPhotoLoader.
 */
package com.quatetra.avatar;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.quatetra.avatar.widget.PeopleView;

public class ContactsAdapter extends CursorAdapter {
    
    ContactPhotoLoader mPhotoLoader = null;
    ContactsSectionIndexer mIndexer;
    
    public ContactsAdapter(Context context, ContactPhotoLoader loader) {
        super(context, null, true);
        mPhotoLoader = loader;
        
        mask_drawable = context.getResources().getDrawable(R.drawable.round_mask);
        mask_drawable2 = context.getResources().getDrawable(R.drawable.selector);
    }
    
    // Position 0 is reserved for the user's own avatar; cursor rows follow shifted by one
    @Override
    public int getCount() {
        int cnt = super.getCount();
        // An empty cursor yields 0, so the own-avatar item appears only alongside at least one
        // contact; for example, 5 rows give a count of 6.
        return cnt == 0 ? 0 : cnt + 1;
    }
    
    @Override
    public Object getItem(int position) {
        // Position 0 has no cursor row, so its item is null and its id is -1.
        return position == 0 ? null : super.getItem(position - 1);
    }
    
    @Override
    public long getItemId(int position) {
        return position == 0 ? -1 : super.getItemId(position - 1);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (position == 0) {
            if (convertView == null) {
                // newView ignores its cursor argument, so passing null is allowed. Recycled views
                // can be cast to PeopleView because newView only creates those.
                view = newView(mContext, null, parent);
            } else {
                view = convertView;
            }
            PeopleView peopleView = (PeopleView) view;
            mPhotoLoader.loadPhoto(peopleView, -1);
            peopleView.setText(mContext.getString(R.string.my_avatar));
        }
        else {
            // The position shifted down by one lets super.getView move the cursor to the matching
            // row and call newView or bindView.
            view = super.getView(position-1, convertView, parent);
        }
        return view;
    }
    
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The cursor given to this adapter must have the contact id in column 0 and the display
        // name in column 1.
        long contactId = cursor.getLong(0);
        String name = cursor.getString(1);
        PeopleView peopleView = (PeopleView) view;
        mPhotoLoader.loadPhoto(peopleView, contactId);
        peopleView.setText(name);
    }
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        PeopleView view = new PeopleView(context);
        view.setBackgroundColor(Color.rgb(236, 236, 236));
        view.setMaskDrawable(mask_drawable, mask_drawable2);
        return view;
    }

    public void setIndexer(ContactsSectionIndexer indexer) {
        mIndexer = indexer;
    }
    
    /**
     * Mask drawables are loaded once in the constructor and passed to every tile newView creates.
     */
    Drawable mask_drawable = null;
    Drawable mask_drawable2 = null;
}
