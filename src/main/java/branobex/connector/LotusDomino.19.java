package branobex.connector;

import connector.common.logging.ConnectorLogger;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Vector;

import lotus.domino.AdministrationProcess;
import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.Item;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.Session;

import branobex.object.Attributes;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningResult;
import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import branobex.tools.GeneralException;

public class LotusDomino extends AbstractIQserviceConnector {
	
	private String hostName;
	
	private String serverName;
	
    /** The on-prem Session Object for this connection **/
    private Session session;

	/** The Database Object for this connection **/
    private Database database;
    
    private String userFullName;
	
	/** List of specific attributes that are secret **/
	private static final List<String> ATTR_SECRET;
	
	/** The logger for this class **/
	private static ConnectorLogger log;

	
	/**
	 * This method will get the password from the Request and Change the HTTP / ID file / Reset the HTTP password by passing it to getService 
	 * Also checks whether the IDFile is to be attached to mail and attaches to the Request
	 */
	private void setPassword(AccountRequest accountReq)
			throws ConnectorException, ObjectNotFoundException, GeneralException, NotesException {
		
		ProvisioningResult provResult = new ProvisioningResult();
		Map<String, Object> dataMap = new HashMap<String, Object>();
		String currentPassword;
		
		AttributeRequest httpPass = accountReq.getAttributeRequest("HTTP_PASSWORD_CHANGE");
		AttributeRequest resetPass = accountReq.getAttributeRequest("RESET_PASSWORD");
		AttributeRequest idFilePath = accountReq.getAttributeRequest("IDFilePath");
		boolean httpSelfChange = false;
		
		AttributeRequest validateHttpPassword = accountReq.getAttributeRequest("ValidateHttpPassword");
		AbstractRequest account = null;
		
		try {
			account = (AbstractRequest) getConnectorServices().deepCopy(accountReq);
		} catch (Exception e) {
			throw new ConnectorException("Exception during account request deepCopy - " + e);
		}
		
		if(httpPass == null && resetPass == null && idFilePath == null) {
			AttributeRequest httpPassChange = new AttributeRequest();
			httpPassChange.setName("HTTP_PASSWORD_CHANGE");
			httpPassChange.setValue("Yes");
			List attrReq = account.getAttributeRequests();
			attrReq.add(httpPassChange);
			account.setAttributeRequests(attrReq);
		}
		
		httpPass = account.getAttributeRequest("HTTP_PASSWORD_CHANGE");
			
		if(httpPass != null || resetPass != null || idFilePath != null) {
			if(httpPass != null && httpPass.getValue().equals("Yes")) {
				AttributeRequest passwordReq = accountReq.getAttributeRequest("password");
				Attributes passAttributes = passwordReq.getArguments();
				if(passAttributes != null && (passAttributes.get("preExpire") != null || passAttributes.get("currentPassword") != null)) {
					if(passAttributes.get("preExpire") == null && passAttributes.get("currentPassword") != null) {
						if(validateHttpPassword != null && "NO".equalsIgnoreCase((String) validateHttpPassword.getValue())) {
							try {
								Document doc = database.getDocumentByID(accountReq.getNativeIdentity());
								if (doc != null) {					
									doc.replaceItemValue("HTTPPassword", (String) passwordReq.getValue());
									doc.save(true, true);	
									doc.recycle();
								}
							}catch(Exception ex) {
								log.error(() -> "Exception occurred during change password - " + ex);
								throw new ConnectorException("Exception during Change Password - " + ex);
							}
						}else {
							currentPassword = (String) passAttributes.get("currentPassword");
							Session userSession = null;
							try{
								log.debug(()-> "Before createSession for user");
								userSession = NotesFactory.createSession(hostName, userFullName, currentPassword);
								if(userSession == null) {
									log.error(()-> "User Session is null, throwing an exception - Invalid User Name/Password");
									throw new ConnectorException("Invalid User Name/Password");
								}
								userSession.recycle();
								log.debug(()-> "User session closed successfully");
							}
							catch(Exception ex) {
								log.error(() -> "Exception occurred during user session creation - " + ex);
								throw new ConnectorException("Exception during Change Password - " + ex);
							}
							AdministrationProcess adminProcess = session.createAdministrationProcess(serverName);
							
							log.info(()-> "AdministrationProcess created successfully");
							
							String str = adminProcess.changeHTTPPassword(userFullName, currentPassword, (String) passwordReq.getValue());
							
							log.debug(() -> "After adminProcess.changeHTTPPassword - " + str);
						}
						httpSelfChange = true;
					}
				} else {
					try {
						Document doc = database.getDocumentByID(accountReq.getNativeIdentity());
						if (doc != null) {					
							doc.replaceItemValue("HTTPPassword", (String) passwordReq.getValue());
							doc.save(true, true);	
							doc.recycle();
						}
					}catch(Exception ex) {
						log.error(() -> "Exception occurred during change password - " + ex);
						throw new ConnectorException("Exception during Change Password - " + ex);
					}
					httpSelfChange = true;
				}
			}							
			
			if((httpPass != null && !httpSelfChange && httpPass.getValue().equals("Yes")) || (resetPass != null && resetPass.getValue().equals("Yes")) || (idFilePath != null)) {
				account.setNativeIdentity(userFullName);					
				List attrRequests = account.getAttributeRequests();	
				if(attrRequests != null && attrRequests.size() > 0) {
					ListIterator iterator = attrRequests.listIterator();		
					while(iterator.hasNext()) {
						AttributeRequest attrReqs = (AttributeRequest) iterator.next(); 
						if(attrReqs.getName().toString().equals("password")) {
							Attributes passAttributes = attrReqs.getArguments();
							if(passAttributes != null) {
								if(passAttributes.containsKey("currentPassword")) {
									String currPass = (String) passAttributes.get("currentPassword");
									currPass = RPCService.encode(currPass);
									passAttributes.remove("currentPassword");
									passAttributes.put("currentPassword", currPass);
								}							
							}
						}
						if(ATTR_SECRET.contains(attrReqs.getName().toString()) || attrReqs.isSecret()) {
							String passStr = attrReqs.getValue().toString();
							passStr = RPCService.encode(passStr);
							attrReqs.setValue(passStr);
						}
					}
				}
				if(idFilePath != null) {					
					AttributeRequest attachIDFile = accountReq.getAttributeRequest("ATTACH_ID_TO_MAIL");
					if(attachIDFile != null) {
						log.debug(()-> "Attach ID is Yes");
						AttributeRequest mailServerReq = accountReq.getAttributeRequest("MailServer");
						AttributeRequest mailFileReq = accountReq.getAttributeRequest("MailFile");
						String mailServer = "";
						String mailFile = "";										
						if(mailServerReq == null || mailFileReq == null) {
							log.debug(()-> "Mail Server and Mail File are null");
							Document userDocument = database.getDocumentByID(accountReq.getNativeIdentity());
							if(userDocument != null) {
								Vector items = userDocument.getItems();
								for(int j=0;j<items.size();j++) {
									Item item = (Item) items.get(j);
									if(item.getName().equalsIgnoreCase("MailServer"))
										mailServer = item.getValueString();
									if(item.getName().equalsIgnoreCase("MailFile"))
										mailFile = item.getValueString();
								}
								if(mailFile != null && !mailFile.isEmpty() && mailServer != null && !mailServer.isEmpty()) {
									mailServerReq = new AttributeRequest();
									mailServerReq.setName("MailServer");
									mailServerReq.setValue(mailServer);
									mailFileReq = new AttributeRequest();
									mailFileReq.setName("MailFile");
									mailFileReq.setValue(mailFile);
									List attrReq = account.getAttributeRequests();
									attrReq.add(mailServerReq);
									attrReq.add(mailFileReq);
									log.debug(()-> "Before account.setAttributeRequests(attrReq)");
									account.setAttributeRequests(attrReq);
									log.debug(()-> "After account.setAttributeRequests(attrReq)");
								}else {
									log.error(()-> "Mail Server and Mail File values are not present in the document");
									throw new ConnectorException("Please check if Mail Server and Mail File values are present for this user");
								}
							}else {
								log.error(()-> "Object does not exist");
								throw new ObjectNotFoundException();
							}
						}
					}
				}	
				
					
				dataMap.put("Request", account);
				
				try {
					IncludeRules(account.getOp().toString(), dataMap);
				}catch(Exception ex) {
					log.error(()-> "Exception occurred during including rules - " + ex);
					throw new ConnectorException("Exception occurred during including rules - " + ex);
				}					
					
				Map application= new HashMap (this.getAttributes());
				if(application.get("password") != null) {
					String strEncPwd = application.get("password").toString();
					String pass = RPCService.encode(strEncPwd);
					application.put("password", pass);
				}				
				dataMap.put("Application", application);					
				
				log.debug(()-> "Before getService();");
				RPCService service = getService();
				log.debug(()-> "After getService();");					
								
				RpcRequest request = new RpcRequest("LotusDominoConnector", "provision", dataMap);
				
				log.debug(()-> "Before service.execute(request);");
				RpcResponse response = service.execute(request);
				log.debug(()-> "After service.execute(request);");
				processResponse(response);
			}
			accountReq.setResult(provResult);				
		}	
	}

}
