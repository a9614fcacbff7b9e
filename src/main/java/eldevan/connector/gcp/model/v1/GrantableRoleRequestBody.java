package eldevan.connector.gcp.model.v1;

import com.google.gson.annotations.SerializedName;

/**
 * The body of roles:queryGrantableRoles: the full resource name, the view, the page size (left out
 * when not positive) and the token of the page to read.
 */
public class GrantableRoleRequestBody {

	public enum View {
		BASIC, FULL
	}

	@SerializedName("fullResourceName")
	private String fullResourceName;
	@SerializedName("view")
	private View view;
	@SerializedName("pageSize")
	private Integer pageSize;
	@SerializedName("pageToken")
	private String nextPageToken;

	public GrantableRoleRequestBody(String fullResourceName, View view, int pageSize) {
		this.fullResourceName = fullResourceName;
		this.view = view;
		this.pageSize = pageSize > 0 ? pageSize : null;
	}

	public String getNextPageToken() {
		return nextPageToken;
	}

	public void setNextPageToken(String nextPageToken) {
		this.nextPageToken = nextPageToken;
	}
}
