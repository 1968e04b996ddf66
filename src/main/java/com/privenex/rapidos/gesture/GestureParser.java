/*
 * Converts StrokeGestures to and from text. The compact form is the signature followed by strokes
 * separated by ';', with each stroke written as alternating x and y values separated by ':'. Text
 * without the signature is read as a JSON-serialised StrokeGesture instead. Parse failures are
 * logged and produce null rather than an exception.
 */
package com.privenex.rapidos.gesture;

import android.graphics.PointF;

import com.cedarsoftware.util.io.JsonReader;
import com.privenex.taflib.helpers.LangHelper;
import com.privenex.taflib.helpers.LogHelper;

import java.util.ArrayList;
import java.util.List;

public class GestureParser {
	public static String TAG = GestureParser.TAG;
	private static String SIGNATURE = "rapidosGesture";
	private static String STROKE_SEPARATOR = ";";
	private static String POINT_SEPARATOR = ":";
	public static boolean isValidGesture(String strGesture) {
		return strGesture.startsWith(SIGNATURE);
    }	
    
    /**
     * Empty strokes are skipped, and each written stroke is followed by ';'. Two strokes give
     * "rapidosGesture1.0:2.0:3.0:4.0;5.0:6.0;". Any failure, such as a null gesture, makes the
     * result null.
     */
    public static String unparseGesture(StrokeGesture strokeGesture)
	{

		String strGesture = SIGNATURE;
		try {
			List<Stroke> strokes = strokeGesture.getStrokes();

			Stroke stroke;
			for (int i = 0; i < strokes.size(); i++) {
				stroke = strokes.get(i);
				if (stroke.size() > 0) {
					strGesture += unparseStroke(stroke);

					if (i != strokes.size())
						strGesture += STROKE_SEPARATOR;
				}
			}
		} catch (Exception e) {
			strGesture = null;
			LogHelper.logx(e);
		}
		
		return strGesture;
	}
    
    public static StrokeGesture parseGesture(String strGesture)
	{
		StrokeGesture strokeGesture = new StrokeGesture();
		
		if (!isValidGesture(strGesture)) {
			LogHelper.log("isValidGesture false");
			LogHelper.log("strGesture  " + strGesture);
			// Strings without the signature fall back to JSON, which returns null for empty input
			// or a failed read.
			strokeGesture = parseGestureFromJson(strGesture);
		} else {
			strGesture = strGesture.substring(SIGNATURE.length());		
	
			List<Stroke> strokes = new ArrayList<Stroke>();
	
			try {
				strokes = parseStrokes(strGesture);
				for (Stroke strk : strokes) {
					strokeGesture.add(strk);
				}
	
			} catch (Exception e) {
	
				strokeGesture = null;
				LogHelper.logx(e);
			}
		}
		
		return strokeGesture;
	}
	
	 public static StrokeGesture parseGestureFromJson(String jsonStrGesture)
	 {
		 StrokeGesture strokeGesture = null;
		 
		 if (jsonStrGesture.isEmpty()) return null;

		 LogHelper.log("parseGesture : " + jsonStrGesture);
		 try
		 {
			strokeGesture = (StrokeGesture) JsonReader.jsonToJava(jsonStrGesture);
		 } catch (Exception e){
			LogHelper.logx(e);
		 }

		 return strokeGesture;
	 }

	
	
	/**
	 * The first point is written without a leading separator, so points (1,2) and (3,4) give
	 * "1.0:2.0:3.0:4.0". An empty stroke would fail on get(0), which unparseGesture avoids by
	 * skipping empty strokes.
	 */
	public static String unparseStroke(Stroke stroke) {

		String strStroke = "";
		List<PointF> points = stroke.getPoints();

		strStroke = points.get(0).x + POINT_SEPARATOR + points.get(0).y;

		for (int i = 1; i < points.size(); i++) {
			PointF point = points.get(i);
			strStroke += POINT_SEPARATOR + point.x + POINT_SEPARATOR + point.y;
		}
		return strStroke;
	}
	
	public static List parsePoints(String strPoints) {

		List<PointF> points = new ArrayList<PointF>();
		// Values are read as x,y pairs, and fewer than two values give an empty list. An odd count
		// makes the last pair's second index run past the array, which parseGesture catches as a
		// failure.
		String[] pointCoordinates = strPoints.split(POINT_SEPARATOR);
		if (pointCoordinates.length >= 2) {
			for (int i = 0; i < pointCoordinates.length; i += 2) {
				PointF point = new PointF(
						LangHelper.toFloat(pointCoordinates[i]),
						LangHelper.toFloat(pointCoordinates[i + 1]));
				points.add(point);				
			}
		}
		return points;
	}
	
	public static List parseStrokes(String strokesStr) {

		List<Stroke> strokes = new ArrayList();
		// String.split drops trailing empty pieces, so the ';' after the last stroke adds no empty
		// stroke.
		String[] strokesStrList = strokesStr.split(STROKE_SEPARATOR);

		for (String StrStroke : strokesStrList) {
			Stroke stroke = new Stroke(parsePoints(StrStroke));
			strokes.add(stroke);
		}
		return strokes;
	}
}
