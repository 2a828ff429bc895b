/*
 * Turns horizontal drags on list rows into swipes that switch a row's delete button, and animates
 * the list closing up after a row is removed. onTouch follows one pressed row at a time: a move
 * past the system touch slop starts a swipe, the row follows the finger and fades, and on release
 * it slides out or back before animateSwipe resets it and tells the adapter about the swipe. Each
 * row's RemovalViewHolder tag decides the allowed direction: rows not in remove state swipe left,
 * rows in remove state swipe right. animateRemoval records each visible row's top by item id,
 * removes the item, then slides rows from their old tops to their new ones. The ListView stays
 * disabled while each animation runs.
 */
package com.valberix.voicememos.listeners;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.ListView;

import com.valberix.voicememos.adapters.RemovalSwipeAdapter;
import com.valberix.voicememos.view.RemovalViewHolder;

import java.util.HashMap;

public class RemovalSwipeAnimationTouchListener implements View.OnTouchListener {

    /**
     * -1 means not read yet; the real slop needs a Context, so it is filled on the first touch.
     */
    private int mSwipeSlop = -1;
    /**
     * X of the finger at ACTION_DOWN, in the row's untranslated coordinates; every later delta is
     * measured from it.
     */
    float mDownX;
    private Context mContext;
    /**
     * Set on each move and read on release, so the last move decides whether the release animates
     * the row.
     */
    private boolean doSwipe = false;
    /**
     * Direction of the last move; animateSwipe reads it after the animation ends to choose true or
     * false for the delete button.
     */
    private Direction direction;

    ListView mListView;
    RemovalSwipeAdapter mAdapter;

    /**
     * Blocks a second ACTION_DOWN while a row is held, and on release tells a plain tap apart from
     * no gesture.
     */
    boolean mItemPressed = false;
    /**
     * Goes true once the drag passes the slop and back to false when the swipe ends, is cancelled,
     * or turns out to be in the wrong direction.
     */
    boolean mSwiping = false;

    /**
     * Maps each visible item id to its top in pixels before a removal, so rows can be slid from
     * their old places after the relayout.
     */
    HashMap<Long, Integer> mItemIdTopMap = new HashMap<Long, Integer>();

    /**
     * Milliseconds for a swipe that starts from the row's resting place; a row already partly
     * moved gets a shorter share of it.
     */
    static final int SWIPE_DURATION = 250;
    static final int MOVE_DURATION = 150;

    public RemovalSwipeAnimationTouchListener(Context context, ListView listView, RemovalSwipeAdapter adapter) {
        mContext = context;
        mListView = listView;
        mAdapter = adapter;
    }

