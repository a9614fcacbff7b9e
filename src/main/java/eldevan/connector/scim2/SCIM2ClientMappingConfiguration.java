/*
 * Builds a mapping configuration whose schema mappings come from the connector config, by handing
 * the parent a grabber that reads the list stored under the schemaPropertyMappings key.
 */
package eldevan.connector.scim2;

import java.util.List;

import eldevan.ConnectorConfig;

import branobex.scim.mapping.MappingConfiguration;
import branobex.scim.mapping.SchemaMapping;

public class SCIM2ClientMappingConfiguration extends MappingConfiguration {
    /**
     * Key under which the connector config holds the schema mapping list.
     */
    public static final String SCIM2_CLIENT_CONFIGURATION_SCHEMA_MAPPINGS = "schemaPropertyMappings";

    public SCIM2ClientMappingConfiguration(final ConnectorConfig connectorConfig) {
        super(new SCIM2ClientConfigurationGrabber(connectorConfig));
    }

    private static class SCIM2ClientConfigurationGrabber implements ConfigurationGrabber {
        private ConnectorConfig connectorConfig;
        private List<SchemaMapping> config;

        SCIM2ClientConfigurationGrabber(ConnectorConfig connectorConfig) {
            this.connectorConfig = connectorConfig;
        }

        // Reads the schema mappings from the connector config on first use and caches them.
        @Override
        public List<SchemaMapping> grab() {
            if (this.config == null) {
                // A non-list value fails at this cast, while wrong element types fail only when
                // used; a null result keeps the cache empty, so the next call reads again.
                this.config = (List<SchemaMapping>) connectorConfig.getAttribute(SCIM2ClientMappingConfiguration.SCIM2_CLIENT_CONFIGURATION_SCHEMA_MAPPINGS);
            }
            return config;
        }
    }
}
