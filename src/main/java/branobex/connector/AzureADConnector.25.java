package branobex.connector;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.logging.ConnectorLogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import branobex.connector.azuread.request.RequestDetails;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.tools.Util;

/**
 * 
 * AzureAD connector, built on the AbstractIQserviceConnector class.
 *
 */
public class AzureADConnector extends AbstractIQserviceConnector {

    /**
     * HttpResponseWrapper instance store Http response received from requests.
     */
    private HttpResponseWrapper httpResponse;
    /**
     * Holds the object from the last read; enableDisable copies it right after processReadRequest.
     */
    private Map             _jsonObject;
    private String          _objectType;
    /**
     * Stores error message received from request processing.
     */
    private String          responseErrorMsg;
    private static ConnectorLogger logger;

    @Override
    public ProvisioningResult delete(ProvisioningPlan.AbstractRequest req) throws ConnectorException, ObjectNotFoundException,
            UnsupportedOperationException {

        logger.debug(()->"Inside delete");

        //1- Get the Native Identity
        String nativeIdentifier = req.getNativeIdentity();

        if (Util.isNullOrEmpty(nativeIdentifier)) {
            logger.error(() -> "Native identity is empty or null");
            throw new ConnectorException("Operation failed. Native identity is empty or null");
        }

        //2- Create the request result:
        ProvisioningResult result = new ProvisioningResult();

        // Stays committed unless an error path returns or throws first.
        result.setStatus(ProvisioningResult.STATUS_COMMITTED);

        try {
            RequestDetails localRequestDetails = null;

            //Delete Account
            if (this._objectType.equalsIgnoreCase("account")) {
                localRequestDetails = this.getRequestDetails("deleteAccount",
                        nativeIdentifier);
            } else if (this._objectType.equalsIgnoreCase("group")) {
                localRequestDetails = this.getRequestDetails("deleteGroup",
                        nativeIdentifier);
            }

            // Only "account" and "group" set request details; any other object type leaves them
            // null, and the call below then fails into the generic handler.
            int responseCode = this.processUpdateRequest(localRequestDetails.getEndpoint(),"DELETE", null,false);

            // Any result code other than 204 No Content means the delete did not succeed
            if (responseCode == 404) {
                //Stop processing and throw an Exception if object has not been found.
                throw new ObjectNotFoundException();

                //Stop processing and throw an Exception if result does not
                //equal to 204 No Content.
            } else if (responseCode != 204) {
                // For example, code 500 gives "HTTP not ended OK.  Response Code - 500 Error - . "
                // followed by the retrieved error text.
                String errorMsg = "HTTP not ended OK." + "  Response Code - " + responseCode + " Error - " + ". "
                                + this.retrieveErrorMessage();
                logger.error(() -> errorMsg);

                throw new ConnectorException(errorMsg);
            }
        } catch (ObjectNotFoundException e){
            // This catch has to stay ahead of the generic one, so a missing object reaches the
            // caller unchanged instead of being wrapped in a ConnectorException or returned for
            // retry.
            logger.error(() -> "Object was not found",e);
            throw e;
        }catch (Exception e) {
            String errorMessage = this.getExceptionMessage(e);

            logger.error(()->{
                return "Exception occurred.  "+errorMessage;
            },e);

            // Return the result for a retry if the error allows it, otherwise fail
            if(this.shouldRetry(e, errorMessage, result)) {
                // shouldRetry receives the result, so on a retryable error that result is attached
                // to the request and returned instead of throwing.
                req.setResult(result);
                return result;
            } else {
                throw new ConnectorException("Exception occurred.  Error message - " + errorMessage);
            }
        } finally {
            //Always close the connection.
            this.close();
        }

        logger.debug(()->"Exiting delete");

        return result;
    }

    @Override
    public ProvisioningResult enable(ProvisioningPlan.AbstractRequest req) throws Exception {

        logger.debug(()->"Enter enable");

        //Create the request result:
        ProvisioningResult result = new ProvisioningResult();

        result.setStatus(ProvisioningResult.STATUS_COMMITTED);

        //Get the Native Identity
        String nativeIdentifier = req.getNativeIdentity();

        // true selects enable; disable passes false to the same method.
        result = this.enableDisable(req, nativeIdentifier, true);

        logger.debug(()->"Exit enable");

        return result;

    }

