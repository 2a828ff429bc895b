/*
 * Draws a button as a filled shape instead of its background: a triangle pointing left or right,
 * or a circle, chosen by a styled attribute read in the constructor. The constructor moves the
 * view's background colour into a Paint and makes the real background transparent. onSizeChanged
 * then computes the shape's points from the new size, and onDraw fills them. Later colour changes
 * go through the overridden setBackgroundColor, which recolours the paint rather than the
 * background.
 */
package com.valberix.voicememos.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.valberix.voicememos.R;

/**
 * Pretty view for navigation: a triangle for previous/next or a circle for the current record
 */

public class NavButton extends Button {

    /**
     * Filled in by onSizeChanged and read by onDraw, so a size must be set before the first draw.
     */
    private Point[] coordinates = new Point[3];
    private Path path = new Path();
    private NavigationType navigationType;
    private Paint backgroundPaint;

    public NavButton(Context context) {
        this(context, null);
    }

    public NavButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NavButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.NavButton, defStyleAttr, defStyleAttr);
        try {
            // The attribute is read as a colour int and mapped to a type; values other than 1 or 2
            // mean CURRENT.
            int navigation = a.getColor(R.styleable.NavButton_navigationType, 0); // CURRENT is default
            navigationType = NavigationType.findByNavigation(navigation);
        } finally {
            a.recycle();
        }
        // The cast needs the background to be a plain colour drawable; its colour becomes the
        // initial fill.
        ColorDrawable defaultBackgroundColor = (ColorDrawable) getBackground();
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStrokeWidth(2);
        backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(defaultBackgroundColor.getColor());

        // Goes through the override below, which keeps the background transparent. Because the
        // argument is TRANSPARENT, the paint colour stays unchanged.
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // PREVIOUS points left: top-right, bottom-right, then a tip at mid-left. NEXT mirrors it
        // to point right.
        if (NavigationType.PREVIOUS.equals(navigationType)) {
            coordinates[0] = new Point(getWidth(), 0);
            coordinates[1] = new Point(getWidth(), getHeight());
            coordinates[2] = new Point(0, getHeight() / 2);
        }
        if (NavigationType.NEXT.equals(navigationType)) {
            coordinates[0] = new Point(0, 0);
            coordinates[1] = new Point(0, getHeight());
            coordinates[2] = new Point(getWidth(), getHeight() / 2);
        } else if (NavigationType.CURRENT.equals(navigationType)) {
            // CURRENT stores the circle's centre at (w/2, w/2) and puts the radius in the x of the
            // second point. Width 100 with left padding 10 gives centre (50, 50) and radius 40.
            coordinates[0] = new Point(getWidth() / 2, getWidth() / 2);
            coordinates[1] = new Point(getWidth() / 2 - getPaddingLeft(), 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (NavigationType.CURRENT.equals(navigationType)) {
            canvas.drawCircle(coordinates[0].x, coordinates[0].y, coordinates[1].x, backgroundPaint);
        } else {
            // The first point is repeated to close the triangle in the vertex list; the same
            // outline is then drawn again as a path with the fill-and-stroke paint.
            float points[] = {coordinates[0].x, coordinates[0].y,
                    coordinates[1].x, coordinates[1].y,
                    coordinates[2].x, coordinates[2].y,
                    coordinates[0].x, coordinates[0].y
            };
            canvas.drawVertices(Canvas.VertexMode.TRIANGLES, 8, points, 0, null, 0, null, 0, null, 0, 0, backgroundPaint);
            path.reset();
            path.moveTo(coordinates[0].x, coordinates[0].y);
            path.lineTo(coordinates[1].x, coordinates[1].y);
            path.lineTo(coordinates[2].x, coordinates[2].y);
            canvas.drawPath(path, backgroundPaint);
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(Color.TRANSPARENT);
        // Transparent is ignored, so it never wipes the fill colour; any other colour recolours
        // the shape and requests a redraw.
        if (color != Color.TRANSPARENT) {
            backgroundPaint.setColor(color);
            invalidate();
        }
    }

    /**
     * Gradient backgrounds are recoloured in place; all others go to setBackgroundColor, which for
     * a NavButton reaches the override above.
     */
    public static void setBackgroundColor(Button view, int color) {
        if (view.getBackground() instanceof GradientDrawable) {
            ((GradientDrawable) view.getBackground()).setColor(color);
        } else {
            view.setBackgroundColor(color);
        }
    }

    enum NavigationType {
        CURRENT(0),
        PREVIOUS(1),
        NEXT(2);

        int navigation;

        NavigationType(int navigation) {
            this.navigation = navigation;
        }

        public static NavigationType findByNavigation(int navigation) {
            if (NEXT.navigation == navigation) return NEXT;
            else if (PREVIOUS.navigation == navigation) return PREVIOUS;
            else return CURRENT;
        }
    }

}
