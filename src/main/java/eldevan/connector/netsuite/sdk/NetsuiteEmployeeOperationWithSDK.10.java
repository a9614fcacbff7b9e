package eldevan.connector.netsuite.sdk;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.Untraced;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.connector.netsuite.NetsuiteConstants;

public class NetsuiteEmployeeOperationWithSDK {

  private NetsuiteConnectorWithSDK netSuiteSDKConn;
  private List iiqList;
  private static ConnectorLogger log = ConnectorLogger.getLogger(NetsuiteEmployeeOperationWithSDK.class);


  /**
   * Remove employee's roles. Iterates the employee role list and removes every role that is
   * contained in the role map. After removing, checks whether the employee still has roles; if not,
   * sets GiveAccess of the employee to false. Finally sets the ReplaceAll property to true.
   *
   * @param roleMap
   * ContainsMap role with Operation
   * @param emp
   * Employee object
   */
  private void removeEmployeeRoles(Map<String, Item.Operation> roleMap, Employee emp) {
    Iterator currentRoleIterator = emp.getRoles().iterator();

    while (currentRoleIterator.hasNext()) {
      String roleName = (String) currentRoleIterator.next();

      if (roleMap.containsKey(roleName)) {
        // Removing through the iterator is the only way to delete while iterating without a
        // ConcurrentModificationException.
        currentRoleIterator.remove();
      }
    }

    // Access is revoked only when no role is left after removal.
    if (emp.getRoles().isEmpty()) {
      emp.setGiveAccess(false);
    }

    // ReplaceAll is set even when no role matched the map.
    emp.setReplaceAll(true);
    log.debug(() -> "removeEmployeeRoles completed ");
  }


  /**
   * Sets the employee custom attribute. Processing of validating and formatting attributes like
   * date and Boolean specific to SDK is also handled here.
   *
   * @param employee
   * Employee object
   * @param customItemMap
   * Attributes provided for create/update
   * @throws ConnectorException
   * Exception while parsing the custom attributes provided in plan
   */
  private void setEmployeeCustomAttr(Employee employee, Map<String, String> customItemMap) {

    Map serverMap = netSuiteSDKConn.getCustomEntityMap();
    StringBuilder custFields = new StringBuilder();
    // iterate over customItem, get actual Entity from serverMap, check custFieldType of Entity

    if (iiqList != null) {
      CustomEntity customEntity;
      // One formatter is shared by every item. Each date helper applies its own pattern before
      // parsing, so a pattern left by an earlier item is never reused. The PST zone set here stays
      // in force across applyPattern calls.
      SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
      simpleDateFormat.setTimeZone(TimeZone.getTimeZone("PST"));
      for (Map.Entry<String, String> customItem : customItemMap.entrySet()) {
        log.debug(() -> "Setting Custom Attribute = " + customItem.getKey() + " : "
            + customItem.getValue());
        customEntity = (CustomEntity) serverMap.get(customItem.getKey());
        // Every key of customItemMap must be present in the server map. A field type matching none
        // of the three branches adds nothing to the output.
        if (customEntity.getCustomFieldType().equals("BooleanCustomFieldRef")) {
          custFields.append(MessageFormat.format(
              "<ns3:customField internalId=\"{0}\" xsi:type=\"ns3:{1}\"> <ns3:value>{2}</ns3:value></ns3:customField>",
              customEntity.getInternalId(), "BooleanCustomFieldRef",
              Util.escapeXmlSpecialChar(customItem.getValue())));
        }
        else if (customEntity.getCustomFieldType().equals("StringCustomFieldRef")) {
          custFields.append(MessageFormat.format(
              "<ns3:customField internalId=\"{0}\" xsi:type=\"ns3:{1}\"> <ns3:value>{2}</ns3:value></ns3:customField>",
              customEntity.getInternalId(), "StringCustomFieldRef",
              Util.escapeXmlSpecialChar(customItem.getValue())));
        }
        else if (customEntity.getCustomFieldType().equals("DateCustomFieldRef")) {
          // These checks are independent. A date field whose fieldType matches none of them
          // contributes nothing.
          if (customEntity.getFieldType().equals("_datetime")) {
            setDateAndTime(simpleDateFormat, custFields, customItem, customEntity);
          }
          if (customEntity.getFieldType().equals("_date")) {
            setOnlyDate(simpleDateFormat, custFields, customItem, customEntity);
          }
          if (customEntity.getFieldType().equals("DateCustomFieldRef")) {
            setTimeOfDay(simpleDateFormat, custFields, customItem, customEntity);
          }
        }

      }
      // This replaces the custom field with the fragments built in this call. An empty map gives
      // an empty string. It runs only when iiqList is non-null, so otherwise the employee is left
      // unchanged.
      employee.setCustomField(custFields.toString());
      log.debug(() -> "Custom Attribute set in Employee object");
    }

  }


