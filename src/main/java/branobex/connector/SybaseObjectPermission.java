package branobex.connector;

/**
 * Mutable holder for one object permission entry. No setter checks or transforms its argument, so
 * every field is null until set and holds exactly the string passed in.
 */
public class SybaseObjectPermission
{
   private String grantor;
   private String grantee;
   private String objectname;
   private String action;
   private String column;
   private String objectType;
   private String protecttype;

   public SybaseObjectPermission() {
   }

   public String getGrantor() {
      return this.grantor;
   }

   public void setGrantor(final String temp) {
      this.grantor = temp;
   }

   public String getGrantee() {
      return this.grantee;
   }

   public void setGrantee(final String temp) {
      this.grantee = temp;
   }

   public String getObjectName() {
      return this.objectname;
   }

   public void setObjectName(final String temp) {
      this.objectname = temp;
   }

   public String getAction() {
      return this.action;
   }

   public void setAction(final String temp) {
      this.action = temp;
   }

   public String getColumn() {
      return this.column;
   }

   public void setColumn(final String temp) {
      this.column = temp;
   }

   public String getObjectType() {
      return this.objectType;
   }

   public void setObjectType(final String temp) {
      this.objectType = temp;
   }

   public String getProtectType() {
      return this.protecttype;
   }

   public void setProtectType(final String temp) {
      this.protecttype = temp;
   }
}
