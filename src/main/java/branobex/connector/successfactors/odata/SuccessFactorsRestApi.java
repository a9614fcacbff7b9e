/*
 * Wraps an OAuth-backed HttpClient to call a SuccessFactors OData REST service. The constructor
 * builds the token helper and reads userName and restOdataUrl from the configuration map.
 * authenticate must run before any other call, because it copies the helper's restClient into this
 * object and every request method dereferences that field. authorize then reads the configured
 * user's record as a check. Each request method looks for LGN0022 in a response body or exception
 * message and, when it is found, regenerates the token, takes the helper's client and repeats the
 * request once.
 */
package branobex.connector.successfactors.odata;

import connector.common.http.client.HttpClient;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.SensitiveTraceReturn;
import connector.common.logging.Untraced;

import java.net.HttpURLConnection;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import branobex.connector.ConnectorException;
import branobex.connector.successfactors.SuccessFactorsStatisticMeter;

public class SuccessFactorsRestApi {
    private static ConnectorLogger log = ConnectorLogger.getLogger(SuccessFactorsRestApi.class);
    /**
     * Token helper whose restClient is copied into restClient after every token generation; the
     * null checks below make authenticate and authorize return false, and skip the retries, when
     * it is absent.
     */
    SuccessFactorsOauthToken sfOauthToken;
    String _userName;
    Instant start;
    Instant end;
    /**
     * Stays null until authenticate runs, so calling authorize or either execute method first
     * fails with a NullPointerException.
     */
    public HttpClient restClient;
    private String _restOdataUrl;
    /**
     * Marker searched for in response bodies and exception messages to detect an expired access
     * token, which triggers one regeneration and retry.
     */
    private static final String ACCESS_TOKEN_EXPIRED_CODE = "LGN0022";

    /**
     * This constructor creates the OAuth token helper and reads the user name
     * and the OData URL from the configuration
     *
     * @param sfConfigMap connector configuration
     */
    @Untraced
    public SuccessFactorsRestApi(Map<String, String> sfConfigMap) {

        sfOauthToken = new SuccessFactorsOauthToken(sfConfigMap);
        _userName = sfConfigMap.get("userName");
        this._restOdataUrl = sfConfigMap.get("restOdataUrl");

    }

    /**
     * This is incharge of getting an access token
     *
     * @return true if a token was generated, false if no token helper exists
     */
    @SensitiveTraceReturn
    public boolean authenticate() throws Exception {

        if (sfOauthToken == null)
            return false;
        else
            sfOauthToken.generateValidToken();
        // Taken after generateValidToken so that requests use the client holding the freshly
        // generated token.
        this.restClient = this.sfOauthToken.restClient;
        return true;
    }

    /**
     * In authorize method, provided username is validated
     *
     * @return boolean
     * @throws Exception
     */

    public boolean authorize() throws Exception {

        // False comes only from a missing helper; getUserDetails either returns true or throws, so
        // a failed lookup surfaces as an exception.
        if (sfOauthToken == null)
            return false;
        else
            return getUserDetails();
    }

    /**
     * In this method , user details are being fetched from success factors
     *
     * @return true if the user could be read
     * @throws Exception
     */
    @SuppressWarnings("rawtypes")

