package eldevan.connector.workdayaccounts.xml;

/**
 * One notification sub-type configuration of a user. Nothing in the connector sets or writes its
 * content (Notification_Sub_Category_Configurations_for_UsersType only keeps a list of them).
 */
public class Notification_Sub_Type_ConfigurationType {
}
