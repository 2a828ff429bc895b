/*
 * Drives five navigation buttons (start, finish, previous, current, next) over a list of
 * PlayerMark items. Each enabled button takes the color of the mark it points at, and disabled
 * buttons are painted gray. Callers hand over the marks with setNavigationLines, then report the
 * playback position through updateCurrentIndex, given either a time or a mark. That sets
 * currentIndex, derives the previous and next indices from it, and repaints every button through
 * updateButtonBackgrounds. A click passes the mark its button points at, or null, to the listener,
 * so the index fields are the state shared between repainting and click handling.
 */
package com.valberix.voicememos.adapters;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.valberix.voicememos.R;
import com.valberix.voicememos.database.model.PlayerMark;
import com.valberix.voicememos.view.NavButton;

import java.util.List;

public class RecordNavigationButtonsAdapter {
    private final Context context;
    private final View parentView;
    private Button startButton, finishButton, currentButton, nextButton, prevButton;

    private List<PlayerMark> navigationLines;
    /**
     * A value of -1 means there is no such mark: no current position, no previous mark, or (for
     * lastIndex) an empty list; currentNextIndex starts at 0 so that before any position is known,
     * next points at the first mark.
     */
    private int currentPrevIndex = -1, currentNextIndex = 0, currentIndex = -1, lastIndex = -1;
    private int disableColor = 0xFFCCCCCC;
    /**
     * Compared against mark times only when the list holds exactly one mark, to decide whether
     * that mark lights the start or the finish button.
     */
    private int max = 0;
    private OnRecordNavigationButtonClickListener onButtonClickListener;

