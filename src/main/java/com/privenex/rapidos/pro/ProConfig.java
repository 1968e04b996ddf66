/*
 * Holds one limit, RESTRICTION_MAX_GESTURES, set to 7.
 */
package com.privenex.rapidos.pro;

public final class ProConfig 
{

	
	public static int RESTRICTION_MAX_GESTURES = 7;

}
