/*
 * Turns a ResponseConfigBuilder into one that builds an XmlResponseConfig. The constructor copies
 * the source builder's settings, and build copies the base result field by field into the XML
 * config before adding the namespace mappings.
 */
package connector.sdk.webservices.builder;

import connector.sdk.webservices.ResponseConfig;
import connector.sdk.webservices.request.XmlResponseConfig;

import java.util.Map;

/**
 * Builder of the response config of an XML endpoint: the settings of the builder it replaces,
 * plus the namespace prefixes used in the response paths.
 */
public class XmlResponseConfigBuilder extends ResponseConfigBuilder {

    private Map<String, String> namespaceMappings;

    public XmlResponseConfigBuilder(ResponseConfigBuilder builder) {
        this.rootPath = builder.rootPath;
        this.attributeMapping = builder.attributeMapping;
        this.possibleHttpErrorCodes = builder.possibleHttpErrorCodes;
        this.possibleHttpErrorMessages = builder.possibleHttpErrorMessages;
        this.successCodes = builder.successCodes;
        // The parser is taken from a config built by the source builder, so that builder's build
        // runs once here.
        responseParser(builder.build().getResponseParser());
    }

    public XmlResponseConfigBuilder namespaceMappings(Map<String, String> namespaceMappings) {
        this.namespaceMappings = namespaceMappings;
        return this;
    }

    @Override
    public ResponseConfig build() {
        // Built only as a source of field values for the XML config, then dropped.
        ResponseConfig base = super.build();
        XmlResponseConfig responseConfig = new XmlResponseConfig();
        responseConfig.setRootPath(base.getRootPath());
        responseConfig.setAttributeMapping(base.getAttributeMapping());
        responseConfig.setPossibleHttpErrorCodes(base.getPossibleHttpErrorCodes());
        responseConfig.setPossibleHttpErrorMessages(base.getPossibleHttpErrorMessages());
        responseConfig.setSuccessCodes(base.getSuccessCodes());
        responseConfig.setResponseParser(base.getResponseParser());
        // Null unless namespaceMappings was called.
        responseConfig.setNamespaceMappings(namespaceMappings);
        return responseConfig;
    }
}
