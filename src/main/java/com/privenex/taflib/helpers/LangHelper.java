/*
 * Converts between numeric text, ints, floats and booleans without throwing: parse failures are
 * logged and give 0. Also clamps any Comparable between two bounds.
 */
package com.privenex.taflib.helpers;

public class LangHelper
{
	public static String TAG = LangHelper.class.getSimpleName();

	public static int toInt(String value){
		try{
			return Integer.parseInt(value);
		}
		catch(Exception e){
			LogHelper.logx(e);
		}
		// Bad text, an empty string and null all give 0, which cannot be told apart from a parsed
		// "0".
		return 0;
	}

	public static float toFloat(String value){
		try{
			return Float.parseFloat(value);
		}
		catch(Exception e){
			LogHelper.logx(e);
		}
		return 0;
	}

	public static boolean intToBool(int i){
		return (i!=0);
	}
	public static int boolToInt(boolean b){
		return (b == false)? 0: 1;
	}

	public static Comparable clamp(Comparable value, Comparable min, Comparable max){
		Comparable v = null;
		// The min check runs first, so clamp(15, 0, 10) gives 10, clamp(-3, 0, 10) gives 0, and a
		// null value throws.
		if (value.compareTo(min)<0)
			v = min;
		else if (value.compareTo(max)>0)
			v = max;
		else
			v = value;

		return v;
	}
}
