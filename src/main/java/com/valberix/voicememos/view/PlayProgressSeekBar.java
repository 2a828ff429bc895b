package com.valberix.voicememos.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.valberix.voicememos.R;
import com.valberix.voicememos.database.model.PlayerMark;

import java.util.ArrayList;
import java.util.List;

/**
 * Seek bar that draws a vertical line per player mark and splits touches in two: drags on the
 * thumb seek, touches elsewhere on the track create a new mark.
 */
public class PlayProgressSeekBar extends SeekBar implements RecordNavigationView {

    private float density = 1;

    private Drawable mThumb; // thumb of SeekBar

    private boolean isDragging;

    /** Player mark list that marked by set, reset list */
    private List<PlayerMark> playerMarkList = new ArrayList<>();

    /** Listener for stickerline */
    private List<OnStickerLineListener> stickerLineListeners = new ArrayList<>();

    private OnSeekToChangesListener onSeekToChangesListener;

    private float mDataThickness;
    private Paint navigationLinePaint;

    private boolean isAllowSetPlayerMarks = true;

    /** Color chooser for player marks */
    private ColorChooser colorChooser = new ColorChooser();


    public PlayProgressSeekBar(Context context) {
        super(context);
        init(context, null, 0);
    }

    public PlayProgressSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public PlayProgressSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        density = getResources().getDisplayMetrics().density;

