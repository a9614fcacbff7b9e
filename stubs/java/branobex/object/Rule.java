// Stand-in for the host's API (not in this repo): a named script the host runs for a connector.
package branobex.object;

public class Rule extends BranoBexObject {

    private String _source;
    private Type _type;
    private Attributes<String, Object> _attributes;

    /** What a rule is for; native rules run on IQService before or after an operation. */
    public enum Type {
        BeforeCreate("rule_type_before_Create"), AfterCreate("rule_type_after_Create"),
        BeforeModify("rule_type_before_Modify"), AfterModify("rule_type_after_Modify"),
        BeforeDelete("rule_type_before_Delete"), AfterDelete("rule_type_after_Delete");

        private final String _messageKey;

        Type(String messageKey) {
            _messageKey = messageKey;
        }

        public String getMessageKey() {
            return _messageKey;
        }
    }

    public Type getType() {
        return _type;
    }

    public void setType(Type type) {
        _type = type;
    }

    public Object getAttributeValue(String name) {
        return (_attributes != null) ? _attributes.get(name) : null;
    }

    public void setAttribute(String name, Object value) {
        if (_attributes == null)
            _attributes = new Attributes<String, Object>();
        _attributes.put(name, value);
    }

    /** The rule's script text. */
    public String getSource() {
        return _source;
    }

    public void setSource(String source) {
        _source = source;
    }
}
