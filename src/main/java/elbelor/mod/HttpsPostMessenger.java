package elbelor.mod;

/**
 * JSON POST over https, with the JDK's default trust store.
 */
public class HttpsPostMessenger extends HttpPostMessenger {
	public HttpsPostMessenger(String baseUrl, String path) {
		super(baseUrl, path);
	}
}
