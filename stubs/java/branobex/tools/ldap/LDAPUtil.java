// Stand-in for the host's API (not in this repo): helpers for reading an LDAP directory.
package branobex.tools.ldap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

import branobex.tools.GeneralException;

public class LDAPUtil {

    /**
     * The first value of one attribute of the entry, as text, or null when the entry has none.
     * A naming failure (e.g. no such entry) is thrown as a GeneralException caused by it.
     */
    public static String getAttributeValue(DirContext ctx, String dn, String name) throws GeneralException {
        try {
            Attributes attrs = ctx.getAttributes(dn, new String[] { name });
            Attribute attr = (attrs == null) ? null : attrs.get(name);
            Object value = (attr == null) ? null : attr.get();
            return (value == null) ? null : value.toString();
        } catch (NamingException e) {
            throw new GeneralException(e);
        }
    }

    /** Every value of the attribute in a new list; an empty list for a null attribute. */
    public static List<Object> getAllAttributeValues(Attribute attr) throws NamingException {
        List<Object> values = new ArrayList<Object>();
        if (attr != null) {
            NamingEnumeration<?> en = attr.getAll();
            while (en.hasMore())
                values.add(en.next());
        }
        return values;
    }

    /**
     * The directory's object classes with their supers and attributes, read through the
     * context's schema tree (ClassDefinition and AttributeDefinition).
     */
    public static Schema getSchema(DirContext ctx) throws GeneralException {
        try {
            DirContext schemaCtx = ctx.getSchema("");
            DirContext classDefs = (DirContext) schemaCtx.lookup("ClassDefinition");
            DirContext attrDefs = (DirContext) schemaCtx.lookup("AttributeDefinition");
            // one definition per attribute type, shared by the classes that use it
            Map<String, AttributeDefinition> defs = new HashMap<String, AttributeDefinition>();
            Schema schema = new Schema();
            NamingEnumeration<NameClassPair> names = classDefs.list("");
            while (names.hasMore()) {
                String name = names.next().getName();
                Attributes attrs = classDefs.getAttributes(name);
                ObjectClass.Type type = ObjectClass.Type.STRUCTURAL;
                if (attrs.get("ABSTRACT") != null)
                    type = ObjectClass.Type.ABSTRACT;
                else if (attrs.get("AUXILIARY") != null)
                    type = ObjectClass.Type.AUXILIARY;
                ObjectClass clazz = new ObjectClass(name, type);
                for (Object sup : getAllAttributeValues(attrs.get("SUP")))
                    clazz.getSupers().add(sup.toString());
                List<Object> members = getAllAttributeValues(attrs.get("MUST"));
                members.addAll(getAllAttributeValues(attrs.get("MAY")));
                for (Object member : members)
                    clazz.getAllAttributes().add(getAttributeDefinition(attrDefs, member.toString(), defs));
                schema.addObjectClass(clazz);
            }
            return schema;
        } catch (NamingException e) {
            throw new GeneralException(e);
        }
    }

    private static AttributeDefinition getAttributeDefinition(DirContext attrDefs, String name,
                                                              Map<String, AttributeDefinition> defs) {
        String key = name.toLowerCase();
        AttributeDefinition def = defs.get(key);
        if (def == null) {
            String description = null;
            boolean multi = true;
            try {
                Attributes attrs = attrDefs.getAttributes(name);
                Attribute desc = attrs.get("DESC");
                description = (desc == null) ? null : (String) desc.get();
                Attribute single = attrs.get("SINGLE-VALUE");
                multi = (single == null) || !"true".equalsIgnoreCase(String.valueOf(single.get()));
            } catch (NamingException e) {
                // a type the schema tree does not list: kept by name, multi-valued
            }
            def = new AttributeDefinition(name, description, multi);
            defs.put(key, def);
        }
        return def;
    }
}
