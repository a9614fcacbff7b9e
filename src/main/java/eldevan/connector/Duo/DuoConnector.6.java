package eldevan.connector.Duo;

import connector.common.logging.ConnectorLogger;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.InvalidRequestException;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.Result.Status;

public class DuoConnector extends AbstractConnector {
	private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(DuoConnector.class);
	private String _integrationkey;
	private String _secretkey;
	private String _host;
	private String _userUri;
	private String _adminUri;
	private boolean _manageAdminUser;

	@Override
	public Result enable(final String nativeIdentifier, final Map<String, Object> options) {
		Result result = new Result(Status.Committed);
		try {
			getDuoConfigParam();
			
			final Map<String, Object> object = read(nativeIdentifier);
			final String status = (String) object.get("status");
			String userType = (String) object.get("user_type");
			// Pending deletion users are refused before any request is sent.
			if(status.equalsIgnoreCase("pending deletion"))
			{
				throw new InvalidRequestException("Operation not supported for the user with Status Pending Deletion", null, null);
			}
			result = enableUser(nativeIdentifier, options, userType);
		} catch (ConnectorException e) {
			LOGGER.error(() -> "Failed to enable the account: " + nativeIdentifier + " . ", e);
			throw e;
		} catch (Exception e) {
            String msg = "Failed to enable the account: "+nativeIdentifier+" . ";
            // Other exceptions are wrapped so callers only see ConnectorException, with the
            // account in the message.
            ConnectorException ce = new ConnectorException(msg+e.getMessage(), null, e);
            LOGGER.error(() -> msg, ce);
            throw ce;
		}
		return result;

	}

	
	private Result enableUser(final String nativeIdentifier, final Map<String, Object> options, String userType) {
		Result result = new Result(Status.Committed);

		// The "status" option wins. "enableStatus" is used only when "status" is absent, and a
		// blank result becomes "Active". For example, status=null with enableStatus="Bypass" sends
		// "Bypass" for a non-admin.
		Object statusValueObj = options.get("status");
		
		if (userType.equals("Administrator"))
		{
			// Only the "status" key is checked for bypass, before the "enableStatus" fallback
			// runs.
			if( statusValueObj != null && statusValueObj.toString().equalsIgnoreCase("bypass"))
			{
				throw new InvalidRequestException("Bypass status is not applicable for Duo administrator.", null, null);
			}
		}
		
		
		if (statusValueObj == null)
			statusValueObj = options.get("enableStatus");

		if (statusValueObj == null || statusValueObj.toString().trim().isEmpty()) {
			LOGGER.debug(() -> "Status value received as NULL, so setting default 'Active'.");
			statusValueObj = "Active";
		}
		
		final String urlModify;
			
		if ((userType).equals("Administrator")) {
			urlModify = _adminUri + "/" + nativeIdentifier;
			// Administrators are always sent "Active", whatever status option was supplied. An
			// explicit "bypass" is rejected above instead of being silently replaced.
			statusValueObj = "Active";
		}
		else {
			urlModify = _userUri + "/" + nativeIdentifier;
		}		
					
		Http enableClient = new Http("POST", _host, urlModify);

		final String statusValue = statusValueObj.toString().trim();
		LOGGER.debug(() -> "Enable Status '" + statusValue + "'.");

		enableClient.addParam("status", statusValue);

		try {
			enableClient.signRequest(_integrationkey, _secretkey);
			enableClient.executeRequest();
		} catch (UnsupportedEncodingException e) {
			throw new ConnectorException(e.getMessage(), null, e);
		} catch (Exception e) {
			throw new ConnectorException(e.getMessage(), null, e);
		}
		// Re-reading after the POST returns the account's state as the server now holds it, rather
		// than the values sent.
		result.setObject(read(nativeIdentifier));
		return result;

	}

	@Override
	public Result disable(final String nativeIdentifier, final Map<String, Object> options) {
		Result result = new Result(Status.Committed);
		try {
			getDuoConfigParam();
			
			final Map<String, Object> object = read(nativeIdentifier);			
			final String userType = (String) object.get("user_type");
			
			result = disableUser( nativeIdentifier, options, userType);			
		} catch (ConnectorException e) {
			LOGGER.error(() -> "Failed to disable the account: " + nativeIdentifier + " . ", e);
			throw e;
		} catch (Exception e) {
            String msg = "Failed to disable the account: "+nativeIdentifier+" . ";
            ConnectorException ce = new ConnectorException(msg+e.getMessage(), null, e);
            LOGGER.error(() -> msg, ce);
            throw ce;
		}
		return result;

	}

