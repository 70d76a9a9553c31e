/*
 * Adds two queries over stored background images to BaseDao. One returns the first row whose
 * isInTimeRange() holds; the other deletes rows whose hasEnded() holds.
 */
package com.tortatix.arc.securitytoken.database;

import android.content.Context;

import com.tortatix.arc.securitytoken.bean.BackgroundImage;

import java.util.List;

public class BackgroundImageDao extends BaseDao<BackgroundImage> {

    public BackgroundImageDao(Context context) {
        super(context,BackgroundImage.class);
    }

    /**
     * Returns the first row, in queryAll order, whose isInTimeRange() is true. Returns null when
     * none matches.
     */
    public BackgroundImage findActive(){

        // Loads the whole table, so when several rows are in range, queryAll's order decides which
        // one wins.
        List<BackgroundImage> images = queryAll();

        for (BackgroundImage image : images) {
            if(image.isInTimeRange())
                return image;
        }

        return null;
    }

    /**
     * One remove call per ended row; nothing is deleted when no row has ended.
     */
    public void removeExpired(){

        List<BackgroundImage> images = queryAll();

        // Iterates a fetched list, so removing rows inside the loop does not disturb it.
        for (BackgroundImage image : images) {
            if(image.hasEnded())
                remove(image);
        }
    }
}
