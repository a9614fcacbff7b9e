package eldevan.connector;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.LoggerUtil;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.connector.gcp.service.IamRoleService;

public class GoogleAppsDirect extends AbstractConnector {

	private String _customerID;
	private HttpURLConnection _urlConnection;
	private List<String> warningMessages;
	private static ConnectorLogger _logger;

	/**
	 * Handling the POST and DELETE operations
	 *
	 * @throws ConnectorException
	 */
	private Result manageConnection(String nativeIdentifier,String groupEmail,String operationType) {
		// Adds or removes one group membership. A membership that already exists (POST 409) or is
		// already gone (DELETE 404) is not an error: it adds a warning and still returns
		// Committed.
		_logger.debug(()-> "manageConnection for nativeIdentifier - " + nativeIdentifier + ",group email - "
				+ groupEmail + ", Operation - " + operationType);
		Result result = new Result(Result.Status.Committed);
		try {
		String urlString = "https://www.googleapis.com/admin/directory/v1/groups/";
		urlString +=checkSpecialCharacter(groupEmail)+ "/members";
		if (operationType.equalsIgnoreCase("POST")) {
			Map object = new HashMap(); 
            object.put("role","MEMBER");
            // An identifier containing '@' is sent as the member email. Any other identifier is
            // sent as the member id.
            if(nativeIdentifier.indexOf('@') != -1){
                object.put("email", nativeIdentifier);
            } else {
                object.put("id", nativeIdentifier);
            }
            
            StringBuffer postData = new StringBuffer(JsonUtil.toJson(object));
			int responseCode = processUpdateRequest(urlString, false, "POST",
					postData, false);
			if ( responseCode != 200) {
				// The error text is read from _urlConnection, so it must belong to the request
				// just made.
				String message = _urlConnection.getResponseMessage();
				if (responseCode==409){
					_logger.warn(()-> "Group Email already present so skipping group email - " + groupEmail + " of - "
									+ nativeIdentifier);
					warningMessages.add("Group e-mail " +groupEmail+" already present for " +nativeIdentifier);
					// The result gets the whole warningMessages field, which also holds warnings
					// added by earlier calls.
					result.setMessages(warningMessages);
				}else{
				_logger.error(()-> "In manageConnection for native identifier - " + nativeIdentifier +"HTTP not ended OK. Response Code - "
							+ responseCode + " Error - " + message);
				throw new ConnectorException("HTTP not ended OK. "
					+ "Response Code - " + responseCode + " Error - "
					+ message);
				}
			}
		} else if (operationType.equalsIgnoreCase("DELETE")) {
		urlString += "/" + nativeIdentifier;
		int responseCode = processUpdateRequest(urlString, false, "DELETE",
                null, false);
		if (responseCode==404){
					_logger.warn(()-> "Group Email doesn't exist so skipping group email - " + groupEmail + " of - "
									+ nativeIdentifier);
					warningMessages.add("Group e-mail " +groupEmail+" doesn't exist for " +nativeIdentifier);
					result.setMessages(warningMessages);
		}else if( responseCode  != 204) {
				String message = _urlConnection.getResponseMessage();
				_logger.error(()-> "In manageConnection for native identifier - " + nativeIdentifier +"HTTP not ended OK. Response Code - "
							+ responseCode + " Error - " + message);
				throw new ConnectorException("HTTP not ended OK. "
					+ "Response Code - " + responseCode + " Error - "
					+ message);
			}
		}
		} catch(IOException e){
			_logger.error(()->"Exception occurred in manageConnection for nativeIdentifier - " +nativeIdentifier +" group email - " +groupEmail,e);
			throw new ConnectorException(e);
		}
		return result;
	}
	
	/**
	 * Account identifiers of the form "<type>:<id>" and iamRole objects are passed to their own
	 * services and return before init() runs.
	 */
	public Result delete(String nativeIdentifier,Map<String,Object> options) throws ConnectorException, ObjectNotFoundException {
		LoggerUtil.setOperation("Delete");
		_logger.debug(()-> "Delete Object:"+ objectType + ", nativeIdentifier:"+ nativeIdentifier);

        Result result = new Result(Result.Status.Committed);
		try {
			String adminUrl;
				if ("account".equals(objectType)) {
					// Identifiers of the form <accountType>:<id> are handled by the matching account service
					if(Util.isNotNullOrEmpty(nativeIdentifier)&& nativeIdentifier.contains(":")) {
						// For example, "gcp:123" gives type "gcp" and id "123". Any text after a
						// second colon is ignored.
						String accType= nativeIdentifier.split(":")[0];
						String nativeID=nativeIdentifier.split(":")[1];
						return  getAccountServiceInstance(accType).delete(nativeID,options);
					}else{
						adminUrl = "https://www.googleapis.com/admin/directory/v1/users/";
						// The data transfer runs before the DELETE request is sent.
						if(config.getBoolean("enableDataTransferOnDelete")) {
							performDataTransfer(nativeIdentifier, (String)options.get("newOwner"));
						}
					}
				} else if ("group".equals(objectType)) {
					adminUrl = "https://www.googleapis.com/admin/directory/v1/groups/";
				} else if ("Role".equals(objectType)) {
					adminUrl = "https://www.googleapis.com/admin/directory/v1/customer/";
					adminUrl += _customerID;
					adminUrl += "/roles/";
				}else if ("iamRole".equalsIgnoreCase(objectType)) {
					IamRoleService iamRoleService= new IamRoleService(this);
					return iamRoleService.delete(nativeIdentifier, options);
				}else{
					adminUrl = "";
				}

			init();
			
			adminUrl += nativeIdentifier;

			int responseCode = processUpdateRequest(adminUrl, false, "DELETE", null, false);
			
			// Only 204 counts as success. A 404 becomes ObjectNotFoundException.
			if (responseCode == 404) {
				_logger.error(()-> "ObjectNotFoundException occurred in delete for nativeIdentifier - " +nativeIdentifier );
				throw new ObjectNotFoundException();
			} else if (responseCode != 204) {
				String message = _urlConnection.getResponseMessage();
				_logger.error(()-> "In delete for native identifier - " + nativeIdentifier+ "HTTP not ended OK. Response Code - "+ responseCode + " Error - " + message);
	
				throw new ConnectorException("HTTP not ended OK. Response Code - "+ responseCode + " Error - " + message);
			}
		}catch(ObjectNotFoundException e){
			_logger.error(()->"ObjectNotFoundException occurred in delete for nativeIdentifier - " + nativeIdentifier,e);
			throw e;
		}
		 catch(Exception e) {
			 String error =getErrorMessage(e);
			 _logger.error(()-> "Exception occurred in delete for nativeIdentifier - " + nativeIdentifier+ error,e);

     		 // A retryable error returns a fresh Retry result. Any other error marks the result
     		 // Failed and keeps the message.
     		 if(shouldRetry(e, null)){
                result = new Result(Result.Status.Retry);
            } else {
                result.setStatus(Result.Status.Failed);
                result.fail(new ConnectorException("Exception occurred. Error message - "+error));
            }
		}
		
		return result;
	}


}
