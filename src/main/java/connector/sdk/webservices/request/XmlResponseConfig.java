/*
 * Response configuration for XML, adding a namespace mapping to the inherited response fields.
 * toString lists every field, and clone builds an independent instance whose collections are fresh
 * copies.
 */
package connector.sdk.webservices.request;

import connector.common.Util;
import connector.sdk.webservices.ResponseConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class XmlResponseConfig extends ResponseConfig {
    
    /**
     * The setter stores the caller's map reference as given, without copying.
     */
    protected Map<String, String> namespaceMappings;
    
    public void setNamespaceMappings(Map<String, String> namespaceMappings) {
        this.namespaceMappings = namespaceMappings;
    }
    
    public Map<String, String> getNamespaceMappings() {
        return namespaceMappings;
    }
    
    @Override
    public String toString() {
        return new StringBuilder("XmlResponseConfig [namespaceMappings=").append(namespaceMappings)
        .append(", rootPath=").append(rootPath).append(", attributeMapping=").append(attributeMapping)
        .append(", possibleHttpErrorCodes=").append(possibleHttpErrorCodes)
        .append(", possibleHttpErrorMessages=").append(possibleHttpErrorMessages)
        .append(", successCodes=").append(successCodes).append("]")
        .toString();
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Builds a new instance instead of calling super.clone. Each non-empty collection is
        // copied into a new HashMap or HashSet, so changing the clone's collections leaves this
        // object's alone. The elements themselves are shared. An empty collection becomes null in
        // the clone, not an empty one.
        XmlResponseConfig cloned = new XmlResponseConfig();
        cloned.rootPath = this.rootPath;
        cloned.attributeMapping = !Util.isEmpty(this.attributeMapping) ? new HashMap<>(this.attributeMapping) : null;
        cloned.successCodes = !Util.isEmpty(this.successCodes) ? new HashSet<>(this.successCodes) : null;
        cloned.possibleHttpErrorCodes = !Util.isEmpty(this.possibleHttpErrorCodes) ? new HashSet<>(this.possibleHttpErrorCodes) : null;
        cloned.possibleHttpErrorMessages = !Util.isEmpty(this.possibleHttpErrorMessages) ? new HashSet<>(this.possibleHttpErrorMessages) : null;
        cloned.namespaceMappings= !Util.isEmpty(this.namespaceMappings) ? new HashMap<>(this.namespaceMappings) : null;
        return cloned;
    }

}
