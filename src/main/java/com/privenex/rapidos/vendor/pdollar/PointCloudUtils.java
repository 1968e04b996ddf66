/*
 * Normalises point clouds made of raw ArrayLists whose elements are cast to PointCloudPoint.
 * resample spaces points evenly along the path, scale fits them into a unit box and translateTo
 * moves their centroid onto a target. Point IDs separate strokes, and pathLength and resample skip
 * any segment between points with different IDs. scale and translateTo build new lists, while
 * resample also inserts points into the list it is given.
 */
package com.privenex.rapidos.vendor.pdollar;

import java.util.ArrayList;

//==================================================
public class PointCloudUtils
{

	//---------------------
	// constants
	//---------------------
	public static final PointCloudPoint ORIGIN = new PointCloudPoint(0, 0, 0);

	//---------------------
	// functions
	//---------------------
	public static ArrayList translateTo(ArrayList points, PointCloudPoint targetPos) {
		// move the centroid onto targetPos
		PointCloudPoint c = centroid(points);
		ArrayList newPoints = new ArrayList();

		for (int i = 0; i < points.size(); i++) {
			PointCloudPoint point = (PointCloudPoint) points.get(i);
			// Example: centroid (2,3) and target ORIGIN move the point (5,5) to (3,2).
			double x = point.getX() + targetPos.getX() - c.getX();
			double y = point.getY() + targetPos.getY() - c.getY();
			newPoints.add(new PointCloudPoint(x, y, point.getID()));
		}
		return newPoints;
	}

	//----------

	public static PointCloudPoint centroid(ArrayList points)
	{
		double x = 0;
		double y = 0;
		for (int i = 0; i < points.size(); i++)
		{
			PointCloudPoint point1 = (PointCloudPoint) points.get(i);
			x += point1.getX();
			y += point1.getY();
		}
		// An empty list divides 0 by 0 here, so both coordinates become NaN.
		x /= points.size();
		y /= points.size();
		return new PointCloudPoint(x, y, 0);
	}

	//----------

	public static ArrayList scale(ArrayList points)
	{
		double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
		double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < points.size(); i++)
		{
			PointCloudPoint point = (PointCloudPoint) points.get(i);
			minX = Math.min(minX, point.getX());
			minY = Math.min(minY, point.getY());
			maxX = Math.max(maxX, point.getX());
			maxY = Math.max(maxY, point.getY());
		}
		// Dividing by the larger side keeps the aspect ratio: a box 4 wide and 2 tall maps into
		// [0,1]x[0,0.5]. If all points coincide, size is 0 and the coordinates become NaN.
		double size = Math.max(maxX - minX, maxY - minY);
		ArrayList newPoints = new ArrayList();
		for (int i = 0; i < points.size(); i++)
		{
			PointCloudPoint point1 = (PointCloudPoint) points.get(i);
			double qx = (point1.getX() - minX) / size;
			double qy = (point1.getY() - minY) / size;
			newPoints.add(new PointCloudPoint(qx, qy, point1.getID()));
		}
		return newPoints;
	}

	//----------

	public static double pathLength(ArrayList points)
	{
		double pathLength = 0;
		// Sums only steps between consecutive points with the same ID.
		for (int i = 1; i < points.size(); i++)
			if (((PointCloudPoint) points.get(i)).getID() == ((PointCloudPoint) points.get(i - 1)).getID()) // ignore subgestures
			{
				pathLength += distance((PointCloudPoint) points.get(i - 1), (PointCloudPoint) points.get(i));
			}
		return pathLength;
	}

	//----------

	public static ArrayList resample(ArrayList points, int n)
	{
		// Dividing by n-1 spaces n points from first to last: a length of 10 with n=5 gives a
		// spacing of 2.5.
		double interval = pathLength(points) / (n - 1);
		double D = 0.0;
		ArrayList newpoints = new ArrayList();

		PointCloudPoint point0 = (PointCloudPoint) points.get(0);
		newpoints.add(new PointCloudPoint(point0.getX(), point0.getY(), point0.getID()));
		for (int i = 1; i < points.size(); i++)
		{
			PointCloudPoint point1 = (PointCloudPoint) points.get(i);
			PointCloudPoint point2 = (PointCloudPoint) points.get(i - 1);
			if (point1.getID() == point2.getID()) // ignore subgestures
			{
				double d = distance(point2, point1);
				// Once the distance accumulated since the last output reaches the interval, q is
				// placed the remaining (interval-D)/d of the way along this segment.
				if ((D + d) >= interval)
				{
					double qx = point2.getX() + ((interval - D) / d) * (point1.getX() - point2.getX());
					double qy = point2.getY() + ((interval - D) / d) * (point1.getY() - point2.getY());
					PointCloudPoint q = new PointCloudPoint(qx, qy, point1.getID());
					newpoints.add(q); // append new point 'q'
					// The next iteration then measures from q to point1, so one long segment can
					// produce several points; the caller's list grows.
					points.add(i, q); // insert 'q' at position i in points s.t. 'q' will be the next i
					D = 0.0;
				}
				else D += d;
			}
		}
		// Only the single missing last point is added; any other shortfall is left as it is.
		if (newpoints.size() == n - 1) // sometimes we fall a rounding-error short of adding the last point, so add it if so
		{
			PointCloudPoint pointLast = (PointCloudPoint) points.get(points.size() - 1);
			newpoints.add(new PointCloudPoint(pointLast.getX(), pointLast.getY(), pointLast.getID()));
		}
		return newpoints;
	}

	//----------

	public static double distance(PointCloudPoint p1, PointCloudPoint p2)
	{
		double dx = p2.getX() - p1.getX();
		double dy = p2.getY() - p1.getY();
		return Math.sqrt(dx * dx + dy * dy);
	}
}
