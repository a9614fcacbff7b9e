// Stand-in for the generated SAP GRC web-service client (no registry serves it): what its request beans
// share. A bean keeps its fields by element name, in the order they are set, and writes itself as the
// unqualified child elements of the GRC services' document/literal messages (a table as <item>s).
package mc_style.functions.soap.sap.document.sap_com;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;

public abstract class GracBean {

    private final Map<String, Object> fields = new LinkedHashMap<>();

    void set(String element, Object value) {
        fields.put(element, value);
    }

    /** This bean as the element {@code name} in {@code ns} (null: unqualified). */
    OMElement toOM(OMFactory factory, String name, OMNamespace ns) {
        OMElement element = factory.createOMElement(name, ns);
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            Object value = field.getValue();
            if (value instanceof GracBean) {
                element.addChild(((GracBean) value).toOM(factory, field.getKey(), null));
            } else if (value instanceof GracTable) {
                OMElement table = factory.createOMElement(field.getKey(), null);
                for (GracBean item : ((GracTable<?>) value).items)
                    table.addChild(item.toOM(factory, "item", null));
                element.addChild(table);
            } else if (value != null) {
                OMElement child = factory.createOMElement(field.getKey(), null);
                child.setText(value.toString() == null ? "" : value.toString());
                element.addChild(child);
            }
        }
        return element;
    }
}
