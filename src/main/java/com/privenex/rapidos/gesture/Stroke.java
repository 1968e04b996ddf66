package com.privenex.rapidos.gesture;

import android.graphics.PointF;

import java.util.List;

/**
 * One stroke of a gesture: its points in the order they were drawn.
 */
public class Stroke {
	public static String TAG = Stroke.class.getSimpleName();

	private List<PointF> mPoints;

	public Stroke(List<PointF> points) {
		mPoints = points;
	}

	public List<PointF> getPoints() {
		return mPoints;
	}

	public int size() {
		return mPoints.size();
	}
}
