// Stand-in for the generated Workday web-service client (package workday.com, axis2 ADB beans, in no
// registry): the common part of its beans. A bean writes itself as the Workday XML (namespace
// urn:com.workday/bsvc) from its fields, in their order: a field named attr_X is the attribute wd:X,
// a field named _value the element's text, a field of a *Choice_type* bean is written inline (an ADB
// choice group has no element of its own), any other field the child element of its name (arrays:
// one element each). A response bean is read back the same way (parse) and keeps what came, so that
// getOMElement gives it again as received.
package workday.com;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axis2.databinding.ADBBean;
import org.apache.axis2.databinding.ADBException;
import org.apache.axis2.databinding.utils.ConverterUtil;

/**
 * Generated ADB beans each carry their own serialize code and a static Factory that parses from an
 * XMLStreamReader; these beans instead do both by reflection over their declared fields and read
 * from an OMElement.
 */
public abstract class WdBean implements ADBBean {

    private static final long serialVersionUID = 1L;

    public static final String NS = "urn:com.workday/bsvc";

    /** The element as received, for a bean read from a response. */
    private transient OMElement received;

    /** The element name of an element class (its MY_QNAME), or null for a type. */
    private QName elementName() {
        try {
            Field f = getClass().getField("MY_QNAME");
            return Modifier.isStatic(f.getModifiers()) ? (QName) f.get(null) : null;
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return null;
        }
    }

    private List<Field> fields() {
        List<Field> list = new ArrayList<>();
        for (Field f : getClass().getDeclaredFields())
            if (!Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                list.add(f);
            }
        return list;
    }

    @Override
    public OMElement getOMElement(QName parentQName, OMFactory factory) throws ADBException {
        // A bean read from a response gives back a copy of the element it received, keeping that
        // element's own name and ignoring parentQName and any setter called since; a generated ADB
        // bean writes its current fields under the name it is given.
        if (received != null)
            return received.cloneOMElement();
        QName own = elementName();
        if (own != null) {
            // an element class: its one field is the type that the element carries
            for (Field f : fields())
                try {
                    Object v = f.get(this);
                    if (v instanceof WdBean)
                        return ((WdBean) v).getOMElement(own, factory);
                } catch (IllegalAccessException e) {
                    throw new ADBException(e.getMessage());
                }
            return factory.createOMElement(own.getLocalPart(), factory.createOMNamespace(NS, "ns1"));
        }
        // The element tree is built here at once, whereas a generated bean returns an element
        // backed by an ADBDataSource that writes its content only when it is serialized.
        OMNamespace ns = factory.createOMNamespace(NS, "ns1");
        OMElement e = factory.createOMElement(parentQName.getLocalPart(), ns);
        write(e, factory, ns);
        return e;
    }

    private void write(OMElement e, OMFactory factory, OMNamespace ns) {
        try {
            for (Field f : fields()) {
                Object v = f.get(this);
                if (v == null)
                    continue;
                String name = f.getName();
                if (name.startsWith("attr_")) {
                    e.addAttribute(name.substring(5), text(v), ns);
                } else if (name.equals("_value")) {
                    e.setText(text(v));
                } else if (v.getClass().isArray()) {
                    for (int i = 0; i < Array.getLength(v); i++)
                        child(e, factory, ns, name, Array.get(v, i));
                } else if (v instanceof WdBean && v.getClass().getSimpleName().contains("Choice_type")) {
                    ((WdBean) v).write(e, factory, ns);
                } else {
                    child(e, factory, ns, name, v);
                }
            }
        } catch (IllegalAccessException x) {
            throw new ADBException(x.getMessage());
        }
    }

    private static void child(OMElement e, OMFactory factory, OMNamespace ns, String name, Object v) {
        if (v == null)
            return;
        if (v instanceof WdBean) {
            e.addChild(((WdBean) v).getOMElement(new QName(NS, name), factory));
        } else {
            OMElement c = factory.createOMElement(name, ns);
            c.setText(text(v));
            e.addChild(c);
        }
    }

    /** The text of a simple value (a simple-type bean gives its _value). */
    static String text(Object v) {
        if (v instanceof WdBean) {
            try {
                Field f = v.getClass().getDeclaredField("_value");
                f.setAccessible(true);
                return text(f.get(v));
            } catch (NoSuchFieldException | IllegalAccessException e) {
                return null;
            }
        }
        if (v instanceof Calendar)
            return ConverterUtil.convertToString((Calendar) v);
        if (v instanceof Date)
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        if (v instanceof BigDecimal)
            return ((BigDecimal) v).toPlainString();
        return String.valueOf(v);
    }

