// Stand-in for the host's SCIM library (not in this repo, no registry serves it): where schemas and
// resource types are looked up.
package branobex.scim.common;

public interface SCIMContext {

    /** The schema with this id (a URN), or null when none is known. */
    Schema getSchema(String schemaId) throws SCIMException;

    /** The resource type with this name or id, or null when none is known. */
    ResourceType getResourceType(String resourceTypeIdOrName) throws SCIMException;
}
