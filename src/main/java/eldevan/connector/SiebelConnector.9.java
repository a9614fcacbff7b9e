package eldevan.connector;

import com.siebel.data.SiebelBusComp;
import com.siebel.data.SiebelBusObject;
import com.siebel.data.SiebelDataBean;
import com.siebel.data.SiebelException;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.ObjectNotFoundException;
import eldevan.Result;

/**
 * Connector that sets a Siebel user's "Employment Status" field to enable or disable the account.
 * The business object and component come from the "bo" and "bc" settings, and the record is found
 * by the schema's identity attribute.
 */
public class SiebelConnector extends AbstractConnector {

	/**
	 * Logger of this connector
	 */
	private static ConnectorLogger log;

	@Override
	public Result enable(final String identity, final Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {
		// The status is always Committed. Failures reach the caller only as exceptions.
		final Result result = new Result(Result.Status.Committed);

		// Create SiebelDataBean
		SiebelDataBean dataBean = new SiebelDataBean();
		SiebelBusObject busObj = null;
		SiebelBusComp busComp = null;
		Boolean loginObj = Boolean.FALSE;

		try {
			// Login to Siebel
			loginObj = siebelLogin(dataBean);

			// If login returns false, nothing is queried and the Committed result is still
			// returned.
			if (loginObj) {
				try {
					// Get BusObject and BusinessComponent Object
					busObj = dataBean.getBusObject(config.getString("bo"));
					busComp = busObj.getBusComp(config.getString("bc"));

					final String searchAttribute = schema.getIdentityAttribute();

					// Set view mode 3 before searching
					busComp.setViewMode(3);

					// Set search specification for the current user entity
					busComp.setSearchSpec(searchAttribute, identity);

					// Execute the query
					busComp.executeQuery(true);

					// Only the first matching record is updated. No match is reported as
					// ObjectNotFoundException, not as a ConnectorException.
					if (busComp.firstRecord() == true) {
						// Activate Fields and set value
						busComp.activateField("Employment Status");
						// Read Employement status from options
						Object empStatus = options.get("Employment Status");
						// The status value is chosen in this order: the "Employment Status"
						// option, then the "enableStatus" setting, then "Active". A blank or
						// whitespace-only option counts as absent, and "  On Leave " is stored as
						// "On Leave".
						if (empStatus != null && !empStatus.toString().trim().isEmpty()) {
							busComp.setFieldValue("Employment Status", empStatus.toString().trim());
						} else {
							// Check if employment status is specified as part of
							// connector configuration
							String defaultEnableEmployementStatus = config.getString("enableStatus");
							if(Util.isNullOrEmpty(defaultEnableEmployementStatus)) {
								log.debug(()->"Attribute 'enableStatus' not defined in configuration. Considering default Employment status 'Active'");	
								busComp.setFieldValue("Employment Status", "Active");
							}
							else {
								busComp.setFieldValue("Employment Status", defaultEnableEmployementStatus);		
							}
						}					
						// Write record
						busComp.writeRecord();
					}
					else {
						log.error(() -> "User Account record Not found for search attribute " + searchAttribute + " with value " + identity);
						// No record found for identity value hence throwing Object Not Found exception
						throw new ObjectNotFoundException();
					}
				} catch (final SiebelException busEx) {
					log.error(() -> "Error while Enabling User Account " + identity, busEx);
					// error while enabling user entity hence throwing Siebel exception
					throw busEx;
				} catch(final ObjectNotFoundException objN){
					// error while enabling user entity hence throwing Object Not Found exception
					throw objN;
				}catch(final Exception Ex){
					// error while enabling user entity hence throwing general exception
					throw Ex;
				} 
				finally {
					// Release the objects
					if (busComp != null) {
						// Released in reverse order of creation, the component before its business
						// object. The null checks cover a failure in getBusObject or getBusComp.
						busComp.release();
					}
					if (busObj != null) {
						busObj.release();
					}
				}

				// logoff dataBean
				loginObj = false;
				// loginObj is cleared just before this call so that, if logoff throws, the outer
				// catch does not try a second logoff.
				dataBean.logoff();	
			} // if loginObj
		} catch (final SiebelException enableEx) {
			// error while enabling user entity
			if (loginObj) {
				// login status is true, means login is successful, but failed while querying for user entity
				try {
					// A logoff failure is only logged, so the original SiebelException is still
					// the one wrapped and thrown below.
					dataBean.logoff();
				} catch (final SiebelException logofEx) {
					// Failed to logOff dataBean object
					log.warn(()->"Failed to logOff dataBean object. Error: " + logofEx.getErrorMessage());
				}
			} // if LoginObj
			// Error while Enabling User entity
			log.error(()->"Error while Enabling User entity ", enableEx);
			// The SiebelException catch must stay ahead of the general Exception catch, or Siebel
			// errors would skip the logoff above.
			throw new ConnectorException("Error while Enabling User entity " + enableEx.getMessage(), enableEx);
		}catch(final ObjectNotFoundException objN){
			// error while enabling user entity hence throwing Object Not Found exception
			throw objN;
		} catch(final Exception genEx){
			// error while enabling user entity hence throwing general exception
			log.error(()->"Error while Enabling User Account entity on Siebel server ", genEx);
			// ObjectNotFoundException is caught and rethrown just above, so only other errors are
			// wrapped here.
			throw new ConnectorException("Error while Enabling User Account entity on Siebel server " + genEx.getMessage(), genEx);
		}
		return result;
	}

	@Override
	public Result disable(final String identity, final Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {

		SiebelDataBean dataBean = new SiebelDataBean();
		SiebelBusObject busObj = null;
		SiebelBusComp busComp = null;
		Result result = new Result(Result.Status.Committed);
		Boolean loginObj = Boolean.FALSE;

		try {
			// Login to Siebel
			loginObj = siebelLogin(dataBean);

			// Here the business object and component are fetched before the try that releases
			// them.
			if (loginObj) {
				// Get BusObject and BusinessComponent Object
				busObj = dataBean.getBusObject(config.getString("bo"));
				busComp = busObj.getBusComp(config.getString("bc"));

				try {

					// Get the account Unique Identifier
					String searchAttribute = schema.getIdentityAttribute();

					// Set view mode 3 before searching
					busComp.setViewMode(3);

					// Set search specification for the current user entity
					busComp.setSearchSpec(searchAttribute, identity);

					// Execute the query
					busComp.executeQuery(true);

					if (busComp.firstRecord() == true) {

						// Activate Employment Status field and set the passed value into the field
						busComp.activateField("Employment Status");							
						Object empStatus = options.get("Employment Status");
						// The status value is chosen in this order: the "Employment Status"
						// option, then the "disableStatus" setting, then "Terminated". A blank or
						// whitespace-only option counts as absent.
						if (empStatus != null && !empStatus.toString().trim().isEmpty()) {
							busComp.setFieldValue("Employment Status", empStatus.toString().trim());
						} else {
							// Check if employment status is specified as part of connector configuration
							String defaultDisableEmployementStatus = config.getString("disableStatus");
							if(Util.isNullOrEmpty(defaultDisableEmployementStatus)) {
								log.debug(()->"Attribute 'disableStatus' not defined in configuration. Considering default Employment status 'Terminated'");
								busComp.setFieldValue("Employment Status", "Terminated");
							}
							else {
								busComp.setFieldValue("Employment Status", defaultDisableEmployementStatus);		
							}
						}					
						// Write record
						busComp.writeRecord();
					} else {
						log.error(() -> "User Account record Not found for search attribute " + searchAttribute + " with value " + identity);
						// No record found for identity value hence throwing Object Not Found exception
						throw new ObjectNotFoundException();
					}
				} catch (final SiebelException busEx) {
					log.error(() -> "Error while disabling User Account " + identity, busEx);
					// error while disabling user entity hence throwing Siebel exception
					throw busEx;
				} catch(final ObjectNotFoundException objN){
					// error while disabling user entity hence throwing Object Not Found exception
					throw objN;
				}catch(final Exception Ex){
					// error while disabling user entity hence throwing general exception
					throw Ex;
				} 
				finally {
					// Release the objects
					if (busComp != null) {
						busComp.release();
					}
					if (busObj != null) {
						busObj.release();
					}
				}

				// logoff dataBean
				loginObj = false;
				dataBean.logoff();
			}
		} catch (final SiebelException disableEx) {
			// error while disabling user entity
			if (loginObj) {
				// login status is true, means login is successful, but failed while querying for user entity
				try {
					dataBean.logoff();
				} catch (final SiebelException logofEx) {
					// Failed to logOff dataBean object
					log.warn(()->"Failed to logOff dataBean object. Error: " + logofEx.getErrorMessage());
				}
			} // if LoginObj
			// error while disabling user entity hence throwing connector exception
			throw new ConnectorException("Error while Disabling User entity " + disableEx.toString(), disableEx);
		}  catch(final ObjectNotFoundException objN){
			// error while disabling user entity hence throwing Object Not Found exception
			throw objN;
		} catch(final Exception genEx){
			// error while disabling user entity hence throwing general exception
			throw new ConnectorException("Error while Disabling User Account entity on Siebel server " + genEx.getMessage(), genEx);
		}
		return result;
	}

	@Override
	public Result unlock(final String identity, final Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {
		// Nothing is sent to Siebel. The call always reports Committed.
		final Result result = new Result(Result.Status.Committed);
		return result;
	}
}
