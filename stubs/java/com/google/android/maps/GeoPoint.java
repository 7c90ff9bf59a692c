/*
 * Stand-in for GeoPoint of the Google Maps add-on (com.google.android.maps), which no registry
 * serves: a position in integer micro-degrees.
 */
package com.google.android.maps;

public class GeoPoint
{
	private final int _LatitudeE6;
	private final int _LongitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6)
	{
		_LatitudeE6 = latitudeE6;
		_LongitudeE6 = longitudeE6;
	}

	@Override
	public String toString()
	{
		return _LatitudeE6 + "," + _LongitudeE6;
	}
}