        // Load attributes
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.ScrollSquareView, defStyleAttr, defStyleAttr);

        try {
            // If absent the stroke width stays 0, which Paint draws as a hairline.
            mDataThickness = a.getDimension(R.styleable.ScrollSquareView_dataThickness, mDataThickness);

        } finally {
            a.recycle();
        }

        // Set up a new paint instance for rendering the sticker line
        navigationLinePaint = new Paint();
        navigationLinePaint.setStrokeWidth(mDataThickness);
    }

    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        // Kept because the thumb bounds are needed for hit testing in onTouchEvent.
        mThumb = thumb;
    }

    /**
     * Returns the thumb drawable.
     * @return the thumb drawable.
     */
    public Drawable getSeekBarThumb() {
        return mThumb;
    }

    /**
     * Compares raw event coordinates with thumb bounds, so a touch at the thumb's edge may count
     * as outside.
     */
    private boolean isWithinThumb(MotionEvent e) {
        final Rect b = getSeekBarThumb().getBounds();
        return b.contains((int) e.getX(), (int) e.getY());
    }

    /**
     * Simulates slides to the left or the right
     */
    private void increment(final int delta) {
        // The sign of delta picks one DPAD step left or right; its size is ignored, so each call
        // moves the progress by the key increment only once.
        if (delta != 0) {
            KeyEvent ev = new KeyEvent(KeyEvent.ACTION_DOWN,
                    delta < 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT);

            onKeyDown(ev.getKeyCode(), ev);
        }
    }

    public void setPlayerMarks(List<PlayerMark> playerMarkList) {
        // The list is kept by reference and must not be null: isDuplicate and onDraw iterate it
        // without a check.
        this.playerMarkList = playerMarkList;

        if (this.playerMarkList.size() > 0) {
            // get last color info for continuing marks
            PlayerMark lastPlayerMark = this.playerMarkList.get(this.playerMarkList.size() - 1);
            // Seeds the chooser with the last mark's color so new marks continue the color
            // sequence.
            colorChooser.setCurrentLastColor(lastPlayerMark.getColor());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getSeekBarThumb() == null) { // Ignore 'touches' when not enabled or without thumb.
            return super.onTouchEvent(event);
        }

        // Each touch is routed to exactly one of onTouchTrack or onTouchSeekTo.
        boolean trackTouched = false; // touches outside the thumb add a mark instead of seeking
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (isWithinThumb(event)) {
                    isDragging = true;
                } else {
                    trackTouched = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A move that did not start on the thumb is treated as a track touch, so sliding
                // outside the thumb can add marks at several points.
                if (!isDragging) {
                    trackTouched = true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                isDragging = false;
                break;
            case MotionEvent.ACTION_UP:
                isDragging = false;
                // Releasing away from the thumb nudges progress toward the release point by one
                // key step rather than jumping there.
                if (!isWithinThumb(event)) {
                    final Rect b = getSeekBarThumb().getBounds();
                    increment((int) event.getX() - (b.left + b.right) / 2);
                }
                break;
            default:
                trackTouched = true;
                break;
        }

        if (trackTouched) {
            onTouchTrack(event);
        } else {
            onTouchSeekTo(event);
        }

        // Track touches are consumed here and never reach SeekBar, so they do not move the
        // progress.
        return !trackTouched ? super.onTouchEvent(event) : trackTouched;
    }

    private void onTouchSeekTo(MotionEvent event) {
        final float touchProgress = calculateTouchProgress(event);

        if (onSeekToChangesListener != null) {
            onSeekToChangesListener.onTouchSeekTo(touchProgress);
        }
    }

    public void onTouchTrack(MotionEvent event) {
        if (!isAllowSetPlayerMarks) return;

        final float touchProgress = calculateTouchProgress(event);

        // Marks within one second of an existing mark are dropped.
        if (isDuplicate(touchProgress)) return;

        PlayerMark playerMark = new PlayerMark();
        playerMark.setMilliseconds((long) touchProgress);
        // The new mark is only passed to listeners, not stored here; it appears once the owner
        // updates the list passed to setPlayerMarks.
        playerMark.setColor(colorChooser.getNextColor(false));
        notifyListeners(playerMark);
        invalidate();
    }

    private boolean isDuplicate(float touchProgress) {
        for (PlayerMark playerMark : playerMarkList) {
            float intervalError = Math.abs(playerMark.getMilliseconds() - touchProgress);
            if (intervalError < ONE_SECOND) return true;
        }

        return false;
    }

    /**
     * Maps x to a value in 0..getMax(), clamping the padding areas. Example: width 500, padding 50
     * each side, x 250, max 60000 gives 0.5 * 60000 = 30000.
     */
    public float calculateTouchProgress(MotionEvent event) {
        float progress = 0;
        final int width = getWidth();
        final int available = width - getPaddingLeft() - getPaddingRight();
        int x = (int) event.getX();

        if (x < getPaddingLeft()) {
            progress = 0;
        } else if (x > width - getPaddingRight()) {
            progress = 1;
        } else {
            progress = (float) (x - getPaddingLeft()) / (float) available;
        }
        // The result is in the same units as getMax(), which marks treat as milliseconds.
        progress *= getMax();

        return progress;
    }

    /**
     * Inverse of calculateTouchProgress. Example: 30000 ms, available 400, max 60000 gives 200 +
     * 50 padding = 250; a max of 0 would divide by zero.
     */
    public int calculateXbyProgress(float milliseconds) {
        final int width = getWidth();
        final int available = width - getPaddingLeft() - getPaddingRight();
        int x = (int) (milliseconds * available / getMax());
        x += getPaddingLeft();

        return x;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Lines span the full view height and are drawn over the standard bar.
        for (PlayerMark playerMark : playerMarkList) {
            navigationLinePaint.setColor(playerMark.getColor());
            final int x = calculateXbyProgress(playerMark.getMilliseconds());
            canvas.drawLine(x, 0, x, getHeight(), navigationLinePaint);

        }
    }

    @Override
    public void addPlayerMark(PlayerMark playerMark) {
        // Only redraws; the mark must already be in the list set through setPlayerMarks.
        invalidate();
    }

    public void addStickerLine(int milliseconds) {
        if (isDuplicate(milliseconds)) return;

        PlayerMark playerMark = new PlayerMark();
        playerMark.setMilliseconds(milliseconds);
        playerMark.setColor(colorChooser.getNextColor(false));
        notifyListeners(playerMark);
        invalidate();
    }

    public boolean isDragging() {
        return isDragging;
    }

    /**
     * Add a listener that will be called when stickerline are added to seekbar.
     *
     * @param listener the new listener.
     */
    public void addStickerLineListener(OnStickerLineListener listener) {
        stickerLineListeners.add(listener);
    }

    public void removeStickerLineListener(OnStickerLineListener listener) {
        stickerLineListeners.remove(listener);
    }

    /**
     * Sets a listener to receive notifications when the seekbar is seeked to a new position.
     *
     * @param l the seekbar notification listener.
     */
    public void setOnSeekToChangesListener(OnSeekToChangesListener l) {
        this.onSeekToChangesListener = l;
    }

    /**
     * A callback that notifies clients <em>only</em> when seeking to a new
     * position.
     */
    public interface OnSeekToChangesListener {
        void onTouchSeekTo(float position);
    }

    /**
     * Notify listeners that stickerline was added to seekbar.
     */
    public void notifyListeners(PlayerMark playerMark) {
        for (OnStickerLineListener listener : stickerLineListeners) {
            listener.stickerLineAdded(playerMark);
        }
    }

    /**
     * A callback that notifies clients when the stickerline has been changed (added).
     */
    public interface OnStickerLineListener {
        void stickerLineAdded(PlayerMark playerMark);
    }

    public void allowSetPlayerMarks(boolean isEnable) {
        isAllowSetPlayerMarks = isEnable;
    }

    public boolean isAllowSetPlayerMarks() {
        return isAllowSetPlayerMarks;
    }

    public void cleanPlayerMarks() {
        invalidate();
    }

    public ColorChooser getColorChooser() {
        return colorChooser;
    }

    public float getDensity() {
        return density;
    }
}
