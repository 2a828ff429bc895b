/*
 * Saves player marks on background threads through the shared database helper, with one lazily
 * created instance reachable from getInstance.
 */
package com.valberix.voicememos.database.managers;

import android.content.Context;
import android.util.Log;

import com.valberix.voicememos.database.HelperFactory;
import com.valberix.voicememos.database.model.PlayerMark;

import java.sql.SQLException;
import java.util.Date;

public class PlayerMarkManager {

    public static String TAG = "PlayerMarkManager";

    private static PlayerMarkManager playerMarkManager;
    private Context context;

    /**
     * The first call's context is kept; later calls return that same instance whatever context
     * they pass.
     */
    public static PlayerMarkManager getInstance(Context context) {
        if (playerMarkManager == null) {
            playerMarkManager = new PlayerMarkManager(context);
        }
        return playerMarkManager;
    }

    public PlayerMarkManager(Context context) {
        this.context = context;
    }

    /**
     * Returns at once, because the mark is stamped and written on a new thread, so the mark may
     * not be stored yet when this returns. Created and updated times share one Date object, and a
     * database error is only logged.
     */
    public void createPlayerMark(final PlayerMark playerMark) {


        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    playerMark.setCreatedAt(new Date());
                    playerMark.setUpdatedAt(playerMark.getCreatedAt());
                    HelperFactory.getDatabaseHelper().addEntity(PlayerMark.class, playerMark);
                } catch (SQLException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }).start();
    }
}
