package branobex.connector;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.logging.ConnectorLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import branobex.tools.Util;

/**
 * <p>
 * The Class AzureADConnector.
 * </p>
 * 
 * 
 */
public class AzureADConnector extends AbstractIQserviceConnector {

	private Map<String,Object> spnAppRoles;

	private int _maxReadRetryCount;

	private HttpResponseWrapper httpResponse;

	private static ConnectorLogger logger;
	
	private ArrayList<String> _schemaAttributes;
	private String HEADER_RETRY_AFTER;

   private static JoinPoint.StaticPart ajc$tjp_47;
   private static JoinPoint.StaticPart ajc$tjp_48;
   private static JoinPoint.StaticPart ajc$tjp_234;
   private static JoinPoint.StaticPart ajc$tjp_235;
   private static JoinPoint.StaticPart ajc$tjp_236;
   private static JoinPoint.StaticPart ajc$tjp_237;
   private static JoinPoint.StaticPart ajc$tjp_238;
   private static JoinPoint.StaticPart ajc$tjp_239;
   private static JoinPoint.StaticPart ajc$tjp_240;
   private static JoinPoint.StaticPart ajc$tjp_241;
   private static JoinPoint.StaticPart ajc$tjp_242;

   /**
    * Reshapes one group record in place and returns the same map. It renames several attributes,
    * derives teamsEnabled and appRoles, then keeps only the non-null attributes named in
    * _schemaAttributes. As a side effect it records the group's first app role id in spnAppRoles.
    */
   private Map<String, Object> buildGroupObject(Map<String, Object> map) {
      JoinPoint point = Factory.makeJP(ajc$tjp_47, this, this, map);
      try {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
         logger.debug(() -> {
            JoinPoint lambdaPoint = Factory.makeJP(ajc$tjp_234, null, null);
            try {
               ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(lambdaPoint);
               String message = "Enter buildGroupObject";
               ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(lambdaPoint, message);
               return message;
            } catch (Throwable e) {
               ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(lambdaPoint, e);
               throw e;
            }
         });
         // The renames run before the schema filter below, so the schema must list the new names
         // (objectId, dirSyncEnabled, lastDirSyncTime) for these values to survive. A key present
         // with a null value is not renamed and is dropped later.
         if (map.get("id") != null) {
            String nativeID = (String)map.get("id");
            map.remove("id");
            map.put("objectId", nativeID);
         }

         if (map.get("onPremisesSyncEnabled") != null) {
            Boolean dirSyncEnabled = (Boolean)map.get("onPremisesSyncEnabled");
            map.remove("onPremisesSyncEnabled");
            map.put("dirSyncEnabled", dirSyncEnabled);
         }

         if (map.get("onPremisesLastSyncDateTime") != null) {
            String lastDirSyncTime = (String)map.get("onPremisesLastSyncDateTime");
            map.remove("onPremisesLastSyncDateTime");
            map.put("lastDirSyncTime", lastDirSyncTime);
         }

         // teamsEnabled is always set, and is true only when the options list contains exactly
         // "Team". The schema filter below removes it again if the schema lacks it.
         if (map.get("resourceProvisioningOptions") != null) {
            List resourceProvisioningOptions = (List)map.get("resourceProvisioningOptions");
            if (resourceProvisioningOptions.contains("Team")) {
               map.put("teamsEnabled", true);
            } else {
               map.put("teamsEnabled", false);
            }
         } else {
            map.put("teamsEnabled", false);
         }

         List appRoleList = (List)map.get("appRoles");
         List appRoles = null;
         // When appRoles is not a schema attribute, the raw list stays in map until the filter
         // removes it, but spnAppRoles is still filled.
         boolean appRolesisSchemaAttr = this._schemaAttributes.contains("appRoles");
         if (appRolesisSchemaAttr) {
            appRoles = new ArrayList();
         }

         if (!Util.isEmpty(appRoleList)) {
            Iterator appRoleIterator = appRoleList.iterator();
            // Only the first app role of the group is remembered for the service principal
            boolean firstRole = true;

            while(appRoleIterator.hasNext()) {
               Map appRoleMap = (Map)appRoleIterator.next();
               if (firstRole) {
                  // The key is objectId, so the id rename above must happen first. A group without
                  // an id is keyed by whatever objectId the input already held, possibly null.
                  this.spnAppRoles.put((String)map.get("objectId"), (String)appRoleMap.get("id"));
                  firstRole = false;
               }

               if (appRolesisSchemaAttr) {
                  // A role with displayName "Reader" and id "abc" becomes "Reader : abc".
                  appRoles.add(appRoleMap.get("displayName") + " : " + (String)appRoleMap.get("id"));
               }
            }
         } else if (appRolesisSchemaAttr) {
            appRoles.add("Default : 00000000-0000-0000-0000-000000000000");
         }

         if (appRolesisSchemaAttr) {
            map.put("appRoles", appRoles);
         }

         // Drop attributes that are not in the schema or have no value
         ArrayList keySet = new ArrayList(map.keySet());
         // Iterating a copy of the keys lets entries be removed from map without a
         // ConcurrentModificationException.
         Iterator keyIterator = keySet.iterator();

         while(keyIterator.hasNext()) {
            String attributeName = (String)keyIterator.next();
            if (!this._schemaAttributes.contains(attributeName)) {
               map.remove(attributeName);
               continue;
            }

            if (map.get(attributeName) == null) {
               map.remove(attributeName);
               continue;
            }

            // Owner records are reduced to their userPrincipalName strings. Owners without one are
            // skipped, and an empty owner list stays as an empty list rather than being removed.
            if (attributeName.equalsIgnoreCase("owners")) {
               List ownersList = (List)map.get(attributeName);
               List owners = new ArrayList();
               if (!Util.isEmpty(ownersList)) {
                  Iterator ownerIterator = ownersList.iterator();

                  while(ownerIterator.hasNext()) {
                     Map ownerMap = (Map)ownerIterator.next();
                     if (ownerMap.get("userPrincipalName") != null) {
                        owners.add((String)ownerMap.get("userPrincipalName"));
                     }
                  }
               }

               map.put("owners", owners);
            }
         }

         logger.debug(() -> {
            JoinPoint lambdaPoint = Factory.makeJP(ajc$tjp_235, null, null);
            try {
               ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(lambdaPoint);
               String message = "Exit buildGroupObject";
               ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(lambdaPoint, message);
               return message;
            } catch (Throwable e) {
               ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(lambdaPoint, e);
               throw e;
            }
         });
         Map result = map;
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, map);
         return result;
      } catch (Throwable e1) {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e1);
         throw e1;
      }
   }

   /**
    * Calls processRead until it returns false, retrying at most _maxReadRetryCount times after the
    * first call. Exhausted retries and any other exception except ObjectNotFoundException are
    * rethrown as ConnectorException. ObjectNotFoundException passes through unchanged.
    */
   private void processReadRequest(String urlString) throws IOException, ConnectorException {
      JoinPoint point = Factory.makeJP(ajc$tjp_48, this, this, urlString);
      try {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
         boolean bRetry = false;
         int nRetryCount = 1;
         Map responseHeader = new HashMap();

         try {
            logger.debug(() -> {
               JoinPoint lambdaPoint = Factory.makeJP(ajc$tjp_236, null, null);
               try {
                  ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(lambdaPoint);
                  String message = "Enter Process Read Request";
                  ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(lambdaPoint, message);
                  return message;
               } catch (Throwable e2) {
                  ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(lambdaPoint, e2);
                  throw e2;
               }
            });

            // With _maxReadRetryCount of 3, processRead runs up to four times. With 0 it runs
            // once, and a true result goes straight to the exception below.
            for(bRetry = this.processRead(urlString); bRetry && nRetryCount <= this._maxReadRetryCount; bRetry = this.processRead(urlString)) {
               // When no response is present, the headers from the previous attempt are reused.
               if (this.httpResponse != null) {
                  responseHeader = this.httpResponse.getHeaders();
               }

               int sleepInterval;
               Random randomGenerator = new Random();
               // These copies are needed because the logging lambdas may only capture effectively
               // final locals, and nRetryCount and sleepInterval change on each pass.
               int tempCount = nRetryCount;
               logger.debug(() -> {
                  JoinPoint lambdaPoint = Factory.makeJP(ajc$tjp_237, (Object)null, (Object)null, (Object)Conversions.intObject(tempCount));
                  try {
                     ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(lambdaPoint);
                     String message = "Applying retry mechanism : Retry count : " + tempCount;
                     ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(lambdaPoint, message);
                     return message;
                  } catch (Throwable e2) {
                     ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(lambdaPoint, e2);
                     throw e2;
                  }
               });
               // Honour the server's retry-after seconds, otherwise back off exponentially with jitter
               if (responseHeader.containsKey(HEADER_RETRY_AFTER)) {
                  // The header holds seconds, possibly fractional: "1.5" gives 1500 ms. A
                  // non-numeric value throws NumberFormatException, which ends the retries through
                  // the generic catch below.
                  sleepInterval = (int)(Double.parseDouble((String)responseHeader.get(HEADER_RETRY_AFTER)) * 1000.0D);
               } else {
                  // Retry 1 sleeps 2000 to 3000 ms, retry 2 sleeps 4000 to 5000 ms, and retry 3
                  // sleeps 8000 to 9000 ms. The int result stays in range only up to retry 21.
                  sleepInterval = (1 << nRetryCount) * 1000 + randomGenerator.nextInt(1001);
               }

               int sleepTime = sleepInterval;
               logger.debug(() -> {
                  JoinPoint lambdaPoint = Factory.makeJP(ajc$tjp_238, (Object)null, (Object)null, (Object)Conversions.intObject(sleepTime));
                  try {
                     ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(lambdaPoint);
                     String message = "Sleep Interval in milli seconds : " + sleepTime;
                     ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(lambdaPoint, message);
                     return message;
                  } catch (Throwable e2) {
                     ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(lambdaPoint, e2);
                     throw e2;
                  }
               });

               try {
                  Thread.sleep((long)sleepInterval);
               } catch (InterruptedException interruptedException) {
                  logger.error(() -> {
                     JoinPoint lambdaPoint = Factory.makeJP(ajc$tjp_239, null, null);
                     try {
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(lambdaPoint);
                        String message = "Inside the catch block of while loop..";
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(lambdaPoint, message);
                        return message;
                     } catch (Throwable e2) {
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(lambdaPoint, e2);
                        throw e2;
                     }
                  }, interruptedException);
               }

               ++nRetryCount;
            }

            // This is raised inside the try, so the generic catch wraps it into a
            // ConnectorException carrying this message.
            if (bRetry && nRetryCount > this._maxReadRetryCount) {
               throw new Exception("Exception occurred while trying to receive data from Server. Number of retries exceeded." + this.retrieveErrorMessage());
            }
         } catch (ObjectNotFoundException objectNotFoundException) {
            logger.error(() -> {
               JoinPoint lambdaPoint = Factory.makeJP(ajc$tjp_240, null, null);
               try {
                  ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(lambdaPoint);
                  String message = "ObjectNotFoundException Exception occurred.  ";
                  ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(lambdaPoint, message);
                  return message;
               } catch (Throwable e2) {
                  ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(lambdaPoint, e2);
                  throw e2;
               }
            }, objectNotFoundException);
            throw objectNotFoundException;
         } catch (Exception exception) {
            logger.error(() -> {
               JoinPoint lambdaPoint = Factory.makeJP(ajc$tjp_241, null, null);
               try {
                  ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(lambdaPoint);
                  String message = "Exception occurred in processReadRequest.  ";
                  ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(lambdaPoint, message);
                  return message;
               } catch (Throwable e2) {
                  ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(lambdaPoint, e2);
                  throw e2;
               }
            }, exception);
            throw new ConnectorException("Exception occurred in processReadRequest.  Error - " + this.getExceptionMessage(exception));
         }

         logger.debug(() -> {
            JoinPoint lambdaPoint = Factory.makeJP(ajc$tjp_242, null, null);
            try {
               ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(lambdaPoint);
               String message = "Exit Process Read Request";
               ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(lambdaPoint, message);
               return message;
            } catch (Throwable e2) {
               ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(lambdaPoint, e2);
               throw e2;
            }
         });
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, (Object)null);
      } catch (Throwable e1) {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e1);
         throw e1;
      }
   }
}
