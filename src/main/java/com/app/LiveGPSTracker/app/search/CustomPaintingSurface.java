/*
 * Lays an editable rectangle over an osmdroid MapView; the user draws it, drags it or resizes it
 * by its corner anchors, and it converts to and from geographic coordinates. The rectangle is held
 * as four screen-pixel edges (mX, mY, mX1, mY1) that every method shares. Touch handling edits
 * them, onDraw paints them with four square anchors, updateDistance measures their ground length,
 * and setNewZone writes them back as a four-point Polygon. init must supply the MapView before the
 * view draws or gets touches, because drawing and measuring read its projection. setGeoZone seeds
 * the rectangle from a polygon's bounds on the next draw; otherwise a centred square is used.
 */
package com.app.LiveGPSTracker.app.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lib.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.RectL;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Polygon;

public class CustomPaintingSurface extends View {

    private Bitmap mBitmap;
    private Canvas mCanvas;
    private Path mPath;
    private Paint mPaint, anchorPaint;
    /**
     * -1 in all four edges means there is no rectangle yet; onDraw then places a default square.
     */
    private float mX = -1, mX1 = -1;
    private float mY = -1, mY1 = -1;
    /**
     * Minimum pixel move away from the start corner before a new rectangle starts following the
     * finger.
     */
    private static final float TOUCH_TOLERANCE = 4;
    private int distW=0;
    private int distH=0;
    private Polygon geoZone;
    private Mode drawingMode = Mode.Polyline;
    protected boolean withArrows = false;
    private OnResizeListener listener;
    private List<Point> pts = new ArrayList<>();
    private MapView map;
    private boolean dragMode = false;
    private boolean resizeMode = false;
    /**
     * Set once geoZone's bounds have been copied into the edges, so later draws keep the user's
     * edits instead of resetting to the polygon.
     */
    private boolean geoSet = false;
    transient Polygon lastPolygon = null;
    /**
     * Finger position at the previous event during a drag or resize; each move applies only the
     * change since then.
     */
    private float dragX, dragY;



