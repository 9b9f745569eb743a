/*
 * Stand-in for the vendor SDK's Json containers (its Java layer is not available): Dict is an ordered
 * map, Array a list; toString prints JSON.
 */
package cz.dorvezo.ali;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class Json {
	public static class Dict extends LinkedHashMap<String, Object> {
		@Override
		public String toString() {
			return new JSONObject(this).toString();
		}
	}

	public static class Array extends ArrayList<Object> {
		@Override
		public String toString() {
			return new JSONArray(this).toString();
		}
	}
}
