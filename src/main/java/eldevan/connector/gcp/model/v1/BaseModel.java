package eldevan.connector.gcp.model.v1;

import com.google.gson.Gson;

/**
 * Base of the JSON models of the Google APIs.
 */
public class BaseModel {

	/** The model as JSON, as Gson writes it (null fields left out). */
	public String toJson() {
		return new Gson().toJson(this);
	}
}