    private boolean getUserDetails() throws Exception {
        int status;
        Map headerMap;
        StringBuilder urlForGetUser;
        StringBuffer response;
        Instant start;
        headerMap = new HashMap();
        // Builds the entity key URL, e.g. base "host/odata/v2" with user "admin" gives
        // "host/odata/v2/User('admin')".
        urlForGetUser = new StringBuilder(this._restOdataUrl);
        urlForGetUser.append("/User");
        urlForGetUser.append("('");
        urlForGetUser.append(this._userName);
        urlForGetUser.append("')");
        // Get received requests
        response = new StringBuffer();

        // Local start shadows the field and is effectively final, which the logging lambdas below
        // require.
        start = SuccessFactorsStatisticMeter.getTime();

        log.debug(()-> {
            return "Time before executing the getUserDetails: " + start;
        });

        // Sends the empty header map, so only headers already set on the client are used.
        status = this.restClient.get(urlForGetUser.toString(), headerMap);


        log.debug(()-> {
            return "Time taken in milliseconds to execute the getUserDetails: " + SuccessFactorsStatisticMeter.getTimeDiff(start);
        });
        response.append(this.restClient.getBody());
        // 200 returns true, 400 throws with the body, 404 throws a URL-version message, and every
        // other status falls through to the expired-token check.
        if (status == HttpURLConnection.HTTP_OK) {
            log.info(()-> {
                return "REST authorization is successful";
            });

            return true;
        } else if (status == HttpURLConnection.HTTP_BAD_REQUEST) {
            log.error(()-> {
                return "Authorization failed for REST For user " + this._userName;
            });

            throw new RuntimeException("Authorization failed for REST " +
                    response.toString());

        } else if (status == HttpURLConnection.HTTP_NOT_FOUND) {
            log.error(()-> {
                return "Authorization failed for REST For user " + this._userName;
            });

            throw new RuntimeException("Authorization failed for REST: status code=" +
                    status + " Version of rest URL is not correct");
        } else {
            log.error(()-> {
                return "Authorization failed for REST For user " + this._userName;
            });

            // Only statuses other than 200, 400 and 404 are retried; a 400 whose body contains the
            // marker throws without regenerating.
            if (!response.toString().contains(ACCESS_TOKEN_EXPIRED_CODE))
                throw new RuntimeException("Authorization failed for REST " +
                        response.toString());
            else {

                log.warn(()-> {
                    return "In getUserDetails :: Exception for LGN0022 token expiration , regenerating token  ";
                });
                // Any failure here, including the RuntimeException from a failed retry, is wrapped
                // in a ConnectorException that keeps the cause.
                try {

                    if (this.sfOauthToken == null) {
                        throw new RuntimeException("Authorization failed for REST " +
                                response.toString());
                    } else {

                        this.sfOauthToken.generateValidToken();
                        this.restClient = this.sfOauthToken.restClient;

                        // Get received requests
                        response = new StringBuffer();
                        // Repeats the request once with the same URL and header map on the new
                        // client; a second failure is not retried.
                        status = this.restClient.get(urlForGetUser.toString(), headerMap);
                        response.append(this.restClient.getBody());
                        if (status == HttpURLConnection.HTTP_OK) {
                            log.info(()-> {
                                return "REST authorization is successful";
                            });

                            return true;
                        } else {
                            throw new RuntimeException("Authorization failed for REST " +
                                    response.toString());
                        }
                    }
                } catch (Exception e) {
                    throw new ConnectorException("In getUserDetails :: Exception while regenerating token : " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * This method executes post request
     *
     * @param url request URL
     * @param jsonBody JSON request body
     * @param response buffer that receives the response body
     * @return HTTP status code
     */
    @Untraced
    public int executePostRequest(String url, String jsonBody, StringBuffer response) throws Exception {
        int status;
        log.diag(()-> {
            return "URL used for executing post request is ------> "
                    + url
                    + " and body is -------> "
                    + jsonBody;
        });

        // Create REST request
        this.restClient.addHeader("Content-Type", "application/json");
        // The body is appended to the caller's buffer, so the caller reads the response through it
        // and gets the status as the return value.
        status = this.restClient.post(url, jsonBody);

        // Get received requests
        response.append(this.restClient.getBody());

        // Checked on the body whatever the status; if the helper is null, the first status and
        // body are returned unchanged.
        if (response.toString().contains(ACCESS_TOKEN_EXPIRED_CODE)) {
            log.warn(()-> {
                return "In getUserDetails :: Exception for LGN0022 token expiration , regenerating token  ";
            });

            try {
                if (this.sfOauthToken != null) {
                    this.sfOauthToken.generateValidToken();
                    this.restClient = this.sfOauthToken.restClient;
                    // Get received requests
                    response.setLength(0);
                    // Set again on the client taken from the helper, so the retry carries the
                    // header whether or not that is a different object.
                    this.restClient.addHeader("Content-Type", "application/json");
                    status = this.restClient.post(url, jsonBody);
                    // Get received requests
                    response.append(this.restClient.getBody());
                }
            } catch (Exception e) {
                throw new ConnectorException("In executePostRequest :: Exception while regenerating token : ", e);
            }
        }
        // The lambda logs the response through this effectively final reference.
        StringBuffer statusResponse = response;
        log.diag(()-> {
            return "Response returned from SuccessFactors Systems for POST call is --------> "
                    + statusResponse;
        });

        return status;
    }

    /**
     * This method executes get request
     *
     * @param url request URL
     * @param requestProperties headers added to the request
     * @return response body
     * @throws ConnectorException
     */
    @Untraced
    public String executeGetRequest(String url, Map<String, String> requestProperties) throws ConnectorException {
        String response = null;
        Instant start;
        int responseCode;
        // Headers are added before the request; a null map adds none.
        if (requestProperties != null) {
            for (String headerKey : requestProperties.keySet()) {
                this.restClient.addHeader(headerKey, requestProperties.get(headerKey));
            }
        }
        try {

            start = SuccessFactorsStatisticMeter.getTime();

            log.debug(()-> {
                return "Time before executing the get request: " + start;
            });

            responseCode = this.restClient.get(url);

            log.debug(()-> {
                return "Time taken in milliseconds to execute the get request: " + SuccessFactorsStatisticMeter.getTimeDiff(start);
            });
            // The thrown message includes the body, so a 401 whose body contains LGN0022 reaches
            // the expired-token check below through e.getMessage().
            if (responseCode < 200 || responseCode >= 300) {
                throw new ConnectorException("Server returned some error while executing GET request. " + this.restClient.getBody());
            } else {
                response = this.restClient.getBody();
            }
        } catch (Exception e) {
            // A null message, or one without the marker, goes to the final else and is wrapped; a
            // non-2xx ConnectorException from above is therefore wrapped a second time.
            if (e.getMessage() != null && e.getMessage().contains(ACCESS_TOKEN_EXPIRED_CODE)) {

                log.warn(()-> {
                    return "Exception for LGN0022 token expiration , regenerating token , Exception message received : " + e.getMessage();
                }, e);

                try {
                    // With no helper nothing is retried, response stays null and the method
                    // returns null.
                    if (this.sfOauthToken != null) {
                        this.sfOauthToken.generateValidToken();
                        this.restClient = this.sfOauthToken.restClient;
                        // Headers are added again to the client taken from the helper, because the
                        // retry sends the same headers as the first call.
                        if (requestProperties != null) {
                            for (String headerKey : requestProperties.keySet()) {
                                this.restClient.addHeader(headerKey, requestProperties.get(headerKey));
                            }
                        }
                        responseCode = this.restClient.get(url);
                        if (responseCode < 200 || responseCode >= 300) {
                            // Rethrows the original exception, which the catch below wraps
                            // together with its own message.
                            throw e;
                        } else {
                            response = this.restClient.getBody();
                        }
                    }
                } catch (Exception exceptionInRetry) {
                    throw new ConnectorException("Exception while regenerating token : " + exceptionInRetry.getMessage() + " :: earlier exeption message was : " + e.getMessage(), exceptionInRetry);
                }
            } else {
                throw new ConnectorException("Server returned some error while executing GET request." + e.getMessage(), e);
            }
        }
        return response;
    }

    /**
     * @return the sfOauthToken
     */
    public SuccessFactorsOauthToken getSfOauthToken() {
        return this.sfOauthToken;
    }

    /**
     * @return the _restOdataUrl
     */
    public String get_restOdataUrl() {
        return this._restOdataUrl;
    }
}
