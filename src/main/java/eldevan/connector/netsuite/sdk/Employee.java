/*
 * A plain holder with no logic of its own: each setter stores its argument as given, with no
 * check, trim or copy, and each getter returns the stored value, so a request builder fills the
 * employee field by field and then reads the fields back when it writes the request.
 */
package eldevan.connector.netsuite.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * An employee record as NetsuiteEmployeeOperationWithSDK builds it for an add or update request:
 * its fields, the SOAP fragments of the attributes to send (employeeAttributes), its role ids,
 * whether the role list replaces the current one, and the custom fields' SOAP fragment (null
 * until set, then sent). The attribute fragment starts empty.
 */
public class Employee {

    private String internalId;
    private String entityId;
    private String email;
    /**
     * The password and its confirmation are two separate fields, and nothing here compares them,
     * so any check that they match has to happen before the request is built.
     */
    private String password;
    private String confirmPassword;
    /**
     * Both boolean flags start false, so an employee whose setGiveAccess or setReplaceAll is never
     * called asks for neither.
     */
    private boolean giveAccess;
    private String officePhone;
    private String homePhone;
    private String mobilePhone;
    private String fax;
    private String title;
    private String jobDescription;
    private String socialSecurityNumber;
    /**
     * Starts as an empty mutable list, so a caller can add role ids through getRoles without
     * setting a list first.
     */
    private List<String> roles = new ArrayList<String>();
    private boolean replaceAll;
    private String customField;
    private String employeeAttributes = "";

    public String getInternalId() {
        return internalId;
    }

    public void setInternalId(String internalId) {
        this.internalId = internalId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getConfirmPassword() {
        return confirmPassword;
    }

    public void setConfirmPassword(String confirmPassword) {
        this.confirmPassword = confirmPassword;
    }

    public boolean isGiveAccess() {
        return giveAccess;
    }

    public void setGiveAccess(boolean giveAccess) {
        this.giveAccess = giveAccess;
    }

    public String getOfficePhone() {
        return officePhone;
    }

    public void setOfficePhone(String officePhone) {
        this.officePhone = officePhone;
    }

    public String getHomePhone() {
        return homePhone;
    }

    public void setHomePhone(String homePhone) {
        this.homePhone = homePhone;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getJobDescription() {
        return jobDescription;
    }

    public void setJobDescription(String jobDescription) {
        this.jobDescription = jobDescription;
    }

    public String getSocialSecurityNumber() {
        return socialSecurityNumber;
    }

    public void setSocialSecurityNumber(String socialSecurityNumber) {
        this.socialSecurityNumber = socialSecurityNumber;
    }

    /** The role ids; empty, never null, until set (setting null keeps null). */
    public List<String> getRoles() {
        // Returns the stored list itself, not a copy, so adding to or removing from it changes
        // this employee's roles.
        return roles;
    }

    public void setRoles(List<String> roles) {
        // Keeps the caller's list object, so later changes the caller makes to that list show up
        // here too.
        this.roles = roles;
    }

    public boolean isReplaceAll() {
        return replaceAll;
    }

    public void setReplaceAll(boolean replaceAll) {
        this.replaceAll = replaceAll;
    }

    public String getCustomField() {
        return customField;
    }

    public void setCustomField(String customField) {
        this.customField = customField;
    }

    public String getEmployeeAttributes() {
        return employeeAttributes;
    }

    public void setEmployeeAttributes(String employeeAttributes) {
        // Replaces the whole fragment; to add one attribute, read the current text, append to it
        // and set the result.
        this.employeeAttributes = employeeAttributes;
    }
}
