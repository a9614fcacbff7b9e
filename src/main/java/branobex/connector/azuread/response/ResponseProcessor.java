/*
 * Turns the body of a Graph API HTTP reply into a Response that holds the status code and a map
 * parsed from the JSON. processResponse parses the body and can pass the map through
 * performResponseTransform. That step calls perfromAttributeReplacement on each object in a
 * "value" list, or on the single object. Replacement adds schema-named keys beside the Graph keys
 * and never removes the originals, and it reshapes identities into signInNames and userIdentities.
 * The static mapping tables are shared by all calls and chosen by object type.
 */
package branobex.connector.azuread.response;

import connector.common.http.client.HttpResponseWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import eldevan.Util;

import branobex.connector.azuread.AzureUtils;

/**
 * Class is responsible for parsing the JSON response from Graph API call. It converts
 * Graph API attribute names to Schema attribute names
 */
public class ResponseProcessor {

    /**
     * Key under which Graph list replies carry their array of objects; whether it is present
     * decides between transforming each element and transforming the whole map.
     */
    private static String VALUE_TAG = "value";

    /**
     * Graph name to schema name for accounts, for example "mobilePhone" becomes "mobile";
     * Collectors.toMap throws IllegalStateException on a duplicate key, so every left-hand entry
     * here must stay distinct or class initialisation fails.
     */
    public static Map<String, String> accSimpleAttributeMapping =
            Arrays.stream(new String[][] {
                            {Publisher.ID, Publisher.OBJECT_ID},
                            {Publisher.MOBILE_PHONE, Publisher.MOBILE},
                            {Publisher.FAX_NUMBER, Publisher.FACSIMILE_TELEPHONE_NUMBER},
                            {Publisher.ON_PREMISES_SYNC_ENABLED, Publisher.DIR_SYNC_ENABLED},
                            {Publisher.ON_PREMISES_LAST_SYNC_DATE_TIME,
                                    Publisher.LAST_DIR_SYNC_TIME},
                            {Publisher.DELETED_DATE_TIME, Publisher.DELETED_TIMESTAMP},
                            {Publisher.SIGN_IN_SESSIONS_VALID_FROM, Publisher.REFRESH_TOKENS_VALID_FROM},
                            {Publisher.BUSINESS_PHONES, Publisher.TELEPHONE_NUMBER},
                            {Publisher.OFFICE_LOCATION, Publisher.PHYSICAL_DELIVERY_OFFICE_NAME},
                            {Publisher.ON_PREMISES_IMMUTABLE_ID, Publisher.IMMUTABLE_ID},
                            {Publisher.EXTERNAL_USER_STATE_CHANGE_DATE_TIME, Publisher.USER_STATE_CHANGED_ON},
                            {Publisher.EXTERNAL_USER_STATE, Publisher.USER_STATE}

                    })
                    .collect(Collectors.toMap(data -> data[0], data -> data[1]));

    /**
     * Service principals rename only "id", which is copied to "objectId".
     */
    public static Map<String, String> spnSimpleAttributeMapping =
            Arrays.stream(new String[][] {
                            {Publisher.ID, Publisher.OBJECT_ID}
                    })
                    .collect(Collectors.toMap(data -> data[0], data -> data[1]));


    /**
     * A switch on a null objectType throws NullPointerException, while an unknown type yields
     * null, which makes perfromAttributeReplacement leave the map untouched.
     */
    private static Map<String, String> getAttributeMapping(String objectType) {

        switch (objectType) {
            case Publisher.ACCOUNT:
                return accSimpleAttributeMapping;
            case Publisher.SERVICE_PRINCIPAL:
                return spnSimpleAttributeMapping;
            default:
                return null;
        }
    }

    /**
     * Processes the response and converts it into a Map of attributes to be parsed by BranoBex
     *
     * @param httpResponse HttpResponseWrapper
     * @param perfromTrasnsform is Transformation to be applied on attributes
     * @param schemaAttributes is the list of Schema Attributes
     * @param objectType is the Object Type
     *
     * @return Response object
     */
    public static Response processResponse(HttpResponseWrapper httpResponse,
                                            boolean perfromTrasnsform,
                                            List<String> schemaAttributes,
                                            String objectType) {

        // Stays null when httpResponse is null, so callers must handle a null Response.
        Response response = null;

        if(httpResponse != null) {

            response = new Response();

            // The status is stored before parsing, so a reply with an empty body still carries its
            // code.
            response.setResponseCode(httpResponse.getStatus());

            Map<String, Object> parsedResponse = AzureUtils.parseJsonString(httpResponse.getResponse());

            // A null or empty parsed map leaves the response body unset rather than storing an
            // empty map.
            if(!Util.isEmpty(parsedResponse)) {

                // Without the transform, the map keeps only Graph attribute names.
                response.setResponse(perfromTrasnsform
                        ? performResponseTransform(parsedResponse, objectType, schemaAttributes)
                        : parsedResponse);
            }
        }

        return response;
    }

