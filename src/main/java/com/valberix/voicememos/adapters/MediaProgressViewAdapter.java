/*
 * Links a playback seek bar, a button that adds marks and a host listener. The host context must
 * implement OnNavigationLineChangeListener, or the constructor throws ClassCastException. When the
 * seek bar reports a new sticker line, the mark is added to the kept list, the list is re-sorted,
 * the host is told, and the button moves to the next color. setPlayerMarkList delays setting the
 * bar's maximum and marks until the next layout pass. The button and the bar share the bar's color
 * chooser, so the two keep one color order.
 */
package com.valberix.voicememos.adapters;

import android.content.Context;
import android.view.ViewTreeObserver;
import android.widget.Button;

import com.valberix.voicememos.database.model.PlayerMark;
import com.valberix.voicememos.view.ColorChooser;
import com.valberix.voicememos.view.NavButton;
import com.valberix.voicememos.view.PlayProgressSeekBar;
import com.valberix.voicememos.view.ScrollSquareView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MediaProgressViewAdapter {
    private Context context;

    private int mDuration;

    private PlayProgressSeekBar mSbPlayProgress;
    private OnNavigationLineChangeListener onNavigationLineChangeListener;

    private ColorChooser colorChooser;

    private Button mSetPlayerNoteButton;

    private List<PlayerMark> mPlayerMarkList;

    public MediaProgressViewAdapter(Context context, Button setPlayerNoteButton, PlayProgressSeekBar seekBar, ScrollSquareView waveformView, int duration) {
        mPlayerMarkList = new ArrayList<PlayerMark>();

        this.context = context;
        try {
            // The failed cast is rethrown with a message that names the offending context.
            onNavigationLineChangeListener = (OnNavigationLineChangeListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnNavigationLineChangeListener");
        }

        mDuration = duration;

        mSbPlayProgress = seekBar;
        mSetPlayerNoteButton = setPlayerNoteButton;

        // The seek bar's own chooser is reused, so the color shown on the button follows the same
        // sequence the bar uses.
        colorChooser = mSbPlayProgress.getColorChooser();

        NavButton.setBackgroundColor(mSetPlayerNoteButton, colorChooser.getNextColor(true));

        mSbPlayProgress.addStickerLineListener(new PlayProgressSeekBar.OnStickerLineListener() {
            @Override
            public void stickerLineAdded(PlayerMark playerMark) {
                addNewNavigationLine(playerMark);
            }
        });
    }

    public void setPlayerMarkList(List<PlayerMark> playerMarkList) {
        // Only the reference is stored, so later adds and clears also change the caller's list.
        mPlayerMarkList = playerMarkList;

        // Applied on the next global layout rather than at once; the listener removes itself, so
        // later layouts do not apply the list again.
        mSbPlayProgress.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mSbPlayProgress.setMax(mDuration);
                mSbPlayProgress.setPlayerMarks(mPlayerMarkList);
                mSbPlayProgress.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                NavButton.setBackgroundColor(mSetPlayerNoteButton, colorChooser.getNextColor(true));
            }
        });
    }

    private void addNewNavigationLine(PlayerMark playerMark) {
        mPlayerMarkList.add(playerMark);
        // Sorting relies on PlayerMark's natural ordering, and the list is re-sorted after each
        // single add.
        Collections.sort(mPlayerMarkList);

        onNavigationLineChangeListener.addNewPlayerMark(playerMark);

        NavButton.setBackgroundColor(mSetPlayerNoteButton, colorChooser.getNextColor(true));
    }

    public void cleanLines() {
        // Empties the shared list and removes the marks drawn on the bar.
        mPlayerMarkList.clear();
        mSbPlayProgress.cleanPlayerMarks();
    }

    public interface OnNavigationLineChangeListener {
        public void addNewPlayerMark(PlayerMark playerMark);
    }
}
