package elbelor.mod;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Sends one JSON body by POST to a fixed URL and returns the JSON answer.
 */
public interface IPostMessenger {
	/** The parsed answer (also of an error status, when it carries JSON), or null when nothing usable came back. */
	JsonElement requestPost(JsonObject req);
	/** Connect and read timeouts in milliseconds. */
	void setTimeout(int connectMs, int readMs);
	String getUrl();
}