    @Override
    public ProvisioningResult disable(ProvisioningPlan.AbstractRequest req) throws Exception {

        logger.debug(()->"Enter disable");

        //Create the request result:
        ProvisioningResult result = new ProvisioningResult();
        result.setStatus(ProvisioningResult.STATUS_COMMITTED);

        //Get the Native Identity
        String nativeIdentifier = req.getNativeIdentity();

        result = this.enableDisable(req, nativeIdentifier, false);

        logger.debug(()->"Exit disable");
        return result;

    }

    /**
     * status true enables and false disables; only accounts have their status changed, groups only
     * pass on attribute requests.
     */
    public ProvisioningResult enableDisable(ProvisioningPlan.AbstractRequest req, String nativeIdentifier, boolean status)
                    throws Exception {

        logger.debug(()->"Enter enableDisable");

        //Validate the Native ID is there exists.
        if (Util.isNullOrEmpty(nativeIdentifier)) {
            logger.error(()-> "Native identity is empty or null");
            throw new ConnectorException("Operation failed. Native identity is empty or null");
        }

        //Initialize the connector
        this.initialize();

        //Create the request result:
        ProvisioningResult result = new ProvisioningResult();

        result.setStatus(ProvisioningResult.STATUS_COMMITTED);

        //Call the RestAPI to obtain the object
        try {
            RequestDetails localRequestDetails = this.getRequestDetails("enableDisable",
                            nativeIdentifier);

            //Try to obtain the target resource
            this.processReadRequest(localRequestDetails.getEndpoint());

            //Clone the jsonObject so that we don't mess with what we receive
            //from the Read operation
            Map fetchedObjectMap = new HashMap(_jsonObject);

            /*
                Change the enabled status when the object type is an Account
            */
            if ("account".equals(this._objectType)) {
                Boolean currentStatus = null;
                // The API is called only when the stored flag differs from the wanted one, so
                // enabling an already enabled account sends no change request.
                currentStatus = (Boolean) fetchedObjectMap.get("accountEnabled");
                //If the status is NOT equal to the current status, then call the API and enable/disable
                if (status != currentStatus) {
                    this.changeStatus(nativeIdentifier, status);
                }
            }

            /*
                Pass any attribute requests on to the "Update" method,
                which does the work.
            */
            List attributeReq = req.getAttributeRequests();
            if (!Util.isEmpty(attributeReq)) {
                // Attribute changes go through update, whose result replaces the committed one
                // built here.
                result = update(req, attributeReq);
            }
        } catch (IOException e) {
            // Without a response there is no body, and the previously stored error message is
            // reused.
            if(this.httpResponse != null) {
                // save response body as the error message
                responseErrorMsg = httpResponse.getResponse();
            }

            //Get the error raised
            String errorMessage = this.retrieveErrorMessage();

            logger.error(()-> "Exception occurred.  "+ errorMessage,e);

            // Same retry-or-fail rule as the generic handler, but the message comes from the
            // stored response body rather than the exception.
            if(this.shouldRetry(e, errorMessage, result)) {
                req.setResult(result);
                return result;
            } else {
                throw new ConnectorException("Exception occurred.  Error message - " + errorMessage);
            }

        }catch (ObjectNotFoundException e){
            logger.error(() -> "Object was not found",e);
            throw e;

        } catch (Exception e) {

            String errorMessage = this.getExceptionMessage(e);

            logger.error(() -> "Exception occurred.  "+ errorMessage,e);

            if(this.shouldRetry(e, errorMessage, result)) {
                    req.setResult(result);
                    return result;
                } else {
                    throw new ConnectorException("Exception occurred.  Error message - " + errorMessage);
                }
        } finally {
            //Always close the connection.
            this.close();
        }

        logger.debug(()->"Exit enableDisable");

        return result;

    }


}
