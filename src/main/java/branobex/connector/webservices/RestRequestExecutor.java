/*
 * Sends the HTTP call configured on an EndPoint through a WebServicesClient, choosing GET, POST,
 * PUT, DELETE or PATCH from the endpoint's method type. For methods other than GET, a request body
 * is first built from the endpoint's body configuration: a key/value map for "formData", or
 * unescaped text for "raw". executeHttpRequestWrapResponse runs the call and then wraps the
 * returned text with the client's response headers. Any failure during the call is rethrown as a
 * ConnectorException.
 */
package branobex.connector.webservices;

import connector.common.Util;
import connector.common.http.client.HttpResponseWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectorException;

/**
 * Executes different HttpRequest based on the Http method type configured on the end point.
 *
 */
public class RestRequestExecutor
{
    /**
     * Shared by all instances; used for error logging on failed calls and debug logging while
     * building bodies.
     */
    private static Log log = LogFactory.getLog(RestRequestExecutor.class);

    public RestRequestExecutor()
    {
    }

    /**
     * Executes http request
     * @param restClient
     * @param endPoint
     * @return HttpResponseWrapper
     * @throws ConnectorException
     */
    public HttpResponseWrapper executeHttpRequestWrapResponse(WebServicesClient restClient ,EndPoint endPoint)throws ConnectorException
    {
        String response;
        HttpResponseWrapper responseWrapper;

        response = executeHttpRequest(restClient,endPoint);
        //TODO Handle other http status code apart from 200 Success
         responseWrapper = new HttpResponseWrapper(200,response,restClient.getResponseHeaders());
         // The status is fixed at 200 whatever the server returned, because failures reach the
         // caller as a ConnectorException from executeHttpRequest before this point.
         return responseWrapper;
    }

    /**
     * Executes http request
     * @param restClient
     * @param endPoint
     * @return String
     * @throws ConnectorException
     */
    public String executeHttpRequest(WebServicesClient restClient,EndPoint endPoint) throws ConnectorException
    {
        // Matched with equalsIgnoreCase below, so "post" and "POST" choose the same branch. A null
        // method type fails inside the try block and is rethrown as a ConnectorException.
        String methodType = endPoint.getHttpMethodType();
        Map<String, String> headerMap = endPoint.getHeader();
        String url = endPoint.getFullUrl();
        Object payload = null;
        Map<String, List<?>> possibleHttpErrors = endPoint.getPossibleHttpErrors();
        String response = null;

        try{

            // The JSON default is put only when the header map already has entries. A null or
            // empty map gets nothing added, and the put goes into the same map object returned by
            // getHeader.
            if(!Util.isEmpty(headerMap) && !headerMap.containsKey("Content-Type")){
                headerMap.put("Content-Type", "application/json");
            }

            List<String> responseCodes = endPoint.getResponseCode();
            // With a null client no request is sent and the method returns null.
            if(null != restClient){
                if(methodType.equalsIgnoreCase("GET")){
                    response = restClient.executeGet(url,headerMap,responseCodes,possibleHttpErrors);
                }
                else{

                    // Built for every method except GET; it is null when the body format is
                    // neither "formData" nor "raw".
                    payload = getPayload(endPoint);

                    if(methodType.equalsIgnoreCase("POST")){
                        if(!Util.isNotNullOrEmpty(url)){
                            throw new ConnectorException("The URL cannot be empty for operation POST. Please check the configuration.");
                        }
                        // An empty header map is sent as null headers rather than as an empty map;
                        // the PUT branch below works the same way.
                        if(Util.isNotNullOrEmpty(url) && !Util.isEmpty(headerMap)){
                            response = restClient.executePost(url, payload, headerMap,responseCodes,possibleHttpErrors);
                        }else{
                            response = restClient.executePost(url,payload,null,responseCodes,possibleHttpErrors);
                        }
                    }else if(methodType.equalsIgnoreCase("PUT")){
                        if(!Util.isNotNullOrEmpty(url)){
                            throw new ConnectorException("The URL cannot be empty for operation PUT. Please check the configuration.");
                        }
                        if(Util.isNotNullOrEmpty(url) && !Util.isEmpty(headerMap) ){
                            response = restClient.executePut(url, payload, headerMap,responseCodes,possibleHttpErrors);
                        }else{
                            response = restClient.executePut(url,payload,null,responseCodes,possibleHttpErrors);
                        }

                    }else if(methodType.equalsIgnoreCase("DELETE")){
                        if(!Util.isNotNullOrEmpty(url)){
                            throw new ConnectorException("The URL cannot be empty for operation DELETE. Please check the configuration.");
                        }
                        // The body is sent only when headers are also present. With no headers,
                        // the DELETE goes out with neither body nor headers, even if a payload was
                        // built.
                        if( Util.isNotNullOrEmpty(url) && payload!=null && !Util.isEmpty(headerMap) ){
                            response = restClient.executeDelete(url, payload, headerMap,responseCodes,possibleHttpErrors);
                        }else if(Util.isNotNullOrEmpty(url) && !Util.isEmpty(headerMap) ){
                            response = restClient.executeDelete(url,null,headerMap,responseCodes,possibleHttpErrors);
                        }else{
                            response = restClient.executeDelete(url,null,null,responseCodes,possibleHttpErrors);
                        }
                    }else if(methodType.equalsIgnoreCase("PATCH")){
                        if(!Util.isNotNullOrEmpty(url)){
                            throw new ConnectorException("The URL cannot be empty for operation PATCH. Please check the configuration.");
                        }

                        // PATCH does the same header substitution in one call: an empty map
                        // becomes null.
                        response = restClient.executePatch(url, payload, (!Util.isEmpty(headerMap)) ? headerMap : null,responseCodes,possibleHttpErrors);
                    }
                    else{
                        // Any other verb, for example "HEAD", ends here; the exception is caught
                        // just below and wrapped again.
                        throw new ConnectorException("Please check the configuration. Method Type "+methodType+"is not supported");
                    }
                }
            }
        }  catch (Exception e) {
            // 401 errors are not logged here
            if(e.getMessage()!=null && !e.getMessage().contains("401")){
                log.error("Error in execute http type :"+e.getMessage(),e);
            }
            // A null exception message falls back to toString(). ConnectorExceptions thrown inside
            // the try block are also wrapped, keeping their message.
            throw new ConnectorException(e.getMessage()!=null ? e.getMessage() : e.toString(),e);
        }
        return response;

    }

