/*
 * Builds a bsvc:Request_References XML fragment. The two flags become attributes, and each worker
 * reference adds its own toXML output as a child. The version given to the constructor decides
 * whether the Ignore_Invalid_References attribute is written. Worker references can be set as a
 * whole array or added one at a time, and toXML reads whatever the setters left.
 */
package eldevan.connector.workday.xml.humanResource;

import java.text.MessageFormat;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

/**
 * Worker_Request_ReferencesType bean class
 */
public class Worker_Request_ReferencesType
	implements WorkdayXMLRequest
{
	/**
	 * Compared in toXML, so it must not be null by the time toXML is called.
	 */
	private String _version;
	
	public Worker_Request_ReferencesType(final String version)
    {
		_version = null;
		localWorker_Reference = null;
		localSkip_Non_Existing_Instances = false;
		localIgnore_Invalid_References = false;
		_version = version;
    }
	
	private WorkerObjectType localWorker_Reference[];

    public  WorkerObjectType[] getWorker_Reference(){
       return localWorker_Reference;
    }
    
    /**
     * validate the array for Worker_Reference
     */
    private void validateWorker_Reference(WorkerObjectType[] param){
    	// A null array is accepted and clears the references, but an empty array is rejected.
    	if ((param != null) && (param.length < 1)) {
      	  throw new java.lang.RuntimeException("Input values do not follow defined XSD restrictions");
      	}
    }
    
    public void setWorker_Reference(WorkerObjectType[] param){
    	validateWorker_Reference(param);
    	localWorker_Reference = param;
    }
    
    /**
     * Auto generated add method for the array for convenience
     * @param param WorkerObjectType
     */
    public void addWorker_Reference(WorkerObjectType param){
    	if (localWorker_Reference == null){
    	   localWorker_Reference = new WorkerObjectType[]{};
    	}
    	// Each call copies the array into a list, appends, and copies back, so an array of 2
    	// becomes a new array of 3.
    	java.util.List list = org.apache.axis2.databinding.utils.ConverterUtil.toList(localWorker_Reference);
    	list.add(param);
    	localWorker_Reference = (WorkerObjectType[])list.toArray(new WorkerObjectType[list.size()]);
    }
    
    private boolean localSkip_Non_Existing_Instances;

    public  boolean getSkip_Non_Existing_Instances(){
       return localSkip_Non_Existing_Instances;
    }

    public void setSkip_Non_Existing_Instances(boolean param){
    	localSkip_Non_Existing_Instances=param;
    }
    
    private boolean localIgnore_Invalid_References;

    public  boolean getIgnore_Invalid_References(){
       return localIgnore_Invalid_References;
    }

    public void setIgnore_Invalid_References(boolean param){
    	localIgnore_Invalid_References=param;
    }

    public String toXML()
    {  
   	   StringBuilder worker_Request_ReferencesType = new StringBuilder();
       worker_Request_ReferencesType.append("<bsvc:Request_References ");
       // MessageFormat writes the boolean as true or false, for example
       // bsvc:Skip_Non_Existing_Instances="false".
       worker_Request_ReferencesType.append(MessageFormat.format("bsvc:Skip_Non_Existing_Instances=\"{0}\" ", localSkip_Non_Existing_Instances));
       // The match ignores case: "32.1" writes the attribute, while any other version, such as
       // "31.2", leaves it out.
       if (_version.equalsIgnoreCase("32.1"))
       {
    	   worker_Request_ReferencesType.append(MessageFormat.format("bsvc:Ignore_Invalid_References=\"{0}\"", localIgnore_Invalid_References));
       }
       worker_Request_ReferencesType.append(">\r\n");
       // With no references, only the opening and closing tags are written.
       if (localWorker_Reference != null)
       {
    	   for (WorkerObjectType workerObjectTypeString : localWorker_Reference)
    	   {
    		   worker_Request_ReferencesType.append(workerObjectTypeString.toXML());
    	   }
       }
       worker_Request_ReferencesType.append("</bsvc:Request_References>\r\n");
	   return worker_Request_ReferencesType.toString();
    }
}
