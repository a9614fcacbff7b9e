// Stand-in for the host's API (not in this repo): how one SCIM schema maps onto an object type.
package branobex.service.scim;

public class SchemaPropertyMapping {
}