    /**
     * parentView must contain the five button ids looked up below; the listener receives every
     * enabled click.
     */
    public RecordNavigationButtonsAdapter(Context context, View parentView, int max, OnRecordNavigationButtonClickListener onButtonClickListener) {
        this.context = context;
        this.parentView = parentView;
        this.onButtonClickListener = onButtonClickListener;
        this.max = max;

        startButton = (Button) parentView.findViewById(R.id.startButton);
        finishButton = (Button) parentView.findViewById(R.id.finishButton);
        currentButton = (Button) parentView.findViewById(R.id.currentButton);
        prevButton = (Button) parentView.findViewById(R.id.prevButton);
        nextButton = (Button) parentView.findViewById(R.id.nextButton);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (startButton.isEnabled()) {
                    // Start always targets the first mark; the lastIndex check makes it null when
                    // the list is empty.
                    PlayerMark mark = lastIndex >= 0 && navigationLines.size() > lastIndex ? navigationLines.get(0) : null;
                    onButtonClickListener.onStartClick(mark);
                }
            }
        });

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (finishButton.isEnabled()) {
                    PlayerMark mark = lastIndex >= 0 && navigationLines.size() > lastIndex? navigationLines.get(lastIndex) : null;
                    onButtonClickListener.onLastClick(mark);
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nextButton.isEnabled()) {
                    // Uses the index derived by updateByCurrentIndex, which is 0 before any
                    // position is known.
                    PlayerMark mark = lastIndex >= 0 && currentNextIndex >= 0 ? navigationLines.get(currentNextIndex) : null;
                    onButtonClickListener.onNextClick(mark);
                }
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prevButton.isEnabled()) {
                    PlayerMark mark = lastIndex >= 0 && currentPrevIndex >= 0 ? navigationLines.get(currentPrevIndex) : null;
                    onButtonClickListener.onPrevClick(mark);
                }
            }
        });

        currentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentButton.isEnabled()) {
                    PlayerMark mark = currentIndex >= 0 && navigationLines.size() > currentIndex ? navigationLines.get(currentIndex) : null;
                    onButtonClickListener.onCurrentClick(mark);
                }
            }
        });
    }

    public void setNavigationLines(List<PlayerMark> navigationLines) {
        this.navigationLines = navigationLines;
        // Indices found in an earlier list don't apply to this one.
        currentNextIndex = 0;
        currentIndex = -1;
        currentPrevIndex = -1;
        updateButtonBackgrounds();
    }

    public void clean() {
        updateButtonBackgrounds();
    }

    /**
     * Three cases: a null or empty list resets every index and disables all five buttons; a single
     * mark sets lastIndex 0, lights only start or finish, and disables previous and next; two or
     * more marks light both ends and derive previous and next from the stored indices.
     */
    public void updateButtonBackgrounds() {
        if (navigationLines != null && navigationLines.size() > 0) {
            if (navigationLines.size() == 1) {
                lastIndex = 0;
                updateFirstAndLastButtons();
                updateCurrentButton();
                disableButton(nextButton);
                disableButton(prevButton);
            } else if (navigationLines.size() > 0){
                lastIndex = navigationLines.size() - 1;
                updateFirstAndLastButtons();
                updateCurrentButton();
                updatePrevAndNextButtons();
            }
        } else {
            currentNextIndex = 0;
            currentIndex = -1;
            currentPrevIndex = -1;
            lastIndex = -1;

            disableButton(startButton);
            disableButton(finishButton);
            disableButton(nextButton);
            disableButton(prevButton);
            disableButton(currentButton);
        }
    }

    private void updateFirstAndLastButtons() {
        if (navigationLines != null && navigationLines.size() == 1) {
            PlayerMark mark = navigationLines.get(0);
            // Example: with max 60000 the threshold is 30010, so a mark at 20000 lights start and
            // a mark at 45000 lights finish.
            if (mark.getMilliseconds() <= max / 2 + 10) {
                startButton.setEnabled(true);
                NavButton.setBackgroundColor(startButton, mark.getColor());
                disableButton(finishButton);
            } else {
                finishButton.setEnabled(true);
                NavButton.setBackgroundColor(finishButton, mark.getColor());
                disableButton(startButton);
            }
        } else if (navigationLines != null && navigationLines.size() > 0) {
            // get the first one in the list
            PlayerMark mark = navigationLines.get(0);
            // get the last one in the list
            PlayerMark finishMark = navigationLines.get(lastIndex);

            NavButton.setBackgroundColor(startButton, mark.getColor());
            NavButton.setBackgroundColor(finishButton, finishMark.getColor());

            startButton.setEnabled(true);
            finishButton.setEnabled(true);
        }
    }

    private void updateCurrentButton() {
        // currentIndex must lie inside the current list; setNavigationLines resets it to -1 for
        // that reason.
        if (currentIndex >= 0) {
            PlayerMark mark = navigationLines.get(currentIndex);
            currentButton.setEnabled(true);
            NavButton.setBackgroundColor(currentButton, mark.getColor());
        } else {
            disableButton(currentButton);
        }
    }

    private void updatePrevAndNextButtons() {
        // Before any position is reported this is 0, so next is enabled and shows the first mark's
        // color.
        if (currentNextIndex >= 0) {
            PlayerMark mark = navigationLines.get(currentNextIndex);
            NavButton.setBackgroundColor(nextButton, mark.getColor());
            nextButton.setEnabled(true);
        } else {
            disableButton(nextButton);
        }

        if (currentPrevIndex >= 0) {
            PlayerMark mark = navigationLines.get(currentPrevIndex);
            NavButton.setBackgroundColor(prevButton, mark.getColor());
            prevButton.setEnabled(true);
        } else {
            disableButton(prevButton);
        }
    }

    /**
     * Disabling as well as graying matters: every click handler checks isEnabled first, so a gray
     * button sends no callback.
     */
    private void disableButton(Button button) {
        NavButton.setBackgroundColor(button, disableColor);
        button.setEnabled(false);
    }

    /**
     * setNavigationLines must have been called first; with an empty list nothing changes.
     */
    public void updateCurrentIndex(long millis) {
        if (navigationLines.size() > 0) {
            currentIndex = searchForCurrentIndex(millis);
            updateByCurrentIndex();
        }
    }

    /* update buttons by current PlayerMark */
    public void updateCurrentIndex(PlayerMark mark) {
        if (navigationLines.size() > 0) {
            // Matches with equals; a mark not in the list gives -1, which leaves previous disabled
            // and points next at the first mark.
            currentIndex = navigationLines.indexOf(mark);
            updateByCurrentIndex();
        }
    }

    /**
     * Example with five marks: currentIndex 2 gives previous 1 and next 3; currentIndex 4 gives
     * next -1; currentIndex -1 gives previous -1 and next 0.
     */
    private void updateByCurrentIndex() {
        /* previous navigation line */
        if (currentIndex > 0) {
            currentPrevIndex = currentIndex - 1;
        } else {
            currentPrevIndex = -1;
        }
        /* next navigation line */
        if (currentIndex < navigationLines.size() - 1) {
            currentNextIndex = currentIndex + 1;
        } else {
            currentNextIndex = -1;
        }

        updateButtonBackgrounds();
    }
    /**
     * @param millis current time in milliseconds
     * @return index of the last element whose time is less than the current one, or -1 if there is none
    */
    private int searchForCurrentIndex(long millis) {
        /* go backward to find the last mark before the given time */
        for (int i = lastIndex; i >= 0; i--) {
            PlayerMark mark = navigationLines.get(i);
            // The comparison is strict. Example: with marks at 1000, 5000 and 9000, a time of 5000
            // gives 0, 5001 gives 1, and 500 gives -1.
            if (mark.getMilliseconds() < millis) {
                return i;
            }
        }

        return -1;
    }

    /**
     * The current button keeps its state; activateButtons repaints all five from the stored
     * indices.
     */
    public void disableButtons() {
        disableButton(startButton);
        disableButton(prevButton);
        disableButton(nextButton);
        disableButton(finishButton);
    }

    public void activateButtons() {
        updateButtonBackgrounds();
    }

    /**
     * Each callback may receive null when its button has no mark to point at.
     */
    public interface OnRecordNavigationButtonClickListener {
        void onStartClick(PlayerMark mark);
        void onLastClick(PlayerMark mark);
        void onNextClick(PlayerMark mark);
        void onPrevClick(PlayerMark mark);
        void onCurrentClick(PlayerMark mark);
    }
}
