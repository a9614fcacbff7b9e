package eldevan.connector.workday.xml.staffing;

/**
 * The category reference of a business process attachment. Nothing in the connector sets or
 * writes its content (Business_Process_Attachment_DataType only holds one).
 */
public class Event_Attachment_CategoryObjectType {
}
