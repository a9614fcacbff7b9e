/*
 * Sends HTTP GET and POST requests over a caller-supplied HttpURLConnection and returns the status
 * code, turning failure codes and I/O errors into connector exceptions. Both request methods set
 * headers on the unconnected connection, call connect(), and read the status. On failure they read
 * the error stream, cut it at "Trace ID", and choose an exception type from the code.
 * exceptionBucketing then attaches a detailed error and a suggestion key, chosen by matching
 * substrings of the message. getDataString builds a URL-encoded key=value string, and the only
 * shared state is the static logger.
 */
package branobex.connector.sharepointonline;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import branobex.connector.ConnectionFailedException;
import branobex.connector.ConnectorException;
import branobex.connector.InsufficientPermissionException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.InvalidRequestException;

/**
 * The Class SPOConnectionManager.
 */
public class SPOConnectionManager
{

  /**
   * The Constant _log.
   */
  private static ConnectorLogger _log = ConnectorLogger.getLogger(SPOConnectionManager.class);

  /**
   * HTTP request header
   */
  private static final String CONTENT_LENGTH = "Content-Length";

  /**
   * Constant 'AUTHORIZATION'
   */
  private static final String AUTHORIZATION = "AUTHORIZATION";

  /**
   * Constant 'Bearer ' with space at the end
   */
  private static final String TOKEN_TYPE = "Bearer ";

  /**
   * POST parameter encoding
   */
  private static final String ENCODE_UTF_8 = "UTF-8";

  /**
   * HTTP request header
   */
  private static final String ACCEPT = "Accept";

  /**
   * HTTP request header value
   */
  private static final String APPLICATION_JSON = "application/json";

  /**
   * HTTP request header
   */
  private static final String CONTENT_TYPE = "Content-Type";


  /**
   * This constant is used to set method
   */
  private static final String X_HTTP_METHOD = "X-HTTP-Method";

  /**
   * X-HTTP-Method value used for update requests
   */
  private static final String MERGE = "MERGE";

