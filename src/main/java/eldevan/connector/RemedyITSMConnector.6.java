package eldevan.connector;

import com.bmc.arsys.api.ARException;
import com.bmc.arsys.api.ARServerUser;
import com.bmc.arsys.api.Entry;
import com.bmc.arsys.api.StatusInfo;
import com.bmc.arsys.api.Value;
import connector.common.logging.ConnectorLogger;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.ObjectNotFoundException;
import eldevan.Result;

public class RemedyITSMConnector extends AbstractConnector {
    private ARServerUser _arServer;
	private String _serverName;
	private int _port;
	private String _appType;
	private static ConnectorLogger log;
	private String operation ;


    // disable
    public Result disable(String nativeIdentifier, Map<String, Object> options)
	    throws ConnectorException, ObjectNotFoundException {
	Result result = null;
	result = new Result(Result.Status.Committed);
	operation = "UPDATE" ;

	// With null options nothing is written and Committed is returned. With options, ResetPassword
	// must be present, and a null or empty value skips both the password and the status write.
	if (options != null) {
	    if (!options.containsKey("ResetPassword")) {
		log.error(() -> {
		    return "Password to be reset not provided.";
		});
		throw new ConnectorException(
			"Password to be reset not provided");
	    } else {
		String statusPassword = (String) options
			.get("ResetPassword");
		if (!(statusPassword == null || statusPassword.equalsIgnoreCase(""))) {
		    // The password is written before the status update, so a failure later in this method
		    // leaves the new password in place.
		    setPassword(nativeIdentifier, statusPassword, null, null, null);
		    try {
			final Entry inValues = new Entry();
			String valueIn = "", formIn = "";
			init();
			String templateApp = config.getString("templateApplication");
			// Any template other than "BMC ITSM - Direct" falls back to the User form with its own
			// value for field 7.
			if (templateApp.equalsIgnoreCase("BMC ITSM - Direct")) {
			    valueIn = "3";
			    formIn = "CTM:People";
			} else {
			    valueIn = "1";
			    formIn = "User";
			}
			checkIfExists(formIn, nativeIdentifier);
			final Hashtable allFields = new java.util.Hashtable();
			allFields.put(7, new Value(valueIn));
			inValues.put(7, (Value) allFields.get(7));
			log.debug(() -> {
			    return "Before setEntry";
			});
			_arServer.setEntry(formIn, nativeIdentifier, inValues,
				null, 0);
			log.debug(() -> {
			    return "After setEntry";
			});
		    } catch (ARException e) {
			String errorMsg = "";
			if (e.getCause() != null) {
			    errorMsg = e.getCause().toString();
			}
			if (errorMsg.isEmpty()) {
			    errorMsg = e.getMessage();
			}
			final String errMsg = errorMsg;
			log.error(() -> {
			    return "Disable failed with exception " + errMsg;
			}, e);
			throw new ConnectorException(
				"Disable failed with exception " + errorMsg, e);
		    }

		}
	    }
	}
	return result;
    }
    // enable
    public Result enable(String nativeIdentifier, Map<String, Object> options)
	    throws ConnectorException, ObjectNotFoundException {
	Result result = null;
	result = new Result(Result.Status.Committed);
	operation = "UPDATE" ;

	if (options != null) {
	    if (!options.containsKey("ResetPassword")) {
		log.error(() -> {
		    return "Password to be reset not provided.";
		});
		throw new ConnectorException(
			"Password to be reset not provided");
	    } else {
		String statusPassword = (String) options
			.get("ResetPassword");
		if (!(statusPassword == null || statusPassword.equalsIgnoreCase(""))) {
		    setPassword(nativeIdentifier, statusPassword, null, null, null);
		    try {
			final Entry inValues = new Entry();
			String valueIn = "", formIn = "";
			init();
			String templateApp = config.getString("templateApplication");
			if (templateApp.equalsIgnoreCase("BMC ITSM - Direct")) {
			    // Same field as in disable, with a different value for each form.
			    valueIn = "1";
			    formIn = "CTM:People";
			} else {
			    valueIn = "0";
			    formIn = "User";
			}
			checkIfExists(formIn, nativeIdentifier);
			final Hashtable allFields = new java.util.Hashtable();
			allFields.put(7, new Value(valueIn));
			inValues.put(7, (Value) allFields.get(7));
			log.debug(() -> {
			    return "Before setEntry";
			});
			_arServer.setEntry(formIn, nativeIdentifier, inValues,
				null, 0);
			log.debug(() -> {
			    return "After setEntry";
			});
		    } catch (ARException e) {
			String errorMsg = "";
			if (e.getCause() != null) {
			    errorMsg = e.getCause().toString();
			}
			if (errorMsg.isEmpty()) {
			    errorMsg = e.getMessage();
			}
			final String errMsg = errorMsg;
			log.error(() -> {
			    return "Enable failed with exception " + errMsg;
			}, e);
			throw new ConnectorException(
				"Enable failed with exception :" + errorMsg, e);
		    }

		}
	    }
	}
	return result;
    }
    
