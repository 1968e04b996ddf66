package com.privenex.rapidos.gesture;

import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import com.privenex.rapidos.R;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.ThemeHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A drawn gesture as a list of strokes. It is stored as text through GestureParser, kept in saved
 * state as a Parcelable, and json-io can rebuild it from its fields (the no-argument constructor).
 */
public class StrokeGesture implements Parcelable {
	public static String TAG = StrokeGesture.class.getSimpleName();

	/**
	 * The recogniser resamples a stroke along its path, so some stroke needs at least two points.
	 */
	private static int MIN_POINTS = 2;

	private ArrayList<Stroke> mStrokes;

	public StrokeGesture() {
		mStrokes = new ArrayList<Stroke>();
	}

	/**
	 * Each GestureStroke's flat x,y array becomes one Stroke.
	 */
	public static StrokeGesture createStrokeGesture(Gesture gesture) {
		StrokeGesture strokeGesture = new StrokeGesture();

		for (GestureStroke gestureStroke : gesture.getStrokes()) {
			List<PointF> points = new ArrayList<PointF>();
			float[] coords = gestureStroke.points;
			for (int i = 0; i + 1 < coords.length; i += 2) {
				points.add(new PointF(coords[i], coords[i + 1]));
			}
			strokeGesture.add(new Stroke(points));
		}

		return strokeGesture;
	}

	public void add(Stroke stroke) {
		mStrokes.add(stroke);
	}

	public List<Stroke> getStrokes() {
		return mStrokes;
	}

	public int getStrokeCount() {
		return mStrokes.size();
	}

	public boolean checkMinPoints() {
		for (Stroke stroke : mStrokes) {
			if (stroke.size() >= MIN_POINTS)
				return true;
		}
		return false;
	}

	/**
	 * True when no stroke holds a point.
	 */
	public boolean isEmpty() {
		for (Stroke stroke : mStrokes) {
			if (stroke.size() > 0)
				return false;
		}
		return true;
	}

	public String unparse() {
		return GestureParser.unparseGesture(this);
	}

	/**
	 * Replaces the strokes with those read from strGesture. A string that cannot be read leaves
	 * the gesture empty.
	 */
	public void parse(String strGesture) {
		StrokeGesture parsed = GestureParser.parseGesture(strGesture);
		mStrokes.clear();
		if (parsed != null)
			mStrokes.addAll(parsed.getStrokes());
	}

	/**
	 * Strokes without points are left out, since a GestureStroke needs at least one.
	 */
	public Gesture exportToGoogleGesture() {
		Gesture gesture = new Gesture();

		for (Stroke stroke : mStrokes) {
			if (stroke.size() == 0)
				continue;

			ArrayList<GesturePoint> points = new ArrayList<GesturePoint>();
			long timestamp = 0;
			for (PointF point : stroke.getPoints()) {
				points.add(new GesturePoint(point.x, point.y, timestamp++));
			}
			gesture.addStroke(new GestureStroke(points));
		}

		return gesture;
	}

	/**
	 * The thumbnail: the strokes in the theme's icon tint, the start of a single stroke marked.
	 * context must carry the app theme.
	 */
	public Bitmap exportToBitmap(Context context, int width, int height) {
		int color = ThemeHelper.getColor(context, R.attr.iconTint);
		int startPointColor = context.getResources().getColor(R.color.gesture_thumbnail_start_app);

		return GestureUtil.googleGestureToBitmap(exportToGoogleGesture(), width, height,
				DisplayHelper.dpToPx(context, 4), DisplayHelper.dpToPx(context, 2),
				color, startPointColor);
	}

	@Override
	public String toString() {
		return unparse();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The stroke count, then each stroke's points as a typed list.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mStrokes.size());
		for (Stroke stroke : mStrokes) {
			dest.writeTypedList(stroke.getPoints());
		}
	}

	public static final Parcelable.Creator<StrokeGesture> CREATOR = new Parcelable.Creator<StrokeGesture>() {
		@Override
		public StrokeGesture createFromParcel(Parcel in) {
			StrokeGesture strokeGesture = new StrokeGesture();
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				strokeGesture.add(new Stroke(in.createTypedArrayList(PointF.CREATOR)));
			}
			return strokeGesture;
		}

		@Override
		public StrokeGesture[] newArray(int size) {
			return new StrokeGesture[size];
		}
	};
}
