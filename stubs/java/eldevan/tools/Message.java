// Stand-in for the host's open-connector SPI (not in this repo): a message given by key (or text) and arguments.
package eldevan.tools;

import java.text.MessageFormat;
import java.util.Arrays;

public class Message {

    public enum Type {
        Info, Warn, Error
    }

    private Type type;
    private String key;
    private Object[] args;

    public Message(String key, Object... args) {
        this(Type.Info, key, args);
    }

    public Message(Type type, String key, Object... args) {
        this.type = type;
        this.key = key;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    public Object[] getArgs() {
        return args;
    }

    /**
     * No message catalog is served here, so the key is the text; arguments fill its {n} places.
     */
    public String getMessage() {
        if (key == null)
            return null;
        if (args == null || args.length == 0)
            return key;
        try {
            return MessageFormat.format(key, args);
        } catch (IllegalArgumentException e) {
            return key + " " + Arrays.toString(args);
        }
    }

    public String getLocalizedMessage() {
        return getMessage();
    }

    @Override
    public String toString() {
        return getMessage();
    }
}
