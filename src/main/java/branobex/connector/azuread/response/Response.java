package branobex.connector.azuread.response;

import java.util.Map;

/**
 * A Graph response as ResponseProcessor parsed it: the status code and the body as a map, with
 * attribute names already turned into schema names where that was asked for.
 */
public class Response {

	private int responseCode;
	private Map<String, Object> response;

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	/**
	 * @return the parsed body, null when the body was empty or not JSON
	 */
	public Object getResponse() {
		return response;
	}

	public void setResponse(Map<String, Object> response) {
		this.response = response;
	}
}
