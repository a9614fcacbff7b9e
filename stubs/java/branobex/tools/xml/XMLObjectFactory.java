// Stand-in for the host's API (not in this repo): renders objects as XML text and copies them.
package branobex.tools.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

import branobex.object.Resolver;
import branobex.tools.GeneralException;

public class XMLObjectFactory {

    private static final XMLObjectFactory INSTANCE = new XMLObjectFactory();

    public static XMLObjectFactory getInstance() {
        return INSTANCE;
    }

    /** A deep copy made by serializing the object; it and everything it holds must be Serializable. */
    public Object clone(Object obj, Resolver resolver) throws GeneralException {
        if (obj == null)
            return null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(obj);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return in.readObject();
            }
        } catch (Exception e) {
            throw new GeneralException("Unable to copy " + obj.getClass().getName(), e);
        }
    }

    /**
     * Plain XML text: maps become Map/entry, collections List, simple values their text, and
     * other objects an element named after their class with one child per non-null field.
     */
    public String toXml(Object obj) throws GeneralException {
        StringBuilder sb = new StringBuilder();
        try {
            append(sb, obj);
        } catch (IllegalAccessException e) {
            throw new GeneralException(e);
        }
        return sb.toString();
    }

    private void append(StringBuilder sb, Object obj) throws IllegalAccessException {
        if (obj == null)
            return;
        if (obj instanceof Map) {
            sb.append("<Map>");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) obj).entrySet()) {
                sb.append("<entry key=\"").append(escape(String.valueOf(e.getKey()))).append("\">");
                append(sb, e.getValue());
                sb.append("</entry>");
            }
            sb.append("</Map>");
        } else if (obj instanceof Collection) {
            sb.append("<List>");
            for (Object o : (Collection<?>) obj)
                append(sb, o);
            sb.append("</List>");
        } else if (obj instanceof String || obj instanceof Number || obj instanceof Boolean
                || obj instanceof Character || obj instanceof Enum || obj instanceof java.util.Date) {
            String tag = obj.getClass().getSimpleName();
            sb.append('<').append(tag).append('>').append(escape(String.valueOf(obj)))
              .append("</").append(tag).append('>');
        } else {
            String tag = obj.getClass().getSimpleName();
            sb.append('<').append(tag).append('>');
            for (Class<?> c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic())
                        continue;
                    f.setAccessible(true);
                    Object value = f.get(obj);
                    if (value == null)
                        continue;
                    String name = f.getName().startsWith("_") ? f.getName().substring(1) : f.getName();
                    sb.append('<').append(name).append('>');
                    append(sb, value);
                    sb.append("</").append(name).append('>');
                }
            }
            sb.append("</").append(tag).append('>');
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
