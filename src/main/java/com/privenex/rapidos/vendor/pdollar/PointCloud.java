package com.privenex.rapidos.vendor.pdollar;

import java.util.ArrayList;

//==================================================
public class PointCloud
{

	//---------------------
	// constants
	//---------------------
	/**
	 * Every cloud is resampled to this many points, so two clouds can be matched point for point.
	 */
	public static final int NUM_POINTS = 32;

	//-------------
	private String _name = null;
	private ArrayList _points = null;
	//----------
	/**
	 * Normalises the points the $P way: resampled to NUM_POINTS evenly spaced points, scaled into
	 * the unit box and moved so their centroid is ORIGIN. The list passed in is changed by the
	 * resampling.
	 */
	public PointCloud(String name, ArrayList points)
	{
		_name = name;

		_points = PointCloudUtils.resample(points, NUM_POINTS);
		_points = PointCloudUtils.scale(_points);
		_points = PointCloudUtils.translateTo(_points, PointCloudUtils.ORIGIN);
	}
	//----------
	public String getName()
	{
		return _name;
	}
	//----------
	public ArrayList getPoints()
	{
		return _points;
	}

}
