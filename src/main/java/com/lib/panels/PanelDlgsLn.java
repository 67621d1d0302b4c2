/*
 * Draws a custom rounded panel behind the children of a LinearLayout. The constructor reads fill
 * and border colour channels, alpha and stroke width from XML attributes into fields, and
 * dispatchDraw paints a filled rounded rectangle and then its outline before the children are
 * drawn.
 */
package com.lib.panels;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.lib.customtools.R;

public class PanelDlgsLn extends LinearLayout {
    /**
     * Each colour channel is passed to Paint.setARGB, which expects values from 0 to 255.
     */
    private int inner_r;
    private int inner_g;
    private int inner_b;
    private int inner_alpha;

    private int border_r;
    private int border_g;
    private int border_b;
    private int border_alpha;

    private float border_stroke_width;

    /**
     * With this constructor every field stays 0, so both fill and border are fully transparent.
     */
    public PanelDlgsLn(Context context) {
        super(context);
    }
    public PanelDlgsLn(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The loop visits only attributes that are present in the XML, so the defaults given to
        // getInteger do not apply to absent ones. Those fields keep 0, and an absent inner_alpha
        // leaves the fill fully transparent.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.PanelDlgsLn);
        final int N = array.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = array.getIndex(i);

            if (attr == R.styleable.PanelDlgsLn_inner_alpha) {
                this.inner_alpha = array.getInteger(attr, 0xFF);
            }
            else if (attr == R.styleable.PanelDlgsLn_inner_r) {
                this.inner_r = array.getInteger(attr, 0x00);
            }
            else if (attr == R.styleable.PanelDlgsLn_inner_g) {
                this.inner_g = array.getInteger(attr, 0x00);
            }
            else if (attr == R.styleable.PanelDlgsLn_inner_b) {
                this.inner_b = array.getInteger(attr, 0x00);
            }
            else if (attr == R.styleable.PanelDlgsLn_border_alpha) {
                this.border_alpha = array.getInteger(attr, 0x00);
            }
            else if (attr == R.styleable.PanelDlgsLn_border_r) {
                this.border_r = array.getInteger(attr, 0x00);
            }
            else if (attr == R.styleable.PanelDlgsLn_border_g) {
                this.border_g = array.getInteger(attr, 0x00);
            }
            else if (attr == R.styleable.PanelDlgsLn_border_b) {
                this.border_b = array.getInteger(attr, 0x00);
            }
            else if (attr == R.styleable.PanelDlgsLn_border_stroke_width) {
                // The width is read as an integer and widened to float, so fractional widths
                // cannot be set here.
                this.border_stroke_width = array.getInteger(attr, 0x00);
            }
        }
        array.recycle();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        Paint inner_paint = new Paint();
        Paint border_paint = new Paint();
        RectF rectF = new RectF();
        // The rectangle matches the view's measured bounds. The stroke is centred on this edge, so
        // half of the border width lies outside the view.
        rectF.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
        inner_paint.setARGB(this.inner_alpha, this.inner_r, this.inner_g, this.inner_b);
        border_paint.setARGB(this.border_alpha, this.border_r, this.border_g, this.border_b);
        border_paint.setAntiAlias(true);
        border_paint.setStyle(Paint.Style.STROKE);
        border_paint.setStrokeWidth(this.border_stroke_width);
        // The fill is painted before the border so the outline stays on top. Both use 10-pixel
        // corner radii.
        canvas.drawRoundRect(rectF, 10f, 10f, inner_paint);
        canvas.drawRoundRect(rectF, 10f, 10f, border_paint);
        // Calling super last makes the child views paint over the panel background.
        super.dispatchDraw(canvas);
    }
}
