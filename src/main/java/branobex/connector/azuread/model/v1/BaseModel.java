package branobex.connector.azuread.model.v1;

/**
 * Base of the objects a Graph response body is mapped to with Gson.
 */
public abstract class BaseModel {
}
