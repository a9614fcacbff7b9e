package eldevan.connector.gcp.model.v1;

import com.google.gson.annotations.SerializedName;

/**
 * The condition of an IAM policy binding (a CEL expression with a title).
 */
public class Condition {

	@SerializedName("title")
	private String title;
	@SerializedName("description")
	private String description;
	@SerializedName("expression")
	private String expression;
}
