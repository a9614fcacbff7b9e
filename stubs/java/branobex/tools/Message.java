// Stand-in for the host's API (not in this repo): a message key with arguments and a severity.
package branobex.tools;

import java.text.MessageFormat;

public class Message implements java.io.Serializable {

    public enum Type { Info, Warn, Error }

    private Type _type;
    private String _key;
    private Object[] _args;

    public Message(String key, Object... args) {
        this(Type.Info, key, args);
    }

    public Message(Type type, String key, Object... args) {
        _type = type;
        _key = key;
        _args = args;
    }

    /** A message of type Error. */
    public static Message error(String key, Object... args) {
        return new Message(Type.Error, key, args);
    }

    public String getKey() {
        return _key;
    }

    public Object[] getParameters() {
        return _args;
    }

    /**
     * There is no message catalog here: the key is the text. A key with {n} placeholders is
     * formatted with the arguments; otherwise the arguments follow the key.
     */
    public String getLocalizedMessage() {
        if (_key == null)
            return null;
        if (_args == null || _args.length == 0)
            return _key;
        if (_key.contains("{0"))
            return MessageFormat.format(_key, _args);
        StringBuilder sb = new StringBuilder(_key);
        String sep = ": ";
        for (Object arg : _args) {
            sb.append(sep).append(arg);
            sep = ", ";
        }
        return sb.toString();
    }

    public String getMessage() {
        return getLocalizedMessage();
    }

    @Override
    public String toString() {
        return getLocalizedMessage();
    }
}
