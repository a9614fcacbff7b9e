package eldevan.connector;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.LogContext;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.LoggerUtil;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.connector.gsuite.common.GSuiteUtility;

/**
 * This is the class which provide the Identity IQ operations like : enable,
 * disable , create etc
 * This class extends AbstractConnector and implements its methods.
 *
 */
public class GoogleAppsDirect extends AbstractConnector {

    /**
     * HTTP URL Connection
     */
    private HttpURLConnection _urlConnection;

    /**
     * Logger for the class GoogleAppsDirect
     */
    private static ConnectorLogger _logger;

    /**
     * This method used to enable/disable the user .
     *
     * @param nativeIdentifier
     *            - Identity of the user which we want to enable/disable.
     * @param enable
     *            - true/false for enabling/disabling user.
     * @return - sucess/failure depending on the result.
     * @throws ConnectorException
     *             If an error occurs during processing of enable/disable
     *             statement.
     * @throws ObjectNotFoundException
     *             If object to enable/disable is not present.
     */
    public Result enableDisable(final String nativeIdentifier,
            final boolean enable) throws ConnectorException,
            ObjectNotFoundException {
        Result result = new Result(Result.Status.Committed);

        try {

            changeStatus(nativeIdentifier, enable);

        } catch (IOException e) {
            final String message = getErrorMessage(e);
            _logger.error(
                    () -> "IOException occurred in enableDisable for nativeIdentifier - "
                            + nativeIdentifier + message, e);
            // A retryable error replaces the result with a new Retry result instead of changing
            // the status of the Committed one.
            if (shouldRetry(e, null)) {
                result = new Result(Result.Status.Retry);
            } else {
                result.setStatus(Result.Status.Failed);
                result.fail(new ConnectorException(
                        "Exception occurred. Error message - " + message));
            }
        } catch (ObjectNotFoundException e) {

            _logger.error(
                    () -> "ObjectNotFoundException occurred in enableDisable for nativeIdentifier - "
                            + nativeIdentifier + e.getMessage(), e);
            // Rethrown rather than turned into a Failed result. This catch has to stay ahead of
            // the generic Exception catch, or a missing user would be reported as Failed or Retry.
            throw e;
        } catch (Exception e) {
            final String message = getErrorMessage(e);
            _logger.error(
                    () -> "Exception occurred in enableDisable for nativeIdentifier - "
                            + nativeIdentifier + message, e);
            if (shouldRetry(e, null)) {
                result = new Result(Result.Status.Retry);
            } else {
                result.setStatus(Result.Status.Failed);
                result.fail(new ConnectorException(
                        "Exception occurred. Error message - " + message));
            }
        }
        return result;
    }

    /**
     * This method is used for changing the status of user.
     *
     * @param nativeIdentifier
     *            - Identity of the user.
     * @param status
     *            - user status.
     * @throws IOException
     *             If an I/O error occurs during processing.
     */
    void changeStatus(final String nativeIdentifier, final boolean status)
            throws IOException {
        _logger.debug(() -> "Inside changeStatus for nativeIdentifier - "
                + nativeIdentifier);
        // init() runs before the request is sent so the connection state is set up for
        // processUpdateRequest.
        init();
        int responseCode = 0;
        // string buffer to hold URL
        final StringBuffer urlBuffer = new StringBuffer();
        urlBuffer.append("https://www.googleapis.com/admin/directory/v1/users/");
        urlBuffer.append(nativeIdentifier);
        // Building request parameters
        final StringBuffer params = new StringBuffer();
        // The flag is sent as a quoted string, so the body is {"suspended": "true"} or
        // {"suspended": "false"}.
        params.append("{\"suspended\": \"" + status + "\"}");

        responseCode = processUpdateRequest(urlBuffer.toString(), false, "PUT",
                params, false);

        // Only 200 counts as success. Any other code, such as 204, raises a ConnectorException,
        // which enableDisable turns into Failed or Retry.
        if (responseCode == 404) {
            _logger.error(() -> "ObjectNotFoundException occurred in changeStatus for nativeIdentifier - "
                    + nativeIdentifier);
            throw new ObjectNotFoundException();
        } else if (responseCode == 200) {
            // DO NOTHING
        } else {
            final int code = responseCode;
            final String errorMessage = _urlConnection.getResponseMessage();
            _logger.error(() -> "In changeStatus for nativeIdentifier - "
                    + nativeIdentifier + "HTTP not ended OK. Response Code - "
                    + code + " Error - "
                    + errorMessage);
            throw new ConnectorException("HTTP not ended OK. Response Code - "
                    + code + " Error - "
                    + _urlConnection.getResponseMessage());
        }
    }