    /**
     * Whitespace-only counts as empty, unlike the plain "" check in enable and disable.
     */
    private static boolean isNullOrEmpty(String value) {
	boolean result = false;
	if(value == null) {
		result = true;
	} else if(value.trim().length() == 0) {
		result = true;
	} else {
		result = false;
	}
	return result;
    }

    public Result setPassword(String nativeIdentifier, String newPassword,
	    String currentPassword, Date expiration, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {
		Result result = null;
		result = new Result(Result.Status.Committed);
		operation = "UPDATE" ;

		try {
			String valueIn = "", formIn = "";
			init();
			String templateApp = config.getString("templateApplication");
			if (templateApp.equalsIgnoreCase("BMC ITSM - Direct")) {
			    valueIn = "1000005507";
			    formIn = "CTM:People";
			} else {
			    valueIn = "102";
			    formIn = "User";
			}
			checkIfExists(formIn, nativeIdentifier);
			final Hashtable allFields = new java.util.Hashtable();
			// Keys are field ids held as strings; the copy loop below casts each key to String and
			// parses it, so every key put here must be a numeric string.
			allFields.put(valueIn, new Value(newPassword));
			if (options != null && isBMCRemedyApp(templateApp)) {
				// Only a Boolean true gives "Yes"; a missing key, false or the string "true" gives
				// "No". Field 124 is set only when isBMCRemedyApp accepts the template.
				if (options.containsKey("preExpire")) {
					if (options.get("preExpire").equals(true))
						allFields.put("124", new Value("Yes"));
					else
						allFields.put("124", new Value("No"));
				}
				else
					allFields.put("124", new Value("No"));
			}
			if (!isNullOrEmpty(currentPassword)) {
				// Extracting the User attribute
				Map<String, Object> accMap = read(nativeIdentifier);
				String userName = "";
				// The login name is chosen by _appType, while the form above is chosen by
				// templateApplication.
				if (_appType.equalsIgnoreCase("BMC ITSM - Direct")) {
				    // loginName
				    userName = (String) accMap.get(Integer.toString(4));
				}
				else {
					// user name
				    userName = (String) accMap.get(Integer.toString(101));
				}
				// checking for correctness of the current password
				ARServerUser arServer = new ARServerUser();
				arServer.setServer(_serverName);
				// A non-numeric port makes parseInt throw NumberFormatException; the parsed value
				// also replaces _port.
				String tempPort = config.getString("port");
				if (tempPort != null) {
					_port = Integer.parseInt(tempPort);
					arServer.setPort(_port);
				}

				arServer.setUser(userName);
				arServer.setPassword(currentPassword);

				log.debug(() -> {
					return "Before login";
				});
				arServer.login();
				List status = arServer.getLastStatus();
				if (status != null) {
					int len = status.size();
					for (int i = 0; i < len; i++) {
						StatusInfo statusInfo = (StatusInfo) status.get(i);
						if (statusInfo.getMessageNum() == 59) {
							log.debug(() -> {
								return "User name is incorrect, no such user exists";
							});
							arServer.logout();
							throw new ConnectorException("No such user exists");
						}
					}
				}
			}
			final Entry inValues = new Entry();
			for (java.util.Enumeration e = allFields.keys(); e.hasMoreElements();) {
				String strKey = (String) e.nextElement();
				inValues.put(Integer.valueOf(strKey), (Value) allFields.get(strKey));
			}
			log.debug(() -> {
				return "Before setEntry";
			});
			_arServer.setEntry(formIn, nativeIdentifier, inValues, null, 0);
			log.debug(() -> {
				return "After setEntry";
			});
			} catch (ARException e) {
				// Unlike enable and disable, this has no getMessage fallback, so errMsg is empty
				// when the exception has no cause.
				String errorMsg = "";
				if (e.getCause() != null) {
					errorMsg = e.getCause().toString();
				}
				final String errMsg = errorMsg;
				log.error(() -> {
					return "Set Password failed with exception " + errMsg;
				}, e);

				// Check for incorrect current password
				List status = e.getLastStatus();
				if (status != null) {
					int len = status.size();
					for (int i = 0; i < len; i++) {
						StatusInfo statusInfo = (StatusInfo) status.get(i);
						if (statusInfo.getMessageNum() == 623) {
							log.debug(() -> {
								return "Incorrect current password";
							});
							throw new ConnectorException("Incorrect current password", e);
						}
					}
				}
				throw new ObjectNotFoundException();
			}
		
		return result;
    }

}
