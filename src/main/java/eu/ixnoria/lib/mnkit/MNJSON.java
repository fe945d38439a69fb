/*
 * Parses JSON text and reads values so that calls can be chained: a null from one step flows into
 * the next and comes out as null or 0 instead of an exception.
 */
package eu.ixnoria.lib.mnkit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** JSON helpers that, like messages to nil, give null or 0 for a missing or unparsable value. */
public class MNJSON {

	public static JSONObject objectFromString(String string) {
		if (string == null) return null;
		try {
			return new JSONObject(string);
		}
		catch (JSONException e) {
			return null;
		}
	}

	public static JSONArray arrayFromString(String string) {
		if (string == null) return null;
		try {
			return new JSONArray(string);
		}
		catch (JSONException e) {
			return null;
		}
	}

	public static JSONObject objectAtIndex(JSONArray array, int index) {
		return array == null ? null : array.optJSONObject(index);
	}

	public static int intForKey(JSONObject object, String key) {
		return object == null ? 0 : object.optInt(key);
	}

	public static String stringForKey(JSONObject object, String key) {
		// isNull is true for a missing key and for a JSON null, so both give null rather than an
		// empty string.
		return object == null || object.isNull(key) ? null : object.optString(key);
	}
}
