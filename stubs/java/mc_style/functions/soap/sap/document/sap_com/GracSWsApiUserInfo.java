// Stand-in for the generated SAP GRC web-service client (no registry serves it): the user of a user access request.
package mc_style.functions.soap.sap.document.sap_com;

/**
 * Each setter only records its value under its element name. The written user element lists its
 * children in the order of their first setter calls, not the order of the setters here. A field
 * never set, or set to null, is left out of the message entirely, and calling a setter again
 * replaces the value without moving the element.
 */
public class GracSWsApiUserInfo extends GracBean {

    public void setUserid(functions.rfc.sap.document.sap_com.String param) {
        set("Userid", param);
    }

    public void setFname(functions.rfc.sap.document.sap_com.String param) {
        set("Fname", param);
    }

    public void setLname(functions.rfc.sap.document.sap_com.String param) {
        set("Lname", param);
    }

    public void setEmail(functions.rfc.sap.document.sap_com.String param) {
        set("Email", param);
    }

    public void setManager(functions.rfc.sap.document.sap_com.String param) {
        set("Manager", param);
    }

    public void setTitle(functions.rfc.sap.document.sap_com.String param) {
        set("Title", param);
    }

    public void setSncName(functions.rfc.sap.document.sap_com.String param) {
        set("SncName", param);
    }

    public void setUnsecSnc(functions.rfc.sap.document.sap_com.String param) {
        set("UnsecSnc", param);
    }

    public void setAccno(functions.rfc.sap.document.sap_com.String param) {
        set("Accno", param);
    }

    public void setUserGroup(functions.rfc.sap.document.sap_com.String param) {
        set("UserGroup", param);
    }

    public void setValidFrom(functions.rfc.sap.document.sap_com.String param) {
        set("ValidFrom", param);
    }

    public void setValidTo(functions.rfc.sap.document.sap_com.String param) {
        set("ValidTo", param);
    }

    public void setEmpposition(functions.rfc.sap.document.sap_com.String param) {
        set("Empposition", param);
    }

    public void setEmpjob(functions.rfc.sap.document.sap_com.String param) {
        set("Empjob", param);
    }

    public void setPersonnelno(functions.rfc.sap.document.sap_com.String param) {
        set("Personnelno", param);
    }

    public void setPersonnelarea(functions.rfc.sap.document.sap_com.String param) {
        set("Personnelarea", param);
    }

    public void setCommMethod(functions.rfc.sap.document.sap_com.String param) {
        set("CommMethod", param);
    }

    public void setFax(functions.rfc.sap.document.sap_com.String param) {
        set("Fax", param);
    }

    public void setTelnumber(functions.rfc.sap.document.sap_com.String param) {
        set("Telnumber", param);
    }

    public void setDepartment(functions.rfc.sap.document.sap_com.String param) {
        set("Department", param);
    }

    public void setCompany(functions.rfc.sap.document.sap_com.String param) {
        set("Company", param);
    }

    public void setLocation(functions.rfc.sap.document.sap_com.String param) {
        set("Location", param);
    }

    public void setCostcenter(functions.rfc.sap.document.sap_com.String param) {
        set("Costcenter", param);
    }

    public void setPrinter(functions.rfc.sap.document.sap_com.String param) {
        set("Printer", param);
    }

    public void setOrgunit(functions.rfc.sap.document.sap_com.String param) {
        set("Orgunit", param);
    }

    public void setEmptype(functions.rfc.sap.document.sap_com.String param) {
        set("Emptype", param);
    }

    public void setManagerEmail(functions.rfc.sap.document.sap_com.String param) {
        set("ManagerEmail", param);
    }

    public void setManagerFirstname(functions.rfc.sap.document.sap_com.String param) {
        set("ManagerFirstname", param);
    }

    public void setManagerLastname(functions.rfc.sap.document.sap_com.String param) {
        set("ManagerLastname", param);
    }

    public void setStartMenu(functions.rfc.sap.document.sap_com.String param) {
        set("StartMenu", param);
    }

    public void setLogonLang(functions.rfc.sap.document.sap_com.String param) {
        set("LogonLang", param);
    }

    public void setDecNotation(functions.rfc.sap.document.sap_com.String param) {
        set("DecNotation", param);
    }

    public void setDateFormat(functions.rfc.sap.document.sap_com.String param) {
        set("DateFormat", param);
    }

    public void setAlias(functions.rfc.sap.document.sap_com.String param) {
        set("Alias", param);
    }

    public void setUserType(functions.rfc.sap.document.sap_com.String param) {
        set("UserType", param);
    }
}
