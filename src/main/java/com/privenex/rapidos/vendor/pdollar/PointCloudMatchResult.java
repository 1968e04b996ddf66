/*
 * Pairs a name with a score, both set only by the constructor and read back through getters.
 */
package com.privenex.rapidos.vendor.pdollar;

//==================================================
public class PointCloudMatchResult
{

	//-------------
	private String _name = null;
	private double _score = Double.NaN;
	//----------
	public PointCloudMatchResult(String name, double score)
	{
		_name = name;
		_score = score;
	}
	//----------
	public String getName()
	{
		return _name;
	}
	//----------
	public double getScore()
	{
		return _score;
	}

}
