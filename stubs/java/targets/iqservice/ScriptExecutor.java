// Stand-in helper (part of the IQService stand-in, not in this repo): IQService's "ScriptExecutor"
// service and the native before/after rules that provision requests carry. On Windows these rules
// are PowerShell; here a rule's source is run with BeanShell, the host stand-in's rule language.
package targets.iqservice;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.Rule;
import branobex.object.RpcResponse;
import eldevan.HostServices;

/**
 * Methods testConfiguration (nothing to run) and runBeforeScript / runAfterScript, which run the
 * request's "preScript" / "postScript" rule with the variables Application and Request. The
 * request as the rule left it (or the request the rule returns) comes back as "updated_request";
 * a text the rule returns comes back as a message.
 */
class ScriptExecutor implements IQService.Service {

    public void handle(String method, Map<String, Object> data, IQService server, RpcResponse response) throws Exception {
        if ("testConfiguration".equals(method))
            return;
        Object rule;
        if ("runBeforeScript".equals(method))
            rule = data.get("preScript");
        else if ("runAfterScript".equals(method))
            rule = data.get("postScript");
        else
            throw new Exception("Invalid method: " + method);
        AbstractRequest req = (AbstractRequest) data.get("Request");
        AbstractRequest updated = runNative(rule, IQService.app(data), req, response);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("updated_request", updated);
        response.setResultAttributes(result);
    }

    /** Runs a native rule (when there is one) on the request; returns the request it leaves. */
    static AbstractRequest runNative(Object rule, Map<String, Object> app, AbstractRequest req, RpcResponse response) {
        if (!(rule instanceof Rule))
            return req;
        Map<String, Object> vars = new HashMap<>();
        vars.put("Application", app);
        vars.put("Request", req);
        Object value = new HostServices().runRule(rule, vars);
        if (value instanceof AbstractRequest)
            return (AbstractRequest) value;
        if (value instanceof String)
            response.addMessage((String) value);
        return req;
    }
}
