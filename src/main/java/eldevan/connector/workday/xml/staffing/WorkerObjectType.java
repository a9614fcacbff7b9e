/*
 * Groups a worker's identifiers and renders them as Worker_Reference fragments, one per array
 * entry, joined with no separator. The descriptor is stored but toXml does not write it.
 */
package eldevan.connector.workday.xml.staffing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Worker Reference.
 */
public class WorkerObjectType implements XmlRequest {

    protected WorkerObjectIDType[] localID;
    protected String localDescriptor;

    /**
     * Default constructor
     */
    public WorkerObjectType() {
        super();
    }

    public WorkerObjectIDType[] getID() {
        return localID;
    }

    /**
     * Hook for validating the ID array; accepts any value.
     */
    protected void validateID(WorkerObjectIDType[] param) {
    }

    public void setID(WorkerObjectIDType[] param) {

        // Runs before assignment, so an override that throws leaves the previous array in place.
        validateID(param);

        this.localID = param;
    }

    public void addID(WorkerObjectIDType param) {
        if (localID == null) {
            // Starting from an empty array keeps Arrays.asList off null, so a first addID yields a
            // one-element array.
            localID = new WorkerObjectIDType[] {};
        }

        List list = new ArrayList<>(Arrays.asList(localID));
        list.add(param);
        // Each add builds a new array: after two adds the length is 2, while arrays returned
        // earlier by getID keep their old length.
        this.localID = (WorkerObjectIDType[]) list.toArray(new WorkerObjectIDType[list.size()]);
    }

    public String getDescriptor() {
        return localDescriptor;
    }

    public void setDescriptor(String param) {
        this.localDescriptor = param;
    }

    @Override
    public String toXml() {
        StringBuilder workerObjectTypeString = new StringBuilder();

        if (localID != null) {
            for (WorkerObjectIDType workerObjectIDType : localID) {
                workerObjectTypeString.append(workerObjectIDType.toXml());
            }
        }
        return workerObjectTypeString.toString();
    }
}
