/*
 * Helpers that draw a platform Gesture into a bitmap and flatten a StrokeGesture into a named
 * point cloud for the recognizer.
 */
package com.privenex.rapidos.gesture;

import android.gesture.Gesture;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.RectF;

import com.privenex.rapidos.vendor.pdollar.PointCloud;
import com.privenex.rapidos.vendor.pdollar.PointCloudPoint;

import java.util.ArrayList;

public class GestureUtil {
    public static Bitmap googleGestureToBitmap(Gesture gesture, int width, int height, int padding, float strokeWidth, int color, int startPointColor) {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokeWidth);

        final Path path = gesture.toPath();
        final RectF bounds = new RectF();
        
        path.computeBounds(bounds, true);

        // One uniform scale fits the path inside the padding on both axes. For a 100x100 bitmap
        // with padding 10 and bounds 40 wide by 20 high, sx is 2 and sy is 4, so the smaller
        // value, 2, is used.
        final float sx = (width - padding * 2) / bounds.width();
        final float sy = (height - padding * 2) / bounds.height(); 
        float scale = sx > sy ? sy : sx;

        // Divided by the scale because the canvas scale also applies to the stroke, so lines end
        // up strokeWidth pixels wide.
        paint.setStrokeWidth(strokeWidth / scale);

        // The free space inside the padding is split evenly, in path units since the canvas scales
        // the offset. For the example above: mtx = -left, mty = -top + 10.
        float mtx =  -bounds.left + ((width - padding * 2 - bounds.width() * scale)) / 2.0f / scale;
        float mty =  -bounds.top + ((height - padding * 2 - bounds.height() * scale)) / 2.0f / scale;
        path.offset(mtx , mty);
        
        canvas.translate(padding, padding);
        canvas.scale(scale, scale);


        canvas.drawPath(path, paint);
        // Only single-stroke gestures get a dot marking where drawing started. It is found at
        // distance 0 along the offset path and sized at 1.15 times the stroke width in pixels.
        if(gesture.getStrokesCount()==1){
            Paint startPointPaint = new Paint();
            startPointPaint.setAntiAlias(true);
            startPointPaint.setDither(true);
            startPointPaint.setColor(startPointColor);
            startPointPaint.setStyle(Paint.Style.FILL);

            PathMeasure pm = new PathMeasure(path,false);
            float[] point = {0,0};
            float[] tan = null;
            pm.getPosTan(0,point,tan);

            float dotRadius =  1.15f;
            canvas.drawCircle(point[0], point[1], (strokeWidth*dotRadius)/scale, startPointPaint);
        }

        return bmp;
    }
	
	public static PointCloud exportToPDollarPoints(StrokeGesture strokeGesture, String name)  {
		
		int strokeId = 0;
        ArrayList<PointCloudPoint> points = new ArrayList<PointCloudPoint>();
		
        // All points go into one list, each tagged with the index of its stroke (0, 1, 2 and so
        // on). The name becomes the cloud's name, which recognition hands back for a match.
        for (Stroke strk : strokeGesture.getStrokes()) {

			for (PointF pnt : strk.getPoints())
				points.add(new PointCloudPoint(pnt.x, pnt.y, strokeId));

			strokeId++;
		}
         
        return new PointCloud(name, points);
	}
}
