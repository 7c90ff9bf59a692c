/*
 * Stand-in for MapBuilder of Google Analytics v3 (com.google.analytics.tracking.android): builds the
 * map of an event that the logging EasyTracker stand-in writes to the log.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder
{
	private final Map<String, String> _Map = new HashMap<String, String>();

	private MapBuilder put(String key, Object value)
	{
		if (value != null)
			_Map.put(key, value.toString());
		return this;
	}

	public static MapBuilder createEvent(String category, String action, String label, Long value)
	{
		return new MapBuilder().put("type", "event").put("category", category).put("action", action)
				.put("label", label).put("value", value);
	}

	public Map<String, String> build()
	{
		return new HashMap<String, String>(_Map);
	}
}
