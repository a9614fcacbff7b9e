package eldevan.connector.gcp.model.v1;

import com.google.gson.annotations.SerializedName;

/**
 * Base of the list answers of the Google APIs: one page and the token of the next one (none on the
 * last page).
 */
public class BaseListsModel extends BaseModel {

	@SerializedName("nextPageToken")
	private String nextPageToken;

	public String getNextPageToken() {
		return nextPageToken;
	}
}
