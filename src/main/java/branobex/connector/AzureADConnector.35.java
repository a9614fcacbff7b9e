package branobex.connector;
import connector.common.logging.ConnectorLogger;
import java.util.Set;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.object.Schema;
import branobex.tools.Util;

public class AzureADConnector extends AbstractIQserviceConnector {

  /**
   * Fields holding information we need to remember from one
   * method call to the other.
   */
  private int returnNullROAfter;
  private String _objectType;
  private ConfigurationDetails configDetails;
  private static ConnectorLogger logger = ConnectorLogger.getLogger(AzureADConnector.class);

  // we use an inner class for light weight states to keep between the aggregation calls
  public class DeltaSyncIterator extends AbstractObjectIterator<branobex.object.ResourceObject> {

    Schema _schema;
    String _objectType;
    String _cookie;
    String _nextLink;
    Set _changedObjectID;
    Set _deletedObjectID;
    // Set to save all processed accountIDs for delta
    Set _processedObjectID;
    Set _processedDelObjectID;
    // count of skipped objects; a blank delete RO is sent every returnNullROAfter of them
    int nullROCount = 0;

    boolean firstHasNext = true;

    @Override
    public branobex.object.ResourceObject next() {
      branobex.object.ResourceObject ro = null;
      branobex.object.ResourceObject temp = null;
      boolean userOutOfFilter = false;
      // The first call always returns a blank delete RO with a fixed placeholder identity, before
      // any changed object is handled.
      if (this.firstHasNext) {
        logger.info(() -> "Sending blank delete RO ");
        this.firstHasNext = false;
        ro = new branobex.object.ResourceObject();
        ro.setIdentity("0000000-0000-0000-0000-00000000");
        ro.setObjectType(_objectType);
        ro.setDelete(true);
        return ro;
      }

      // Takes any element, so the order follows the Set's own iteration order.
      if (!_changedObjectID.isEmpty()) {
        String objectID = _changedObjectID.iterator().next().toString();

        try {
          // build the RO with object ID fetched by the iterator
          logger.debug(() -> new StringBuilder("building full RO for :").append(objectID).toString());
          temp = AzureADConnector.this.getObject(_objectType, objectID, null);

          // When not all groups are aggregated, a group is kept if it is a Unified group and O365
          // groups are managed, or if it is security-enabled. A mail-enabled security group is
          // dropped only when skipping is on and no Unified match already set ro.
          if ("group".equalsIgnoreCase(_objectType)
              && !configDetails.isAggregateAllGroups()) {
            if ((configDetails).isManageO365Groups()
                && temp.getAttributes().getList("groupTypes") != null
                && temp.getAttributes().getList("groupTypes").contains("Unified")) {
              ro = temp;
              logger.debug(() -> new StringBuilder("Returning RO for O365 group: ").append(objectID).toString());
            }

            if (temp.getAttributes().getBoolean("securityEnabled")) {
              if (( configDetails).isSkipMailEnabledGroup() &&
                  temp.getAttributes().getBoolean("mailEnabled")) {
                logger.debug(() -> new StringBuilder("Returning RO as NULL for  Mail-Enabled Security group: ").append(objectID).toString());
              } else {
                ro = temp;
                logger.debug(() -> new StringBuilder("Returning RO for Security-Enabled group: ").append(objectID).toString());
              }
            }
          } else {
            ro = temp;
          }
        } catch (ObjectNotFoundException e) {
          logger.info(() -> new StringBuilder("Object not found exception occurred for ").append(objectID).append(" , creating deleted account RO").toString());
          // set ro delete
          ro = new branobex.object.ResourceObject();
          ro.setObjectType(this._objectType);
          ro.setIdentity(objectID);
          ro.setDelete(true);
        } catch (ConnectorException e) {
          // Only "Access Denied" errors count as an out-of-scope skip. Any other connector error
          // ends the aggregation.
          if (Util.isNotNullOrEmpty(e.getMessage()) && e.getMessage().contains("Access Denied")) {
            userOutOfFilter = true;
            this.nullROCount++;
            logger.info(() -> new StringBuilder("User out of defined scope error occured while building RO for ").append(objectID).append(" ,Skipping account from delta").toString());
            logger.debug(() -> new StringBuilder("null RO count : ").append(this.nullROCount).toString());
          } else {
            logger.error(() -> new StringBuilder("Error occured while building RO for ").append(objectID).append("Error:").append(e).toString());
            throw new RuntimeException(new StringBuilder("Failed to perfrom delta aggregaton ").append(e).toString());
          }
        }

        //remove the object from the set once ro is fetched so that next time next objectID can be fetched
        _changedObjectID.remove(objectID);
        //save the current processed accountID
        _processedObjectID.add(objectID);
        _processedDelObjectID.add(new StringBuilder("DEL:").append(objectID).toString());

      }

      // when no more changed users are left in list, get deleted RO. If getting out of filter user in aggregating changed users, delete that user
      if ((_changedObjectID.isEmpty() && !_deletedObjectID.isEmpty()) || (!_deletedObjectID.isEmpty() && userOutOfFilter)) {
        //get first deleted object
        String deletedObjectID = _deletedObjectID.iterator().next().toString();

        // get the actual identity to create the ro
        deletedObjectID = deletedObjectID.substring("DEL:".length());

        String actualID = deletedObjectID;
        // build ro for deleted users
        logger.debug(() -> new StringBuilder("sending delete RO for :").append(actualID).toString());

        ro = new branobex.object.ResourceObject();
        ro.setIdentity(deletedObjectID);
        ro.setObjectType(_objectType);
        ro.setDelete(true);

        // remove the deleted users from deleted set
        _deletedObjectID.remove(new StringBuilder("DEL:").append(deletedObjectID).toString());

        // add the identity to processed object list to track for delta
        _processedObjectID.add(deletedObjectID);
        _processedDelObjectID.add(new StringBuilder("DEL:").append(deletedObjectID).toString());
        userOutOfFilter = false;
      }

      // reset the counter when ro is returned
      if (ro != null && nullROCount > 0) {
        nullROCount = 0;
        logger.debug(() -> new StringBuilder("null RO count : ").append(this.nullROCount).toString());
      }

      // Returns a blank delete RO instead of null when the skip count is a multiple of
      // returnNullROAfter. With returnNullROAfter 5, skips 1 to 4 return null and the 5th returns
      // a blank RO. A null result with no counted skip, such as a filtered-out group, also gives 0
      // and so sends one.
      if (ro == null && nullROCount % AzureADConnector.this.returnNullROAfter == 0) {
        logger.info(() -> "Sending blank delete RO ");
        ro = new branobex.object.ResourceObject();
        ro.setIdentity("0000000-0000-0000-0000-00000000");
        ro.setObjectType(_objectType);
        ro.setDelete(true);
        this.nullROCount = 0;
      }
      return ro;
    }

    /**
     * Processed and deleted sets are not cleared. This also closes the connector's HTTP
     * connection.
     */
    @Override
    public void close() {
      this._schema = null;
      this._objectType = null;
      this._cookie = null;
      this._nextLink = null;
      this._changedObjectID = null;
      AzureADConnector.this.closeHTTPConnection();
    }
  }
}
