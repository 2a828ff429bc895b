/*
 * Contract for views that receive player marks, plus a one-second constant in milliseconds.
 */
package com.valberix.voicememos.view;

import com.valberix.voicememos.database.model.PlayerMark;

public interface RecordNavigationView {

    void addPlayerMark(final PlayerMark playerMark);

    int ONE_SECOND = 1000;
}
