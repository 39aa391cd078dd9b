/*
 * Binds each abstract in a cursor to a list row that shows its name and a bookmark star. getView
 * moves the shared cursor to the row's position and reads column 1 as the name and column 2 as the
 * id. setUpButtons picks the star image from the bookmark state in UserDatabase, and tapping the
 * star toggles that state and redraws the star.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.showcase12.R;

public class AbstractAdapter extends SimpleCursorAdapter {

    LayoutInflater mLayoutInflater;
    /**
     * Static, so every instance of this adapter uses the context of whichever instance was built
     * last.
     */
    static Context ctx;
    Cursor c;

    public AbstractAdapter(Context context, int layout, Cursor c,
            String[] from, int[] to) {
        super(context, layout, c, from, to);
        ctx = context;
        mLayoutInflater = LayoutInflater.from(ctx);
        this.c = c;
    }

    /**
     * Reads the stored bookmark state on every call, so it must run again after any toggle to keep
     * the star current.
     */
    public void setUpButtons(ImageView button, String abstractId) {
        Drawable d;
        if (UserDatabase.isAbstractBookmarked(ctx, abstractId)) {
            d = ctx.getResources().getDrawable(R.drawable.favorite_selected);
            button.setImageDrawable(d);
        } else {
            d = ctx.getResources().getDrawable(R.drawable.favorite);
            button.setImageDrawable(d);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ImageView button;
        
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.abstract_list_row,
                    null);
        }
        final String abstractId;
        final String name;
        // Reads the cursor directly instead of through the from/to columns, so the cursor must
        // hold the name in column 1 and the id in column 2.
        c.moveToPosition(position);
        abstractId = c.getString(2);
        name = c.getString(1);
        TextView abstractName = (TextView) convertView.findViewById(R.id.title);
        button = (ImageView) convertView.findViewById(R.id.bookmark);
        abstractName.setText(name);
        setUpButtons(button, abstractId);
        // A new listener is set on every call, so a recycled row never toggles the abstract it
        // showed before; it captures this row's final id and name.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                UserDatabase.toggleAbstractBookmark(ctx, name, abstractId);
                setUpButtons(button, abstractId);
            }
        });
        return convertView;
    }

}