    /**
     * Applies transformation on the value attribute received in the response,
     * or on the response itself when it holds no value attribute.
     *
     * @param receivedResponse Received Response
     * @param objectType Object Type
     * @param schemaAttributes List of Schema attributes.
     *
     * @return Map<String, Object> Modified Response
     */
    private static Map<String, Object> performResponseTransform(Map<String,
                                                                 Object> receivedResponse,
                                                                 String objectType,
                                                                 List<String> schemaAttributes) {


        // value attribute can hold array of values. so iterating over them to modify the attribute names
        if(receivedResponse != null) {

            // The value entry is cast to a list of maps without checking, so a value of another
            // shape raises ClassCastException during the cast or the loop.
            if (receivedResponse.get(VALUE_TAG) != null) {
                List<Map<String, Object>> mapInstances = (List<Map<String,
                        Object>>) receivedResponse.get(VALUE_TAG);

                // Each element is changed in place, so the outer map returned below already
                // reflects the renamed keys.
                for (Map<String, Object> instance : mapInstances) {
                    perfromAttributeReplacement(instance, objectType, schemaAttributes);
                }
            } else {
                // A reply for a single object has no value array, so the top-level map itself is
                // renamed.
                perfromAttributeReplacement(
                        receivedResponse,
                        objectType,
                        schemaAttributes);
            }
        }

        // The same instance that was passed in, now mutated, or null if null was passed.
        return receivedResponse;
    }

    /**
     * Modifies the attribute names from Graph API objects to BranoBex schema objects and adds them to the response
     *
     * @param responseMap Response Map
     * @param objectType is the Object Type
     * @param schemaAttributes is the list of Schema Attributes
     *
     */
    private static void perfromAttributeReplacement(Map<String, Object> responseMap,
                                                                      String objectType,
                                                                      List<String> schemaAttributes) {

        // Iterates over a copy of the key set, so keys added by put inside the loop neither
        // trigger ConcurrentModificationException nor get visited again.
        Set<String> keys = new HashSet<>(responseMap.keySet());
        Map<String, String> simpleAttributeMapping = getAttributeMapping(objectType);

        if(!Util.isEmpty(keys) && simpleAttributeMapping != null) {

            for(String key : keys) {

                // Unmapped keys look up null, which a schema list without null never contains, and
                // null values are skipped; for example "officeLocation" is copied to
                // "physicalDeliveryOfficeName" only when the schema lists that name.
                // schemaAttributes must be non-null.
                if(schemaAttributes.contains(simpleAttributeMapping.get(key)) && responseMap.get(key) != null) {

                    // select the first value as the business phone
                    if(Publisher.BUSINESS_PHONES.equals(key)) {
                        // Only the first phone is kept: ["a","b"] sets telephoneNumber to "a", and
                        // an empty list sets it to "".
                        List<Object> businessPhones = (List<Object>)responseMap.get(key);
                        responseMap.put(simpleAttributeMapping.get(key), businessPhones.size() > 0 ? businessPhones.get(0) : "");
                        continue;
                    }

                    // The Graph key is left in place, so both names end up in the map.
                    responseMap.put(simpleAttributeMapping.get(key), responseMap.get(key));

                } else if(Publisher.IDENTITIES.equalsIgnoreCase(key) && responseMap.get(Publisher.CREATION_TYPE) != null) {

                    // Reached for "identities", matched without regard to case, but only when
                    // creationType is non-null; identities is not in the account table, so it
                    // never takes the branch above.
                    List<Map<String, String>> identities = (List<Map<String, String>>)responseMap.get(key);

                    List<Map<String, String>> signInNames = new ArrayList<>();
                    List<Map<String, String>> userIdentities = new ArrayList<>();

                    for(Map<String, String> identity : identities) {

                        // discard userPrincipalName
                        if(Publisher.USER_PRINCIPAL_NAME.equals(identity.get(Publisher.SIGN_IN_TYPE))) {
                            // userPrincipalName identities go into neither list.
                            continue;
                        }

                        if(Publisher.FEDERATED.equals(identity.get(Publisher.SIGN_IN_TYPE))) {

                            // Federated identities become {issuer, issuerUserId}; toMap rejects
                            // null values, so a federated identity lacking issuer or
                            // issuerAssignedId throws NullPointerException.
                            Map<String, String> userIdentity = Arrays.stream(new String[][] {
                                            {Publisher.ISSUER, identity.get(
                                                    Publisher.ISSUER)},
                                            {ResponseProcessor.Publisher.ISSUER_USER_ID, identity.get(Publisher.ISSUER_ASSIGNED_ID)}
                                    })
                                    .collect(Collectors.toMap(data -> data[0], data -> data[1]));
                            userIdentities.add(userIdentity);

                        } else {

                            // Every other sign-in type becomes {type, value} built from signInType
                            // and issuerAssignedId, with the same null rejection by toMap.
                            Map<String, String> signInName =  Arrays.stream(new String[][] {
                                            {ResponseProcessor.Publisher.TYPE, identity.get(
                                                    Publisher.SIGN_IN_TYPE)},
                                            {ResponseProcessor.Publisher.VALUE, identity.get(ResponseProcessor.Publisher.ISSUER_ASSIGNED_ID)}
                                    })
                                    .collect(Collectors.toMap(data -> data[0], data -> data[1]));

                            signInNames.add(signInName);
                        }
                    }

                    // Both lists are written even when empty, and they overwrite any existing
                    // signInNames or userIdentities entries.
                    responseMap.put(Publisher.SIGN_IN_NAMES, signInNames);
                    responseMap.put(Publisher.USER_IDENTITIES, userIdentities);

                }
            }

        }

    }

