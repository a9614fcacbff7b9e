// Stand-in for the host's SCIM library (not in this repo, no registry serves it): the schema mappings
// in use, as a grabber fetches them from wherever they are configured.
package branobex.scim.mapping;

import java.util.List;

public class MappingConfiguration {

    /** Fetches the configured schema mappings (null when none are). */
    public interface ConfigurationGrabber {
        List<SchemaMapping> grab();
    }

    private final ConfigurationGrabber grabber;

    public MappingConfiguration(ConfigurationGrabber grabber) {
        this.grabber = grabber;
    }

    /** The mapping of the schema with this id, or null. */
    public SchemaMapping getSchemaPropertyMapping(String urn) {
        List<SchemaMapping> mappings = grabber.grab();
        if (mappings != null)
            for (SchemaMapping mapping : mappings)
                if (mapping != null && mapping.getUrn() != null && mapping.getUrn().equals(urn))
                    return mapping;
        return null;
    }
}