  /**
   * process POST request with parameters and returns the integer response code.
   * 
   * @param urlString
   * @param requestType
   * @param paramBuffer
   * @param _urlConnection
   * @param accessToken
   * @param isProOperation
   * @param isUpdateReq
   * @return HTTP response code
   * @throws IOException
   * @throws ConnectorException
   */
  public static int processPOSTRequest(URL urlString, String requestType, StringBuffer paramBuffer,
      HttpURLConnection _urlConnection, String accessToken, boolean isProOperation, boolean isUpdateReq)
      throws IOException, ConnectorException
  {
    _log.debug(() -> {
      return "Preparing HTTP POST Request for : " + urlString;
    });
    // Starts at 400, so if the URL text is empty the request block is skipped and the 400 branch
    // below runs without anything having been sent.
    int responseCode = HttpURLConnection.HTTP_BAD_REQUEST;

    try
    {
      // connect the URL connection and send HTTP GET or POST request and
      // notify
      // an error incase protocol exception happens
      if (Util.isNotNullOrEmpty(urlString.toString()))
      {
        if (paramBuffer != null)
        {
          // The header value is the buffer's character count, so a 12-character buffer gives "12".
          _urlConnection.setRequestProperty(CONTENT_LENGTH, String.valueOf(paramBuffer.length()));
        }
        if (Util.isNotNullOrEmpty(accessToken))
        {
          // Gives "Bearer abc" for token "abc"; with a null or empty token no Authorization header
          // is set at all.
          _urlConnection.setRequestProperty(AUTHORIZATION, TOKEN_TYPE + accessToken);
        }
        // setting method and Response Accept Header
        _urlConnection.setRequestMethod(requestType);
        _urlConnection.setRequestProperty(ACCEPT, APPLICATION_JSON);
        if (isProOperation)
        {
          // Content-Type is declared as JSON only when isProOperation is true; other bodies carry
          // no explicit Content-Type from this method.
          _urlConnection.setRequestProperty(CONTENT_TYPE, APPLICATION_JSON);
        }
        if (isUpdateReq)
        {
          // The request keeps the verb passed in requestType and additionally carries
          // X-HTTP-Method: MERGE.
          _urlConnection.setRequestProperty(X_HTTP_METHOD, MERGE);
        }
        // doOutput must be true before connect() and getOutputStream(), otherwise
        // HttpURLConnection throws a ProtocolException when the body is written.
        _urlConnection.setDoOutput(true);
        _urlConnection.setDoInput(true);

        // make connection and add request body if any
        _urlConnection.connect();
        // The try-with-resources closes the writer and the underlying output stream, so the body
        // is complete before getResponseCode() reads the reply.
        if (paramBuffer != null)
        {
          try (OutputStreamWriter _outputStreamWriter = new OutputStreamWriter(_urlConnection.getOutputStream(),
              ENCODE_UTF_8))
          {
            _outputStreamWriter.write(paramBuffer.toString());

            // Flush the data
            _outputStreamWriter.flush();
          }
        }
        responseCode = _urlConnection.getResponseCode();
        // Copied into a final local because the logging lambda may only capture effectively final
        // variables.
        final int code = responseCode;
        _log.info(() -> {
          return "Post Request Completed with response code " + code;
        });
      }
      // 200, 201 and 204 count as success and are returned unchanged to the caller.
      if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED
          || responseCode == HttpURLConnection.HTTP_NO_CONTENT)
      {
        return responseCode;
      }
      else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST || responseCode == HttpURLConnection.HTTP_UNAUTHORIZED
          || responseCode == HttpURLConnection.HTTP_FORBIDDEN)
      {
        // Handles 400, 401 and 403. For client.svc URLs, or when there is no error stream, the
        // code is returned at the end of this branch instead of throwing.
        _log.info(() -> {
          return " Post Request failed for Site URL : " + urlString;
        });
        // If request is at client service no need to perform individual
        // exception handling.
        if (!urlString.toString().contains("client.svc")
                && _urlConnection.getErrorStream() != null)
        {
          // get error stream from connection
          try (BufferedReader reader = new BufferedReader(new InputStreamReader(_urlConnection.getErrorStream())))
          {
            // join the error response lines
            String response = reader.lines().collect(Collectors.joining("\n"));

            // If trace Id message is found in the response (Failed Process request)
            if (-1 < response.indexOf("Trace ID"))
            {
              // remove message after (Trace Id) and {
              response = response.substring(0, response.indexOf("Trace ID")).replace("{",
                  "");
            }
            // The response now holds the error body joined with newlines, cut before the first
            // "Trace ID" and stripped of every "{". For example, {"error":"x" Trace ID: 1 becomes
            // "error":"x" .
            switch (responseCode)
            {
            case HttpURLConnection.HTTP_UNAUTHORIZED:
              /*
               * On an expired token the response code is returned instead of throwing, so that
               * a new access token can be requested.
               */
              if (response.contains("Invalid JWT token. The token is expired."))
              {
                // break leaves the switch, the reader is closed, and 401 is returned below, so an
                // expired token reaches the caller as a code rather than an exception.
                responseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
                break;
              }
              // Any other 401 body becomes an InvalidConfigurationException, which
              // exceptionBucketing may enrich with a suggestion before it is thrown.
              throw exceptionBucketing(new InvalidConfigurationException(response));
            case HttpURLConnection.HTTP_FORBIDDEN:
              throw exceptionBucketing(new InsufficientPermissionException(response));
            case HttpURLConnection.HTTP_BAD_REQUEST:
              throw exceptionBucketing(new InvalidRequestException(response));
            default:
              throw exceptionBucketing(new InvalidConfigurationException(response));
            }

          }
        }
        // Reached for client.svc URLs, when there is no error stream, and for the expired-token
        // 401.
        return responseCode;
      }
      else
      {
        // Every other status, such as 404 or 500, ends here. The body text becomes a
        // ConnectorException, which exceptionBucketing returns unchanged because it matches none
        // of its specific branches.
        if (_urlConnection.getErrorStream() != null)
        {
          try (BufferedReader reader = new BufferedReader(new InputStreamReader(_urlConnection.getErrorStream()));)
          {
            String response = reader.lines().collect(Collectors.joining("\n"));
            throw exceptionBucketing(new branobex.connector.ConnectorException(response));
          }
        }
        // Thrown directly rather than through exceptionBucketing, so no suggestion is attached.
        throw new ConnectorException("Connection refused");
      }

    }
    catch (UnknownHostException e)
    {
      // Caught before IOException because it is a subclass of it; exceptionBucketing maps it to an
      // InvalidConfigurationException carrying the domain suggestion.
      _log.error(() -> {
        return "UnknownHostException  : ";
      }, e);
      throw exceptionBucketing(e);
    }
    catch (IOException e)
    {
      _log.error(() -> {
        return "IOException  : ";
      }, e);

      // Covers connect and stream failures, and also the ProtocolException that setRequestMethod
      // raises for an unknown verb; all of them become ConnectionFailedException.
      throw exceptionBucketing(e);
    }
    catch (IllegalArgumentException e)
    {
      _log.error(() -> {
        return "IllegalArgumentException  : ";
      }, e);
      // Wrapped in an InvalidConfigurationException so that its message goes through the
      // configuration substring checks.
      throw exceptionBucketing(new InvalidConfigurationException(e));
    }
  }

  /**
   * This method will process Get Request and handle error message in case of failure
   * 
   * @param urlString
   * @param _urlConnection
   * @param accessToken
   * @return HTTP response code
   * @throws IOException
   * @throws ConnectorException
   */
  public static int processGETRequest(URL urlString, HttpURLConnection _urlConnection, String accessToken)
      throws IOException, ConnectorException
  {

    _log.debug(() -> {
      return "Preparing HTTP GET Request for : " + urlString;
    });
    // Same 400 default as the POST path: an empty URL text reaches the 4xx branch without a
    // request being made.
    int responseCode = HttpURLConnection.HTTP_BAD_REQUEST;

    // connect the URL connection and send HTTP GET request and notify an error
    // incase protocol exception happens

    try
    {
      if (Util.isNotNullOrEmpty(urlString.toString()))
      {
        if (Util.isNotNullOrEmpty(accessToken))
        {
          _urlConnection.setRequestProperty(AUTHORIZATION, TOKEN_TYPE + accessToken);
        }
        // at client service the Authorization header is sent with "Bearer " only, without token
        if (urlString.toString().contains("client.svc"))
        {
          // setRequestProperty replaces the value set just above, so client.svc URLs are sent a
          // bare "Bearer " even when a token was supplied.
          _urlConnection.setRequestProperty(AUTHORIZATION, TOKEN_TYPE);
        }

        _urlConnection.setRequestMethod("GET");
        _urlConnection.setDoOutput(true);
        _urlConnection.setRequestProperty(ACCEPT, APPLICATION_JSON);
        _urlConnection.setDoInput(true);
        // No body is written on this path; the status is read immediately after connecting.
        _urlConnection.connect();
        responseCode = _urlConnection.getResponseCode();
        final int code = responseCode;
        _log.info(() -> {
          return "Get Request Completed with response code " + code;
        });
      }
      // Only 200 and 201 count as success here, so a 204 reaches the final else branch and throws.
      if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED)
      {
        return responseCode;
      }
      else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST || responseCode == HttpURLConnection.HTTP_UNAUTHORIZED
          || responseCode == HttpURLConnection.HTTP_FORBIDDEN)
      {
        _log.info(() -> {
          return " Get Request failed for Site URL : " + urlString;
        });

        // If the request is at client.svc or ErrorStream is null, just return the response code
        if (urlString.toString().contains("client.svc")
            || _urlConnection.getErrorStream() == null)
        {
          // Returns the 4xx code unchanged, without reading the body or throwing.
          return responseCode;
        }

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(_urlConnection.getErrorStream()));)
        {
          String response = reader.lines().collect(Collectors.joining("\n"));

          // If trace Id message is found in the response (Failed Process request)
          if (-1 < response.indexOf("Trace ID"))
          {
            // remove message after (Trace Id) and {
            response = response.substring(0, response.indexOf("Trace ID")).replace("{",
                "");
          }
          // Uses the same Trace ID trimming as the POST path. Unlike POST, a 401 that is not an
          // expired token becomes an InsufficientPermissionException rather than an
          // invalid-configuration error.
          switch (responseCode)
          {
          case HttpURLConnection.HTTP_UNAUTHORIZED:
            /*
             * On an expired token the response code is returned instead of throwing, so that a new
             * access token can be requested.
             */
            if (response.contains("Invalid JWT token. The token is expired."))
            {
              responseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
              return responseCode;
            }

            // These copies exist only so that the warning lambda captures effectively final
            // values.
            String warningResponse = response;
            String urlStringtoString = urlString.toString();
            _log.warn(() -> {
              return "Resource : " + urlStringtoString + " cannot be accessed " + warningResponse;
            });
            // Matches "-my" anywhere in the URL text. Such URLs get the 401 code back after the
            // warning instead of an exception.
            if (urlString.toString().contains("-my"))
            {
              return responseCode;
            }
            throw exceptionBucketing(new InsufficientPermissionException(response));
          case HttpURLConnection.HTTP_FORBIDDEN:
            throw exceptionBucketing(new InsufficientPermissionException(response));
          case HttpURLConnection.HTTP_BAD_REQUEST:
            throw exceptionBucketing(new branobex.connector.InvalidRequestException(response));
          default:
            throw exceptionBucketing(new branobex.connector.InvalidConfigurationException(response));
          }
        }
      }
      else if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR)
      {
        // Handles 500. Without an error stream there is no body to classify, so a plain
        // "Connection refused" ConnectorException is thrown.
        if (_urlConnection.getErrorStream() == null)
        {
          throw new ConnectorException("Connection refused");
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(_urlConnection.getErrorStream()));)
        {
          String response = reader.lines().collect(Collectors.joining("\n"));
          // A 500 whose body says the user or group cannot be found is returned as a code, leaving
          // the caller to treat it as a missing principal.
          if (response.contains("User cannot be found.")
              || response.contains("Group cannot be found.")
              )
          {
            return responseCode;
          }
          else if(response.contains("The current operation timed-out after")) {
              // Timeout bodies bypass exceptionBucketing, so they reach the caller as a plain
              // ConnectorException with no suggestion.
              throw new ConnectorException(response);
          }
          // Every other 500 body is classed as a configuration error, and the substring checks may
          // add a suggestion to it.
          throw exceptionBucketing(new InvalidConfigurationException(response));
        }
      }
      else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND)
      {
        // A 404 is logged and returned without reading the error stream, so a missing resource is
        // never raised as an exception here.
        _log.warn(() -> {
          return "404 RESOURCE NOT FOUND for Site URL : " + urlString;
        });

        return responseCode;
      }
      else
      {
        // Remaining codes, for example 204 or 503, throw an InvalidConfigurationException built
        // from the body, whereas the POST path throws a generic ConnectorException.
        if (_urlConnection.getErrorStream() != null)
        {
          try (BufferedReader reader = new BufferedReader(new InputStreamReader(_urlConnection.getErrorStream()));)
          {
            String response = reader.lines().collect(Collectors.joining("\n"));
            throw exceptionBucketing(new branobex.connector.InvalidConfigurationException(response));
          }
        }
        throw new ConnectorException("Connection refused");
      }

    }
    catch (UnknownHostException e)
    {
      _log.error(() -> {
        return "UnknownHostException  : ";
      }, e);

      // UnknownHostException is caught ahead of IOException and mapped to an
      // InvalidConfigurationException with the domain suggestion.
      throw exceptionBucketing(e);
    }
    catch (IOException e)
    {
      _log.error(() -> {
        return "IOException  : ";
      }, e);

      // Other I/O failures, including a ProtocolException from setRequestMethod, are turned into a
      // ConnectionFailedException by exceptionBucketing.
      throw exceptionBucketing(e);
    }
    catch (IllegalArgumentException e)
    {
      _log.error(() -> {
        return "IllegalArgumentException  : ";
      }, e);

      // Wrapped so that the configuration-message checks in exceptionBucketing apply to it.
      throw exceptionBucketing(new branobex.connector.InvalidConfigurationException(e));
    }
  }

  /**
   * get data string as per request
   * 
   * @param params
   * @return StringBuilder
   * @throws UnsupportedEncodingException
   */
  public static StringBuilder getDataString(HashMap<String, String> params) throws UnsupportedEncodingException
  {

    // Stays empty when Util.isEmpty reports the map empty, or when no entry has both a non-empty
    // key and a non-empty value.
    StringBuilder result = new StringBuilder();

    if (!Util.isEmpty(params))
    {
      boolean first = true;
      for (Map.Entry<String, String> entry : params.entrySet())
      {
        // Entries with an empty key or value are dropped. Because first is only cleared when a
        // pair is written, no stray "&" appears; {a:"1", b:"", c:"x y"} gives a=1&c=x+y, in
        // HashMap iteration order.
        if (Util.isNotNullOrEmpty(entry.getKey()) && Util.isNotNullOrEmpty(entry.getValue()))
        {
          if (first)
          {
            first = false;
          }
          else
          {
            result.append("&");
          }
          // URLEncoder form-encodes both key and value, turning spaces into "+" and reserved
          // characters into %XX escapes.
          result.append(URLEncoder.encode(entry.getKey(), ENCODE_UTF_8));
          result.append("=");
          result.append(URLEncoder.encode(entry.getValue(), ENCODE_UTF_8));
        }

      }
    }
    // The debug line includes the encoded values themselves.
    _log.debug(() -> {
      return "data String generated " + result.toString();
    });

    return result;
  }

  /**
   * Exception bucketing for SPO
   */
  public static ConnectorException exceptionBucketing(Exception exception)
  {
    // Returns a ConnectorException for any input and throws nothing itself. Known exception types
    // get a detailed error and, when a message substring matches, a suggestion key. Any other
    // exception is wrapped at the end of the method.
    _log.debug(() -> {
      return " inside exceptionBucketing";
    });

    // The checks run in order and the first match wins, each copying the message into the detailed
    // error. For example, a message containing "unauthorized_client" gets
    // suggestion_client_id_not_correct, and the same object is returned.
    if (exception instanceof InvalidConfigurationException)
    {
      InvalidConfigurationException invalidConfigurationException = (InvalidConfigurationException) exception;
      if (invalidConfigurationException.getMessage() != null
          && invalidConfigurationException.getMessage().contains("'Domain' is not defined"))
      {
        invalidConfigurationException.setDetailedError(invalidConfigurationException.getMessage());
        invalidConfigurationException.setPossibleSuggestion("suggestion_domain_empty");
      }
      else if (invalidConfigurationException.getMessage() != null && invalidConfigurationException.getMessage()
          .contains("'client_ID' is not defined"))
      {
        invalidConfigurationException.setDetailedError(invalidConfigurationException.getMessage());
        invalidConfigurationException.setPossibleSuggestion("suggestion_client_id_empty");
      }
      else if (invalidConfigurationException.getMessage() != null
          && invalidConfigurationException.getMessage().contains("'client_secret' is not defined"))
      {
        invalidConfigurationException.setDetailedError(invalidConfigurationException.getMessage());
        invalidConfigurationException.setPossibleSuggestion("suggestion_client_secret_id_empty");
      }
      else if (invalidConfigurationException.getMessage() != null
          && invalidConfigurationException.getMessage().contains("unauthorized_client"))
      {
        invalidConfigurationException.setDetailedError(invalidConfigurationException.getMessage());
        invalidConfigurationException.setPossibleSuggestion("suggestion_client_id_not_correct");
      }
      else if (invalidConfigurationException.getMessage() != null
          && invalidConfigurationException.getMessage().contains("Invalid client secret is provided"))
      {
        invalidConfigurationException.setDetailedError(invalidConfigurationException.getMessage());
        invalidConfigurationException.setPossibleSuggestion("suggestion_client_secret_is_not_correct");
      }
      else if (invalidConfigurationException.getMessage() != null
          && invalidConfigurationException.getMessage().contains("Provided grant is invalid or malformed."))
      {
        invalidConfigurationException.setDetailedError(invalidConfigurationException.getMessage());
        invalidConfigurationException.setPossibleSuggestion("suggestion_client_id_not_correct");
      }
      else if (invalidConfigurationException.getMessage() != null
          && invalidConfigurationException.getMessage().contains("Invalid request. Request is malformed or invalid."))
      {
        invalidConfigurationException.setDetailedError(invalidConfigurationException.getMessage());
        invalidConfigurationException.setPossibleSuggestion("suggestion_for_invalid_refreshtoken");
      }
      else if (invalidConfigurationException.getMessage() != null
          && (invalidConfigurationException.getMessage().contains("Domain is Invalid")
              || invalidConfigurationException.getMessage().contains("host = null")
              || invalidConfigurationException.getMessage().contains("invalid_resource")
              || invalidConfigurationException.getMessage()
                  .contains("The provided value for the input parameter 'scope' is not valid.")
              || invalidConfigurationException.getMessage()
                  .contains("404 FILE NOT FOUND")))
      {
        // Five different substrings, among them "host = null" and "404 FILE NOT FOUND", all share
        // the domain-invalid suggestion.
        invalidConfigurationException.setDetailedError(invalidConfigurationException.getMessage());
        invalidConfigurationException.setPossibleSuggestion("suggestion_Sharepoint_domain_invalid");
      }
      else
      {
        _log.error(() -> {
          return "InvalidConfigurationException  : ";
        }, invalidConfigurationException);

        // An unmatched configuration message is logged and kept as the detailed error with an
        // empty argument array and no suggestion.
        invalidConfigurationException.setDetailedError(invalidConfigurationException.getMessage(), new Object[0]);
      }
      return invalidConfigurationException;
    }
    else if (exception instanceof java.net.UnknownHostException)
    {
      // A new InvalidConfigurationException wraps the host error. This branch comes before the
      // IOException check, so unknown hosts never reach the connection-failure mapping.
      InvalidConfigurationException invalidConfigurationException = new InvalidConfigurationException(exception);

      invalidConfigurationException.setDetailedError("UnKnownHost : " + exception.getMessage());
      invalidConfigurationException.setPossibleSuggestion("suggestion_Sharepoint_domain_invalid");
      return invalidConfigurationException;
    }

    else if (exception instanceof IOException)
    {
      // Network-level messages such as "Connection refused" get the network suggestion, with the
      // original message passed as the second detail argument.
      if (exception.getMessage() != null
          && (exception.getMessage().contains("Network is unreachable: connect")
              || exception.getMessage().contains("Connection refused")
              || exception.getMessage().contains("Invalid argument or cannot assign requested address")))
      {
        ConnectionFailedException connectionFailed = new ConnectionFailedException(exception);
        connectionFailed.setDetailedError(
            "Failed to connect " + connectionFailed.getMessage(), exception.getMessage());
        connectionFailed.setPossibleSuggestion("suggestion_network_connection");
        return connectionFailed;
      }
      else if ((exception.getCause() != null) && (exception.getClass().equals(MalformedURLException.class)
          || (exception.getCause() instanceof NumberFormatException)))
      {
        ConnectionFailedException connectionFailed = new ConnectionFailedException(exception);
        connectionFailed.setDetailedError(
            "Failed to connect " + connectionFailed.getMessage(), connectionFailed.getMessage());
        connectionFailed.setPossibleSuggestion("suggestion_Sharepoint_domain_invalid");
        return connectionFailed;
      }
      else if ((exception.getCause() != null) && (exception.getCause() instanceof IOException))
      {
        ConnectionFailedException connectionFailed = new ConnectionFailedException(exception);
        connectionFailed.setDetailedError(
            "Failed to connect " + connectionFailed.getMessage(), connectionFailed.getMessage());
        connectionFailed.setPossibleSuggestion("suggestion_retry");
        return connectionFailed;
      }

      _log.error(() -> {
        return "IOException : ";
      }, exception);
      // Any other IOException is logged and becomes a ConnectionFailedException with a detailed
      // error but no suggestion.
      ConnectionFailedException connectionFailed = new ConnectionFailedException(exception);
      connectionFailed.setDetailedError("Failed to connect", connectionFailed.getMessage());

      return connectionFailed;
    }
    else if (exception instanceof InsufficientPermissionException)
    {
      // Only the two audience-validation messages get a suggestion and an early return. Other
      // permission messages fall through to the log and return at the end of the method.
      InsufficientPermissionException insufficientPermissionException = (InsufficientPermissionException) exception;

      if (insufficientPermissionException.getMessage() != null && (insufficientPermissionException.getMessage()
          .contains("Microsoft.IdentityModel.Tokens.AudienceUriValidationFailedException")
          || insufficientPermissionException.getMessage()
              .contains("The Security Token failed Audience restriction validation")))
      {
        insufficientPermissionException.setDetailedError(exception.getMessage());
        insufficientPermissionException.setPossibleSuggestion("suggestion_insufficient_permission");
        return insufficientPermissionException;
      }
    }
    else if (exception instanceof InvalidRequestException)
    {
      // Unlike the permission branch, an InvalidRequestException is returned whether or not one of
      // the three messages matched.
      InvalidRequestException invalidRequestException = (InvalidRequestException) exception;

      if (invalidRequestException.getMessage() != null
          && invalidRequestException.getMessage().contains("Provisioning Plan is invalid"))
      {
        invalidRequestException.setDetailedError(exception.getMessage());
        invalidRequestException.setPossibleSuggestion("Provide correct Provisioning plan with request object");
      }
      else if (invalidRequestException.getMessage() != null
          && invalidRequestException.getMessage().contains("Required attribute 'nativeIdentity' is not defined"))
      {
        invalidRequestException.setDetailedError(exception.getMessage());
        invalidRequestException.setPossibleSuggestion("Verify that 'nativeIdentity' has a valid value");
      }

      else if (invalidRequestException.getMessage() != null
          && invalidRequestException.getMessage().contains("error_o365_spo_bad_request"))
      {
        invalidRequestException.setDetailedError(exception.getMessage());
        invalidRequestException.setPossibleSuggestion("suggestion_bad_Request");
      }
      return invalidRequestException;
    }

    // Reached by permission exceptions without an audience match and by every type not handled
    // above.
    _log.error(() -> {
      return " ExceptionBucketing : Exception received : " + exception;
    });
    // ConnectorException instances come back as the same object; anything else is wrapped at the
    // last line with its message and the original exception as cause.
    if (exception instanceof ConnectorException)
    {
      return (ConnectorException) exception;

    }
    return new ConnectorException(exception.getMessage(), exception);
  }
}
