package com.privenex.rapidos.vendor.pdollar;

//==================================================
public class PointCloudPoint
{

	//-------------
	private double _x = 0;
	private double _y = 0;
	/**
	 * The stroke the point belongs to (0, 1, ...). Points of different strokes are never joined
	 * into one path.
	 */
	private int _id = 0;
	//----------
	public PointCloudPoint(double x, double y, int id)
	{
		_x = x;
		_y = y;
		_id = id;
	}
	//----------
	public double getX()
	{
		return _x;
	}
	//----------
	public double getY()
	{
		return _y;
	}
	//----------
	public int getID()
	{
		return _id;
	}

}
