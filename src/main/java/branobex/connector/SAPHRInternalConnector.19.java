package branobex.connector;

import com.sap.conn.jco.JCoDestination;

import connector.common.Util;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.apache.commons.logging.Log;
import branobex.connector.sap.saphr.service.ISAPHRExceptionHandlerService;
import branobex.object.ResourceObject;

public class SAPHRInternalConnector
  extends SAPInternalConnector
{
  private static Log log;
  
  
  private final DateFormat _dateFormatter;
  boolean isNativeIdentityCP;
  protected JCoDestination _destination;
  private boolean _isPartitionAggregation;
  /**
   * Together with _isPartitionAggregation, this decides whether _objectNames holds identity
   * strings or Employee objects.
   */
  public String _lastAggregationDate;
  /**
   * Reference "today" for all end-date filters and the default base in getCalculatedDate.
   */
  private Date _serverDate;
  ManagerRelationshipModel managerRelationshipModel;
  private ISAPHRExceptionHandlerService saphrExceptionHandlerService;
  
  enum ManagerRelationshipModel
  {
    SS,  OOSP,  CUSTOMRULE;
  }
  
  protected class SAPHRIterator
    extends SAPInternalConnector.SAPJCOIterator
  {
    /**
     * Collects IDs whose account could not be built. Which list receives an ID follows
     * isNativeIdentityCP.
     */
    List<String> _skippedEmployeeIds;
    List<String> skippedCentralPersonIds;
    
    /**
     * Returns positions related to the given position (RSIGN B, RELAT 002). Returns null both when
     * none are found and when the query fails, so callers must test with Util.isEmpty.
     */
    public Set<String> getInlinePositions(JCoDestination destination, String positionId)
    {
      List positionList = null;
      Set<String> positionSet = null;
      try
      {
        String todayDate = _dateFormatter.format(_serverDate);
        
        List<String> fields = new ArrayList();
        List<String> queryOption = new ArrayList();
        
        fields.add("SOBID");
        
        queryOption.add(" OTYPE = 'S' ");
        queryOption.add("OBJID = '" + positionId + "'");
        queryOption.add("SCLAS = 'S'");
        queryOption.add(" RSIGN = 'B' ");
        queryOption.add(" RELAT = '002' ");
        // Compares against the server date, not the local clock, and keeps only relationships
        // whose end date has not passed.
        queryOption.add(createQueryString("ENDDA >= '", todayDate));
        
        positionList = querySAPTable(destination, "HRP1001", queryOption, fields, "DATA", "#");
        if (log.isDebugEnabled()) {
          log.debug("Position associate to organizationId id " + positionId + " are " + positionList);
        }
      }
      catch (Exception e)
      {
        if (log.isErrorEnabled()) {
          log.debug("Positions for organization id : " + positionId + " not found because of exception " + e.getMessage());
        }
      }
      if (!Util.isEmpty(positionList))
      {
        positionSet = new HashSet();
        positionSet.addAll(positionList);
      }
      return positionSet;
    }
    
    /**
     * Walks person to positions, positions to organizations, organizations to all their positions,
     * then positions to persons. Sets drop repeated positions and organizations, but the result
     * list can hold a person more than once. Returns null when any step finds nothing.
     */
    public List<String> getListOfSubordinatesOOSPPModel(JCoDestination destination, String id)
    {
      List<String> subordinates = null;
      Set<String> orgSet = null;
      Set<String> subordinatesSet = null;
      Set<String> positionsSet = getAssignedPositions(destination, id);
      if (log.isDebugEnabled()) {
        log.debug("Position for the employee id " + id + " is " + positionsSet);
      }
      if (!Util.isEmpty(positionsSet))
      {
        Iterator localIterator1 = positionsSet.iterator();
        
        while (localIterator1.hasNext())
        {
          String position = (String)localIterator1.next();
          // Lookups return null or a non-empty set, so the first non-empty result becomes the set
          // that later ones are merged into.
          if (Util.isEmpty(orgSet))
          {
            orgSet = getAssignedOrganization(destination, position);
          }
          else
          {
            Set<String> assignOrg = getAssignedOrganization(destination, position);
            if (!Util.isEmpty(assignOrg)) {
              orgSet.addAll(assignOrg);
            }
          }
        }
        if (log.isDebugEnabled()) {
          log.debug("Organization Ids for the positions id " + positionsSet + " is " + orgSet);
        }
        if (!Util.isEmpty(orgSet))
        {
          Iterator localIterator2 = orgSet.iterator();
          
          while (localIterator2.hasNext())
          {
            String organizationId = (String)localIterator2.next();
            if (Util.isEmpty(subordinatesSet))
            {
              subordinatesSet = getPositionForEachOrganization(destination, organizationId);
            }
            else
            {
              Set<String> posForEachOrg = getPositionForEachOrganization(destination, organizationId);
              if (!Util.isEmpty(posForEachOrg)) {
                subordinatesSet.addAll(posForEachOrg);
              }
            }
          }
          if (log.isDebugEnabled()) {
            log.debug("Position Id for the organization ids " + orgSet + " is " + subordinatesSet);
          }
          if (!Util.isEmpty(subordinatesSet))
          {
            Iterator localIterator3 = subordinatesSet.iterator();
            
            while (localIterator3.hasNext())
            {
              String eachPositionId = (String)localIterator3.next();
              List<String> subordinatesList = getSubOrdinates(destination, eachPositionId);
              if (!Util.isEmpty(subordinatesList))
              {
                // The first non-empty list is reused as the accumulator, and later lists are
                // appended to it.
                if (Util.isEmpty(subordinates)) {
                  subordinates = subordinatesList;
                } else {
                  subordinates.addAll(subordinatesList);
                }
              }
            }
            if (log.isDebugEnabled()) {
              log.debug("Subordinates assigned for the Position ids " + subordinatesSet + " are " + subordinates);
            }
          }
        }
      }
      return subordinates;
    }
    
    /**
     * Returns the persons (SCLAS P) held by one position, or null on no rows or failure. The list
     * is the query result itself, and callers may append to it.
     */
    public List<String> getSubOrdinates(JCoDestination destination, String positionId)
    {
      List subordinateList = null;
      try
      {
        String todayDate = _dateFormatter.format(_serverDate);
        
        List<String> fields = new ArrayList();
        List<String> queryOption = new ArrayList();
        
        fields.add("SOBID");
        
        queryOption.add(" OTYPE = 'S' ");
        queryOption.add("OBJID = '" + positionId + "'");
        queryOption.add("SCLAS = 'P'");
        queryOption.add(createQueryString("ENDDA >= '", todayDate));
        
        subordinateList = querySAPTable(destination, "HRP1001", queryOption, fields, "DATA", "#");
        if (log.isDebugEnabled()) {
          log.debug("Person associate to position id " + positionId + " are " + subordinateList);
        }
      }
      catch (Exception e)
      {
        if (log.isErrorEnabled()) {
          log.debug("Person for position id : " + positionId + " not found because of exception " + e.getMessage());
        }
      }
      return subordinateList;
    }
    
    /**
     * Returns every position under one organization, or null on no rows or failure.
     */
    public Set<String> getPositionForEachOrganization(JCoDestination destination, String organizationId)
    {
      List positionList = null;
      Set<String> positionSet = null;
      try
      {
        String todayDate = _dateFormatter.format(_serverDate);
        
        List<String> fields = new ArrayList();
        List<String> queryOption = new ArrayList();
        
        fields.add("SOBID");
        
        queryOption.add(" OTYPE = 'O' ");
        queryOption.add("OBJID = '" + organizationId + "'");
        queryOption.add("SCLAS = 'S'");
        queryOption.add(createQueryString("ENDDA >= '", todayDate));
        
        positionList = querySAPTable(destination, "HRP1001", queryOption, fields, "DATA", "#");
        if (log.isDebugEnabled()) {
          log.debug("Position associate to organizationId id " + organizationId + " are " + positionList);
        }
      }
      catch (Exception e)
      {
        if (log.isErrorEnabled()) {
          log.debug("Positions for organization id : " + organizationId + " not found because of exception " + e.getMessage());
        }
      }
      if (!Util.isEmpty(positionList))
      {
        positionSet = new HashSet();
        positionSet.addAll(positionList);
      }
      return positionSet;
    }
    
    /**
     * Returns organizations linked to a position, or null on no rows or failure.
     */
    public Set<String> getAssignedOrganization(JCoDestination destination, String positionId)
    {
      List orgList = null;
      Set<String> orgSet = null;
      try
      {
        String todayDate = _dateFormatter.format(_serverDate);
        
        List<String> fields = new ArrayList();
        List<String> queryOption = new ArrayList();
        
        fields.add("SOBID");
        
        queryOption.add(" OTYPE = 'S' ");
        queryOption.add("OBJID = '" + positionId + "'");
        queryOption.add("SCLAS = 'O'");
        // Only the OOSP model restricts the link to relationship 012; other models accept any
        // position-to-organization relation. A null managerRelationshipModel throws here and is
        // caught, yielding null.
        if (managerRelationshipModel.equals(ManagerRelationshipModel.OOSP)) {
          queryOption.add(" RELAT = '012' ");
        }
        queryOption.add(createQueryString("ENDDA >= '", todayDate));
        
        orgList = querySAPTable(destination, "HRP1001", queryOption, fields, "DATA", "#");
        if (log.isDebugEnabled()) {
          log.debug("Organization associate to position id " + positionId + " are " + orgList);
        }
      }
      catch (Exception e)
      {
        if (log.isErrorEnabled()) {
          log.debug("Organization for Position id : " + positionId + " not found because of exception " + e.getMessage());
        }
      }
      if (!Util.isEmpty(orgList))
      {
        orgSet = new HashSet();
        orgSet.addAll(orgList);
      }
      return orgSet;
    }
    
    /**
     * Returns positions held by a person object, or null on no rows or failure.
     */
    public Set<String> getAssignedPositions(JCoDestination destination, String id)
    {
      List positionList = null;
      Set<String> positionSet = null;
      try
      {
        String todayDate = _dateFormatter.format(_serverDate);
        
        List<String> fields = new ArrayList();
        List<String> queryOption = new ArrayList();
        
        fields.add("SOBID");
        
        queryOption.add("OTYPE = 'P'");
        queryOption.add("OBJID = '" + id + "'");
        queryOption.add("SCLAS = 'S'");
        queryOption.add(createQueryString("ENDDA >= '", todayDate));
        
        positionList = querySAPTable(destination, "HRP1001", queryOption, fields, "DATA", "#");
        if (log.isDebugEnabled()) {
          log.debug("Position associate to employee id " + id + " are " + positionList);
        }
      }
      catch (Exception e)
      {
        if (log.isErrorEnabled()) {
          log.debug("Position for employee id : " + id + " not found because of exception " + e.getMessage());
        }
      }
      if (!Util.isEmpty(positionList))
      {
        positionSet = new HashSet();
        positionSet.addAll(positionList);
      }
      return positionSet;
    }
    
    /**
     * Shifts the date by offset days; toSubtract makes the shift negative. With a null initialDate
     * the server date is the base. For example, offset "3" with toSubtract true gives three days
     * before the base, in _dateFormatter's format.
     */
    public String getCalculatedDate(String initialDate, String offset, boolean toSubtract)
    {
      Date effectiveDate = null;
      if (log.isDebugEnabled()) {
        log.debug("InitialDate = " + initialDate + " offset = " + offset + " toSubtract = " + toSubtract);
      }
      try
      {
        Calendar cal = Calendar.getInstance();
        int numberOffset = Util.atoi(offset);
        if (toSubtract) {
          numberOffset = -numberOffset;
        }
        if (initialDate == null)
        {
          cal.setTime(_serverDate);
        }
        else
        {
          Date initialFormattedDate = _dateFormatter.parse(initialDate);
          cal.setTime(initialFormattedDate);
        }
        // Field 5 is Calendar.DATE, so the offset counts days and rolls over months and years.
        cal.add(5, numberOffset);
        effectiveDate = cal.getTime();
      }
      catch (Exception e)
      {
        if (log.isErrorEnabled()) {
          log.error("Exception while getCalculatedDate : " + e);
        }
      }
      return _dateFormatter.format(effectiveDate);
    }
    
    @Override
    public ResourceObject getNextObject()
      throws ConnectorException
    {
      ResourceObject object = null;
      Employee id = null;
      try
      {
        Object nextObject = _objectNames.next();
        // In partition or delta mode (delta only when a last aggregation date is set),
        // _objectNames yields native identity strings that are fetched one by one. Otherwise it
        // yields Employee objects built into accounts here.
        if ((_isPartitionAggregation) || ((SAPHRInternalConnector.this._isDeltaAggregation) && (Util.isNotNullOrEmpty(_lastAggregationDate))))
        {
          LoggerUtil.setNativeIdentity((String)nextObject);
          object = getObject("account", (String)nextObject, null);
        }
        else
        {
          id = (Employee)nextObject;
          if (isNativeIdentityCP) {
            LoggerUtil.setNativeIdentity(id.getCentralPersonID());
          } else {
            LoggerUtil.setNativeIdentity(id.getEmployeeId());
          }
          object = buildAccountObject(_destination, _schema, id, getRuleState());
        }
        // A null account is recorded as skipped rather than returned. next() then moves on to the
        // following name.
        if (object == null) {
          if ((_isPartitionAggregation) || ((SAPHRInternalConnector.this._isDeltaAggregation) && (Util.isNotNullOrEmpty(_lastAggregationDate)))) {
            if (isNativeIdentityCP) {
              skippedCentralPersonIds.add((String)nextObject);
            } else {
              _skippedEmployeeIds.add((String)nextObject);
            }
          } else {
            // In full mode with central person identity, the central person ID and the employee ID
            // are both recorded.
            if (isNativeIdentityCP) {
              skippedCentralPersonIds.add(id.getCentralPersonID());
            }
            _skippedEmployeeIds.add(id.getEmployeeId());
          }
        }
      }
      catch (Exception e)
      {
        saphrExceptionHandlerService.handleException(e, null, ISAPHRExceptionHandlerService.ExceptionOperationTypes.ITERATE);
      }
      return object;
    }
    
    @Override
    public ResourceObject next()
    {
      ResourceObject obj = null;
      try
      {
        while ((obj == null) && (_objectNames.hasNext())) {
          obj = getNextObject();
        }
      }
      catch (ConnectorException e)
      {
        throw new RuntimeException(e);
      }
      return obj;
    }
  }
}
