package branobex.connector;

import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.Util;

/**
 * Reads objects through the RPC service, either as a delta since the stored time or as a full
 * read.
 */
public class LotusDomino extends AbstractIQserviceConnector {

    Filter _filter;
    private static ConnectorLogger log;
    private static final String DELTA_AGG = "deltaAggregation";
    private static final String TWO_PHASE_DELTA_AGG = "twoPhaseDeltaAgg";

    Iterator<Map<String,Object>> it;
    boolean first;
    boolean stop;
    List<Integer> noteIDs;
    Boolean isDeltaAgg;
    boolean twoPhaseDeltaAgg;
    private Map<String, Map<String, Object>> accounts;

    @Override
    public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> options) throws ConnectorException {

        this._filter= filter;
        Schema schema = null;

        // init runs only while first is set.
        if(first){
            log.debug(()->{return  "Before init";});
            init();
        }

        isDeltaAgg = Util.getBoolean(options, DELTA_AGG);
        twoPhaseDeltaAgg = Util.getBoolean(options, TWO_PHASE_DELTA_AGG);

        if(isDeltaAgg){
            try{

                log.debug(()->{return  "Inside isDeltaAgg";});

                /*
                 Latest stored time stamp for this object type;
                 it is sent to the service as Application.date.
                 */

                String date = readLatestTime(objectType);

                log.debug(()->{return "After readLatestTime";});

                // Work on a copy, so encoding the password and adding the date never change the
                // connector's own attribute map.
                Map<String,Object> app = new HashMap<>(getAttributes());

                if(app.get("password") != null) {
                    // The password is sent only in encoded form inside the RPC request.
                    String encodedValue = RPCService.encode(app.get("password").toString());
                    app.put("password", encodedValue);
                }

                // With no stored time, the date key is left out of the request entirely.
                if(date != null) {
                    log.debug(()->{return  "date - " + date;});
                    app.put("date", date);
                }

                Map<String, Object> dataMap = new HashMap<>();
                dataMap.put("Application", app);

                log.debug(()->{return  "Before getService();";});
                RPCService service = getService();
                log.debug(()->{return "After getService();";});
                RpcRequest request = new RpcRequest("LotusDominoConnector", "deltaAggregation", dataMap);
                log.debug(()->{return "Before service.execute(request);";});
                RpcResponse response = service.execute(request);
                log.debug(()->{return "After service.execute(request);";});

                processResponse(response);

                log.debug(()->{return  "After processResponse";});

                Map<String, Object> responseMap = response.getResultAttributes();

                if (responseMap != null) {
                    log.debug(()->{return "Inside responseMap != null";});
                    // The note IDs from the service are kept on the instance, not passed as an
                    // argument.
                    this.noteIDs = (List<Integer>) responseMap.get("noteIDs");
                    if (this.noteIDs != null) {
                        log.debug(()->{return "number of noteIDs retrieved " + this.noteIDs.size();});
                        log.debug(()->{return  "Before getDeltaData";});
                        // Values are copied into a list, so iteration no longer depends on the
                        // returned map.
                        it = new ArrayList<>(getDeltaData(objectType).values()).iterator();
                        log.debug(()->{return  "After getDeltaData";});
                    } else {

                        // No changed notes: iterate over nothing and stop.
                        log.debug(()->{return "noteIDs == null";});
                        // With no note IDs, the cached accounts are cleared, so the iterator is
                        // empty and stop is set.
                        this.accounts.clear();
                        it = new ArrayList<>(this.accounts.values()).iterator();
                        this.stop = true;
                    }
                }

            }catch(Exception e){
                log.error(()->{ return "Exception occurred while Aggregation - " + e;});
                throw new ConnectorException(e);
            }
        } else {
                try{
                    // The time is stored before the objects are read. A later delta run sends the
                    // stored time as Application.date.
                    saveLatestTime(objectType);

                    log.debug(()->{return  "Before getObjectsMap";});
                    it = new ArrayList<>(getObjectsMap(objectType).values()).iterator();
                    log.debug(()->{return  "After getObjectsMap";});

                } catch(Exception e){
                    log.error(()->{ return "Exception occurred while getting objects Map - " + e;});
                    throw new ConnectorException(e);
                }
        }

        log.debug(()->{return  "Before getSchema";});

        schema = getSchema(objectType);

        log.debug(()->{return  "After getSchema";});

        return new PagingIterator(it, schema);

    }

}