	private Result disableUser(final String nativeIdentifier, final Map<String, Object> options, String userType) {
		Result result = new Result(Status.Committed);
		final String urlModify;			
		// Administrators and ordinary users are modified through different endpoints. The
		// account's user_type read by the caller decides which one is used.
		if ((userType).equals("Administrator")) {		
			urlModify = _adminUri + "/" + nativeIdentifier;
		}
		else {		
			urlModify = _userUri + "/" + nativeIdentifier;		
		}					
		Http disableClient = new Http("POST", _host, urlModify);
		disableClient.addParam("status", "Disabled");
		try {
			disableClient.signRequest(_integrationkey, _secretkey);
			disableClient.executeRequest();
		} catch (UnsupportedEncodingException e) {
			throw new ConnectorException(e.getMessage(), null, e);
		} catch (Exception e) {
			throw new ConnectorException(e.getMessage(), null, e);
		}

		// Re-reading after the POST returns the account's state as the server now holds it.
		result.setObject(read(nativeIdentifier));
		return result;

	}

	@Override
	public Result setPassword(final String nativeIdentifier, final String newPassword, final String currentPassword,
			final Date expiration, final Map<String, Object> options) {
		Result result = null;
		try {
			getDuoConfigParam();
			result = new Result(Status.Committed);
			// Password changes apply only when admin management is on, and then only to
			// Administrator accounts.
			if (!_manageAdminUser) {
				throw new InvalidRequestException("Operation not supported for User", null, null);
			}
			// The password is taken from the "*password*" option, not from the newPassword
			// argument. A blank value sends nothing and still returns Committed.
			final Object passwordObj = options.get("*password*");			
			if(!isNullOrEmpty(passwordObj.toString()))
			{
				final Map<String, Object> object = read(nativeIdentifier);				
				// If the account has no user_type, no request is made and the result stays
				// Committed.
				if (object.get("user_type") != null) {
					String userType=(String) object.get("user_type");
					if(!("Administrator".equals(userType)))//Can set password for Admin only  	
					{
						throw new InvalidRequestException("Operation not supported for User", null, null);
					}
					
					String urlModify = _adminUri + "/" + nativeIdentifier;					
					Http modifyClient = new Http("POST", _host, urlModify);
					modifyClient.addParam("password", passwordObj.toString());
					modifyClient.signRequest(_integrationkey, _secretkey);
					modifyClient.executeRequest();	
				}
			}
		} catch (ConnectorException e) {
			LOGGER.error(() -> "Failed to set the password for the account: " + nativeIdentifier + ". ", e);
			throw e;
		} catch (Exception e) {
            String msg = "Failed to set the password for the account: "+nativeIdentifier+" . ";
            ConnectorException ce = new ConnectorException(msg+e.getMessage(), null, e);
            LOGGER.error(() -> msg, ce);
            // The HTTP status is recognised by searching the message text. Any message containing
            // "404" maps to not found, and then any containing "400" maps to an invalid request.
            if(ce.getMessage().contains("404"))
                throw new ObjectNotFoundException("Failed to set the password for the account: "+nativeIdentifier+" . "+e.getMessage(),
                        "Ensure Administrator user is present on Duo system.", ce);
            else if(ce.getMessage().contains("400"))
                throw new InvalidRequestException(ce.getMessage(), null, ce);
            else
                throw new ConnectorException(ce.getMessage(), null, ce);
		}
		return result;

	}

	@Override
	public Result unlock(final String nativeIdentifier, final Map<String, Object> options)
			throws ConnectorException, ObjectNotFoundException {
		Result result = new Result(Status.Committed);
		try {
			// Unlock uses the same status option precedence and "Active" default as enable. It
			// always targets the user endpoint without looking up user_type.
			Object statusValueObj = options.get("status");
			if (statusValueObj == null)
				statusValueObj = options.get("enableStatus");

			if (statusValueObj == null  || statusValueObj.toString().trim().isEmpty()) {
				LOGGER.debug(() -> "Status value received as NULL, so setting default 'Active'.");
				statusValueObj = "Active";
			}
			

			getDuoConfigParam();       

			String url = _userUri + "/" + nativeIdentifier;

			Http unlockClient = new Http("POST", _host, url);
			final String unlockstatus = statusValueObj.toString().trim();
			LOGGER.debug(() -> "Unlock account status is '" + unlockstatus + "'.");
			unlockClient.addParam("status", unlockstatus);
			unlockClient.signRequest(_integrationkey, _secretkey);
			unlockClient.executeRequest();
			result.setObject(read(nativeIdentifier));
			
		} catch (ConnectorException e) {
			LOGGER.error(() -> "Unlock failed. ", e);
			throw e;
		} catch (Exception e) {
			LOGGER.error(() -> "Unlock failed. ", e);
			throw new ConnectorException("Unlock failed. " + e.getMessage());
		}
		return result;
	}

	/**
	 * Whitespace-only strings count as empty.
	 */
	public static boolean isNullOrEmpty(String str) {
	    if (str == null || str.trim().length() == 0) {
	        return true;
	    }
	    return false;
	}
	
}
