/*
 * Pairs a worker ID value with its reference type and renders them inside a bsvc:Worker_Reference
 * element. The type's toXML opens the ID element, and this class appends only the value and the
 * closing tag.
 */
package eldevan.connector.workday.xml.humanResource;

import java.text.MessageFormat;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

public class WorkerObjectIDType implements WorkdayXMLRequest{
	
	private String localString;
	private WorkerReferenceEnumeration localType;
	
	public WorkerObjectIDType() {
		this.localString = null;
		this.localType = null;
	}

	public String getString() {
		return localString;
	}
	
	public void setString(String param) {
		localString = param;	
	}
	
	public WorkerReferenceEnumeration getType() {
		return localType;
	}
	
	public void setType(WorkerReferenceEnumeration param) {
		localType = param;	
	}
	
	public String toXML(){
		StringBuilder workerObjectIDTypeString = new StringBuilder();
		workerObjectIDTypeString.append("<bsvc:Worker_Reference >\r\n");
		// If either field is null, only the empty wrapper is written: "<bsvc:Worker_Reference
		// >\r\n</bsvc:Worker_Reference>".
		if (this.localString!=null && this.localType!=null){
			// The type supplies the opening ID element; the value and its closing tag follow
			workerObjectIDTypeString.append(this.localType.toXML());
			// The value is inserted as given, with no XML escaping.
			workerObjectIDTypeString.append(MessageFormat.format("{0}</bsvc:ID>\r\n", this.localString));
		}
		workerObjectIDTypeString.append("</bsvc:Worker_Reference>");
		return workerObjectIDTypeString.toString();
	}

}
