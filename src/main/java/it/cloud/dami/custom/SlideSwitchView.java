/*
 * Draws a two-state slide switch from three bitmaps: an off background, an on background and a
 * knob. currentX holds the knob centre in pixels. Touch events move it, and onDraw picks the
 * background by which half currentX lies in and clamps the knob inside the track. Releasing the
 * finger snaps the knob to one end and sets state. The listener fires only on release, and only
 * when state differs from its value at touch-down.
 */
package it.cloud.dami.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cloud.it.damiapatch.R;

public class SlideSwitchView extends View {
    private int width;
    private int height;
    private boolean state;
    private float currentX;
    private Bitmap bgOff;
    private Bitmap bgOn;
    private Bitmap btn;
    private int btnWidth;
    boolean currentState;
    private OnSlideStateChangedListener listener;

    public SlideSwitchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    public SlideSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public SlideSwitchView(Context context) {
        super(context);
        initView(context, null, 0);
    }

    private void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        bgOff = BitmapFactory.decodeResource(getResources(), R.mipmap.slide_bg_off);
        bgOn = BitmapFactory.decodeResource(getResources(), R.mipmap.slide_bg_on);
        btn = BitmapFactory.decodeResource(getResources(), R.mipmap.slide_btn);
        // All knob positions are computed against the off background's width; onMeasure uses this
        // size unless the parent gives an exact one.
        width = bgOff.getWidth();
        height = bgOff.getHeight();
        btnWidth = btn.getWidth();

        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.slideView);
            // Reads index 0 of the slideView styleable, defaulting to on. Without attrs, state
            // stays false and currentX stays 0, which onDraw clamps to btnWidth / 2, the left end.
            state = typedArray.getBoolean(0, true);
            setSlideState(state);
            typedArray.recycle();
        }
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int measureWidth;
        int measureHeight;

        if (widthMode == MeasureSpec.EXACTLY) {
            measureWidth = MeasureSpec.getSize(widthMeasureSpec);
        } else {
            measureWidth = width;
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            measureHeight = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            measureHeight = height;
        }
        setMeasuredDimension(measureWidth, measureHeight);
    }

    @Override protected void onDraw(Canvas canvas) {
        // width / 2 is integer division; with width 100, any currentX above 50 shows the on
        // background.
        if (currentX > width / 2) {
            canvas.drawBitmap(bgOn, 0, 0, null);
        } else {
            canvas.drawBitmap(bgOff, 0, 0, null);
        }
        // Clamping writes back into currentX. With width 100 and btnWidth 40, currentX stays
        // between 20 and 80, and the knob is drawn at currentX - 22, an extra 2 pixels to the
        // left.
        currentX = currentX > width - btnWidth / 2 ? width - btnWidth / 2 : currentX;
        currentX = currentX < btnWidth / 2 ? btnWidth / 2 : currentX;

        canvas.drawBitmap(btn, currentX - btnWidth / 2 - 2, 0, null);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {

        // Every event, moves included, sets currentX to the finger's x, so the knob follows while
        // dragging.
        currentX = event.getX();

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Remembers the state at press time so the release can tell whether it changed.
            currentState = state;
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // On release, a knob past the midpoint snaps right and turns on; anything else snaps
            // left and turns off. For example, with width 100 and btnWidth 40, a release at x 60
            // gives currentX 80 and state true.
            if (currentX > width / 2) {
                currentX = width - btnWidth / 2;
                state = true;
            } else {
                currentX = btnWidth / 2;
                state = false;
            }

            if (listener != null && currentState != state) {
                listener.OnSlideStateChanged(state);
            }
        }

        invalidate();
        // Returning true consumes the whole gesture, so MOVE and UP events keep arriving.
        return true;
    }

    /**
     * Moves the knob and sets state directly, without notifying the listener.
     */
    public void setSlideState(boolean state) {
        this.state = state;
        if (state) {
            currentX = width - btnWidth / 2;
        } else {
            currentX = btnWidth / 2;
        }
        invalidate();
    }

    public void setOnSlideStateChangedListener(OnSlideStateChangedListener listener) {
        this.listener = listener;
    }

    public interface OnSlideStateChangedListener {
        void OnSlideStateChanged(boolean state);
    }
}
