package eldevan.connector.workday.iterator;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.connector.workday.requests.WorkDayFullAggregationRequest;
import eldevan.connector.workday.requests.WorkDayRequest;
import eldevan.connector.workday.requests.WorkDayRequestor;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.utility.WorkDayVariablesUtility;

import workday.com.Get_Workers_Request;
import workday.com.Human_ResourcesServiceStub;

/*
 *  Iterates page by page over the non effective dated delta workers
 */
public class WorkDayNonEffectiveDatedDeltaIterator extends AbstractWorkDayWorkerIterator implements WorkDayRequestor, Iterator<Map<String, Object>> {
  private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WorkDayNonEffectiveDatedDeltaIterator.class);

  private WorkDayRequest deltaWorkerRequest = null;

  public WorkDayNonEffectiveDatedDeltaIterator(WorkDayRequest request, Human_ResourcesServiceStub workDayHumanResourceStub, ConnectorConfig config, String xsltRequest, WorkDayVariablesUtility workVariables) throws ConnectorException  {
    super(LOGGER, workDayHumanResourceStub, xsltRequest, config, workVariables);
    this.deltaWorkerRequest = request;
  }

  @Override
  public Map<String, Map<String, Object>> getAllWorkers() {
    if (!stopIteration.get()) {
      LOGGER.info(() -> {
        return "Fetching Non Effective dated delta workers for page : " + pageCount +
            "start time : " + new Date();
      });

      //creating request object for the current page
      Get_Workers_Request getWorkersRequest = this.deltaWorkerRequest.getRequest(pageCount.get());

      //filling up the request criteria from the configuration
      WorkDayFullAggregationRequest.setCriteria(getWorkersRequest, this.config);

      //getting worker data based on the request generated
      return getWorkers(getWorkersRequest, pageCount.get());
    }
    // Once stopIteration is set, no request is sent and callers treat null as an empty page.
    return null;
  }

  @Override
  public boolean hasNext() {
    if (it == null) {
      Map<String, Map<String, Object>> workersMap = getAllWorkers();
      // The first page is fetched lazily on the first hasNext(). A null or empty page becomes an
      // empty map, so it is never null afterwards. Removals through this iterator delete entries
      // from the returned map.
      it = (Util.isEmpty(workersMap) ? new HashMap<String, Map<String, Object>>() : workersMap).values().iterator();
    }
    // Check whether there are more workers in this page
    if(!it.hasNext()) {
      // Advance next iteration of the iterator (moves on to next page)
      it = iterateNextPage();

      // Check whether the next page has contents; if no workers are found the iterator is empty
      if(!it.hasNext()) {
        // Flag that iteration is complete
        this.workDayVariables.isNonEffectiveDeltaDone = true;
      }
    }
    return it.hasNext();
  }

  @Override
  public Map<String, Object> next() {
    // Relies on hasNext() having run first. Until then it is null, and each call should follow a
    // true hasNext().
    Map<String, Object> workerObj = it.next();
    WorkDayCommonHelperUtility.processWorkerObject(workerObj, this.config, false);
    WorkDayCommonHelperUtility.formatEmployeeType(workerObj, this.config);

    //If they are terminated workers, we are checking whether it has been updated or not
    if(WorkDayCommonHelperUtility.checkIfTerminatedWorkerUpdatedAndFetchedInDelta(workerObj, WorkDayCommonHelperUtility.getServerTimeZone(config.getString("ServerTimeZone")))) {
      //If terminated, fetch the individual worker record
      String workerID = (String)workerObj.get("FILENUMBER");
      // A terminated worker is fetched again by its FILENUMBER. The page record is kept when that
      // lookup returns nothing.
      Map<String, Object> node = getIndividualWorker(workerID);
      if(!Util.isEmpty(node)) {
        workerObj = node;
      }
    }

    // This is an effectively final copy so the logging lambda can capture it.
    Map<String, Object> effObj = workerObj;
    LOGGER.debug(() -> {
      return "Worker object " + effObj;
    });
    if(effObj != null) {
      // Flag the worker as incomplete
      effObj.put("incomplete", true);
      // Each returned worker is dropped from the current page right after next(), which is the
      // only point where remove() is valid.
      this.remove();
    }
    return effObj;
  }

  @Override
  public void remove() {
    it.remove();
  }

  public Iterator<Map<String, Object>> iterateNextPage() {
    Map<String, Map<String, Object>> workers = getAllWorkers();
    // The values are copied into a new list, so later removals do not touch the map returned for
    // the page.
    it = !Util.isEmpty(workers) ? new ArrayList<Map<String, Object>>(workers.values()).iterator() : new ArrayList<Map<String, Object>>().iterator();
    return it;
  }

  @Override
  public void processCustomization(Map tempCustomiztionMap) throws Exception {}

  @Override
  protected void addRequiredIds(String id) {}

}