    public CustomPaintingSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPath = new Path();

    }

    public void setMode(Mode drawingMode) {
        this.drawingMode = drawingMode;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Offscreen bitmap sized to the view; onDraw wraps it in a new Canvas on every frame, so
        // it must exist before the first draw.
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
    }

    /**
     * Converts a latitude/longitude box to projection pixels; top maps to mY and bottom to mY1
     * because pixel Y grows downward.
     */
    public void setSize(float top, float left, float bottom, float right) {
        Projection p = map.getProjection();
        mY = p.getLongPixelYFromLatitude(top);
        mX = p.getLongPixelXFromLongitude(left);
        mX1 = p.getLongPixelXFromLongitude(right);
        mY1 = p.getLongPixelYFromLatitude(bottom);
        // mPaint is still null before the first onDraw, so in that case only the edges are updated
        // and the next draw shows them.
        if(mCanvas != null && mPaint != null) {
            mCanvas.drawRect(mX, mY, mX1, mY1, mPaint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        mCanvas = new Canvas(mBitmap);

        // Paints are rebuilt on every frame: a 12px red outline for the rectangle and a grey fill
        // for the corner anchors.
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(0xFFFF0000);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(12);

        anchorPaint = new Paint();
        anchorPaint.setAntiAlias(true);
        anchorPaint.setDither(true);
        anchorPaint.setColor(0xFF868686);
        anchorPaint.setStyle(Paint.Style.FILL);
        anchorPaint.setStrokeJoin(Paint.Join.ROUND);
        anchorPaint.setStrokeCap(Paint.Cap.ROUND);
        anchorPaint.setStrokeWidth(12);

        // A non-empty zone is used only on the first draw after setGeoZone; the size check also
        // keeps getRect from reading point 0 of an empty list.
        if (geoZone != null && geoZone.getPoints().size() != 0 && !geoSet) {
            geoSet = true;
            Projection p = map.getProjection();
            RectL rect = getRect(geoZone);
            mX = rect.left;
            mX1 = rect.right;
            mY = rect.top;
            mY1 = rect.bottom;
        } else {

            if (mX == -1 && mX1 == -1 && mY == -1 && mY1 == -1) {
                map.getMapCenter();
                Projection p = map.getProjection();
                float offsetX = p.getScreenCenterX();
                float offsetY = p.getScreenCenterY();
                Rect rfa;
                rfa = new Rect();
                map.getScreenRect(rfa);
                // Half the side of the default square is half the shorter screen side minus 100px.
                // For a 1080x1920 screen this is 440, so with a centre x of 540 the square runs
                // from 100 to 980.
                float w2 = (rfa.height() > rfa.width() ? rfa.width() : rfa.height()) / 2f - 100;
                mX = (offsetX - w2);
                mX1 = (offsetX + w2);
                mY = (offsetY - w2);
                mY1 = (offsetY + w2);
            }
        }

        canvas.drawRect(mX, mY, mX1, mY1, mPaint);
        // Each anchor is a 50x50 square centred on a corner, matching the ±25px hit boxes used by
        // the corner tests.
        canvas.drawRect(mX - 25, mY - 25, mX + 25, mY + 25, anchorPaint);
        canvas.drawRect(mX - 25, mY1 - 25, mX + 25, mY1 + 25, anchorPaint);
        canvas.drawRect(mX1 - 25, mY - 25, mX1 + 25, mY + 25, anchorPaint);
        canvas.drawRect(mX1 - 25, mY1 - 25, mX1 + 25, mY1 + 25, anchorPaint);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Размеры только измеряются и пишутся в лог
        textPaint.setTextSize(50);
        textPaint.setColor(Color.BLUE);
        Rect r = new Rect();
        map.getScreenRect(r);
        String text = String.valueOf(distW)+"m x "+String.valueOf(distH)+"m";
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        int h = bounds.height();
        int w = bounds.width();
        Logger.d("DrawText",text,false);
    }

    /**
     * Measures ground distance in metres between projected corners, each rounded to an int: distW
     * along the left edge (mY to mY1) and distH along the top edge (mX to mX1).
     */
    public void updateDistance(){
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        textPaint.setTextSize(50);
        textPaint.setColor(Color.BLUE);
        Rect r = new Rect();
        map.getScreenRect(r);

        Projection p = map.getProjection();
        GeoPoint start = new GeoPoint(p.fromPixels(Math.round(mX), Math.round(mY)));
        GeoPoint end = new GeoPoint(p.fromPixels(Math.round(mX), Math.round(mY1)));
        distW = (int) Math.round(start.distanceToAsDouble(end));

        start = new GeoPoint(p.fromPixels(Math.round(mX), Math.round(mY)));
        end = new GeoPoint(p.fromPixels(Math.round(mX1), Math.round(mY)));
        distH = (int) Math.round(start.distanceToAsDouble(end));

    }

    public int getDistH() {
        return distH;
    }

    public int getDistW() {
        return distW;
    }

    /**
     * Returns the polygon's bounding box in projection pixels; maxLat becomes the top and minLat
     * the bottom, because latitude grows upward while pixel Y grows downward. Point 0 seeds all
     * four extremes, so the point list must not be empty.
     */
    private RectL getRect(Polygon zone){


        double maxLat = ((GeoPoint) zone.getPoints().get(0)).getLatitude();
        double minLat = ((GeoPoint) zone.getPoints().get(0)).getLatitude();
        double maxLong = ((GeoPoint) zone.getPoints().get(0)).getLongitude();
        double minLong = ((GeoPoint) zone.getPoints().get(0)).getLongitude();

        //Ищем экстремумы координат полигона
        for (GeoPoint p : zone.getPoints()){
            if (p.getLatitude() < minLat) minLat = p.getLatitude();
            if (p.getLatitude() > maxLat) maxLat = p.getLatitude();
            if (p.getLongitude() < minLong) minLong = p.getLongitude();
            if (p.getLongitude() > maxLong) maxLong = p.getLongitude();
        }
        Projection p = map.getProjection();
        return new RectL(
                p.getLongPixelXFromLongitude(minLong),
                p.getLongPixelYFromLatitude(maxLat),
                p.getLongPixelXFromLongitude(maxLong),
                p.getLongPixelYFromLatitude(minLat));
    }

    public void init(MapView mapView) {
        this.map = mapView;
    }

    /**
     * The corner tests use open ±25px boxes, so a touch exactly 25px from a corner does not count
     * as a hit.
     */
    private boolean isLeftTopCorner(float x, float y){
        boolean result = false;
        if (x > mX - 25 && x < mX + 25 && y > mY - 25 && y < mY + 25 ) result = true;
        return result;
    }
    private boolean isLeftBottomCorner(float x, float y){
        boolean result = false;
        if (x > mX - 25 && x < mX + 25 && y > mY1 - 25 && y < mY1 + 25 ) result = true;
        return result;
    }
    private boolean isRightTopCorner(float x, float y){
        boolean result = false;
        if (x > mX1 - 25 && x < mX1 + 25 && y > mY - 25 && y < mY + 25 ) result = true;
        return result;
    }

    private boolean isRightBottomCorner(float x, float y){
        boolean result = false;
        if (x > mX1 - 25 && x < mX1 + 25 && y > mY1 - 25 && y < mY1 + 25 ) result = true;
        return result;
    }

    /**
     * Clearing geoSet makes the next onDraw read the rectangle again from this zone.
     */
    public void setGeoZone(Polygon geoZone) {
        this.geoZone = geoZone;
        geoSet = false;
    }

    private void touch_start(float x, float y) {
        mPath.reset();
        mPath.moveTo(x, y);
        // A touch more than 40px inside every edge starts a drag: for a rectangle spanning
        // 100..500 on both axes, (300,300) drags while (110,300) does not. The last clause blocks
        // dragging only when the rectangle reaches or passes all four view edges.
        if (x > Math.min(mX, mX1) + 40 && x < Math.max(mX, mX1) - 40
                && y > Math.min(mY, mY1) + 40 && y < Math.max(mY, mY1) - 40
                && (mX > 0 || mY>0 || mX1 < this.getMeasuredWidth() || mY1 < this.getMeasuredHeight())){
            dragMode = true;
            dragX = x;
            dragY = y;
        }else {

            if (isLeftTopCorner(x, y) || isLeftBottomCorner(x, y) || isRightTopCorner(x, y) || isRightBottomCorner(x, y)) {
                resizeMode = true;
                dragX = x;
                dragY = y;
            } else {
                // A touch outside the interior and the anchors collapses the rectangle to the
                // touch point, and it grows from there as the finger moves.
                mX = x;
                mY = y;
                mX1 = x;
                mY1 = y;
            }
        }
    }

    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        // This runs before the event's change is applied, so the distances reflect the rectangle
        // as it stood at the previous event.
        updateDistance();
        if (dragMode){
            float offsetX = x - dragX;
            float offsetY = y - dragY;
            mX += offsetX;
            mY += offsetY;
            mX1 += offsetX;
            mY1 += offsetY;
            mCanvas.drawRect(mX, mY, mX1, mY1, mPaint);
            dragX = x;
            dragY = y;
        }else if (resizeMode){
            float offsetX = x - dragX;
            float offsetY = y - dragY;
                  // The held corner is found from the previous finger position; that corner moved
                  // with the finger last time, so the same test keeps matching. Example: holding
                  // the top-left corner at (100,100) and moving to (110,95) sets mX to 110 and mY
                  // to 95.
                  if (isLeftTopCorner(dragX, dragY)) {
                      mX = mX  + offsetX;
                      mY = mY  + offsetY;
                  }
            if (isLeftBottomCorner(dragX, dragY)) {
                mX = mX  + offsetX;
                mY1 = mY1  + offsetY;
            }
            if (isRightTopCorner(dragX, dragY)) {
                mX1 = mX1  + offsetX;
                mY = mY  + offsetY;
            }
            if (isRightBottomCorner(dragX, dragY)) {
                mX1 = mX1  + offsetX;
                mY1 = mY1  + offsetY;
            }
            mCanvas.drawRect(mX, mY, mX1, mY1, mPaint);
            dragX = x;
            dragY = y;
        }else if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX1 = x;
            mY1 = y;
        }
    }

    private void touch_up() {
        // Ends the gesture by clearing both modes and reporting the final edges to the listener in
        // the order mX, mY, mX1, mY1, with finish set to true.
        mPath.lineTo(mX, mY);
        mCanvas.drawRect(mX, mY, mX1, mY1, mPaint);
        dragMode = false;
        resizeMode = false;
        if (listener != null){
            listener.OnResize(mX, mY, mX1, mY1, true);
        }
    }

    /**
     * Turns the pixel edges into four GeoPoints in the order (mX,mY), (mX,mY1), (mX1,mY1),
     * (mX1,mY) and replaces the zone's points. Without a zone the points are built but not stored,
     * and without a map nothing happens.
     */
    public void setNewZone() {
        if (map != null) {


            Projection p = map.getProjection();

            ArrayList<GeoPoint> touchPoints = new ArrayList<GeoPoint>();
            GeoPoint touchedP1 =
                    (GeoPoint) new GeoPoint(p.fromPixels(Math.round(mX), Math.round(mY)));
            touchPoints.add(new GeoPoint((IGeoPoint) touchedP1));
            GeoPoint touchedP2 =
                    (GeoPoint) new GeoPoint(p.fromPixels(Math.round(mX), Math.round(mY1)));
            touchPoints.add(new GeoPoint((IGeoPoint) touchedP2));
            GeoPoint touchedP3 =
                    (GeoPoint) new GeoPoint(p.fromPixels(Math.round(mX1), Math.round(mY1)));
            touchPoints.add(new GeoPoint((IGeoPoint) touchedP3));
            GeoPoint touchedP4 =
                    (GeoPoint) new GeoPoint(p.fromPixels(Math.round(mX1), Math.round(mY)));
            touchPoints.add(new GeoPoint((IGeoPoint) touchedP4));

            if (geoZone != null) {
                geoZone.getPoints().clear();
                geoZone.setPoints(touchPoints);
            }


            // Redraws the map so the changed polygon overlay appears.
            map.invalidate();


        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Every touch point is recorded, and the list is emptied when the finger lifts.
        pts.add(new Point(((int) x),((int) y)));

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touch_start(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                touch_move(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                touch_up();
                invalidate();
                pts.clear();


                break;
        }
        // Returning true for every event makes Android deliver the rest of the gesture's MOVE and
        // UP events to this view.
        return true;
    }
    /**
     * After this call the view must not be drawn, measured or touched, because those paths read
     * the map's projection.
     */
    public void destroy() {
        this.map = null;
        this.lastPolygon = null;
    }

    public void setOnResizeListener(OnResizeListener listener){
        this.listener = listener;
    }

    /**
     * Receives the final rectangle edges when a touch gesture ends.
     */
    public interface OnResizeListener {
        void OnResize(float top, float left, float bottom, float right, boolean finish);
    }

    public enum Mode {
        Polyline, Polygon, PolygonHole;
    }

}