    /**
     * String constants for the Graph names, the schema names and the object types compared in
     * getAttributeMapping.
     */
    protected static class Publisher {

        static final String ACCOUNT = "account";
        static final String USER_PRINCIPAL_NAME = "userPrincipalName";
        static final String ON_PREMISES_IMMUTABLE_ID = "onPremisesImmutableId";
        static final String ON_PREMISES_SYNC_ENABLED = "onPremisesSyncEnabled";
        static final String ON_PREMISES_LAST_SYNC_DATE_TIME = "onPremisesLastSyncDateTime";
        static final String SIGN_IN_SESSIONS_VALID_FROM = "signInSessionsValidFromDateTime";
        static final String OBJECT_ID = "objectId";
        static final String MOBILE_PHONE = "mobilePhone";
        static final String FAX_NUMBER = "faxNumber";
        static final String BUSINESS_PHONES = "businessPhones";
        static final String IMMUTABLE_ID = "immutableId";
        static final String DIR_SYNC_ENABLED = "dirSyncEnabled";
        static final String LAST_DIR_SYNC_TIME = "lastDirSyncTime";
        static final String DELETED_TIMESTAMP = "deletedTimestamp";
        static final String REFRESH_TOKENS_VALID_FROM = "refreshTokensValidFromDateTime";
        static final String TELEPHONE_NUMBER = "telephoneNumber";
        static final String PHYSICAL_DELIVERY_OFFICE_NAME = "physicalDeliveryOfficeName";
        static final String USER_STATE_CHANGED_ON = "userStateChangedOn";
        static final String USER_STATE = "userState";
        static final String SIGN_IN_NAMES = "signInNames";
        static final String USER_IDENTITIES = "userIdentities";

        /**
         * "id" is the only key shared by both mapping tables.
         */
        static final String ID = "id";
        static final String SIGN_IN_TYPE = "signInType";
        static final String MOBILE = "mobile";
        static final String FACSIMILE_TELEPHONE_NUMBER = "facsimileTelephoneNumber";
        static final String DELETED_DATE_TIME = "deletedDateTime";
        static final String OFFICE_LOCATION = "officeLocation";
        static final String EXTERNAL_USER_STATE_CHANGE_DATE_TIME = "externalUserStateChangeDateTime";
        static final String EXTERNAL_USER_STATE = "externalUserState";
        static final String ISSUER = "issuer";
        static final String ISSUER_ASSIGNED_ID = "issuerAssignedId";
        static final String IDENTITIES = "identities";
        static final String CREATION_TYPE = "creationType";
        static final String FEDERATED = "federated";
        static final String TYPE = "type";
        /**
         * The same text as VALUE_TAG, but used here as a key inside each sign-in name map.
         */
        static final String VALUE = "value";
        static final String ISSUER_USER_ID = "issuerUserId";

        static final String SERVICE_PRINCIPAL = "servicePrincipal";


    }
}
