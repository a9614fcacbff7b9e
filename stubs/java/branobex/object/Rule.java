// Stand-in for the host's API (not in this repo): a named script the host runs for a connector.
package branobex.object;

public class Rule extends BranoBexObject {

    /** When the host runs a rule; the message key names the kind. */
    public enum Type {
        BeforeCreate("rule_type_before_create"),
        BeforeModify("rule_type_before_modify"),
        BeforeDelete("rule_type_before_delete"),
        AfterCreate("rule_type_after_create"),
        AfterModify("rule_type_after_modify"),
        AfterDelete("rule_type_after_delete");

        private final String _messageKey;

        Type(String messageKey) {
            _messageKey = messageKey;
        }

        public String getMessageKey() {
            return _messageKey;
        }
    }

    private String _source;
    private Type _type;
    private Attributes<String, Object> _attributes;

    public Type getType() {
        return _type;
    }

    public void setType(Type type) {
        _type = type;
    }

    /** A setting of the rule, e.g. the password of the account a script runs as. */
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
