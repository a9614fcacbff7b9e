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

/**
 * A single shared instance copies an object by writing it out with Java serialization and reading
 * it back. toXml renders maps, collections and simple values, and renders any other object by
 * reflection over the non-static fields of its class chain, dropping a leading underscore from
 * field names. parseXml reads that text back: Map, List, String, Integer, Long and Boolean tags
 * become those values, and any other tag is created as a class of package branobex.object through
 * its no-argument constructor, with its fields filled in from the child elements.
 */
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

    /** Reads back the XML text that toXml writes; objects are looked for in package branobex.object. */
    public Object parseXml(String xml) throws GeneralException {
        try {
            javax.xml.parsers.DocumentBuilder builder = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder();
            org.w3c.dom.Document doc = builder.parse(new org.xml.sax.InputSource(new java.io.StringReader(xml)));
            return read(doc.getDocumentElement(), null);
        } catch (GeneralException e) {
            throw e;
        } catch (Exception e) {
            throw new GeneralException("Unable to read the XML: " + e.getMessage(), e);
        }
    }

    private static java.util.List<org.w3c.dom.Element> children(org.w3c.dom.Element el) {
        java.util.List<org.w3c.dom.Element> list = new java.util.ArrayList<>();
        for (org.w3c.dom.Node n = el.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof org.w3c.dom.Element)
                list.add((org.w3c.dom.Element) n);
        return list;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private Object read(org.w3c.dom.Element el, Class<?> type) throws Exception {
        String tag = el.getTagName();
        String text = el.getTextContent();
        switch (tag) {
        case "Map":
            Map map = new java.util.LinkedHashMap();
            for (org.w3c.dom.Element e : children(el)) {
                java.util.List<org.w3c.dom.Element> v = children(e);
                map.put(e.getAttribute("key"), v.isEmpty() ? null : read(v.get(0), null));
            }
            return map;
        case "List":
            Collection list = new java.util.ArrayList();
            for (org.w3c.dom.Element e : children(el))
                list.add(read(e, null));
            return list;
        case "String": return text;
        case "Integer": return Integer.valueOf(text);
        case "Long": return Long.valueOf(text);
        case "Boolean": return Boolean.valueOf(text);
        default:
        }
        if (type != null && type.isEnum())
            return Enum.valueOf((Class<Enum>) type, text);
        Class<?> cls = Class.forName("branobex.object." + tag);
        if (cls.isEnum())
            return Enum.valueOf((Class<Enum>) cls, text);
        java.lang.reflect.Constructor<?> ctor = cls.getDeclaredConstructor();
        ctor.setAccessible(true);
        Object obj = ctor.newInstance();
        for (org.w3c.dom.Element e : children(el)) {
            Field f = field(cls, e.getTagName());
            java.util.List<org.w3c.dom.Element> v = children(e);
            if (f == null || v.isEmpty())
                continue;
            f.setAccessible(true);
            Object value = read(v.get(0), f.getType());
            if (value instanceof Map && f.getType() != Map.class && Map.class.isAssignableFrom(f.getType()))
                value = f.getType().getConstructor(Map.class).newInstance(value);
            f.set(obj, value);
        }
        return obj;
    }

    private static Field field(Class<?> cls, String name) {
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getName().equals("_" + name) || f.getName().equals(name))
                    return f;
        return null;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
