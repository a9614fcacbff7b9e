/*
 * Turns the current row of a JDBC result set into a name-to-value attribute map, driven by a
 * schema's attribute definitions. buildAttributes walks each definition, skips names in an ignore
 * set, reads the column through getAttribute and coerces the value with CollectorServices. It then
 * stores single values directly and multi-valued ones as lists. The ignore set is instance state
 * shared by every call on the same builder.
 */
package branobex.connector;

import connector.common.Util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.Schema;

public class SybaseServerAttributeBuilder
{
   // Schema attributes that are not read from the result set
   private final Set<String> attributeToIgnore;
   private static Log log = LogFactory.getLog(SybaseServerAttributeBuilder.class);

   public SybaseServerAttributeBuilder() {
      // None of these names is ever looked up as a column; buildAttributes can add more names to
      // this set at run time.
      this.attributeToIgnore = new HashSet<>(5);
      this.attributeToIgnore.add("roles");
      this.attributeToIgnore.add("user_type");
      this.attributeToIgnore.add("native_identity");
      this.attributeToIgnore.add("groupname");
      this.attributeToIgnore.add("member_roles");
      this.attributeToIgnore.add("user_id");
      this.attributeToIgnore.add("db_user_name_detail");
      this.attributeToIgnore.add("correlatevar");
      this.attributeToIgnore.add("aliases");
      this.attributeToIgnore.add("database_groups");
      this.attributeToIgnore.add("password_expiration_interval");
      this.attributeToIgnore.add("expire_login");
      this.attributeToIgnore.add("password_expired");
   }

   /**
    * Reads from whatever row the cursor currently sits on, so the caller must position result
    * first; the map is empty when every definition is ignored or every column is null.
    */
   public Attributes<String, Object> buildAttributes(final Schema schema, final ResultSet result, final List<String> iiqCustomAttributeList) throws ConnectorException {
      final Attributes<String, Object> spAttrs = new Attributes();
      final List<AttributeDefinition> defs = schema.getAttributes();
      String name = null;
      Object value = null;
      List<String> valueList = null;
      // Custom names go into the shared ignore set, so they stay ignored in every later call on
      // this builder, even when a later call passes a different list or none.
      if (!Util.isEmpty(iiqCustomAttributeList)) {
         for (final String custAttrName : iiqCustomAttributeList) {
            this.attributeToIgnore.add(custAttrName);
         }
      }
      for (final AttributeDefinition def : defs) {
         name = def.getInternalOrName();
         if (SybaseServerAttributeBuilder.log.isDebugEnabled()) {
            SybaseServerAttributeBuilder.log.debug(new StringBuilder().append("Building attribute [").append(name).append("]").append(" multi '").append(def.isMultiValued()).append("'").toString());
         }
         // Ignored names are never read from the result set; with debug logging on, the filter is
         // logged and control falls through to the next definition anyway.
         if (this.attributeToIgnore.contains(name)) {
            if (!SybaseServerAttributeBuilder.log.isDebugEnabled()) {
               continue;
            }
            SybaseServerAttributeBuilder.log.debug(new StringBuilder().append("Filtering internal attribute [").append(name).append("]").toString());
         }
         else {
            value = this.getAttribute(result, name);
            // A SQL NULL column leaves the attribute out of the map entirely instead of storing a
            // null value.
            if (value == null) {
               continue;
            }
            // Coercion runs before the multi-valued check, so any list is built from the coerced
            // value rather than the raw column object.
            value = CollectorServices.coerceValue(def, value);
            if (!def.isMultiValued()) {
               spAttrs.put(name, value);
            }
            else {
               // A String is split into a list by buildStringList, while any other type goes
               // through buildList; a null or empty list drops the attribute from the map.
               if (value instanceof String) {
                  valueList = CollectorServices.buildStringList((String)value, true);
               }
               else {
                  valueList = CollectorServices.buildList(value);
               }
               if (valueList == null || valueList.size() <= 0) {
                  continue;
               }
               spAttrs.put(name, valueList);
            }
         }
      }
      return spAttrs;
   }

   /**
    * Wraps any SQLException from getObject, such as an unknown column label, in a
    * ConnectorException that names the attribute.
    */
   private Object getAttribute(final ResultSet result, final String name) throws ConnectorException {
      Object response = null;
      try {
         response = result.getObject(name);
      }
      catch (SQLException ex) {
         throw new ConnectorException(new StringBuilder().append("Unable to retrieve attribute [ ").append(name).append(" ] from result set.").toString(), ex);
      }
      return response;
   }
}
