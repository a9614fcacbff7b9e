package eldevan.connector.okta;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.AuthenticationFailedException;
import eldevan.ConnectorException;
import eldevan.ExpiredPasswordException;
import eldevan.Result;
import org.json.JSONObject;

public class OktaConnector extends AbstractConnector {

	private static ConnectorLogger log;
	/**
	 * Body of the last REST response, read after doRestRequest by disable and authenticate.
	 */
	private String responseBody;
	  /**
	   * Suspends the account, or deactivates it when the "status" option is "Deprovision" in any
	   * case; any other status suspends.
	   */
	  public Result disable(String id, Map<String, Object> options) {
	    Result res = new Result(Result.Status.Committed);
	    try
	    {
	      // Default status
	      String status = "Suspend";
	      String url = null;
	      if (!Util.isEmpty(options))
	      {
	        if (options.get("status") != null) {
	          status = (String)options.get("status");
	        }
	      }
	      getConfigParam();
	      // Deactivate the user if status is Deprovision
	      if (status.equalsIgnoreCase("Deprovision")) {
	        log.debug(() -> { return "Performing accountDeactivate"; });
	        // sendEmail is only consulted on the deprovision path.
	        if (Util.otob(options.get("sendEmail"))) {
	          log.debug(() -> { return "Performing accountDeprovisionig with sendEmail Parameter as : " + Util.otob(options.get("sendEmail")); });
	          url = getRequestURL("accountDeactivateWithEmail", id);
	        }
	        else {
	          url = getRequestURL("accountDeactivate", id);
	        }


	      } else {

	        log.debug(() -> { return "Performing accountSuspend"; });
	        // Suspend the user
	        url = getRequestURL("accountSuspend", id);
	      }
	      doRestRequest(url,null, "post");
	    } catch (ConnectorException ce) {
	      // A failed request leaves its error body in responseBody; an empty or unparseable body
	      // keeps the code and summary as "", so the failure is rethrown below.
	      Map<String, Object> errMap = (Map<String, Object>) JsonUtil.parseJson(this.responseBody);
	      String oktaErrorCode = "";
	      String oktaErrorMessage = "";
	      List<String> oktaErrorCauses = new ArrayList();
	      if (!Util.isEmpty(errMap))
	      {
	        oktaErrorCode = errMap.get("errorCode") != null ? (String)errMap.get("errorCode") : oktaErrorCode;

	        oktaErrorMessage = errMap.get("errorSummary") != null ? (String)errMap.get("errorSummary") : oktaErrorMessage;
	        oktaErrorCauses = errMap.get("errorCauses") != null ? (List)errMap.get("errorCauses") : oktaErrorCauses;
	      }
	      //User is already disabled
	      if ("E0000001".equals(oktaErrorCode))
	      {
	        // Effectively final copies so the logging lambda can capture them.
	        String finalOktaErrorCode = oktaErrorCode;
	        String finalOktaErrorMessage = oktaErrorMessage;
	        final List<String> finalOktaErrorCauses = new ArrayList(oktaErrorCauses);
	        // Okta code E0000001 is taken to mean the account is already disabled, so a Committed
	        // result is returned instead of an error.
	        log.warn(() -> { return "Account '" + id + "' is already disabled. Error Details : " + "Okta Error code" + " : " + finalOktaErrorCode + ", " + "errorSummary" + " : " + finalOktaErrorMessage + ", " + "errorCauses" + " : " + finalOktaErrorCauses + "."; });
	        return res;
	      }

	      log.error(() -> { return "Failed to disable the account '" + id + "'. "; }, ce);
	      throw ce;
	    }
	    catch (Exception e) {
	      // Any other exception is wrapped, with its message appended, so callers only see
	      // ConnectorException.
	      ConnectorException ce = new ConnectorException("Failed to disable the account '" + id + "'. " + e.getMessage(), null, e);

	      log.error(() -> { return "Failed to disable the account '" + id + "'. "; }, ce);
	      throw ce;
	    }
	    res.setStatus(Result.Status.Committed);
	    return res;
	  }
	  /**
	   * Posts to the unlock URL with no body; failures surface as ConnectorException.
	   */
	  public Result unlock(String id, Map<String, Object> options) {
	    Result res = new Result(Result.Status.Committed);
	    try {
	      getConfigParam();
	      String url = getRequestURL("accountUnlock", id);
	      doRestRequest(url, null, "post");
	    } catch (ConnectorException ce) {
	      log.error(() -> { return "Failed to unlock the account '" + id + "'. "; }, ce);
	      throw ce;
	    }
	    catch (Exception e) {
	      ConnectorException ce = new ConnectorException("Failed to unlock the account '" + id + "'. " + e.getMessage(), null, e);

	      log.error(() -> { return "Failed to unlock the account '" + id + "'. "; }, ce);
	      throw ce;
	    }
	    res.setStatus(Result.Status.Committed);
	    return res;
	  }
	  /**
	   * Reads the user first and rejects an expired password before the credentials are ever sent.
	   */
	  public Map<String, Object> authenticate(String identity, String password) {
	    Map<String, Object> userInfo = new HashMap();
	    try {
	      Map<String, Object> dataObj = new HashMap();
	      getConfigParam();

	      //Find the user
	      String url = getRequestURL("read", identity);
	      doRestRequest(url, null, "get");
	      Map<String, Object> jsonString = (Map) JsonUtil.parseJson(this.responseBody);
	      getProfileInfo(userInfo, jsonString, this.config.getSchema("account"));
	      setIIQStatus(userInfo);
	      // setIIQStatus must have put "status" into userInfo, or this check fails.
	      if (userInfo.get("status").toString().equalsIgnoreCase("PASSWORD_EXPIRED")) {
	        log.warn(() -> { return "Found password to be expired"; });
	        throw new ExpiredPasswordException("The password for '" + identity + "' has expired.", null, null);
	      }

	      dataObj.put("username", identity);
	      dataObj.put("password", password);
	      Map<String, Object> options = new HashMap();
	      options.put("multiOptionalFactorEnroll", Boolean.valueOf(true));
	      options.put("warnBeforePasswordExpired", Boolean.valueOf(true));
	      dataObj.put("options", options);
	      // Posts
	      // {"username":..,"password":..,"options":{"multiOptionalFactorEnroll":true,"warnBeforePasswordExpired":true}}.
	      JSONObject data = new JSONObject(dataObj);
	      log.debug(() -> { return "Authenticating"; });
	      //Check the password
	      doRestRequest(getRequestURL("authenticate", null), data.toString(), "post");
	    } catch (ConnectorException ce) {
	      log.error(() -> { return "Authentication failed for the account '" + identity + "'. "; }, ce);
	      throw ce;
	    }
	    catch (Exception e) {
	      AuthenticationFailedException ce = new AuthenticationFailedException("Authentication failed for the account '" + identity + "'. " + e.getMessage(), null, e);

	      log.error(() -> { return "Authentication failed for the account '" + identity + "'. "; }, ce);
	      throw ce;
	    }
	    // Profile data read before the password check, returned only if the authenticate request
	    // did not throw.
	    return userInfo;
	  }
	  /**
	   * A non-null currentPassword selects a self change and takes precedence over preExpire.
	   */
	  public Result setPassword(String id, String newPassword, String currentPassword, Date expiration, Map<String, Object> options) {
	    Result res = new Result(Result.Status.Committed);
	    try
	    {
	      getConfigParam();
	      String url = null;
	      // Admin change without preExpire posts to this user URL.
	      url = getRequestURL("read", id);
	      Map<String, Object> passwordParams = new HashMap();
	      //Self Password update
	      if (currentPassword != null)
	      {
	        log.debug(() -> { return "Performing self change password operation"; });
	        url = getRequestURL("selfChangePass", id);

	        Map<String, Object> oldPassMap = new HashMap();
	        Map<String, Object> newPassMap = new HashMap();
	        oldPassMap.put("value", currentPassword);
	        newPassMap.put("value", newPassword);
	        passwordParams.put("oldPassword", oldPassMap);
	        // Body: {"oldPassword":{"value":..},"newPassword":{"value":..}}.
	        passwordParams.put("newPassword", newPassMap);
	      }
	      else if ((options != null) && (options.get("preExpire") != null) && (((Boolean)options.get("preExpire")).booleanValue()))
	      {
	        // Two requests: the password is stored on the user first, then expired; if the first
	        // fails, the second never runs.
	        log.debug(() -> { return "Performing admin change password with preexpire true"; });

	        Map<String, Object> password = new HashMap();
	        Map<String, Object> credential = new HashMap();
	        Map<String, Object> passMap = new HashMap();
	        passMap.put("value", newPassword);
	        password.put("password", passMap);
	        credential.put("credentials", password);
	        JSONObject data = new JSONObject(credential);
	        doRestRequest(getRequestURL("read", id), data.toString(), "post");
	        url = getRequestURL("adminPassExpire", id);
	        // Expire body is just {"tempPassword":true}.
	        passwordParams.put("tempPassword", Boolean.valueOf(true));
	      }
	      else
	      {
	        log.debug(() -> { return "Performing admin change password with preexpire false"; });

	        Map<String, Object> password = new HashMap();
	        Map<String, Object> passMap = new HashMap();
	        passMap.put("value", newPassword);
	        password.put("password", passMap);
	        // Body: {"credentials":{"password":{"value":..}}}.
	        passwordParams.put("credentials", password);
	      }
	      JSONObject data = new JSONObject(passwordParams);
	      doRestRequest(url, data.toString(), "post");
	    }
	    catch (ConnectorException ce) {
	      log.error(() -> { return "Failed to set the password for the account '" + id + "'. "; }, ce);
	      throw ce;
	    }
	    catch (Exception e) {
	      ConnectorException ce = new ConnectorException("Failed to set the password for the account '" + id + "'. " + e.getMessage(), null, e);

	      log.error(() -> { return "Failed to set the password for the account '" + id + "'. "; }, ce);
	      throw ce;
	    }
	    res.setStatus(Result.Status.Committed);
	    return res;
	  }

}
