package branobex.connector.successfactors.dto;

/**
 * A SuccessFactors user as read from the User entity: its user id and its user name.
 */
public class UserDetails {
	private final String userId;
	private final String userName;

	public UserDetails(String userId, String userName) {
		this.userId = userId;
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}
}