    /**
     * Builds the payload from the body configuration of the end point
     * @param endPoint
     * @return
     * @throws ConnectorException
     */
    private Object getPayload (EndPoint endPoint) throws ConnectorException
    {

            Map<String, Object> body = null;
            Map<String, String> postDataMap =null;
            Map<String, Object> postBodyMap =null;
            String key = "";
            String bodyFormat = "";
            Object dataBodyObject =null;
            Object data = null;
            try{
                body = new HashMap<String, Object>();
                postBodyMap = endPoint.getBody();
                // A missing body map or a non-String bodyFormat fails here and is rethrown as a
                // ConnectorException by the catch block.
                bodyFormat = (String)postBodyMap.get("bodyFormat");

                if (Util.isNotNullOrEmpty(bodyFormat) && (bodyFormat).equals("formData")) {
                    postDataMap = (Map<String, String>)postBodyMap.get("bodyFormData");
                    if (!Util.isEmpty(postDataMap)) {
                        for (Map.Entry<String, String> iteratePostDataMap : postDataMap.entrySet())
                        {
                            // Keys are trimmed, so " id" and "id" land on the same entry, and
                            // whichever the map iterates last wins.
                            key = iteratePostDataMap.getKey().trim();
                            // With quotes enabled, String values are unescaped and trimmed but
                            // stay text, so "42" is sent as the string "42". Values of other types
                            // are stored unchanged.
                            if(endPoint.getBooleanAttributeValue("isQuotesEnabled")){
                                Object oValue = iteratePostDataMap.getValue();
                                if(oValue!=null&& oValue instanceof String){
                                    body.put(key, StringEscapeUtils.unescapeXml(oValue.toString().trim()));
                                }else{
                                    body.put(key,iteratePostDataMap.getValue());
                                }
                                log.debug("Body value with data type for key : "+key);
                                continue;
                            }
                            // In this path the value is unescaped but not trimmed, so " 42" fails
                            // Integer parsing and is kept as text.
                            String value = iteratePostDataMap.getValue();
                            value = StringEscapeUtils.unescapeXml(value);
                            checkForInteger(body, key, value);
                        }

                    }
                    // The map is returned even when it is empty, so a formData endpoint with no
                    // entries sends an empty body rather than none.
                    data = body;
                }else if (Util.isNotNullOrEmpty(bodyFormat) && (bodyFormat).equals("raw")){
                    // Raw bodies are read from the "jsonBody" entry; when that entry is missing
                    // the payload stays null.
                    dataBodyObject = postBodyMap.get("jsonBody");
                    if(dataBodyObject != null){
                        // Raw bodies are sent as text after XML unescaping, e.g. "&lt;" becomes
                        // "<".
                        data = StringEscapeUtils.unescapeXml(dataBodyObject.toString());
                    }
                }
            }catch(Exception e){
                log.debug("Exception occurred while reading body data from Application configuration : " + e.getMessage(),e);
                throw new ConnectorException("Exception occurred while reading body data from Application configuration : " + e.getMessage(),e);
            }
            // Null for any other body format, including a missing or empty one.
            return data;
    }

    /**
     * get Integer value and put the value in body map.
     * @param body
     * @param key
     * @param value
     *
     */
    public void checkForInteger(Map<String, Object> body, String key, String value)
    {
        // Worked examples: "42" is stored as Integer 42 and "007" as 7. "4.5" and "99999999999",
        // which overflows int, throw NumberFormatException and are kept as strings. Null and empty
        // values are stored unchanged under their key.
        if(Util.isNotNullOrEmpty(value)){
            try {
                Integer iValue = Integer.parseInt(value);
                body.put(key, iValue);
            } catch(NumberFormatException e) {
                body.put(key, value);
            }
        }else{
            log.debug("Setting Body value Null for key : "+key);
            body.put(key, value);
        }
    }

}
