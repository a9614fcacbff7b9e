package branobex.connector;

import connector.common.JsonUtil;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.logging.ConnectorLogger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.request.RequestDetails;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;

public class AzureADConnector extends AbstractIQserviceConnector {

    private HttpResponseWrapper httpResponse;
    private String responseErrorMsg;
    private ConfigurationDetails configDetails;
    private static ConnectorLogger logger;

    /**
     * provision licence to user.
     */
    public String addRemoveSku(final String nativeId, final ProvisioningPlan.AttributeRequest item) throws Exception {
        ProvisioningResult result = new ProvisioningResult();
        result.setStatus("committed");
        logger.debug(() -> "Enter addRemoveSku" );
        String errorMsg = null;
        StringBuffer paramBuffer = new StringBuffer();
        StringBuffer endPoint = new StringBuffer();
        RequestDetails requestDetails = getRequestDetails("assignLicense", nativeId);
        try {
            JsonUtil.JsonParser parser = JsonUtil.JsonParserBuilder.custom().serializeNulls().disableHtmlEscaping().create();
            ProvisioningPlan.Operation op = item.getOperation();
            String skuName = (String) item.getValue();
            ArrayList emptyArray = new ArrayList();
            Map addLicensesJson = null;
            // Add builds {"addLicenses":[{"skuId":id,"disabledPlans":[]}],"removeLicenses":[]}.
            // Any operation other than Add or Remove leaves paramBuffer empty, and that empty body
            // is still posted.
            if (op.equals(ProvisioningPlan.Operation.Add)) {
                addLicensesJson = new HashMap();
                Map sku = new HashMap();
                List arrayObj = new ArrayList();
                String skuId = getSkuId(skuName);
                sku.put("skuId", skuId);
                sku.put("disabledPlans", emptyArray);
                arrayObj.add(sku);
                addLicensesJson.put("addLicenses", arrayObj);
                addLicensesJson.put("removeLicenses", emptyArray);
                paramBuffer.append(parser.toJson(addLicensesJson));
            } else if (op.equals(ProvisioningPlan.Operation.Remove)) {
                addLicensesJson = new HashMap();
                List removeLicList = new ArrayList();
                String skuId = getSkuId(skuName);
                removeLicList.add(skuId);
                addLicensesJson.put("addLicenses", emptyArray);
                addLicensesJson.put("removeLicenses", removeLicList);
                paramBuffer.append(parser.toJson(addLicensesJson));
            }
            int responseCode = processUpdateRequest(requestDetails.getEndpoint(), "POST", paramBuffer, false);
            // if the result code is not 200 then report the error message
            if (responseCode != HttpURLConnection.HTTP_OK) {
                if (httpResponse != null) {
                    responseErrorMsg = httpResponse.getResponse();
                }
                // The sku name prefixes the message, for example "E3: <error>". A 404 adds a
                // further "ObjectNotFoundException " prefix ahead of it.
                errorMsg = skuName + ": " + retrieveErrorMessage();
                logger.error(() -> "Provisioing sku failed for " + nativeId + ". Sku name: " + skuName);
                if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    errorMsg = "ObjectNotFoundException " + errorMsg;
                }
            }
        } catch (final Exception ex) {
            errorMsg = "Exception occurred while processing license provisioning request " + getExceptionMessage(ex);
            logger.error(() -> "Exception occurred while processing license provisioning request " + getExceptionMessage(ex), ex);
        }
        logger.debug(() -> "Exit addRemoveSku" );
        return errorMsg;
    }

    /**
     * authenticate the user for the credential
     */
    @Override
    public branobex.object.ResourceObject authenticate(final String identity, final String password)
            throws ConnectorException, AuthenticationFailedException, ExpiredPasswordException, ObjectNotFoundException {
        logger.debug(() -> "Enter authenticate() method" );
        this.setOperation("authenticate");
        int responseCode  ;
        branobex.object.ResourceObject resourceObject = new branobex.object.ResourceObject();
        // Any login failure propagates as its exception before the account lookup. The identity is
        // trimmed for both the login and the lookup.
        responseCode = this.login(identity.trim(), password);
        Map options = new HashMap();
        // Identities containing "#EXT#" are looked up with the "b2bPta" operation, all others with
        // "pta".
        if (identity.contains("#EXT#")) {
            options.put("operation", "b2bPta");
        } else {
            options.put("operation", "pta");
        }
        resourceObject = this.getObject("account", identity.trim(), options);
        logger.debug(() ->"Returned ResponseCode = " + responseCode + "" + " Exiting authenticate() method" );
        return resourceObject;
    }

    /**
     * Get the access token for the provide user credentials.
     */
    public int login(final String userName, final String password) throws AuthenticationFailedException, ExpiredPasswordException, ObjectNotFoundException, ConnectorException  {
        logger.debug(() -> "Enter login");
        // Every non-200 response throws below, so a normal return always yields HTTP_OK. This
        // default is only seen if no request completes.
        int responseCode = HttpURLConnection.HTTP_BAD_REQUEST;
        StringBuffer paramBuffer = new StringBuffer();
        try {
            this.initialize();
            String tokenUrlString = "";
            // The MS Graph path posts a scope to tokenBase + domain + "/oauth2/v2.0/token". The
            // other path posts a resource to tokenBase + domain + "/oauth2/token?api-version=1.5".
            if (this.configDetails.getUseMSGraphAPI()) {
                paramBuffer.append("scope=" + URLEncoder.encode(configDetails.getScope("msGraph"),
                        StandardCharsets.UTF_8.name()));
                tokenUrlString = this.configDetails.getTokenBase("msGraph")
                        + configDetails.getDomain() + "/oauth2/v2.0/token";
            } else {
                paramBuffer.append("resource=" + URLEncoder.encode(
                        this.configDetails.getResourceBase("azureADGraph"), StandardCharsets.UTF_8.name()));
                tokenUrlString = this.configDetails.getTokenBase("azureADGraph")
                        + this.configDetails.getDomain() + "/oauth2/token?api-version=" + "1.5";
             }
            // Each value is URL-encoded in UTF-8 because the body is sent as form parameters.
            paramBuffer.append("&client_id="
                    + URLEncoder.encode(this.configDetails.getClientID(), StandardCharsets.UTF_8.name()));
            paramBuffer.append("&client_secret="
                    + URLEncoder.encode(this.configDetails.getClientSecret(), StandardCharsets.UTF_8.name()));
            // Password grant: the user's own credentials are sent together with the client id and
            // secret.
            paramBuffer.append("&grant_type=" + "password");
            paramBuffer.append("&username=" + URLEncoder.encode(userName, StandardCharsets.UTF_8.name()));
            paramBuffer.append("&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8.name()));
            responseCode = this.processUpdateRequest(tokenUrlString, "POST", paramBuffer, true);
            // if the result code is not 200 then throw the matching exception
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // When httpResponse is null, responseErrorMsg keeps whatever value an earlier call
                // left in the field.
                if (httpResponse != null) {
                    responseErrorMsg = httpResponse.getResponse();
                }
                final String errorMessage = this.retrieveErrorMessage();

                // Only a 401 whose message or raw body carries an expired-password marker becomes
                // ExpiredPasswordException. A 401 without a marker falls through to the generic
                // ConnectorException branch.
                if ((responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
                        && ((errorMessage.contains("user_password_expired"))
                                || (errorMessage.contains("AADSTS50055: Password is expired"))
                                || ((responseErrorMsg != null)
                                        && (responseErrorMsg.contains("user_password_expired"))))) {
                    throw new ExpiredPasswordException(userName);
                }
                // check for authentication failure HTTP status 400 BAD_REQUEST
                else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    throw new AuthenticationFailedException(
                            "The UserName/Password is not correct." + "Error Message :" + errorMessage);
                }
                else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    logger.debug(() ->"Required Object Not Found");
                    throw new ObjectNotFoundException("ObjectNotFound " + userName + "error :" + errorMessage);
                } else {
                    // Handle any other HTTP status codes as Connector Exception.
                    StringBuilder message = new StringBuilder("Exception occurred for");
                    message.append(userName).append("Response code : " + responseCode).append("errorMessage "
                            + errorMessage);
                    throw new ConnectorException(message.toString());
                }
            }

        } catch (final ExpiredPasswordException e) {
            final String message = getExceptionMessage(e);
            logger.error(() ->"Password Expired.  " + message, e);
            Map options = new HashMap();
            if (userName.contains("#EXT#")) {
                options.put("operation", "b2bPta");
            } else {
                options.put("operation", "pta");
            }
            ExpiredPasswordException exp = new ExpiredPasswordException(userName, e);
            exp.setResourceObject(getObject("account", userName, options));
            throw exp;
        } catch (final AuthenticationFailedException e) {
            final String message = getExceptionMessage(e);
            logger.error(() ->"Authentication failed Exception occurred.  " + message, e);
            throw e;
        } catch (final ObjectNotFoundException e) {
            final String message = getExceptionMessage(e);
            logger.error(() ->"ObjectNotFoundException  occurred.  " + message, e);
            throw e;
        } catch (final MalformedURLException e) {
            final String message = getExceptionMessage(e);
            logger.error(() ->"MalFormedURLException occurred.  " + message, e);
            throw new ConnectorException("MalformedException occurred.  " + "Error message - " + message, e);
        } catch (final IOException e) {
            final String message = getExceptionMessage(e);
            logger.error(() ->"IOException occurred.  " + message, e);
            throw new ConnectorException("IOException occurred.  " + "Error message - " + message, e);
        } catch (final Exception e) {
            final String message = getExceptionMessage(e);
            logger.error(() ->"Exception occurred.  " + message, e);
            throw new ConnectorException("Exception occurred.  " + "Error message - " + message, e);
        } finally {
            // Runs on every path, including each rethrow above.
            this.close();
        }
        logger.debug(() ->"Exiting the login" );
        return responseCode;
    }

}
