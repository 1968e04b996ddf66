package com.privenex.rapidos.vendor.pdollar;

import java.util.ArrayList;

//==================================================
/**
 * A store of named point clouds and the $P point-cloud recogniser over them (Vatavu, Anthony and
 * Wobbrock, 2012). The score of a match is the $P distance: lower is better.
 */
public class PointCloudLibrary
{

	//---------------------
	// constants
	//---------------------
	/**
	 * $P tries start points every n^(1 - EPSILON) points. With 32 points that is every 5th point.
	 */
	private static final double EPSILON = 0.5;

	//-------------
	private ArrayList _pointClouds = new ArrayList();
	//----------
	public PointCloudLibrary()
	{
	}
	//----------
	public void addPointCloud(PointCloud cloud)
	{
		_pointClouds.add(cloud);
	}
	//----------
	/**
	 * Removes every cloud with this name.
	 */
	public void removePointCloud(String name)
	{
		for (int i = _pointClouds.size() - 1; i >= 0; i--)
		{
			PointCloud cloud = (PointCloud) _pointClouds.get(i);
			if (cloud.getName().equals(name))
				_pointClouds.remove(i);
		}
	}
	//----------
	public ArrayList getNames()
	{
		ArrayList names = new ArrayList();
		for (int i = 0; i < _pointClouds.size(); i++)
			names.add(((PointCloud) _pointClouds.get(i)).getName());
		return names;
	}
	//----------
	public void clear()
	{
		_pointClouds.clear();
	}
	//----------
	/**
	 * Returns the stored cloud nearest to the input, with its distance as the score. With nothing
	 * stored the result has no name and the score -1.
	 * A single stroke has one known start, so with singleStroke the clouds are matched from their
	 * first points only, which makes the drawing direction count; otherwise every $P start point
	 * is tried, since strokes may be drawn in any order and direction.
	 */
	public PointCloudMatchResult recognize(PointCloud inputCloud, boolean singleStroke)
	{
		String bestName = null;
		double bestScore = Double.POSITIVE_INFINITY;

		for (int i = 0; i < _pointClouds.size(); i++)
		{
			PointCloud cloud = (PointCloud) _pointClouds.get(i);
			double distance = greedyCloudMatch(inputCloud.getPoints(), cloud.getPoints(), singleStroke);
			if (distance < bestScore)
			{
				bestScore = distance;
				bestName = cloud.getName();
			}
		}

		if (bestName == null)
			return new PointCloudMatchResult(null, -1);

		return new PointCloudMatchResult(bestName, bestScore);
	}

	//---------------------
	// $P matching
	//---------------------
	private static double greedyCloudMatch(ArrayList points, ArrayList template, boolean singleStroke)
	{
		int n = points.size();
		int step = singleStroke ? n : (int) Math.floor(Math.pow(n, 1.0 - EPSILON));
		double min = Double.POSITIVE_INFINITY;
		for (int i = 0; i < n; i += step)
		{
			// both ways round, as the cloud distance is not symmetric
			double d1 = cloudDistance(points, template, i);
			double d2 = cloudDistance(template, points, i);
			min = Math.min(min, Math.min(d1, d2));
		}
		return min;
	}

	//----------
	/**
	 * Each point of pts1, from start on, takes the nearest point of pts2 not taken yet. Earlier
	 * matches weigh more: weight 1 for the first, falling by 1/n for each next one.
	 */
	private static double cloudDistance(ArrayList pts1, ArrayList pts2, int start)
	{
		int n = pts1.size();
		boolean[] matched = new boolean[pts2.size()];
		double sum = 0;
		int i = start;
		do
		{
			int index = -1;
			double min = Double.POSITIVE_INFINITY;
			for (int j = 0; j < matched.length; j++)
			{
				if (!matched[j])
				{
					double d = PointCloudUtils.distance((PointCloudPoint) pts1.get(i), (PointCloudPoint) pts2.get(j));
					if (d < min)
					{
						min = d;
						index = j;
					}
				}
			}
			matched[index] = true;
			double weight = 1 - ((i - start + n) % n) / (double) n;
			sum += weight * min;
			i = (i + 1) % n;
		} while (i != start);
		return sum;
	}

}