  /**
   * Sets Time in proper format to String Builder.
   *
   * @param simpleDateFormat
   * SimpleDateFormat object.
   * @param custFields
   * StringBuilder to hold custom attributes.
   * @param customItem
   * Key Value pair of custom attribute label from connector and value to set for it
   * @param customEntity
   * Mapping of entity with constant and label
   */
  private void setTimeOfDay(SimpleDateFormat simpleDateFormat, StringBuilder custFields,
      Map.Entry<String, String> customItem, CustomEntity customEntity) {

    String customeFieldValue = customItem.getValue();
    if (customeFieldValue != null) {
      // With no AM/PM marker, the value is parsed with the 12-hour "hh" field. The date part of a
      // time-only value is the epoch day 1970-01-01 of the parse zone.
      boolean isAMPM = checkIfTimeExist(customeFieldValue);
      if (isAMPM) {
        simpleDateFormat.applyPattern("hh:mm a");
      } else {
        simpleDateFormat.applyPattern("hh:mm");
      }
      try {
        Date date = simpleDateFormat.parse(customeFieldValue);
        // The 'Z' is a quoted literal, not a zone offset. The value is formatted in the JVM
        // default zone, while the input was parsed in the PST zone set on the shared formatter.
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        customeFieldValue = outputFormat.format(date);

        custFields.append(MessageFormat.format(
            "<ns3:customField internalId=\"{0}\" xsi:type=\"ns3:{1}\"> <ns3:value>{2}</ns3:value></ns3:customField>",
            customEntity.getInternalId(), "DateCustomFieldRef", customeFieldValue));
      } catch (Exception e) {
        throw new ConnectorException("Exception while setting Time for Custom Attribute "
            + customEntity.getLabel() + " : " + e.getMessage(), e);
      }
    }
  }


  /**
   * Sets only date to String Builder.
   *
   * @param simpleDateFormat
   * SimpleDateFormat object.
   * @param custFields
   * StringBuilder to hold custom attributes.
   * @param customItem
   * Key Value pair of custom attribute label from connector and value to set for it
   * @param customEntity
   * Mapping of entity with constant and label
   */
  private void setOnlyDate(SimpleDateFormat simpleDateFormat, StringBuilder custFields,
      Map.Entry<String, String> customItem, CustomEntity customEntity) {

    String customeFieldValue = customItem.getValue();

    if (customeFieldValue != null) {
      simpleDateFormat.applyPattern("MM/dd/yyyy");
      try {
        Date date = simpleDateFormat.parse(customeFieldValue);
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // The parsed value is midnight in PST. addTime then sets 08:00 in the default zone, so the
        // written instant depends on both zones.
        date = addTime(date);
        customeFieldValue = outputFormat.format(date);
        custFields.append(MessageFormat.format(
            "<ns3:customField internalId=\"{0}\" xsi:type=\"ns3:{1}\"> <ns3:value>{2}</ns3:value></ns3:customField>",
            customEntity.getInternalId(), "DateCustomFieldRef", customeFieldValue));
      } catch (Exception e) {
        throw new ConnectorException("Exception while setting Date for Custom Attribute "
            + customEntity.getLabel() + " : " + e.getMessage(), e);
      }
    }

  }


