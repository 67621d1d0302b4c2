/*
 * Draws a dark grey rounded panel with a white 3-pixel outline behind a LinearLayout's children.
 * Each draw pass paints this background first and then hands off to the normal child drawing, so
 * children appear on top of it.
 */
package com.lorvito.updater.panels;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class PanelDlgsLn extends LinearLayout {
    public PanelDlgsLn(Context ctx) {super(ctx); }
    protected void dispatchDraw(Canvas canvas) {
        Paint paint_f = new Paint();
        Paint paint_s = new Paint();
        RectF rectf = new RectF();
        rectf.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
        paint_f.setARGB(255, 91, 93, 92);
        paint_s.setARGB(255, 255, 255, 255);
        paint_s.setAntiAlias(true);
        paint_s.setStyle(Paint.Style.STROKE);
        paint_s.setStrokeWidth(3.000f);
        // The fill is painted before the stroke so the outline is not covered by it; both shapes
        // use a corner radius of 10.
        canvas.drawRoundRect(rectf, 10, 10, paint_f);
        canvas.drawRoundRect(rectf, 10, 10, paint_s);

        super.dispatchDraw(canvas);
    }


    public PanelDlgsLn(Context context, AttributeSet attrs) {super(context, attrs); }
}
