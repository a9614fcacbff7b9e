package eldevan.connector.gcp.model.v1;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A binding of an IAM policy: a role, its members (e.g. user:a@example.com) and an optional
 * condition.
 */
public class Binding {

	@SerializedName("role")
	private String role;
	@SerializedName("members")
	private List<String> members;
	@SerializedName("condition")
	private Condition condition;

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public List<String> getMembers() {
		return members;
	}

	public void setMembers(List<String> members) {
		this.members = members;
	}

	public void setCondition(Condition condition) {
		this.condition = condition;
	}
}
