/*
 * Overlay drawn above the camera preview. onLayout derives a capture frame centred in the view
 * that is square to within one pixel. onDraw darkens everything outside the frame, draws corner
 * brackets just outside its edges, adds a dark border two pixels wide inside it, and draws a
 * horizontal line at its vertical middle whose alpha steps through three eight-entry tables. Every
 * onDraw ends with postInvalidate, so drawing repeats continuously. pulseIndex advances at most
 * once per pulseInterval, so the pulse speed follows wall-clock time rather than frame rate.
 * getCaptureFrame returns null until the first changed layout.
 */
package com.valvanix.scandroid.ui.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.valvanix.dac_core.util.AppUtils;
import com.valvanix.scandroid.pro.R;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder rectangle and partial transparency outside it, as well as
 * the laser scanner animation.
 */
public final class ViewfinderView
        extends View {

        /*--------------------------------------------------------
         * CONSTANTS
         *-------------------------------------------------------*/
    // This constant controls the overall duration of the pulsing effect
    private static final long PULSE_DURATION_IN_MILLIS = 800L;
    // This constant represents the amount of individual "stops" within the duration (essentially it's the animation framecount)
    private static final int[] PULSE_ALPHA_INNER = {0, 64, 128, 192, 255, 192, 128, 64};
    /**
     * pulseIndex wraps using the length of PULSE_ALPHA_INNER, so this table and the outer one must
     * keep the same eight entries or indexing will run past their ends.
     */
    private static final int[] PULSE_ALPHA_MIDDLE = {0, 32, 96, 160, 223, 160, 96, 32};
    private static final int[] PULSE_ALPHA_OUTER = {0, 8, 64, 128, 192, 128, 64, 8};

        /*--------------------------------------------------------
         * ATTRIBUTES
         *-------------------------------------------------------*/
    private final Paint paint;
    /**
     * Black at alpha 0xCC, used for the border drawn inside the frame.
     */
    private final int frameColor;
    private final int scanLineColor;
    private final int cornerColor;
    /**
     * Length of each corner bracket arm in pixels, measured from the frame edge.
     */
    private final int cornerLength;
    private final int cornerThickness;
    private final int maskColor;
    /**
     * These three offsets are the half-heights of the stacked scan-line bands, with outer being
     * the widest.
     */
    private final int pulseOffsetInner;
    private final int pulseOffsetMiddle;
    private final int pulseOffsetOuter;
    private final long pulseInterval;
    /**
     * Starting at zero means the first onDraw already advances the pulse.
     */
    private long lastPulseTime = 0;
    /**
     * Null until onLayout runs with changed true; onDraw draws nothing while it is null.
     */
    private Rect captureFrame;
    private int pulseIndex;

    public ViewfinderView(Context context) {
        super(context);
        this.paint = new Paint();
        // 800 ms / 8 entries = 100 ms per alpha step, so one full fade in and out takes about 800
        // ms.
        this.pulseInterval = PULSE_DURATION_IN_MILLIS / PULSE_ALPHA_INNER.length;

        this.scanLineColor = Color.RED;
        this.frameColor = 0xCC_00_00_00;
        this.cornerColor = AppUtils.getColorCompat(context, R.color.primary);
        int screenSize = AppUtils.getSmallestScreenDimension(context);
        this.cornerThickness = (int) AppUtils.dpToPx(context, 4.0f);
        // 12.5 % of the smallest screen dimension; for example, 1080 px gives corner arms 135 px
        // long.
        this.cornerLength = (int) (screenSize * 0.125f);
        this.maskColor = 0x60_00_00_00;

        // Pulse sizes - make them smaller on smaller screens
        if (AppUtils.isScreenSizeAtLeast(context, Configuration.SCREENLAYOUT_SIZE_LARGE) ||
                AppUtils.getSmallestScreenDimension(context) > 800) {
            pulseOffsetInner = 1;
            pulseOffsetMiddle = 3;
            pulseOffsetOuter = 5;
        } else {
            pulseOffsetInner = 0;
            pulseOffsetMiddle = 1;
            pulseOffsetOuter = 2;
        }
    }

    public Rect getCaptureFrame() {
        return captureFrame;
    }

    @Override
    public void onDraw(Canvas canvas) {

        if (captureFrame == null) {
            return;
        }

        // The mask bands cover the full canvas, not just the view's layout bounds.
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // Draw the exterior (i.e. outside the framing rect) darkened
        paint.setColor(maskColor);
        // These four bands tile the area outside the frame. They treat the frame's right and
        // bottom edges as inside it, so the side bands stop at bottom + 1 and the right band
        // starts at right + 1.
        canvas.drawRect(0, 0, width, captureFrame.top, paint);
        canvas.drawRect(0, captureFrame.top, captureFrame.left, captureFrame.bottom + 1, paint);
        canvas.drawRect(captureFrame.right + 1, captureFrame.top, width, captureFrame.bottom + 1,
                paint);
        canvas.drawRect(0, captureFrame.bottom + 1, width, height, paint);

        // Draw corners
        paint.setColor(cornerColor);
        // Top left
        canvas.drawRect(captureFrame.left - cornerThickness, captureFrame.top - cornerThickness,
                captureFrame.left - 1, captureFrame.top + cornerLength, paint);
        // Each corner is drawn as a vertical bar and a horizontal bar, both cornerThickness wide
        // and placed just outside the frame edges, overlapping in the corner square.
        canvas.drawRect(captureFrame.left - cornerThickness, captureFrame.top - cornerThickness,
                captureFrame.left + cornerLength, captureFrame.top - 1, paint);
        // Top right
        canvas.drawRect(captureFrame.right - cornerLength, captureFrame.top - cornerThickness,
                captureFrame.right + cornerThickness, captureFrame.top - 1, paint);
        canvas.drawRect(captureFrame.right + 1, captureFrame.top - cornerThickness,
                captureFrame.right + cornerThickness, captureFrame.top + cornerLength, paint);
        // Bottom left
        canvas.drawRect(captureFrame.left - cornerThickness,
                captureFrame.bottom - cornerLength, captureFrame.left - 1,
                captureFrame.bottom + cornerThickness, paint);
        canvas.drawRect(captureFrame.left - cornerThickness, captureFrame.bottom + 1,
                captureFrame.left + cornerLength, captureFrame.bottom + cornerThickness, paint);
        // Bottom right
        canvas.drawRect(captureFrame.right - cornerLength, captureFrame.bottom + 1,
                captureFrame.right + cornerThickness, captureFrame.bottom + cornerThickness, paint);
        canvas.drawRect(captureFrame.right + 1, captureFrame.bottom - cornerLength,
                captureFrame.right + cornerThickness, captureFrame.bottom + cornerThickness, paint);

        // Draw a dark frame border
        paint.setColor(frameColor);
        // The border is two pixels wide on each side and sits inside the frame, so the corner
        // brackets outside it do not overlap it.
        canvas.drawRect(captureFrame.left, captureFrame.top,
                captureFrame.right + 1, captureFrame.top + 2, paint);
        canvas.drawRect(captureFrame.left, captureFrame.top + 2,
                captureFrame.left + 2, captureFrame.bottom - 1, paint);
        canvas.drawRect(captureFrame.right - 1, captureFrame.top,
                captureFrame.right + 1, captureFrame.bottom - 1, paint);
        canvas.drawRect(captureFrame.left, captureFrame.bottom - 1,
                captureFrame.right + 1, captureFrame.bottom + 1, paint);

        // Draw a red pulsing "laser scanner" line through the middle
        paint.setColor(scanLineColor);

        // For the portrait frame from 1080 x 1920, the centre is 528 + 864 / 2 = 960.
        int centerLineY = captureFrame.top + (captureFrame.height() / 2);
        // The widest, faintest band is drawn first so that the narrower, brighter bands paint over
        // its middle.
        paint.setAlpha(PULSE_ALPHA_OUTER[pulseIndex]);
        canvas.drawRect(captureFrame.left + 1, centerLineY - pulseOffsetOuter, captureFrame.right - 1, centerLineY + pulseOffsetOuter, paint);
        paint.setAlpha(PULSE_ALPHA_MIDDLE[pulseIndex]);
        canvas.drawRect(captureFrame.left + 1, centerLineY - pulseOffsetMiddle, captureFrame.right - 1, centerLineY + pulseOffsetMiddle, paint);
        paint.setAlpha(PULSE_ALPHA_INNER[pulseIndex]);
        canvas.drawRect(captureFrame.left + 1, centerLineY - pulseOffsetInner, captureFrame.right - 1, centerLineY + pulseOffsetInner, paint);

        // Advance the pulselight (fade in or out)
        if (System.currentTimeMillis() > lastPulseTime + pulseInterval) {
            // Wraps 7 back to 0, so the alpha sequence loops from dark up to full and back again.
            pulseIndex = (pulseIndex + 1) % PULSE_ALPHA_INNER.length;
            lastPulseTime = System.currentTimeMillis();
        }
        // Requesting another draw here keeps the animation running for as long as the view is
        // being drawn.
        postInvalidate();
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        // The frame is recomputed only when the bounds actually change, so the same Rect object is
        // kept across ordinary relayouts.
        if (changed) {
            int width = right - left;
            int height = bottom - top;

            // Portrait uses a 10 % width margin. For 1080 x 1920: margin 108, captureRight 972,
            // halfSize 432, giving Rect(108, 528, 972, 1392).
            if (width < height) {
                int margin = (width * 10) / 100;
                int captureRight = width - margin;
                int halfSize = (captureRight - margin) / 2;
                int captureTop = (height / 2) - halfSize;
                int captureBottom = (height / 2) + halfSize;
                captureFrame = new Rect(margin, captureTop, captureRight, captureBottom);
            } else {
                // Landscape uses a 20 % height margin. For 1920 x 1080: margin 216, captureBottom
                // 864, halfSize 324, giving Rect(636, 216, 1284, 864).
                int margin = (height * 20) / 100;
                int captureBottom = height - margin;
                int halfSize = (captureBottom - margin) / 2;
                int captureLeft = (width / 2) - halfSize;
                int captureRight = (width / 2) + halfSize;
                captureFrame = new Rect(captureLeft, margin, captureRight, captureBottom);
            }
        }

        super.onLayout(changed, left, top, right, bottom);
    }
}
