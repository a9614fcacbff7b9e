// Stand-in for the host's SCIM library (not in this repo, no registry serves it): a SCIM 2.0 list
// response (RFC 7644 section 3.4.2): one page of resources and the total the query matches.
package branobex.scim.common;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListResponse<T extends SCIMObject> extends SCIMObject {

    private int totalResults;
    private final List<T> resources = new ArrayList<>();

    public List<T> getResources() {
        return resources;
    }

    public int getTotalResults() {
        return totalResults;
    }

    public void addResource(T resource) {
        resources.add(resource);
    }

    /**
     * The kind of the resources comes from the declared type (a subclass such as
     * {@code new ListResponse<Schema>() {}} keeps it); Resource when it doesn't say.
     */
    @Override
    @SuppressWarnings("unchecked")
    void read(JSONObject json, JSONReader reader, java.lang.reflect.Type type, ResourceType resourceType)
            throws SCIMException, JSONException {
        Class<?> kind = Resource.class;
        if (type instanceof ParameterizedType && ((ParameterizedType) type).getActualTypeArguments()[0] instanceof Class)
            kind = (Class<?>) ((ParameterizedType) type).getActualTypeArguments()[0];
        resources.clear();
        JSONArray list = json.optJSONArray("Resources");
        if (list != null)
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                try {
                    T resource = (T) kind.getDeclaredConstructor().newInstance();
                    resource.read(o, reader, kind, (resource instanceof Resource) ? reader.resourceTypeOf(o) : null);
                    resources.add(resource);
                } catch (ReflectiveOperationException e) {
                    throw new SCIMException(e);
                }
            }
        totalResults = json.optInt("totalResults", resources.size());
    }
}
