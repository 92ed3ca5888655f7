package elbelor.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * gson helpers for server answers and stored JSON.
 */
public class JsonUtil {
	protected static Logger log = LoggerFactory.getLogger(JsonUtil.class);

	/**
	 * A server answer as one object: the object itself, the first object of an array, or a JSON
	 * text given as a string. null for anything else.
	 */
	public static JsonObject jse2json_array_or_object(JsonElement jse) {
		if (jse == null || jse.isJsonNull())
			return null;
		if (jse.isJsonObject())
			return jse.getAsJsonObject();
		if (jse.isJsonArray()) {
			if (jse.getAsJsonArray().size() > 0 && jse.getAsJsonArray().get(0).isJsonObject())
				return jse.getAsJsonArray().get(0).getAsJsonObject();
			return null;
		}
		if (jse.isJsonPrimitive() && jse.getAsJsonPrimitive().isString())
			return str2jsonobject(jse.getAsString());
		return null;
	}

	/**
	 * Parses s as a JSON object; null when it is not one.
	 */
	public static JsonObject str2jsonobject(String s) {
		if (s == null || s.isBlank())
			return null;
		try {
			JsonElement e = JsonParser.parseString(s);
			return e.isJsonObject() ? e.getAsJsonObject() : null;
		} catch (RuntimeException e) {
			log.trace("str2jsonobject : not a JSON object : {}", e.getMessage());
			return null;
		}
	}

	/**
	 * One fixed configuration, so text built here (e.g. signed report data) is the same each time.
	 */
	public static Gson createGson() {
		return new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
	}
}
