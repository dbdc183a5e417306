/*
 * Renders a non-negative rating as one bitmap holding a row of five stars, each empty, half or
 * full, at two rating points per star. The three star images and the star size are static. The
 * first constructor loads them from resources, and every later instance shares them.
 */
package com.valtevo.me.client_modules.android.social_location.ils.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;

public class StarBitmapRenderer {

    private static int starWidth, starHeight;
    private static Bitmap emptyStar, halfStar, fullStar;

    public StarBitmapRenderer(Context ctx) {
        // Only the first construction loads the images; until then starWidth and starHeight are
        // zero.
        if (emptyStar == null) {
            emptyStar = ((BitmapDrawable)ctx.getApplicationContext().getResources().getDrawable(
                    ResourceTranslator.getDrawableId("aq_ratingstar_empty"))).getBitmap();
            halfStar = ((BitmapDrawable)ctx.getApplicationContext().getResources().getDrawable(
                    ResourceTranslator.getDrawableId("aq_ratingstar_half"))).getBitmap();
            fullStar = ((BitmapDrawable)ctx.getApplicationContext().getResources().getDrawable(
                    ResourceTranslator.getDrawableId("aq_ratingstar_full"))).getBitmap();

            starWidth = fullStar.getWidth();
            starHeight = fullStar.getHeight();
        }

    }

    public Bitmap getRatingStarsBitmap(int rating) {
        // The bitmap is five full-star widths wide, and each star is drawn at a multiple of that
        // width.
        Bitmap result = Bitmap.createBitmap(starWidth * 5, starHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        // Negative ratings, such as the -1 that means no rating, give null.
        if (rating < 0) {
            result = null;
        } else {
            // For a rating of 7, stars 0 to 2 are full (2, 4 and 6 are at most 7), star 3 is half
            // (7 ≤ 7) and star 4 is empty. Ratings of 10 or more fill all five.
            for (int i = 0; i < 5; i++) {
                //two rating points per star: a full star once the rating reaches 2 * (i + 1)
                if ((i + 1) * 2 <= rating) {
                    canvas.drawBitmap(fullStar, starWidth * i, 0, null);
                }
                //a half star once the rating reaches 2 * i + 1
                else if (i * 2 + 1 <= rating) {
                    canvas.drawBitmap(halfStar, starWidth * i, 0, null);
                }
                //otherwise an empty star
                else {
                    canvas.drawBitmap(emptyStar, starWidth * i, 0, null);
                }
            }
        }
        return result;
    }
}
