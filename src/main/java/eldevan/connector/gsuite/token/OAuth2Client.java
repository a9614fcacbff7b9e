package eldevan.connector.gsuite.token;

/**
 * A client that gets an access token for the Google APIs from a token endpoint.
 */
public interface OAuth2Client {

	/** Requests a new access token. */
	AccessToken execute();

	/** Whether the client holds every setting its token request needs. */
	boolean isValid();
}
