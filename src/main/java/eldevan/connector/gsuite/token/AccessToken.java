package eldevan.connector.gsuite.token;

/**
 * An access token, its type (e.g. Bearer) and its lifetime in seconds as the token endpoint gave
 * it (null when not known).
 */
public class AccessToken {

	private String token;
	private String type;
	private Long expiresIn;

	public AccessToken() {
	}

	public AccessToken(String token, String type, Long expiresIn) {
		this.token = token;
		this.type = type;
		this.expiresIn = expiresIn;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Long getExpiresIn() {
		return expiresIn;
	}

	public void setExpiresIn(Long expiresIn) {
		this.expiresIn = expiresIn;
	}

	@Override
	public String toString() {
		return "AccessToken [token=" + (token == null ? null : "***") + ", type=" + type + ", expiresIn="
				+ expiresIn + "]";
	}
}
