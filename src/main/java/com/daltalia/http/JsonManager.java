/*
 * Static helpers that parse JSON text into arrays and copy a JSONObject's values into a model's
 * public fields by reflection. copy chooses whether to walk the JSON keys or the class fields by
 * comparing their counts, then hands each field to set. set converts by field type and silently
 * skips values that are missing or of the wrong kind.
 */
package com.daltalia.http;

import java.lang.reflect.Field;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonManager {

	//-------------------------------------------
	// JsonObject로부터 JsonArray를 얻어낸다
	//-------------------------------------------
	public static JSONArray get(String jsonstr, String name) throws JSONException{
		JSONObject json = new JSONObject(jsonstr);
		// Throws JSONException when the name is absent or its value is not an array.
		JSONArray array = json.getJSONArray(name);
		return array;
	}

	public static JSONArray get(String jsonstr) throws JSONException{
		return new JSONArray(jsonstr);
	}
	//-------------------------------------------
	// JsonObject를 클래스의 필드로 복사
	//-------------------------------------------
	public static void copy(JSONObject json, Object model) {
		if (json == null || model == null) {
			return;
		}
		Class<?> cls = model.getClass();
		int length = json.length();
		int fields = cls.getFields().length;
		if (length == 0 || fields == 0) {
			return;
		}
		synchronized (model) {
			// Walks the smaller side: 3 keys against 5 public fields walks the keys, 8 keys
			// against 5 fields walks the fields; keys with no matching public field are skipped.
			if (length <= fields) {
				Object key = null;
				Iterator<?> keys = json.keys();
				while (keys.hasNext()) {
					key = keys.next();
					if (key == null || key instanceof String == false) {
						continue;
					}
					try {
						Field field = cls.getField((String)key);
						set(json, model, field);
					} catch (NoSuchFieldException e) {
					}
				}
			} else {
				for (Field field : cls.getFields()) {
					set(json, model, field);
				}
			}
		}
	}

	private static void set(JSONObject json, Object model, Field field) {
		String name = field.getName();
		Class<?> type = field.getType();
		try {
			field.setAccessible(true);
			if (type.equals(String.class)) {
				// Missing or unconvertible values throw and are swallowed below, leaving the field
				// unchanged; fields of other types are not touched.
				field.set(model, json.getString(name));
			} else if (type.equals(int.class) || type.equals(Integer.class)) {
				field.set(model, json.getInt(name));
			} else if (type.equals(long.class) || type.equals(Long.class)) {
				field.set(model, json.getLong(name));
			} else if (type.equals(boolean.class) || type.equals(Boolean.class)) {
				field.set(model, json.getBoolean(name));
			} else if (type.equals(double.class) || type.equals(Double.class)) {
				field.set(model, json.getDouble(name));
			}
		} catch (Exception e) {
		}
	}
}
