// Stand-in for the SuccessFactors SFAPI generated SOAP client (not served by any registry): called members only.
// Each operation is sent as a small JSON POST to <endpoint>/<operation> (login, logout, isValidSession, query,
// queryMore); the SuccessFactors routes of the REST stand-in answer them from their store. The session id the
// login returns is sent back as a cookie, as the real client does with session management on.
package com.successfactors.sfapi.server;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.axis2.AxisFault;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.client.Stub;
import org.apache.axis2.context.ConfigurationContext;

import com.successfactors.sfapi.fault.SFWebServiceFault;
import com.successfactors.sfapi.sfobject.Error;
import com.successfactors.sfapi.sfobject.IsValidSession;
import com.successfactors.sfapi.sfobject.IsValidSessionResponse;
import com.successfactors.sfapi.sfobject.Login;
import com.successfactors.sfapi.sfobject.LoginResponse;
import com.successfactors.sfapi.sfobject.LoginResult;
import com.successfactors.sfapi.sfobject.Logout;
import com.successfactors.sfapi.sfobject.LogoutResponse;
import com.successfactors.sfapi.sfobject.Query;
import com.successfactors.sfapi.sfobject.QueryMore;
import com.successfactors.sfapi.sfobject.QueryMoreResponse;
import com.successfactors.sfapi.sfobject.QueryResponse;
import com.successfactors.sfapi.sfobject.QueryResult;
import com.successfactors.sfapi.sfobject.SFObject;
import com.successfactors.sfapi.sfobject.SFParameter;

import targets.rest.Json;

public class SFAPIServiceStub extends Stub {

    private final String endpoint;
    private final HttpClient http = HttpClient.newHttpClient();
    private String sessionId;

    /**
     * The configuration context only goes into a ServiceClient that sends nothing here, so options
     * set on it, such as timeouts, have no effect: every request goes through this stub's own
     * HttpClient, while in a generated Axis2 stub that ServiceClient carries each operation to the
     * endpoint.
     */
    public SFAPIServiceStub(ConfigurationContext configurationContext, String endpoint) throws AxisFault {
        this.endpoint = endpoint;
        _serviceClient = new ServiceClient(configurationContext, null);
    }

    public LoginResponse login(Login login) throws RemoteException, SFWebServiceFaultException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("companyId", login.getCredential().getCompanyId());
        body.put("username", login.getCredential().getUsername());
        body.put("password", login.getCredential().getPassword());
        Map<String, Object> reply = call("login", body);
        Map<?, ?> error = (Map<?, ?>) reply.get("error");
        if (error != null) {
            return new LoginResponse(new LoginResult(null,
                    new Error[] { new Error(String.valueOf(error.get("errorCode")), String.valueOf(error.get("errorMessage"))) }));
        }
        sessionId = (String) reply.get("sessionId");
        return new LoginResponse(new LoginResult(sessionId, null));
    }

    public LogoutResponse logout(Logout logout) throws RemoteException, SFWebServiceFaultException {
        call("logout", new LinkedHashMap<>());
        sessionId = null;
        return new LogoutResponse();
    }

    public IsValidSessionResponse isValidSession(IsValidSession isValidSession) throws RemoteException, SFWebServiceFaultException {
        return new IsValidSessionResponse(Boolean.TRUE.equals(call("isValidSession", new LinkedHashMap<>()).get("result")));
    }

    public QueryResponse query(Query query) throws RemoteException, SFWebServiceFaultException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("queryString", query.getQueryString());
        Map<String, Object> params = new LinkedHashMap<>();
        for (SFParameter p : query.getParam())
            params.put(p.getName(), p.getValue());
        body.put("param", params);
        return new QueryResponse(result(call("query", body)));
    }

    public QueryMoreResponse queryMore(QueryMore queryMore) throws RemoteException, SFWebServiceFaultException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("querySessionId", queryMore.getQuerySessionId());
        return new QueryMoreResponse(result(call("queryMore", body)));
    }

    private QueryResult result(Map<String, Object> reply) throws RemoteException {
        List<SFObject> rows = new ArrayList<>();
        try {
            for (Object o : (List<?>) reply.get("sfobject")) {
                Map<?, ?> row = (Map<?, ?>) o;
                List<OMElement> elements = new ArrayList<>();
                for (Object xml : (List<?>) row.get("elements"))
                    elements.add(AXIOMUtil.stringToOM((String) xml));
                rows.add(new SFObject((String) row.get("id"), elements.toArray(new OMElement[0])));
            }
        } catch (Exception e) {
            throw new RemoteException("Unreadable query result", e);
        }
        return new QueryResult(((Number) reply.get("numResults")).intValue(), Boolean.TRUE.equals(reply.get("hasMore")),
                (String) reply.get("querySessionId"), rows.toArray(new SFObject[0]));
    }

    /** Sends one operation; a SOAP fault from the server comes back as SFWebServiceFaultException. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> call(String operation, Map<String, Object> body) throws RemoteException, SFWebServiceFaultException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(endpoint + "/" + operation))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(Json.write(body)));
        if (sessionId != null)
            request.header("Cookie", "JSESSIONID=" + sessionId);
        HttpResponse<String> response;
        try {
            response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            throw new AxisFault("Transport error: " + e.getMessage(), e);
        }
        Map<String, Object> reply = (Map<String, Object>) Json.parse(response.body());
        Map<?, ?> fault = reply == null ? null : (Map<?, ?>) reply.get("fault");
        if (fault != null)
            throw new SFWebServiceFaultException(new SFWebServiceFault(new com.successfactors.sfapi.fault.SFWebServiceFaultException(
                    String.valueOf(fault.get("errorCode")), String.valueOf(fault.get("errorMessage")))));
        if (response.statusCode() >= 300)
            throw new AxisFault("Transport error: HTTP " + response.statusCode());
        return reply;
    }
}