    @Override
    public void serialize(QName parentQName, XMLStreamWriter writer) throws XMLStreamException, ADBException {
        getOMElement(parentQName, OMAbstractFactory.getOMFactory()).serialize(writer);
    }

    /**
     * serializeType is ignored here, so no xsi:type attribute is ever written; a generated ADB
     * bean adds that attribute when the flag is true.
     */
    @Override
    public void serialize(QName parentQName, XMLStreamWriter writer, boolean serializeType)
            throws XMLStreamException, ADBException {
        serialize(parentQName, writer);
    }

    /** Reads a bean of the given class from an element (the element of an element class, or a type's). */
    public static <T extends WdBean> T parse(OMElement e, Class<T> type) {
        try {
            T made = type.getDeclaredConstructor().newInstance();
            WdBean bean = made;
            if (bean.elementName() != null) {
                for (Field f : bean.fields())
                    if (WdBean.class.isAssignableFrom(f.getType()))
                        f.set(bean, parse(e, f.getType().asSubclass(WdBean.class)));
            } else {
                bean.read(e);
            }
            bean.received = e.cloneOMElement();
            return made;
        } catch (ReflectiveOperationException x) {
            throw new ADBException(x.toString());
        }
    }

    private void read(OMElement e) throws ReflectiveOperationException {
        for (Iterator<?> it = e.getAllAttributes(); it.hasNext();) {
            OMAttribute a = (OMAttribute) it.next();
            Field f = field("attr_" + a.getLocalName());
            if (f != null)
                f.set(this, value(f.getType(), a.getAttributeValue()));
        }
        Field text = field("_value");
        if (text != null)
            text.set(this, value(text.getType(), e.getText()));
        for (Iterator<?> it = e.getChildElements(); it.hasNext();) {
            OMElement c = (OMElement) it.next();
            Field f = field(c.getLocalName());
            WdBean target = this;
            if (f == null) {
                // a member of a choice group
                for (Field g : fields())
                    if (g.getType().getSimpleName().contains("Choice_type")) {
                        WdBean choice = (WdBean) g.get(this);
                        if (choice == null)
                            choice = (WdBean) g.getType().getDeclaredConstructor().newInstance();
                        f = choice.field(c.getLocalName());
                        if (f != null) {
                            g.set(this, choice);
                            target = choice;
                            break;
                        }
                    }
                // A child whose name matches no field, directly or through a choice group, is
                // skipped here, whereas a generated Factory.parse throws an ADBException for an
                // unexpected subelement.
                if (f == null)
                    continue;
            }
            Class<?> t = f.getType();
            if (t.isArray()) {
                Object old = f.get(target);
                int n = old == null ? 0 : Array.getLength(old);
                Object grown = Array.newInstance(t.getComponentType(), n + 1);
                if (old != null)
                    System.arraycopy(old, 0, grown, 0, n);
                Array.set(grown, n, element(t.getComponentType(), c));
                f.set(target, grown);
            } else {
                f.set(target, element(t, c));
            }
        }
    }

    private Object element(Class<?> t, OMElement c) {
        return WdBean.class.isAssignableFrom(t) ? parse(c, t.asSubclass(WdBean.class)) : value(t, c.getText());
    }

    private Field field(String name) {
        for (Field f : fields())
            if (f.getName().equals(name))
                return f;
        return null;
    }

    private static Object value(Class<?> t, String s) {
        if (t == String.class)
            return s;
        if (t == Boolean.class)
            return Boolean.valueOf(s.trim().equals("1") || Boolean.parseBoolean(s.trim()));
        if (t == BigDecimal.class)
            return new BigDecimal(s.trim());
        if (t == Calendar.class)
            return ConverterUtil.convertToDateTime(s.trim());
        if (t == Date.class)
            return ConverterUtil.convertToDate(s.trim());
        if (WdBean.class.isAssignableFrom(t)) {
            try {
                WdBean b = t.asSubclass(WdBean.class).getDeclaredConstructor().newInstance();
                Field f = b.field("_value");
                if (f != null)
                    f.set(b, value(f.getType(), s));
                return b;
            } catch (ReflectiveOperationException x) {
                throw new ADBException(x.toString());
            }
        }
        return s;
    }

    static <T> T[] append(T[] array, T item, Class<T> type) {
        @SuppressWarnings("unchecked")
        T[] grown = (T[]) Array.newInstance(type, array == null ? 1 : array.length + 1);
        if (array != null)
            System.arraycopy(array, 0, grown, 0, array.length);
        grown[grown.length - 1] = item;
        return grown;
    }
}