  /** Returns the given date with its time of day set to 08:00:00.000. */
  public Date addTime(Date date) {
    // The calendar uses the default zone, so 08:00 is local to the JVM.
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    cal.set(Calendar.HOUR_OF_DAY, 8);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    return cal.getTime();
  }


  /**
   * Sets Date and Time in proper format to String Builder.
   *
   * @param simpleDateFormat
   * SimpleDateFormat object.
   * @param custFields
   * StringBuilder to hold custom attributes.
   * @param customItem
   * Key Value pair of custom attribute label from connector and value to set for it
   * @param customEntity
   * Mapping of entity with constant and label
   */
  private void setDateAndTime(SimpleDateFormat simpleDateFormat, StringBuilder custFields,
      Map.Entry<String, String> customItem, CustomEntity customEntity) {
    String customeFieldValue = customItem.getValue();
    if (customeFieldValue != null) {
      boolean isAMPM = checkIfTimeExist(customeFieldValue);
      if (isAMPM) {
        simpleDateFormat.applyPattern("MM/dd/yyyy hh:mm:ss a");
      } else {
        simpleDateFormat.applyPattern("MM/dd/yyyy hh:mm:ss");
      }
      try {
        Date date = simpleDateFormat.parse(customeFieldValue);
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        customeFieldValue = outputFormat.format(date);
        custFields.append(MessageFormat.format(
            "<ns3:customField internalId=\"{0}\" xsi:type=\"ns3:{1}\"> <ns3:value>{2}</ns3:value></ns3:customField>",
            customEntity.getInternalId(), "DateCustomFieldRef", customeFieldValue));
      } catch (Exception e) {
        throw new ConnectorException("Exception while setting DateTime for Custom Attribute "
            + customEntity.getLabel() + " : " + e.getMessage(), e);
      }
    }
  }


  /**
   * This method checks whether the date-time value provided ends with an AM/PM marker and returns
   * a boolean value
   *
   * @param customeFieldValue
   * Date time value provided in plan
   * @return true if the value ends with AM, PM, am or pm
   */
  private boolean checkIfTimeExist(String customeFieldValue) {
    boolean isTimeExist = false;
    // Only all-upper or all-lower markers match. Mixed case such as "Am" selects the pattern
    // without "a".
    if (customeFieldValue.endsWith("AM") || customeFieldValue.endsWith("PM")
        || customeFieldValue.endsWith("am") || customeFieldValue.endsWith("pm")) {
      isTimeExist = true;
    }
    return isTimeExist;

  }


  /**
   * Adds each role of the list that is not yet in the role map, mapped to the given operation, for
   * Add /Remove Role.
   */
  private void createRoleAndOperationMap(List<String> groupListForEmployee,
      Map<String, Item.Operation> roleMap, Item.Operation op) {
    for (String role : groupListForEmployee) {
      // For a duplicate role, the first operation recorded wins, and later ones are ignored.
      if (!roleMap.containsKey(role)) {
        roleMap.put(role, op);
      }
    }
  }


