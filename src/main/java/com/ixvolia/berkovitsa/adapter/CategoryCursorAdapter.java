/*
 * Binds rows of a category list from a cursor. Each row gets a localized name and an icon that
 * switches to a second image while pressed. Both icon images are decoded from blob columns, scaled
 * by screen class and density, then combined into one state drawable. Any exception while binding
 * is logged, and the row keeps whatever had been set by then.
 */
package com.ixvolia.berkovitsa.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.widget.CursorAdapter;
import android.support.v8.util.Utils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvolia.berkovitsa.BerkovitsaApplication;
import com.ixvolia.berkovitsa.R;

public class CategoryCursorAdapter extends CursorAdapter {

    private static final String TAG = CategoryCursorAdapter.class.getSimpleName();

    /**
     * Flags 0 register no content observer and turn off auto-requery, so new data shows only after
     * the cursor is swapped or changed by the caller.
     */
    public CategoryCursorAdapter(Context context, Cursor c) {
        super(context, c, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated with the parent so its layout parameters resolve, but not attached, since the
        // list adds the row itself.
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {
            ImageView imageViewIcon = (ImageView) view.findViewById(R.id.imageViewCategoryItem);
            TextView textViewName = (TextView) view.findViewById(R.id.textViewCategoryItem);

            // Columns are looked up by name on every bind; a missing column gives -1, which the
            // checks below treat as absent.
            int indexIconNormal = cursor.getColumnIndex("CategoryIcon");
            int indexIconPressed = cursor.getColumnIndex("CategoryIconPressed");
            int indexName = cursor.getColumnIndex("CategoryLanguageName");

            // A recycled row is cleared first, so a category without an icon or a name shows
            // neither from the row's previous binding.
            imageViewIcon.setImageDrawable(null);
            textViewName.setText(null);

            // The icon is set only when both columns and both blobs exist.
            if (indexIconNormal >= 0 && indexIconPressed >= 0) {
                byte[] blobIconNormal = cursor.getBlob(indexIconNormal);
                byte[] blobIconPressed = cursor.getBlob(indexIconPressed);

                if (blobIconNormal != null && blobIconPressed != null) {
                    Bitmap bmpIconNormal = BitmapFactory.decodeByteArray(blobIconNormal, 0, blobIconNormal.length);
                    Bitmap bmpIconPressed = BitmapFactory.decodeByteArray(blobIconPressed, 0, blobIconPressed.length);

                    // Extra-large tablets always get 144 by 144 pixels. Otherwise medium density
                    // gets 96, high density gets 144, and any other density keeps the decoded
                    // size.
                    if (Utils.isXLargeTablet(context)) {
                        bmpIconNormal = Bitmap.createScaledBitmap(bmpIconNormal, 144, 144, true);
                        bmpIconPressed = Bitmap.createScaledBitmap(bmpIconPressed, 144, 144, true);
                    } else {
                        switch (BerkovitsaApplication.displayMetrics.densityDpi) {
                            case DisplayMetrics.DENSITY_MEDIUM: {
                                bmpIconNormal = Bitmap.createScaledBitmap(bmpIconNormal, 96, 96, true);
                                bmpIconPressed = Bitmap.createScaledBitmap(bmpIconPressed, 96, 96, true);
                                break;
                            }
                            case DisplayMetrics.DENSITY_HIGH: {
                                bmpIconNormal = Bitmap.createScaledBitmap(bmpIconNormal, 144, 144, true);
                                bmpIconPressed = Bitmap.createScaledBitmap(bmpIconPressed, 144, 144, true);
                                break;
                            }
                        }
                    }

                    // The pressed state must be added before the empty state set, because a
                    // StateListDrawable uses the first entry that matches and the empty set
                    // matches every state.
                    StateListDrawable icon = new StateListDrawable();
                    icon.addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(context.getResources(), bmpIconPressed));
                    icon.addState(new int[] {}, new BitmapDrawable(context.getResources(), bmpIconNormal));
                    imageViewIcon.setImageDrawable(icon);
                }
            }

            if (indexName >= 0) {
                String name = cursor.getString(indexName);
                // A null or empty name leaves the row's text empty.
                if (name != null && name.length() > 0)
                    textViewName.setText(name);
            }
        } catch (Exception e) {
            // The row is left as far as binding got. For example, a null application
            // displayMetrics on a non-tablet screen throws after the fields were cleared, so the
            // row shows neither icon nor name.
            Log.e(TAG, e != null ? e.getMessage() : "Unidentified Error");
        }
    }

}
