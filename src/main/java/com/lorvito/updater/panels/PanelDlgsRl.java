/*
 * Gives a RelativeLayout the same dark grey fill and white 3-pixel rounded outline, painted in
 * each draw pass before any of its children.
 */
package com.lorvito.updater.panels;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class PanelDlgsRl extends RelativeLayout {
    public PanelDlgsRl(Context ctx) {super(ctx); }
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
        // Only the stroke paint is anti-aliased, so the fill's curved corners are drawn with
        // jagged edges beneath the smoother outline.
        canvas.drawRoundRect(rectf, 10, 10, paint_f);
        canvas.drawRoundRect(rectf, 10, 10, paint_s);

        // Children are drawn after the panel, so they sit on top of it.
        super.dispatchDraw(canvas);
    }


    public PanelDlgsRl(Context context, AttributeSet attrs) {super(context, attrs); }
}
