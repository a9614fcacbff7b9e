/*
 * Plain mutable record describing one permission entry, with a no-argument constructor and a
 * getter/setter pair for each of its seven fields; every field starts null and no method checks or
 * converts what it stores.
 */
package branobex.connector;

public class SybaseObjectPermission
{
   private String grantor;
   private String grantee;
   /**
    * Exposed as getObjectName and setObjectName even though the field itself is spelled in
    * lowercase.
    */
   private String objectname;
   private String action;
   private String column;
   private String objectType;
   /**
    * Exposed as getProtectType and setProtectType; the value is kept exactly as given.
    */
   private String protecttype;

   /**
    * Leaves every field null, so callers fill the record through the setters.
    */
   public SybaseObjectPermission() {
   }

   public String getGrantor() {
      return this.grantor;
   }

   public void setGrantor(final String grantor) {
      this.grantor = grantor;
   }

   public String getGrantee() {
      return this.grantee;
   }

   public void setGrantee(final String grantee) {
      this.grantee = grantee;
   }

   public String getObjectName() {
      return this.objectname;
   }

   public void setObjectName(final String objectName) {
      this.objectname = objectName;
   }

   public String getAction() {
      return this.action;
   }

   public void setAction(final String action) {
      this.action = action;
   }

   public String getColumn() {
      return this.column;
   }

   public void setColumn(final String column) {
      this.column = column;
   }

   public String getObjectType() {
      return this.objectType;
   }

   public void setObjectType(final String objectType) {
      this.objectType = objectType;
   }

   public String getProtectType() {
      return this.protecttype;
   }

   public void setProtectType(final String protectType) {
      this.protecttype = protectType;
   }
}