  private void setEmpAttribute(Employee employee, String key, Object value) {
    // Keys are matched ignoring case. An unrecognised key appends nothing but still rewrites the
    // attribute string unchanged.
    StringBuilder empSoapAttributes = new StringBuilder();
    if (key.equalsIgnoreCase("EmpID")) {
      // The value is escaped before it is stored, so the getter used in the XML returns the
      // escaped form.
      employee.setEntityId(Util.escapeXmlSpecialChar(Util.otos(value)));
      empSoapAttributes.append(MessageFormat.format(
          "<entityId xsi:type=\"xsd:string\">{0}</entityId>", employee.getEntityId()));
    } else if (key.equalsIgnoreCase("password")
        || key.equalsIgnoreCase("*password*")) {
      // The password is rejected rather than escaped because it is written into the XML unchanged
      // below. Setting a password also grants access and emits the giveAccess element.
      checkForSpecialChar(Util.otos(value));
      employee.setPassword(Util.otos(value));
      employee.setConfirmPassword(Util.otos(value));
      employee.setGiveAccess(true);
      empSoapAttributes.append(MessageFormat.format(
          "<password xsi:type=\"xsd:string\">{0}</password>", employee.getPassword()));
      empSoapAttributes.append(MessageFormat.format(
          "<password2 xsi:type=\"xsd:string\">{0}</password2>", employee.getConfirmPassword()));
      empSoapAttributes.append(MessageFormat.format(
          "<giveAccess xsi:type=\"xsd:boolean\">{0}</giveAccess>", employee.isGiveAccess()));
    } else if (key.equalsIgnoreCase("Email")) {
      employee.setEmail(Util.escapeXmlSpecialChar(Util.otos(value)));
      empSoapAttributes.append(MessageFormat.format(
          "<email xsi:type=\"xsd:string\">{0}</email>", employee.getEmail()));

    } else if (key.equalsIgnoreCase("OfficePhoneNumber")) {
      employee.setOfficePhone(Util.escapeXmlSpecialChar(Util.otos(value)));
      empSoapAttributes.append(MessageFormat.format(
          "<officePhone xsi:type=\"xsd:string\">{0}</officePhone>", employee.getOfficePhone()));

    } else if (key.equalsIgnoreCase("HomePhoneNumber")) {
      employee.setHomePhone(Util.escapeXmlSpecialChar(Util.otos(value)));
      empSoapAttributes.append(MessageFormat.format(
          "<homePhone xsi:type=\"xsd:string\">{0}</homePhone>", employee.getHomePhone()));

    } else if (key.equalsIgnoreCase("MobilePhoneNumber")) {
      employee.setMobilePhone(Util.escapeXmlSpecialChar(Util.otos(value)));
      empSoapAttributes.append(MessageFormat.format(
          "<mobilePhone xsi:type=\"xsd:string\">{0}</mobilePhone>", employee.getMobilePhone()));

    } else if (key.equalsIgnoreCase("Fax")) {
      employee.setFax(Util.escapeXmlSpecialChar(Util.otos(value)));
      empSoapAttributes
          .append(MessageFormat.format("<fax xsi:type=\"xsd:string\">{0}</fax>", employee.getFax()));

    } else if (key.equalsIgnoreCase("JobTitle")) {
      employee.setTitle(Util.escapeXmlSpecialChar(Util.otos(value)));
      empSoapAttributes.append(MessageFormat.format(
          "<title xsi:type=\"xsd:string\">{0}</title>", employee.getTitle()));

    } else if (key.equalsIgnoreCase("jobDescription")) {
      employee.setJobDescription(Util.escapeXmlSpecialChar(Util.otos(value)));
      empSoapAttributes.append(MessageFormat.format(
          "<jobDescription xsi:type=\"xsd:string\">{0}</jobDescription>",
          employee.getJobDescription()));

    } else if (key.equalsIgnoreCase("SocialSecurityNumber")) {
      employee.setSocialSecurityNumber(Util.escapeXmlSpecialChar(Util.otos(value)));
      empSoapAttributes.append(
          MessageFormat.format("<socialSecurityNumber xsi:type=\"xsd:string\">{0}</socialSecurityNumber>",
              employee.getSocialSecurityNumber()));

    }
    // A null attribute string is treated as empty, so the first call starts the accumulated
    // fragment.
    String temp = "";
    if (employee.getEmployeeAttributes() != null) {
      temp = employee.getEmployeeAttributes();
    }
    employee.setEmployeeAttributes(temp + empSoapAttributes.toString());

  }

  @Untraced
  private void checkForSpecialChar(String value) {
    for (Object specialCharObject : NetsuiteConstants.XML_SPECIAL_CHAR_LIST) {
      String specialChar = (String) specialCharObject;
      if (value.contains(specialChar)) {
        throw new ConnectorException("Password contains disallowed character(s): "
            + Util.escapeXmlSpecialChar(specialChar)
            + " The following special characters are allowed: ~!@#$%^*_+-={}\\][:;?,.");
      }
    }
  }
}