    /**
     * This method is used to set user password.
     *
     * @param nativeIdentifier
     *            - Native identifier of the user.
     * @param password
     *            - Password of the account.
     * @param expiration
     *            - Expiration for the password.
     * @param currentPassword
     *            - UnencrypteD current Password of the account.
     * @param options
     *            - The map containing options.
     * @return - sucess/failure depending on the result.
     * @throws ConnectorException
     *             If an error occurs during processing of set password
     *             statement.
     * @throws ObjectNotFoundException
     *             If the user is not present.
     */
    @Override
    public Result setPassword(final String nativeIdentifier,
            final String password, String currentPassword, Date expiration,
            Map<String, Object> options)
            throws ConnectorException, ObjectNotFoundException {

        LoggerUtil.setOperation("SetPassword");
        // Registered before any logging because the debug line for the request body below prints
        // the JSON that holds the password.
        LogContext.addSensitiveValue(password);
        _logger.debug(() -> "setPassword for nativeIdentifier - " + nativeIdentifier);

        Result result = new Result(Result.Status.Committed);

        int responseCode = 0;

        try {
            init();
            final StringBuffer urlBuffer = new StringBuffer();

            urlBuffer.append("https://www.googleapis.com/admin/directory/v1/users/");
            urlBuffer.append(nativeIdentifier);

            final StringBuffer params = new StringBuffer();

            Map object = new HashMap();
            object.put("password", password);

            // Without options, or with null values in them, the body holds only the password.
            if (options != null) {
                if (options.containsKey("preExpire")
                        && GSuiteUtility
                                .isNotNull(options.get("preExpire"))) {
                    // A preExpire value that is not a Boolean throws ClassCastException. The
                    // generic catch then turns it into Retry or a ConnectorException.
                    object.put("changePasswordAtNextLogin",
                            (Boolean) options.get("preExpire"));
                }

                if (options.containsKey("hashFunction")
                        && GSuiteUtility.isNotNull(
                                options.get("hashFunction"))) {
                    object.put("hashFunction",
                            (String) options.get(
                                    "hashFunction"));
                }
            }

            String jsonInString = JsonUtil
                    .toJson(object);

            params.append(jsonInString);
            _logger.debug(
                    () -> "setPassword - Body parameters: " + params);

            responseCode = processUpdateRequest(urlBuffer.toString(), false,
                "PUT", params, false);

            // 404 becomes ObjectNotFoundException. The dedicated catch below rethrows it unchanged
            // instead of wrapping it.
            if (responseCode == 404) {
                _logger.error(() -> "setPassword: "
                        + "ObjectNotFoundException occurred for nativeIdentifier - "
                        + nativeIdentifier);
                throw new ObjectNotFoundException();
            } else if (responseCode == 200) {
                _logger.info(() -> "setPassword for nativeIdentifier: "
                        + nativeIdentifier + " is successful");

            } else {
                final int code = responseCode;
                final String errorMessage = _urlConnection
                        .getResponseMessage();
                _logger.error(

                        () -> "setPassword for nativeIdentifier - "
                                + nativeIdentifier
                                + "HTTP not ended OK. Response Code - " + code
                                + " Error - " + errorMessage);

                throw new ConnectorException(
                        "HTTP not ended OK. Response Code - " + code
                                + " Error - "
                                + _urlConnection.getResponseMessage());
            }
        } catch (final ObjectNotFoundException e) {
            _logger.error(
                () -> "setPassword: ObjectNotFoundException occurred for nativeIdentifier - "
                    + nativeIdentifier + e.getMessage(), e);
            throw e;
        } catch (final Exception e) {
            final String message = getErrorMessage(e);
            _logger.error(
                () -> "Exception occurred for nativeIdentifier=" + nativeIdentifier, e);
            // Unlike enableDisable, a non-retryable error is thrown instead of being returned as a
            // Failed result. A ConnectorException thrown for a non-200 code inside the try lands
            // here and is wrapped again.
            if (shouldRetry(e, null)) {
                result = new Result(Result.Status.Retry);
            }else {
                throw new ConnectorException(
                        "Exception occurred. Error message - " + message);
            }
        }
        return result;
    }

    /**
     * This method is used to check if any attribute is having primary:true.
     *
     * @param attributesList - List of attributes.
     * @return boolean - true if any attribute has primary:true
     */
    private boolean ifPrimaryTrue(final List attributesList) {

        _logger.debug(
                () -> "Inside ifPrimaryTrue with attributes - " + attributesList);
        boolean primary = false;
        // An empty list returns false without looping.
        if (!Util.isEmpty(attributesList)) {
            for (int i = 0; i < attributesList.size(); i++) {
                final String attrValue = (attributesList.get(i) == null) ? null
                        : attributesList.get(i).toString();
                if (Util.isNotNullOrEmpty(attrValue)) {
                    // Whitespace is stripped so spaced JSON still matches. For example,
                    // {"type":"work", "primary" : true} becomes {"type":"work","primary":true}.
                    final String tempAttribute = ((String) attributesList.get(i))
                            .replaceAll("\\s", "");
                    // Both the quoted and the unquoted form of true are accepted.
                    if (tempAttribute.contains("\"primary\":\"true\"")
                            || tempAttribute.contains("\"primary\":true")) {
                        primary = true;
                    }
                }
            }
        }
        return primary;
    }

    /**
     * This method is used to remove primary :true from the list of attributes.
     *
     * @param attributesList list of attributes
     */
    private void removePrimary(final List attributesList) {
        _logger.debug(
                () -> "Inside removePrimary with attributes - "
                        + attributesList);

        boolean primary = false;
        for (int i = 0; i < attributesList.size(); i++) {
            primary = false;
            final String tempAttribute = (String) attributesList.get(i);
            // Only the unquoted form "primary":true is matched here, and whitespace is not
            // stripped before the check. An entry written as "primary": true is left unchanged.
            if (tempAttribute.contains("\"primary\":true")) {
                primary = true;
            }
            if (primary) {
                final String attribute = (String) attributesList.get(i);
                // The rewritten entry is appended at the end, so the list order changes. Its
                // whitespace is also removed as part of the rewrite.
                attributesList.remove(i);
                final String newValue = attribute.replaceAll("\\s", "")
                        .replaceAll("\"primary\":true", "\"primary\":false");
                attributesList.add(newValue);
            }
        }
    }

}
