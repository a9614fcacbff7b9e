package branobex.connector.cib;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.http.client.RestClient;
import connector.common.logging.ConnectorTracingAspect;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

import branobex.connector.ExpiredPasswordException;
import branobex.object.ResourceObject;

/**
 * The class is responsible to communicate with the REST server.
 * 
 */
public class CIBRestClient extends RestClient {
	private static Log log;

	public CIBRestClient() {
		JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);
		try {
			tracingAspectInstance.traceConstructorEntry(point);
			tracingAspectInstance.traceConstructorExit(point);
		} catch (Throwable t) {
			tracingAspectInstance.traceConstructorThrow(point, t);
			throw t;
		}
	}

	/**
	 * This API performs the get request with just resource name
	 * 
	 * @param resource - name of the resource.
	 */
	@Override
	public Object get(String resource) throws Exception {
		JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this, resource);
		try {
			tracingAspectInstance.traceMethodEntry(point);

			Object response = get(resource, null, null, null);
			tracingAspectInstance.traceMethodExit(point, response);
			return response;
		} catch (Throwable t) {
			tracingAspectInstance.traceMethodThrow(point, t);
			throw t;
		}
	}

	/**
	 * This API performs the get request with resource name and its identity
	 * 
	 * @param resource - name of the resource
	 * @param identity - Identity of the resource.
	 */
	@Override
	public Object get(String resource, String identity) throws Exception {
		JoinPoint point = Factory.makeJP(ajc$tjp_3, this, this, resource, identity);
		try {
			tracingAspectInstance.traceMethodEntry(point);

			Object response = get(resource, identity, null, null);
			tracingAspectInstance.traceMethodExit(point, response);
			return response;
		} catch (Throwable t) {
			tracingAspectInstance.traceMethodThrow(point, t);
			throw t;
		}
	}

	/**
	 * This API is responsible to perform the http get call. It builds the
	 * corresponding url with resource, identity, argument and value.
	 * 
	 *@param resource - resource name for which call needs to be made
	 *@param identity - identity for the resource, can be null
	 *@param arg - argument to the get request, can be null
	 *@param value - value of the argument, can be null
	 */
	@Override
	public Object get(String resource, String identity, String arg, String value) throws Exception {
		JoinPoint point = Factory.makeJP(ajc$tjp_4, this, this, new Object[] { resource, identity, arg, value });
		try {
			tracingAspectInstance.traceMethodEntry(point);
			Object response = null;

			if (Util.isNotNullOrEmpty(identity)) {
				identity = URLEncoder.encode(identity, "UTF-8");
			}

			addHeader("nativeId", identity);

			String url = formatUrl(resource, arg, value);
			if (log.isDebugEnabled())
				log.debug("Requesting : " + url);

			int status = _client.get(url);
			if (status != HttpURLConnection.HTTP_OK) {
				throwHttpException(status);
			} else {
				String responseBody = _client.getBody();
				if (log.isDebugEnabled())
					log.debug(responseBody);

				response = JsonUtil.parse(responseBody);

			}

			tracingAspectInstance.traceMethodExit(point, response);
			return response;
		} catch (Throwable t) {
			tracingAspectInstance.traceMethodThrow(point, t);
			throw t;
		}
	}

	/**
	 * This API is responsible to perform post request with resource name and populates
	 * the headers and data required.
	 * 
	 * @param resource - name of the resource
	 * @param payload - The body of the rest request.
	 */
	@Override
	public Object post(String resource, Object payload) throws Exception {
		JoinPoint point = Factory.makeJP(ajc$tjp_5, this, this, resource, payload);
		try {
			tracingAspectInstance.traceMethodEntry(point);
			Object response = post(resource, null, null, null, payload);
			tracingAspectInstance.traceMethodExit(point, response);
			return response;
		} catch (Throwable t) {
			tracingAspectInstance.traceMethodThrow(point, t);
			throw t;
		}
	}

	/**
	 * This API is responsible to perform post request with resource name and its identity and populates
	 * the headers and data required.
	 * 
	 * @param resource - name of the resource
	 * @param identity - Identity of the resource
	 * @param payload - The body of the rest request.
	 */
	@Override
	public Object post(String resource, String identity, Object payload) throws Exception {
		JoinPoint point = Factory.makeJP(ajc$tjp_6, this, this, new Object[] { resource, identity, payload });
		try {
			tracingAspectInstance.traceMethodEntry(point);

			Object response = post(resource, identity, null, null, payload);
			tracingAspectInstance.traceMethodExit(point, response);
			return response;
		} catch (Throwable t) {
			tracingAspectInstance.traceMethodThrow(point, t);
			throw t;
		}
	}

		/**
		 * This API is responsible to perform post request with resource name along with
		 * identity, argument , argument value and payload. It populates
		 * the headers and data required.
		 * 
		 * @param resource - name of the resource
		 * @param identity - Identity of the resource
		 * @param arg - Argument to be appended to url
		 * @param value - value of the above arg with which it post request needs to be performed.
		 * @param payload - The body of the rest request.
		 */
		@Override
		public Object post(String resource, String identity, String arg, String value, Object payload)
				throws Exception {
			JoinPoint point = Factory.makeJP(ajc$tjp_7, this, this,
					new Object[] { resource, identity, arg, value, payload });
			try {
				tracingAspectInstance.traceMethodEntry(point);
				Object response = null;

				addHeader("nativeId", identity);

				String queryUrl = formatUrl(resource, arg, value);
				String jsonBody = JsonUtil.toStringOrJson(payload);

				log.info("Posting: " + queryUrl);

				int status = _client.post(queryUrl, jsonBody);
				if (status != HttpURLConnection.HTTP_OK) {
					throwHttpException(status);
				} else {
					String responseBody = _client.getBody();
					response = JsonUtil.parse(responseBody);

				}

				tracingAspectInstance.traceMethodExit(point, response);
				return response;
			} catch (Throwable t) {
				tracingAspectInstance.traceMethodThrow(point, t);
				throw t;
			}
		}

	/**
	 * This API builds the url to be used for performing the request.
	 * 
	 * @param resource - resource name to build form url
	 * @param arg - name of the query argument
	 * @param value - value of the query argument
	 */
	private String formatUrl(String resource, String arg, String value) {
		JoinPoint point = Factory.makeJP(ajc$tjp_8, this, this, new Object[] { resource, arg, value });
		try {
			tracingAspectInstance.traceMethodEntry(point);

			_builder.setLength(0);

			if (null != _baseUrl)
				_builder.append(_baseUrl);
			if (!_baseUrl.endsWith("/"))
				_builder.append("/");
			_builder.append(resource);

			if (arg != null && value != null) {
				_builder.append("?");
				_builder.append(arg).append("=");
				try {
					_builder.append(URLEncoder.encode(value, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					log.info("Using native encoding as UTF-8 is not supported ");
					_builder.append(URLEncoder.encode(value));
				}
			}

			String url = _builder.toString();
			tracingAspectInstance.traceMethodExit(point, url);
			return url;
		} catch (Throwable t) {
			tracingAspectInstance.traceMethodThrow(point, t);
			throw t;
		}
	}

	/**
	 * This API is responsible to perform get request with the provided data.
	 * Overloaded which has arguments as the query parameters.
	 * 
	 * @param resource - resource name
	 * @param identity - identity
	 * @param params - params which are generally query params.
	 */
	public Object get(String resource, String identity, String params) throws Exception {
		JoinPoint point = Factory.makeJP(ajc$tjp_9, this, this, new Object[] { resource, identity, params });
		try {
			tracingAspectInstance.traceMethodEntry(point);
			Object response = null;

			addHeader("nativeId", identity);

			String url = formatUrl(resource, params);
			if (log.isDebugEnabled())
				log.debug("Requesting : " + url);

			int status = _client.get(url);
			if (status != HttpURLConnection.HTTP_OK) {
				throwHttpException(status);
			} else {
				String responseBody = _client.getBody();
				if (log.isDebugEnabled())
					log.debug(responseBody);

				response = JsonUtil.parse(responseBody);
			}

			tracingAspectInstance.traceMethodExit(point, response);
			return response;
		} catch (Throwable t) {
			tracingAspectInstance.traceMethodThrow(point, t);
			throw t;
		}
	}

	/**
	 * This API is responsible to build url with params.
	 * 
	 * @param resource - name of resource.
	 * @param params - params
	 */
	private String formatUrl(String resource, String params) {
		JoinPoint point = Factory.makeJP(ajc$tjp_10, this, this, resource, params);
		try {
			tracingAspectInstance.traceMethodEntry(point);
			_builder.setLength(0);

			if (null != _baseUrl)
				_builder.append(_baseUrl);
			if (!_baseUrl.endsWith("/"))
				_builder.append("/");
			_builder.append(resource);

			if (null != params) {
				_builder.append("?");
				_builder.append(params);
			}

			String url = _builder.toString();
			tracingAspectInstance.traceMethodExit(point, url);
			return url;
		} catch (Throwable t) {
			tracingAspectInstance.traceMethodThrow(point, t);
			throw t;
		}
	}

	/**
	 * This API is responsible to throw the exception. Creates the exception based
	 * on the exception name and also to maintain the stack trace required.
	 * 
	 * @param status - status of the request.
	 */
	private void throwHttpException(int status) throws Exception {
		JoinPoint point = Factory.makeJP(ajc$tjp_11, this, this, Conversions.intObject(status));
		try {
			tracingAspectInstance.traceMethodEntry(point);
			String description = "";

			if (status == 400) {
				description = "Request is unparseable, syntatically incorrect or violates schema";
			} else if (status == 401) {
				description = "User name or password is not correct.";
			} else if (status == 403) {
				description = "Server does not support the requested operation";
			} else if (status == 404) {
				description = "Requested object not found";
			} else if (status == 408) {
				description = "Request Timeout";
			} else if (status == 409) {
				description = "Cannot create a duplicate record";
			} else if (status == 412) {
				description = "Failed to update resource";
			} else if (status == 413) {
				description = "Request too large. Supported limit :- {maxOperation=1000} , {maxPayload=1048576}";
			} else if (status == 500) {
				description = "Internal Server error. Please contact your system administrator";
			} else if (status == 501) {
				description = "Requested operation not supported";
			} else if (status == 503) {
				description = "Service Unavailable";
			}

			if (log.isErrorEnabled()) {
				log.error("Response Information :- Status=" + status + " , Description=" + description);
			}

			String responseBody = _client.getBody();
			String exceptionString = (String) JsonUtil.parse(responseBody);
			Exception ex = null;
			if (exceptionString == null) {
				ex = new Exception(description);
			} else {
				ex = buildExceptionObjectFromString(exceptionString);
			}

			if (ex == null) {
				ex = new Exception(description);
			}
			throw ex;
		} catch (Throwable t) {
			tracingAspectInstance.traceMethodThrow(point, t);
			throw t;
		}
	}

	/**
	 * This API builds the exception object from exception string received from
	 * the server.
	 * 
	 * @param exceptionString - exception string from the server.
	 */
	private Exception buildExceptionObjectFromString(String exceptionString) {
		JoinPoint point = Factory.makeJP(ajc$tjp_12, this, this, exceptionString);
		try {
			tracingAspectInstance.traceMethodEntry(point);
			Map exceptionInfo = splitExceptionString(exceptionString);
			String attrName = null;
			Object attrValue = null;
			String exceptionType = null;
			String msg = null;
			ResourceObject resourceObj = null;
			StackTraceElement[] stackTrace = null;
			Iterator<Map.Entry<String, Object>> iter = exceptionInfo.entrySet().iterator();

			while (iter.hasNext()) {
				Map.Entry<String, Object> entry = iter.next();
				attrName = entry.getKey();
				attrValue = entry.getValue();
				if (attrValue == null) {
					continue;
				}

				if ("ExceptionType".equals(attrName)) {
					exceptionType = (String) attrValue;
				} else if ("LocalizedMessage".equals(attrName)) {
					msg = (String) attrValue;
				} else if ("StackTrace".equals(attrName)) {
					stackTrace = buildStackTraceFromString((String) attrValue);
				} else if ("ResourceObject".equals(attrName)) {
					Map resObjMap = (Map) attrValue;
					if (resObjMap == null) {
						resourceObj = null;
						continue;
					}
					resourceObj = new ResourceObject(resObjMap);
				}
			}

			Exception retobj = null;
			try {
				Class ExceptionClass = Class.forName(exceptionType, false, CIBRestClient.class.getClassLoader())
						.asSubclass(Exception.class);
				Class[] partypes = new Class[1];
				partypes[0] = String.class;
				Constructor ct = ExceptionClass.getConstructor(partypes);

				Object[] arglist = new Object[1];
				if (msg != null) {
					arglist[0] = new String(msg);
				}
				retobj = (Exception) ct.newInstance(arglist);

				if (stackTrace != null) {
					retobj.setStackTrace(stackTrace);
				}

				if (exceptionType.equals(ExpiredPasswordException.class.getName()) && resourceObj != null) {
					ExpiredPasswordException ex = (ExpiredPasswordException) retobj;
					ex.setResourceObject(resourceObj);
				}

				if (log.isErrorEnabled()) {
					log.error("Received the below exception from the IdentityIQ Cloud Gateway", retobj);
				}

			} catch (Exception e) {
				retobj = null;
			}

			tracingAspectInstance.traceMethodExit(point, retobj);
			return retobj;
		} catch (Throwable t) {
			tracingAspectInstance.traceMethodThrow(point, t);
			throw t;
		}
	}

	/**
	 * This API extracts the certain value from exceptionString based on the
	 * startAttrName and endAttrName.
	 * 
	 * @param exceptionString - Exception string.
	 * @param startAttrName - Name of attribute from where the value needs to be
	 *        fetched.
	 * @param endAttrName - Name of attribute where the value needs to be
	 *        terminated.
	 */
	private String extractValueFromString(String exceptionString, String startAttrName, String endAttrName) {
		JoinPoint point = Factory.makeJP(ajc$tjp_13, this, this,
				new Object[] { exceptionString, startAttrName, endAttrName });
		try {
			tracingAspectInstance.traceMethodEntry(point);

			String value = null;
			int startIndex = exceptionString.indexOf(startAttrName);
			if (startIndex == -1) {
				tracingAspectInstance.traceMethodExit(point, null);
				return null;
			}

			startIndex = startIndex + startAttrName.length() + 1;
			int endIndex = -1;

			if (endAttrName != null) {
				endIndex = exceptionString.indexOf(endAttrName);
				endIndex = endIndex - 2;
				if (endIndex <= startIndex) {
					tracingAspectInstance.traceMethodExit(point, null);
					return null;
				}

				value = exceptionString.substring(startIndex, endIndex);

			} else {
				value = exceptionString.substring(startIndex);
			}

			int beginReq = 0;
			int endReq = 0;
			if (value.startsWith("[") || value.startsWith("{")) {
				beginReq = 1;
			}

			if (value.endsWith("]") || value.endsWith("}")) {
				endReq = 1;
			}

			if (beginReq == 1 && endReq == 1 && !startAttrName.equals("ResourceObject")) {
				value = value.substring(beginReq, value.length() - 1);
			}

			tracingAspectInstance.traceMethodExit(point, value);
			return value;
		} catch (Throwable t) {
			tracingAspectInstance.traceMethodThrow(point, t);
			throw t;
		}
	}

	/**
	 * This API splits the exception string into key value pairs. Key will be the
	 * attribute name, value will be the attribute value.
	 * 
	 * @param exceptionString - exception string.
	 */
	private Map splitExceptionString(String exceptionString) {
		JoinPoint point = Factory.makeJP(ajc$tjp_14, this, this, exceptionString);
		try {
			tracingAspectInstance.traceMethodEntry(point);

			Map exceptionInfoMap = new LinkedHashMap();
			String attrName = null;
			String nextAttrName = null;
			String value = null;

			String exception = exceptionString.substring(1, exceptionString.length() - 1);

			attrName = "ExceptionType";
			nextAttrName = "LocalizedMessage";
			value = extractValueFromString(exception, attrName, nextAttrName);
			exceptionInfoMap.put(attrName, value);

			attrName = "LocalizedMessage";
			if (ExpiredPasswordException.class.getName().equals(value)) {
				nextAttrName = "ResourceObject";
				value = extractValueFromString(exception, attrName, nextAttrName);
				exceptionInfoMap.put(attrName, value);

				attrName = "ResourceObject";
				nextAttrName = "StackTrace";

				value = extractValueFromString(exception, attrName, nextAttrName);

				if (value != null) {
					Map resObjMap = null;
					try {
						resObjMap = (Map) JsonUtil.parse(value);
					} catch (Exception e) {
						if (log.isErrorEnabled()) {
							log.error("Unable to parse the resourceOjbect in the exception." + e);
						}
					}
					exceptionInfoMap.put(attrName, resObjMap);
				}
			} else {
				nextAttrName = "StackTrace";
				value = extractValueFromString(exception, attrName, nextAttrName);
				exceptionInfoMap.put(attrName, value);
			}

			attrName = "StackTrace";
			nextAttrName = null;
			value = extractValueFromString(exception, attrName, nextAttrName);
			exceptionInfoMap.put(attrName, value);

			tracingAspectInstance.traceMethodExit(point, exceptionInfoMap);
			return exceptionInfoMap;
		} catch (Throwable t) {
			tracingAspectInstance.traceMethodThrow(point, t);
			throw t;
		}
	}

	/**
	 * This API is responsible to build the stack traces from the exception string.
	 * Build the whole stack trace elements and returns as an array.
	 * 
	 * @param stackMessage - exception string from the server.
	 */
	private StackTraceElement[] buildStackTraceFromString(String stackMessage) {
		JoinPoint point = Factory.makeJP(ajc$tjp_15, this, this, stackMessage);
		try {
			tracingAspectInstance.traceMethodEntry(point);

			List<StackTraceElement> stackTraceList = new ArrayList<StackTraceElement>();
			String declaringClass;
			String methodName;
			String fileName = null;
			int lineNumber = -1;

			String[] stackElements = stackMessage.split(",");
			for (int i = 0; i < stackElements.length; i++) {
				String[] result = stackElements[i].split("\\(");
				int index = 0;
				int index1 = -1;

				index1 = stackElements[i].lastIndexOf('.', stackElements[i].indexOf('('));
				declaringClass = stackElements[i].substring(index, index1);
				index = index1 + 1;

				index1 = stackElements[i].indexOf('(');
				methodName = stackElements[i].substring(index, index1);
				index = index1 + 1;

				if (stackElements[i].indexOf(':') > 0) {

					index1 = stackElements[i].indexOf(':');
					fileName = stackElements[i].substring(index, index1);
					index = index1 + 1;

					lineNumber = Integer.parseInt(stackElements[i].substring(index, stackElements[i].length() - 1));
				} else {
					lineNumber = -1;
					String part = result[1];
					index1 = part.indexOf(')');
					if (index1 > -1) {
						fileName = part.substring(0, index1);
					}
				}

				StackTraceElement ste = new StackTraceElement(declaringClass, methodName, fileName, lineNumber);

				stackTraceList.add(ste);
			}

			int count = stackTraceList.size();
			StackTraceElement[] stackTrace = new StackTraceElement[count];
			int ctr = 0;
			Iterator<StackTraceElement> iter = stackTraceList.iterator();
			while (iter.hasNext()) {
				StackTraceElement ste = iter.next();
				stackTrace[ctr++] = ste;
			}

			tracingAspectInstance.traceMethodExit(point, stackTrace);
			return stackTrace;
		} catch (Throwable t) {
			tracingAspectInstance.traceMethodThrow(point, t);
			throw t;
		}
	}

	/**
	 * This API returns the cookies from the connection
	 */
	public List getCookies() {
		JoinPoint point = Factory.makeJP(ajc$tjp_16, this, this);
		try {
			tracingAspectInstance.traceMethodEntry(point);
			List cookies = _client.getCookies();
			tracingAspectInstance.traceMethodExit(point, cookies);
			return cookies;
		} catch (Throwable t) {
			tracingAspectInstance.traceMethodThrow(point, t);
			throw t;
		}
	}

	/**
	 * This API is responsible to add cookies to the client
	 */
	public void addCookies(List cookies) {
		JoinPoint point = Factory.makeJP(ajc$tjp_17, this, this, cookies);
		try {
			tracingAspectInstance.traceMethodEntry(point);
			_client.addCookies(cookies);
			tracingAspectInstance.traceMethodExit(point, null);
		} catch (Throwable t) {
			tracingAspectInstance.traceMethodThrow(point, t);
			throw t;
		}
	}

    // Per-type tracing aspect instance and the static join points it reports on.
    private transient static ConnectorTracingAspect tracingAspectInstance;
    private static JoinPoint.StaticPart ajc$tjp_0;
    private static JoinPoint.StaticPart ajc$tjp_1;
    private static JoinPoint.StaticPart ajc$tjp_2;
    private static JoinPoint.StaticPart ajc$tjp_3;
    private static JoinPoint.StaticPart ajc$tjp_4;
    private static JoinPoint.StaticPart ajc$tjp_5;
    private static JoinPoint.StaticPart ajc$tjp_6;
    private static JoinPoint.StaticPart ajc$tjp_7;
    private static JoinPoint.StaticPart ajc$tjp_8;
    private static JoinPoint.StaticPart ajc$tjp_9;
    private static JoinPoint.StaticPart ajc$tjp_10;
    private static JoinPoint.StaticPart ajc$tjp_11;
    private static JoinPoint.StaticPart ajc$tjp_12;
    private static JoinPoint.StaticPart ajc$tjp_13;
    private static JoinPoint.StaticPart ajc$tjp_14;
    private static JoinPoint.StaticPart ajc$tjp_15;
    private static JoinPoint.StaticPart ajc$tjp_16;
    private static JoinPoint.StaticPart ajc$tjp_17;

    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return tracingAspectInstance;
    }

    static {
        ajc$preClinit();
        CIBRestClient.tracingAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("branobex.connector.cib.CIBRestClient");
        try {
            log = LogFactory.getLog(CIBRestClient.class);
        }
        catch (Throwable t) {
            if (t instanceof ExceptionInInitializerError) {
                final ExceptionInInitializerError exceptionInInitializerError = (ExceptionInInitializerError)t;
                throw exceptionInInitializerError;
            }
            CIBRestClient.tracingAspectInstance.initLogger(CIBRestClient.ajc$tjp_0);
            throw t;
        }
        CIBRestClient.tracingAspectInstance.initLogger(CIBRestClient.ajc$tjp_0);
    }

    private static void ajc$preClinit() {
        final Factory factory = new Factory("CIBRestClient.java", CIBRestClient.class);
        CIBRestClient.ajc$tjp_0 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "branobex.connector.cib.CIBRestClient"), 22);
        CIBRestClient.ajc$tjp_1 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "branobex.connector.cib.CIBRestClient", "", "", ""), 20);
        CIBRestClient.ajc$tjp_10 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "formatUrl", "branobex.connector.cib.CIBRestClient", "java.lang.String:java.lang.String", "resource:paramString", "", "java.lang.String"), 170);
        CIBRestClient.ajc$tjp_11 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "throwHttpException", "branobex.connector.cib.CIBRestClient", "int", "status", "java.lang.Exception", "void"), 201);
        CIBRestClient.ajc$tjp_12 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "buildExceptionObjectFromString", "branobex.connector.cib.CIBRestClient", "java.lang.String", "exceptionString", "", "java.lang.Exception"), 245);
        CIBRestClient.ajc$tjp_13 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "extractValueFromString", "branobex.connector.cib.CIBRestClient", "java.lang.String:java.lang.String:java.lang.String", "exceptionString:attrName:nextAttrName", "", "java.lang.String"), 311);
        CIBRestClient.ajc$tjp_14 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "splitExceptionString", "branobex.connector.cib.CIBRestClient", "java.lang.String", "exceptionString", "", "java.util.Map"), 340);
        CIBRestClient.ajc$tjp_15 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "buildStackTraceFromString", "branobex.connector.cib.CIBRestClient", "java.lang.String", "stackMessage", "", "[Ljava.lang.StackTraceElement;"), 389);
        CIBRestClient.ajc$tjp_16 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getCookies", "branobex.connector.cib.CIBRestClient", "", "", "", "java.util.List"), 441);
        CIBRestClient.ajc$tjp_17 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "addCookies", "branobex.connector.cib.CIBRestClient", "java.util.List", "cookies", "", "void"), 445);
        CIBRestClient.ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "get", "branobex.connector.cib.CIBRestClient", "java.lang.String", "resource", "java.lang.Exception", "java.lang.Object"), 34);
        CIBRestClient.ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "get", "branobex.connector.cib.CIBRestClient", "java.lang.String:java.lang.String", "resource:identity", "java.lang.Exception", "java.lang.Object"), 40);
        CIBRestClient.ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "get", "branobex.connector.cib.CIBRestClient", "java.lang.String:java.lang.String:java.lang.String:java.lang.String", "resource:identity:arg:value", "java.lang.Exception", "java.lang.Object"), 46);
        CIBRestClient.ajc$tjp_5 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "post", "branobex.connector.cib.CIBRestClient", "java.lang.String:java.lang.Object", "resource:payload", "java.lang.Exception", "java.lang.Object"), 72);
        CIBRestClient.ajc$tjp_6 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "post", "branobex.connector.cib.CIBRestClient", "java.lang.String:java.lang.String:java.lang.Object", "resource:identity:payload", "java.lang.Exception", "java.lang.Object"), 79);
        CIBRestClient.ajc$tjp_7 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "post", "branobex.connector.cib.CIBRestClient", "java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.Object", "resource:identity:arg:value:payload", "java.lang.Exception", "java.lang.Object"), 85);
        CIBRestClient.ajc$tjp_8 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "formatUrl", "branobex.connector.cib.CIBRestClient", "java.lang.String:java.lang.String:java.lang.String", "resource:arg1:value1", "", "java.lang.String"), 108);
        CIBRestClient.ajc$tjp_9 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "get", "branobex.connector.cib.CIBRestClient", "java.lang.String:java.lang.String:java.lang.String", "resource:identity:params", "java.lang.Exception", "java.lang.Object"), 137);
    }
}
