/*
 * Binds rows of an item list from a cursor: a thumbnail, a localized name and type, a price shown
 * as up to three money icons, and a rating shown as five star icons. Each field is read by column
 * name, and its view is hidden or given a placeholder when its column is missing. The thumbnail is
 * decoded from a blob and scaled by screen class and density, the same way as in the category
 * list. Any exception is logged, and the row keeps whatever had been set before it.
 */
package com.ixvolia.berkovitsa.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

public class ItemCursorAdapter extends CursorAdapter {

    private static final String TAG = ItemCursorAdapter.class.getSimpleName();

    /**
     * Flags 0 mean no content observer and no auto-requery, so the caller must swap or change the
     * cursor to refresh the list.
     */
    public ItemCursorAdapter(Context context, Cursor c) {
        super(context, c, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated against the parent for its layout parameters and left unattached, for the list
        // to add.
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {
            // Views are looked up on every bind, with no holder caching them.
            ImageView imageViewMainIcon = (ImageView) view.findViewById(R.id.imageViewItem);
            TextView textViewMainName = (TextView) view.findViewById(R.id.textViewItemName);
            TextView textViewMainType = (TextView) view.findViewById(R.id.textViewItemType);
            ImageView imageViewMainMoney1 = (ImageView) view.findViewById(R.id.imageViewMoney1);
            ImageView imageViewMainMoney2 = (ImageView) view.findViewById(R.id.imageViewMoney2);
            ImageView imageViewMainMoney3 = (ImageView) view.findViewById(R.id.imageViewMoney3);
            ImageView imageViewMainStar1 = (ImageView) view.findViewById(R.id.imageViewStar1);
            ImageView imageViewMainStar2 = (ImageView) view.findViewById(R.id.imageViewStar2);
            ImageView imageViewMainStar3 = (ImageView) view.findViewById(R.id.imageViewStar3);
            ImageView imageViewMainStar4 = (ImageView) view.findViewById(R.id.imageViewStar4);
            ImageView imageViewMainStar5 = (ImageView) view.findViewById(R.id.imageViewStar5);

            // A missing column gives -1 from getColumnIndex, and each block below checks for that.
            int indexIconThumb = cursor.getColumnIndex("ItemImageThumbnail");
            int indexName = cursor.getColumnIndex("ItemLanguageName");
            int indexType = cursor.getColumnIndex("ItemLanguageType");
            int indexPrice = cursor.getColumnIndex("ItemPrice");
            int indexRating = cursor.getColumnIndex("ItemRating");

            // A missing column and a null blob both fall back to the empty_photo drawable, which
            // is decoded from resources on each bind.
            if (indexIconThumb >= 0) {
                byte[] blobIconThumb = cursor.getBlob(indexIconThumb);
                if (blobIconThumb != null) {
                    // decodeByteArray returns null when the blob cannot be decoded; on the scaling
                    // paths createScaledBitmap then throws, and the catch below logs it.
                    Bitmap bmpIconThumb = BitmapFactory.decodeByteArray(blobIconThumb, 0, blobIconThumb.length);

                    // Extra-large tablets get 144 by 144 pixels. Otherwise medium density gets 96,
                    // high density gets 144, and other densities keep the decoded size. On
                    // non-tablet screens this reads the application's static displayMetrics, which
                    // throws into the catch below while it is null.
                    if (Utils.isXLargeTablet(context)) {
                        bmpIconThumb = Bitmap.createScaledBitmap(bmpIconThumb, 144, 144, true);
                    } else {
                        switch (BerkovitsaApplication.displayMetrics.densityDpi) {
                            case DisplayMetrics.DENSITY_MEDIUM: {
                                bmpIconThumb = Bitmap.createScaledBitmap(bmpIconThumb, 96, 96, true);
                                break;
                            }
                            case DisplayMetrics.DENSITY_HIGH: {
                                bmpIconThumb = Bitmap.createScaledBitmap(bmpIconThumb, 144, 144, true);
                                break;
                            }
                        }
                    }
                    imageViewMainIcon.setImageBitmap(bmpIconThumb);
                } else {
                    imageViewMainIcon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.empty_photo));
                }
            } else {
                imageViewMainIcon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.empty_photo));
            }

            // A missing column hides the view with INVISIBLE, so it still takes its space in the
            // layout. A present column shows the view even when the value is null.
            if (indexName >= 0) {
                String itemLanguageName = cursor.getString(indexName);

                textViewMainName.setVisibility(View.VISIBLE);
                textViewMainName.setText(itemLanguageName);
            } else {
                textViewMainName.setVisibility(View.INVISIBLE);
            }

            // Same rule as the name: INVISIBLE when the column is missing, visible otherwise.
            if (indexType >= 0) {
                String itemLanguageType = cursor.getString(indexType);

                textViewMainType.setVisibility(View.VISIBLE);
                textViewMainType.setText(itemLanguageType);
            } else {
                textViewMainType.setVisibility(View.INVISIBLE);
            }

            // The price is read as an integer level. A level of 0 hides all three icons, and 1 to
            // 3 mark that many icons as on, from the left; for example, 2 gives on, on, off.
            if (indexPrice >= 0) {
                float itemPrice = cursor.getInt(indexPrice);

                if (itemPrice == 0) {
                    imageViewMainMoney1.setVisibility(View.INVISIBLE);
                    imageViewMainMoney2.setVisibility(View.INVISIBLE);
                    imageViewMainMoney3.setVisibility(View.INVISIBLE);
                } else {
                    // All three icons are made visible first, so a row whose previous item had
                    // price 0 shows them again.
                    imageViewMainMoney1.setVisibility(View.VISIBLE);
                    imageViewMainMoney2.setVisibility(View.VISIBLE);
                    imageViewMainMoney3.setVisibility(View.VISIBLE);

                    // A level above 3 or below 0 makes the icons visible but sets no image, so
                    // they keep the layout's images or those of the row's previous item.
                    if (itemPrice == 1) {
                        imageViewMainMoney1.setImageResource(R.drawable.ic_money_on);
                        imageViewMainMoney2.setImageResource(R.drawable.ic_money);
                        imageViewMainMoney3.setImageResource(R.drawable.ic_money);
                    } else if (itemPrice == 2) {
                        imageViewMainMoney1.setImageResource(R.drawable.ic_money_on);
                        imageViewMainMoney2.setImageResource(R.drawable.ic_money_on);
                        imageViewMainMoney3.setImageResource(R.drawable.ic_money);
                    } else if (itemPrice == 3) {
                        imageViewMainMoney1.setImageResource(R.drawable.ic_money_on);
                        imageViewMainMoney2.setImageResource(R.drawable.ic_money_on);
                        imageViewMainMoney3.setImageResource(R.drawable.ic_money_on);
                    }
                }
            } else {
                imageViewMainMoney1.setVisibility(View.INVISIBLE);
                imageViewMainMoney2.setVisibility(View.INVISIBLE);
                imageViewMainMoney3.setVisibility(View.INVISIBLE);
            }

            if (indexRating >= 0) {
                // The rating counts half stars: rating / 2 full stars, plus a half star when the
                // rating is odd. For example, 7 gives three full stars and a half fourth star, and
                // 10 gives five full stars.
                float itemRating = cursor.getInt(indexRating);

                // A rating of 0 hides all five stars rather than showing five empty ones.
                if (itemRating == 0) {
                    imageViewMainStar1.setVisibility(View.INVISIBLE);
                    imageViewMainStar2.setVisibility(View.INVISIBLE);
                    imageViewMainStar3.setVisibility(View.INVISIBLE);
                    imageViewMainStar4.setVisibility(View.INVISIBLE);
                    imageViewMainStar5.setVisibility(View.INVISIBLE);
                } else {
                    // Every star is shown before a case picks its image, so a row whose previous
                    // item had rating 0 becomes visible again.
                    imageViewMainStar1.setVisibility(View.VISIBLE);
                    imageViewMainStar2.setVisibility(View.VISIBLE);
                    imageViewMainStar3.setVisibility(View.VISIBLE);
                    imageViewMainStar4.setVisibility(View.VISIBLE);
                    imageViewMainStar5.setVisibility(View.VISIBLE);

                    // Ratings outside 1 to 10 leave the stars visible with no image set, so they
                    // keep the images from the layout or from the row's previous item.
                    if (itemRating == 1) {
                        imageViewMainStar1.setImageResource(R.drawable.ic_star_half);
                        imageViewMainStar2.setImageResource(R.drawable.ic_star);
                        imageViewMainStar3.setImageResource(R.drawable.ic_star);
                        imageViewMainStar4.setImageResource(R.drawable.ic_star);
                        imageViewMainStar5.setImageResource(R.drawable.ic_star);
                    } else if (itemRating == 2) {
                        imageViewMainStar1.setImageResource(R.drawable.ic_star_on);
                        imageViewMainStar2.setImageResource(R.drawable.ic_star);
                        imageViewMainStar3.setImageResource(R.drawable.ic_star);
                        imageViewMainStar4.setImageResource(R.drawable.ic_star);
                        imageViewMainStar5.setImageResource(R.drawable.ic_star);
                    } else if (itemRating == 3) {
                        imageViewMainStar1.setImageResource(R.drawable.ic_star_on);
                        imageViewMainStar2.setImageResource(R.drawable.ic_star_half);
                        imageViewMainStar3.setImageResource(R.drawable.ic_star);
                        imageViewMainStar4.setImageResource(R.drawable.ic_star);
                        imageViewMainStar5.setImageResource(R.drawable.ic_star);
                    } else if (itemRating == 4) {
                        imageViewMainStar1.setImageResource(R.drawable.ic_star_on);
                        imageViewMainStar2.setImageResource(R.drawable.ic_star_on);
                        imageViewMainStar3.setImageResource(R.drawable.ic_star);
                        imageViewMainStar4.setImageResource(R.drawable.ic_star);
                        imageViewMainStar5.setImageResource(R.drawable.ic_star);
                    } else if (itemRating == 5) {
                        imageViewMainStar1.setImageResource(R.drawable.ic_star_on);
                        imageViewMainStar2.setImageResource(R.drawable.ic_star_on);
                        imageViewMainStar3.setImageResource(R.drawable.ic_star_half);
                        imageViewMainStar4.setImageResource(R.drawable.ic_star);
                        imageViewMainStar5.setImageResource(R.drawable.ic_star);
                    } else if (itemRating == 6) {
                        imageViewMainStar1.setImageResource(R.drawable.ic_star_on);
                        imageViewMainStar2.setImageResource(R.drawable.ic_star_on);
                        imageViewMainStar3.setImageResource(R.drawable.ic_star_on);
                        imageViewMainStar4.setImageResource(R.drawable.ic_star);
                        imageViewMainStar5.setImageResource(R.drawable.ic_star);
                    } else if (itemRating == 7) {
                        imageViewMainStar1.setImageResource(R.drawable.ic_star_on);
                        imageViewMainStar2.setImageResource(R.drawable.ic_star_on);
                        imageViewMainStar3.setImageResource(R.drawable.ic_star_on);
                        imageViewMainStar4.setImageResource(R.drawable.ic_star_half);
                        imageViewMainStar5.setImageResource(R.drawable.ic_star);
                    } else if (itemRating == 8) {
                        // 8 is even, so 8 / 2 gives four full stars and no half star.
                        imageViewMainStar1.setImageResource(R.drawable.ic_star_on);
                        imageViewMainStar2.setImageResource(R.drawable.ic_star_on);
                        imageViewMainStar3.setImageResource(R.drawable.ic_star_on);
                        imageViewMainStar4.setImageResource(R.drawable.ic_star_on);
                        imageViewMainStar5.setImageResource(R.drawable.ic_star);
                    } else if (itemRating == 9) {
                        imageViewMainStar1.setImageResource(R.drawable.ic_star_on);
                        imageViewMainStar2.setImageResource(R.drawable.ic_star_on);
                        imageViewMainStar3.setImageResource(R.drawable.ic_star_on);
                        imageViewMainStar4.setImageResource(R.drawable.ic_star_on);
                        imageViewMainStar5.setImageResource(R.drawable.ic_star_half);
                    } else if (itemRating == 10) {
                        // 10 is the top of the scale: all five stars are on.
                        imageViewMainStar1.setImageResource(R.drawable.ic_star_on);
                        imageViewMainStar2.setImageResource(R.drawable.ic_star_on);
                        imageViewMainStar3.setImageResource(R.drawable.ic_star_on);
                        imageViewMainStar4.setImageResource(R.drawable.ic_star_on);
                        imageViewMainStar5.setImageResource(R.drawable.ic_star_on);
                    }
                }
            } else {
                // No rating column hides every star, the same as a rating of 0.
                imageViewMainStar1.setVisibility(View.INVISIBLE);
                imageViewMainStar2.setVisibility(View.INVISIBLE);
                imageViewMainStar3.setVisibility(View.INVISIBLE);
                imageViewMainStar4.setVisibility(View.INVISIBLE);
                imageViewMainStar5.setVisibility(View.INVISIBLE);
            }

        } catch (Exception e) {
            // Whatever was set before the exception stays on the row; the rest keeps its previous
            // state.
            Log.e(TAG, e != null ? e.getMessage() : "Unidentified Error");
        }
    }

}
