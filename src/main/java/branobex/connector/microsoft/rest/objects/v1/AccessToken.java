package branobex.connector.microsoft.rest.objects.v1;

/**
 * An OAuth access token as the token endpoint issued it, with the resource (audience) it was
 * asked for. Times are as the token request returned them: expiresIn in seconds, expiresAt in
 * epoch milliseconds.
 */
public class AccessToken {

	private String audience;
	private String token;
	private Long expiresIn;
	private Long expiresAt;
	private String refreshToken;
	private String scope;
	private String type;
	private String samlAssertion;

	public void setAudience(String audience) {
		this.audience = audience;
	}

	/**
	 * @return the bearer token sent in the Authorization header
	 */
	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setExpiresIn(Long expiresIn) {
		this.expiresIn = expiresIn;
	}

	public void setExpiresAt(Long expiresAt) {
		this.expiresAt = expiresAt;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setSamlAssertion(String samlAssertion) {
		this.samlAssertion = samlAssertion;
	}

	/**
	 * The token, refresh token and assertion are secrets: only whether they are present is shown.
	 */
	@Override
	public String toString() {
		return "AccessToken [audience=" + audience + ", type=" + type + ", scope=" + scope + ", expiresIn="
				+ expiresIn + ", expiresAt=" + expiresAt + ", token=" + (token != null ? "****" : null)
				+ ", refreshToken=" + (refreshToken != null ? "****" : null) + ", samlAssertion="
				+ (samlAssertion != null ? "****" : null) + "]";
	}
}
