// Stand-in for ServiceNow's ticket side (ServiceNow can't run here): the catalog API through which
// the ServiceNow service desk connector orders one request (sc_request) with one requested item
// (sc_req_item) per catalog item, and the creation of incidents and requests through the table API
// with the number and first state ServiceNow gives them. Records live in the REST stand-in's store
// (tables seeded from stubs/data/servicenow); reading and changing them afterwards goes through the
// table routes of ServiceNowRoutes.
package targets.rest.servicenow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import targets.rest.Json;
import targets.rest.RestStandIn;
import targets.rest.RestStandIn.Call;
import targets.rest.RestStandIn.Reply;
import targets.rest.Store;

public class ServiceDeskRoutes implements RestStandIn.Routes {

    @Override
    public void register(RestStandIn server) {
        // <context>/<version>/<catalog api>/create_ticket, e.g. /api/sap/v1/branobex_catalog_api/create_ticket
        server.route("POST", "/api/sap/", call -> createTicket(server, call));
        for (String version : new String[] { "", "v1/", "v2/" }) {
            server.route("POST", ServiceNowRoutes.API + version + "table/incident", call -> create(server, call, "incident"));
            server.route("POST", ServiceNowRoutes.API + version + "table/sc_request", call -> create(server, call, "sc_request"));
        }
    }

    /** A new incident or request: the posted fields, a number and the first state unless given. */
    @SuppressWarnings("unchecked")
    static Reply create(RestStandIn server, Call call, String table) {
        Reply denied = ServiceNowRoutes.deny(server, call);
        if (denied != null)
            return denied;
        Object body = call.json();
        if (!(body instanceof Map))
            return ServiceNowRoutes.failure(400, "Exception while reading request", "The payload is not a JSON object.");
        Map<String, Object> record = new LinkedHashMap<>((Map<String, Object>) body);
        boolean incident = "incident".equals(table);
        record.putIfAbsent(incident ? "state" : "request_state", incident ? "1" : "requested");
        return ServiceNowRoutes.result(201, insert(server.store(), table, incident ? "INC" : "REQ", record));
    }

    /** The cart of the catalog API: {"items":[{"sys_id": catalog item, "variables": {...}}, ...]}. */
    static Reply createTicket(RestStandIn server, Call call) {
        Reply denied = ServiceNowRoutes.deny(server, call);
        if (denied != null)
            return denied;
        if (!call.path.endsWith("/create_ticket"))
            return ServiceNowRoutes.failure(400, "Requested URI does not represent any resource", call.path);
        Object body = call.json();
        Object items = body instanceof Map ? ((Map<?, ?>) body).get("items") : null;
        if (!(items instanceof List) || ((List<?>) items).isEmpty())
            return ServiceNowRoutes.failure(400, "No items in the request", "Expected {\"items\":[{\"sys_id\":...,\"variables\":{...}}]}");
        Store store = server.store();
        List<Map<String, Object>> ordered = new ArrayList<>();
        Map<?, ?> first = null;
        for (Object item : (List<?>) items) {
            Object catItem = item instanceof Map ? ((Map<?, ?>) item).get("sys_id") : null;
            if (catItem == null || store.get("sc_cat_item", catItem.toString()) == null)
                return ServiceNowRoutes.failure(400, "Catalog item not found: " + catItem, "No sc_cat_item record has this sys_id.");
            Object variables = ((Map<?, ?>) item).get("variables");
            Map<?, ?> vars = variables instanceof Map ? (Map<?, ?>) variables : Map.of();
            first = first == null ? vars : first;
            Map<String, Object> ritem = new LinkedHashMap<>();
            ritem.put("cat_item", catItem.toString());
            ritem.put("variables", Json.write(vars));
            ordered.add(ritem);
        }
        // the request takes who and why from the variables of its first item
        Map<String, Object> request = new LinkedHashMap<>();
        for (String field : new String[] { "short_description", "description", "opened_by", "requested_for" })
            if (first.get(field) != null)
                request.put(field, first.get(field));
        request.put("request_state", "requested");
        request = insert(store, "sc_request", "REQ", request);
        for (Map<String, Object> ritem : ordered) {
            ritem.put("request", request.get("sys_id"));
            ritem.put("state", "1");
            insert(store, "sc_req_item", "RITM", ritem);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("request_number", request.get("number"));
        out.put("request_id", request.get("sys_id"));
        return ServiceNowRoutes.result(200, out);
    }

    /** Stores the record under a new sys_id with the next number of the table (REQ0010001, ...). */
    static Map<String, Object> insert(Store store, String table, String prefix, Map<String, Object> record) {
        synchronized (store) {
            int last = 10000;
            for (Map<String, Object> r : store.list(table)) {
                String n = String.valueOf(r.get("number"));
                if (n.startsWith(prefix) && n.substring(prefix.length()).matches("\\d+"))
                    last = Math.max(last, Integer.parseInt(n.substring(prefix.length())));
            }
            String now = ServiceNowRoutes.now();
            record.put("sys_id", Store.newId());
            record.putIfAbsent("number", String.format("%s%07d", prefix, last + 1));
            record.put("sys_created_on", now);
            record.put("sys_updated_on", now);
            return store.put(table, (String) record.get("sys_id"), record);
        }
    }
}
