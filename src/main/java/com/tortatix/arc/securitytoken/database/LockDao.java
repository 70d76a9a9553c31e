package com.tortatix.arc.securitytoken.database;

import android.content.Context;

import com.tortatix.arc.securitytoken.bean.BackgroundImage;

import java.util.List;

public class LockDao extends BaseDao<BackgroundImage> {

    public LockDao(Context context) {
        super(context,BackgroundImage.class);
    }

    /**
     * Returns the first row, in queryAll order, whose isInTimeRange() is true. Returns null when
     * none matches.
     */
    public BackgroundImage findActive(){

        List<BackgroundImage> resv = queryAll();

        for (BackgroundImage r : resv) {
            if(r.isInTimeRange())
                return r;
        }

        return null;
    }

    public void removeExpired(){

        List<BackgroundImage> resv = queryAll();

        // Iterates a fetched list, so removing rows inside the loop does not disturb it.
        for (BackgroundImage r : resv) {
            if(r.hasEnded())
                remove(r);
        }
    }
}
