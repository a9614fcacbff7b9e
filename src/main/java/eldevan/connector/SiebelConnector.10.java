package eldevan.connector;

import com.siebel.data.SiebelBusComp;
import com.siebel.data.SiebelBusObject;
import com.siebel.data.SiebelDataBean;
import com.siebel.data.SiebelException;
import connector.common.logging.ConnectorLogger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Date;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.AuthenticationFailedException;
import eldevan.ConnectorException;
import eldevan.ExpiredPasswordException;
import eldevan.Item;
import eldevan.ObjectAlreadyExistsException;
import eldevan.ObjectNotFoundException;
import eldevan.Plan;
import eldevan.Request;
import eldevan.Request.Operation;
import eldevan.Result;

public class SiebelConnector extends AbstractConnector {
	String curMvgAttrib;
	String mvgBusComp;
	String curBusObj;
	String curBusComp;
	String curSrchAttr;
	String internalID;
	private static ConnectorLogger log;
	
	// Change user password
	public Result setPassword(String nativeIdentifier, String newPassword, String currentPassword, Date expiration,
			Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {
		Result result = null;
		SiebelDataBean dataBean = new SiebelDataBean();
		SiebelBusObject busObj = null;
		SiebelBusComp busComp = null;
		Boolean loggedin = false;

		try {
			result = new Result(Result.Status.Committed);
			loggedin = siebelLogin(dataBean);
			if (loggedin) {
				try {
					busObj = dataBean.getBusObject(config.getString("bo"));
					busComp = busObj.getBusComp(config.getString("bc"));
					// Searching by account ID
					String identityAttr = schema.getIdentityAttribute();
					busComp.setViewMode(3); // all view
				    busComp.setSearchSpec(identityAttr,nativeIdentifier);
				    busComp.executeQuery(true);
				    
				    if(!busComp.firstRecord()) {
						log.error(() -> "User Account "+nativeIdentifier+" not found");
						throw new ObjectNotFoundException();
					}
				    
				    busComp.activateField("Password");
					busComp.activateField("Verify Password");
					busComp.setFieldValue("Password",newPassword);
					busComp.setFieldValue("Verify Password",newPassword);
					busComp.writeRecord();
				    
				} catch(SiebelException busEx){
					log.error(() -> "Error while setting password for User Account "+nativeIdentifier, busEx);
					throw busEx;
				} catch (ObjectNotFoundException objN) {
					throw objN;
				} catch (Exception Ex) {
					throw Ex;
				} finally {
					// Released in both success and failure, component before its business object.
					if (busComp != null) busComp.release();
					if (busObj != null) busObj.release();
				}
			}
			// cleared first so a failing logoff is not retried below
			loggedin = false;
			dataBean.logoff();
		} catch (SiebelException e) {

			// Logoff is retried here only when the failure happened inside the session. A failing
			// logoff is just logged, so the original error is the one reported.
			if (loggedin) {
				try {
					dataBean.logoff();
				} catch (SiebelException logoffEx) {
					log.warn(() -> "Failed to logOff dataBean object. Error: " + logoffEx.getErrorMessage());
				}		
			}
			log.error(() -> "Set password failed",e);
			throw new ConnectorException("Set password failed with exception " + e.getMessage(), e);
			
		} catch (ObjectNotFoundException objN) {
			throw objN;
		} catch (Exception e) {
			log.error(() -> "Error while setting password",e);
			throw new ConnectorException("Error while setting password"+ e.getMessage(), e);
		}
		return result;
		
	}
	// Authenticate user
	public Map<String, Object> authenticate(String identity, String password) throws ConnectorException,
			ObjectNotFoundException, AuthenticationFailedException, ExpiredPasswordException {
		// read returning null means the account does not exist, which is reported separately from
		// a wrong password.
		Map obj = read(identity);
		if (obj == null) {
			throw new ObjectNotFoundException(identity);
		}
		String actualPassword = (String) obj.get("Password");
		// A null on either side fails authentication rather than throwing. MessageDigest.isEqual
		// compares without returning early at the first differing byte.
		if ((actualPassword == null) || (password == null)
				|| !MessageDigest.isEqual(actualPassword.getBytes(StandardCharsets.UTF_8),
						password.getBytes(StandardCharsets.UTF_8))) {
			throw new AuthenticationFailedException();
		}

		return obj;
	}

	public static void dump() {
	}

	@Override
	public void close() {
		curMvgAttrib = null;
		mvgBusComp = null;
		curBusComp = null;
		curBusObj = null;
		curSrchAttr = null;
	}
	
	@Override
	public void provision(Plan plan) throws ConnectorException, ObjectAlreadyExistsException, ObjectNotFoundException, UnsupportedOperationException {
		
		if (plan == null) return;
		List<Request> requests = plan.getRequests();
		if (requests == null) return;
		for (Request req : requests) {
			String id = req.getId();
			Operation op = req.getEffectiveOperation(); // Create, Update, or Delete

			// Only Create may arrive without an id. Other requests lacking one are skipped and get
			// no result.
			boolean idRequired = !Operation.Create.equals(op); // Create isn't required, everything else can't be null
			if ((id == null) && (idRequired)) {
				getLog().warn("ID was null for request - skipping: " + req.toJson());
				continue;
			}

			if (op==Operation.Delete) {
				Result result = null;
				try {
					result = delete(id, req.getArguments());
					if (result==null) result = new Result(); // status unknown
				} catch (Throwable t) { // be sure to catch for each item
					result = new Result();
					result.fail(t);
				}
				setRetryStatus(result);
				req.setResult(result);
			}
			else { // Create or Update
				
				List<Item> schemaItems = req.getSchemaItems();
				List<Item> systemItems = req.getSystemItems(); // extract items that cannot be handled here
				if (op == Operation.Create) {
					// On Create the password travels with the schema items so create sets it. On
					// Update it stays among the system items.
					Item pwd = Item.remove(systemItems, "*password*"); // move any password out of the system list in Create
					if (pwd!=null) schemaItems.add(pwd);
				}


				Result result = null;
				try {
					if (op == Operation.Create) {
						result = create(id, schemaItems);
						if (result==null) result = new Result(); // status unknown
						// A Create without an id gets the value held in internalID, so the request
						// carries an identifier afterwards.
						if(id == null) {
							req.setId(internalID);
						}
					}				
					else { // Update
						if (schemaItems != null) result = update(id, schemaItems);
					}
				} catch (Throwable t) { // must catch, otherwise the systemItems don't get handled
					result = new Result();
					result.fail(t);
				}
				// avoid system items if create or update failed
				if (result==null ||  result.isSubmitted()) {
					Result result2 = doSystemItems(req, systemItems, id);

					// Add result2 messages to result
					if (result==null) result = result2;
					else if (result2!=null) result.add(result2.getMessages());
				}
				// Every processed request ends with a non-null result before retry status is
				// applied.
				if (result==null) result = new Result(); // status unknown
				setRetryStatus(result);
				req.setResult(result);
			}
		}
	}
	
	public String getGroupAttribute() {

		// Falls back to "Position" when groupATTR is not configured.
		String groupattr = (config.getString("groupATTR") != null) ? config.getString("groupATTR") : "Position";
		return groupattr;
	}

}