    @Override
    public boolean onTouch(final View v, MotionEvent event) {

        // ViewConfiguration scales the slop for screen density.
        if (mSwipeSlop < 0) {
            mSwipeSlop = ViewConfiguration.get(mContext).
                    getScaledTouchSlop();
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (mItemPressed) {
                    // Multi-item swipes not handled
                    return false;
                }
                mItemPressed = true;
                mDownX = event.getX();
                break;
            }
            // A cancelled gesture puts the row back at full opacity and position with no animation
            // and clears both gesture flags.
            case MotionEvent.ACTION_CANCEL: {
                v.setAlpha(1);
                v.setTranslationX(0);
                mItemPressed = false;
                mSwiping = false;
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (mSwiping) {
                    // getX is relative to the row, which moves by its translation, so adding the
                    // translation gives a position comparable with mDownX.
                    float x = event.getX() + v.getTranslationX();
                    float deltaX = x - mDownX;
                    float deltaXAbs = Math.abs(deltaX);
                    float fractionCovered;
                    float endX;
                    float endAlpha;
                    boolean remove = false;
                    // getWidth() / 4 is integer division. For a 400 px row the threshold is 100
                    // px: a 150 px swipe covers 0.375, ends at ±400 and lasts (1 - 0.375) × 250 =
                    // 156 ms. A 60 px swipe covers 1 - 0.15 = 0.85 and springs back in 37 ms.
                    if (deltaXAbs > v.getWidth() / 4) {
                        // Greater than a quarter of the width - animate it out
                        fractionCovered = deltaXAbs / v.getWidth();
                        endX = deltaX < 0 ? -v.getWidth() : v.getWidth();
                        endAlpha = 0;
                        remove = true;
                    } else {
                        // Not far enough - animate it back
                        fractionCovered = 1 - (deltaXAbs / v.getWidth());
                        endX = 0;
                        endAlpha = 1;
                    }

                    // Only a swipe in the allowed direction animates; otherwise the row goes back to
                    // its place and the swipe ends here, so the next tap reaches the item click.
                    mSwiping = doSwipe;
                    if (!doSwipe) {
                        v.setAlpha(1);
                        v.setTranslationX(0);
                    } else {
                        // Animate position and alpha of swiped item
                        long duration = (int) ((1 - fractionCovered) * SWIPE_DURATION);
                        // Keeps the list from taking new touches mid-animation; animateSwipe
                        // enables it again when the animation ends.
                        mListView.setEnabled(false);
                        // withEndAction exists only from Jelly Bean, so older versions use an
                        // animator listener for the same end step.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            final boolean finalRemove = remove;
                            v.animate().setDuration(duration).
                                    alpha(endAlpha).translationX(endX).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    animateSwipe(v, finalRemove);
                                }
                            });
                        } else {
                            final boolean finalRemove = remove;
                            v.animate().setDuration(duration).
                                    alpha(endAlpha).translationX(endX).withEndAction(new Runnable() {
                                public void run() {
                                    animateSwipe(v, finalRemove);
                                }
                            });
                        }
                    }
                } else if (mItemPressed) {
                    // Test for item click
                    int position = mListView.getPositionForView(v);
                    mListView.performItemClick(v, position, mListView.getItemIdAtPosition(position));
                }
                mItemPressed = false;

                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float x = event.getX() + v.getTranslationX();
                float deltaX = x - mDownX;
                float deltaXAbs = Math.abs(deltaX);
                if (!mSwiping) {
                    // Until the drag passes the slop it might still be a vertical scroll; once
                    // past, the list is asked not to intercept, so it will not scroll away from
                    // the swipe.
                    if (deltaXAbs > mSwipeSlop) {
                        mSwiping = true;
                        mListView.requestDisallowInterceptTouchEvent(true);
                    }
                }

                // A delta of exactly 0 counts as RIGHT.
                if (deltaX < 0) {
                    direction = Direction.LEFT;
                } else {
                    direction = Direction.RIGHT;
                }

                // Every row handled by this listener must carry a RemovalViewHolder as its tag, or
                // the cast fails.
                RemovalViewHolder holder = (RemovalViewHolder) v.getTag();
                // && binds tighter than ||, so this is true for a right swipe on a row in remove
                // state or a left swipe on a row that is not.
                doSwipe = holder.isRemoveState() && Direction.RIGHT.equals(direction) ||
                        !holder.isRemoveState() && Direction.LEFT.equals(direction);


                if (mSwiping && doSwipe) {
                    // The row follows the finger and fades with distance: on a 400 px row, a 100
                    // px drag gives alpha 0.75.
                    v.setTranslationX((x - mDownX));
                    v.setAlpha(1 - deltaXAbs / v.getWidth());
                }
                break;
            }
            default: {
                // Other actions are not consumed, so the view hierarchy can handle them.
                return false;
            }
        }
        return true;
    }

    /**
     * Runs once the slide-out or spring-back animation ends. It puts the row back in place at full
     * opacity; the slide only showed the gesture.
     */
    private void animateSwipe(View v, boolean remove) {
        v.setAlpha(1);
        v.setTranslationX(0);
        // Only a swipe past a quarter of the width reaches the adapter: a left swipe passes true
        // and a right swipe passes false.
        if (remove) {
            if (Direction.LEFT.equals(direction)) {
                mAdapter.enableDeleteButton(v, true);
            } else {
                mAdapter.enableDeleteButton(v, false);
            }
        }
        mSwiping = false;
        mListView.setEnabled(true);
    }

    /*
     * Animate the removal of an item and the subsequent movement of
     * items into the positions vacated by the removed item.
     */
    public void animateRemoval(final ListView listview, View viewToRemove) {
        // Disabled until finishRemoval runs, so no touch lands on rows while they move.
        mListView.setEnabled(false);

        mAdapter.cleanRemovableStates();

        // Read before the item is removed, while child index i still matches adapter position
        // firstVisiblePosition + i.
        int firstVisiblePosition = listview.getFirstVisiblePosition();
        final int position = mListView.getPositionForView(viewToRemove);

        for (int i = 0; i < listview.getChildCount(); ++i) {
            View child = listview.getChildAt(i);
            if (child != viewToRemove) {
                int positionForView = firstVisiblePosition + i;
                long itemId = mAdapter.getItemId(positionForView);
                // Tops are keyed by item id rather than position, because positions shift once the
                // item is removed; the adapter's ids must therefore stay fixed per item.
                mItemIdTopMap.put(itemId, child.getTop());
                RemovalViewHolder holder = (RemovalViewHolder) child.getTag();
                // For each other visible row in remove state, the adapter gets the removed
                // position and that row's position.
                if (holder.isRemoveState()) {
                    mAdapter.putToRemovableState(position, positionForView);
                }
            }
        }
        // Delete the item from the adapter
        mAdapter.removeItem(position);

        // The pre-draw callback runs after the list has laid out its rows without the removed item
        // but before they are drawn, so the new tops are known while the old ones can still be
        // shown.
        final ViewTreeObserver observer = listview.getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                // Removes itself at once so the slide is set up for this one layout pass only.
                observer.removeOnPreDrawListener(this);
                boolean firstAnimation = true;
                int firstVisiblePosition = listview.getFirstVisiblePosition();
                for (int i = 0; i < listview.getChildCount(); ++i) {
                    final View child = listview.getChildAt(i);
                    int position = firstVisiblePosition + i;
                    long itemId = mAdapter.getItemId(position);
                    Integer startTop = mItemIdTopMap.get(itemId);
                    int top = child.getTop();
                    if (startTop != null) {
                        // startTop is an Integer and top an int, so this compares numbers. For
                        // example, startTop 300 and top 218 give delta 82: the row is drawn 82 px
                        // lower, at its old place, and slides up to 0.
                        if (startTop != top) {
                            int delta = startTop - top;
                            child.setTranslationY(delta);
                            child.animate().setDuration(MOVE_DURATION).translationY(0);
                            // Only the first animated row gets the end step, so finishRemoval runs
                            // once per removal; all rows share MOVE_DURATION and finish together.
                            if (firstAnimation) {
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                    child.animate().setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            finishRemoval();
                                        }
                                    });
                                } else {
                                    child.animate().withEndAction(new Runnable() {
                                        public void run() {
                                            finishRemoval();
                                        }
                                    });
                                }

                                firstAnimation = false;
                            }
                        }
                    } else {
                        // Animate new views along with the others. The catch is that they did not
                        // exist in the start state, so we must calculate their starting position
                        // based on neighboring views.
                        int childHeight = child.getHeight() + listview.getDividerHeight();
                        startTop = top + (i > 0 ? childHeight : -childHeight);
                        int delta = startTop - top;
                        child.setTranslationY(delta);
                        child.animate().setDuration(MOVE_DURATION).translationY(0);
                        if (firstAnimation) {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                child.animate().setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        finishRemoval();
                                    }
                                });
                            } else {
                                child.animate().withEndAction(new Runnable() {
                                    public void run() {
                                        finishRemoval();
                                    }
                                });
                            }
                            firstAnimation = false;
                        }
                    }
                }
                // With no row to move, such as after removing the last row, no animation ends the
                // removal, so it ends here.
                if (firstAnimation) {
                    finishRemoval();
                }
                // Cleared so tops from this removal cannot be matched to items in the next one.
                mItemIdTopMap.clear();
                return true;
            }

            // Shares the finish that animateSwipe does after a swipe: clears the swipe flag and
            // lets the list take touches again.
            private void finishRemoval() {
                mSwiping = false;
                mListView.setEnabled(true);
            }
        });
    }


    /**
     * Horizontal direction of a drag, compared with the row's remove state to decide whether the
     * swipe is allowed.
     */
    enum Direction {
        LEFT, RIGHT;
    }
}
