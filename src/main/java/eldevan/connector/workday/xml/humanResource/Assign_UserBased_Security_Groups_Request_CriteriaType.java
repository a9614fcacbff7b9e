package eldevan.connector.workday.xml.humanResource;

import java.text.MessageFormat;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

/**
 * 
 *        Represents the unique identifiers for a request for Workday Account
 *        assigned to User-Based Security Groups Object data. Specify a
 *        Workday_Account as a Reference ID or the Workday_Account_User_Name
 *        attribute.
 *      
 * 
 * <p>Java class for Assign_User-Based_Security_Groups_Request_CriteriaType complex type.
 * 
 */
public class Assign_UserBased_Security_Groups_Request_CriteriaType implements WorkdayXMLRequest {

    protected String localWorkday_Account_User_Name;
    protected Assign_UserBased_Security_Groups_Request_CriteriaTypeChoice_type0 localAssign_UserBased_Security_Groups_Request_CriteriaTypeChoice_type0;

    // indicator field
    protected boolean localWorkday_Account_User_NameTracker = false;

    public Assign_UserBased_Security_Groups_Request_CriteriaType() {
    }

    public String getWorkday_Account_User_Name() {
        return localWorkday_Account_User_Name;
    }

    /**
     * The tracker follows presence: it is true for any non-null name and reset to false when null
     * is passed.
     */
    public void setWorkday_Account_User_Name(String workday_Account_UserObjectID) {
        if (workday_Account_UserObjectID != null) {
            localWorkday_Account_User_NameTracker = true;
        }
        else {
            localWorkday_Account_User_NameTracker = false;
        }
        this.localWorkday_Account_User_Name = workday_Account_UserObjectID;
    }

    public Assign_UserBased_Security_Groups_Request_CriteriaTypeChoice_type0 getAssign_UserBased_Security_Groups_Request_CriteriaTypeChoice_type0() {
        return localAssign_UserBased_Security_Groups_Request_CriteriaTypeChoice_type0;
    }

    public void setAssign_UserBased_Security_Groups_Request_CriteriaTypeChoice_type0(Assign_UserBased_Security_Groups_Request_CriteriaTypeChoice_type0 assign_UserBased_Security_Groups_Request_CriteriaTypeChoice_type0) {
        this.localAssign_UserBased_Security_Groups_Request_CriteriaTypeChoice_type0 = assign_UserBased_Security_Groups_Request_CriteriaTypeChoice_type0;
    }

    @Override
    public String toXML() {
        // Both parts are optional and independent. If both are set, the user name element comes
        // first and the choice follows. With neither set, an empty Request_Criteria element is
        // written.
        StringBuilder sb = new StringBuilder();
        sb.append("<bsvc:Request_Criteria>\r\n");
        if (localWorkday_Account_User_Name != null) {
            // escape markup characters so the user name cannot alter the request structure
            String userName = localWorkday_Account_User_Name.replace("&", "&amp;").replace("<", "&lt;")
                    .replace(">", "&gt;");
            // The & is replaced first so the &lt; and &gt; it inserts are not escaped again; a<b&c
            // becomes a&lt;b&amp;c. MessageFormat inserts the argument as given, so braces or
            // quotes in the name are not read as pattern syntax.
            sb.append(MessageFormat.format("<bsvc:Workday_Account_User_Name>{0}</bsvc:Workday_Account_User_Name>",
                    userName));
        }
        if (localAssign_UserBased_Security_Groups_Request_CriteriaTypeChoice_type0 != null) {
            sb.append(localAssign_UserBased_Security_Groups_Request_CriteriaTypeChoice_type0.toXML());
        }
        sb.append("</bsvc:Request_Criteria>\r\n");
        return sb.toString();
    }
}
