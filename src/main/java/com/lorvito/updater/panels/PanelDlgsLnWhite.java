/*
 * Paints a near-white rounded background with a mid-grey 3-pixel outline behind a LinearLayout's
 * children, using the view's measured size as the panel's bounds.
 */
package com.lorvito.updater.panels;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class PanelDlgsLnWhite extends LinearLayout {
    public PanelDlgsLnWhite(Context ctx) {super(ctx); }
    protected void dispatchDraw(Canvas canvas) {
        Paint paint_f = new Paint();
        Paint paint_s = new Paint();
        RectF rectf = new RectF();
        rectf.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
        paint_f.setARGB(255, 250, 250, 250);
        paint_s.setARGB(255, 150, 150, 150);
        paint_s.setAntiAlias(true);
        // The stroke is centred on the rectangle's edge, so half of its 3-pixel width falls
        // outside the view's measured area.
        paint_s.setStyle(Paint.Style.STROKE);
        paint_s.setStrokeWidth(3.000f);
        canvas.drawRoundRect(rectf, 10, 10, paint_f);
        canvas.drawRoundRect(rectf, 10, 10, paint_s);

        // This is called last so child views paint over both the background and the outline.
        super.dispatchDraw(canvas);
    }


    public PanelDlgsLnWhite(Context context, AttributeSet attrs) {super(context, attrs); }
}
