package eldevan.connector;

import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.Schema;

/**
 * A connector to the IBM i platform.
 */

public class IBMiConnector extends AbstractConnector {
    private static ConnectorLogger log = ConnectorLogger.getLogger(IBMiConnector.class);

    /**
     * Holds the items built by the last createFinalItems call and then edited by removeFromItems.
     * It is replaced on every createFinalItems call, so the two must run in that order on the same
     * instance.
     */
    private List<Item> finalItems;

     /**
     * This method determines whether an attribute is Multi-valued or not.
     *
     * The attributes are retrieved from the OC schema configuration.
     *
     * @param key
     *            The attribute name, e.g. USER see IBM user profiles.
     * @param account
     *            A Boolean denoting whether the account or the group schema
     *            is used to determine multi-values.
     * @return True if attribute is multi-value, false otherwise.
     * @throws ConnectorException
     *             when an error occurs
     */
    public boolean isMultiAttribute(final String key, final Boolean account) {

            try {

                Schema objSchema = null;

                if (account) {
                    objSchema = config.getSchema("account");
                } else {
                    objSchema = config.getSchema("group");
                }

                List mappedAttrs = objSchema.getAttributes();

                for (Iterator mappedAttrsIter = mappedAttrs.iterator(); mappedAttrsIter
                        .hasNext();) {

                    Schema.Attribute mappedAttr = (Schema.Attribute) mappedAttrsIter
                                    .next();

                    // The schema attribute name is used as a regular expression that must match
                    // the whole key. A plain name therefore matches only itself.
                    if ((key.matches(mappedAttr.getName()))
                                    && (mappedAttr.isMulti())) {
                            log.debug(() -> "Attribute:" + (key) + "is MultiAttribute");
                            return true;
                    }
                }
            } catch (Exception e) {
                log.error(() -> "Error while checking multi attribute. ", e);
                // Every failure, including a missing schema, is rethrown as ConnectorException
                // with the cause's message.
                throw new ConnectorException("Error while checking multi attribute. " + e.getMessage());
            }
            return false;
    }

    /**
     * This method searches specified item in given list of items
     *
     * @param items
     *            List of Item to be searched
     * @param searchKey
     *            key to be searched in items
     * @return item index, -1 if not found
     *
     */
    public int searchItem(final List<Item> items, final String searchKey) {

        int index = 0;

        for (Item item : items) {
            String key = item.getName();
            if (key.equals(searchKey)) {
                return index;
            } else {
                ++index;
            }
        }
        return -1;
    }

    /**
     * This method builds the final list of items, merging the values of
     * multi-valued attributes
     *
     * @param nativeIdentifier
     *            Name of the user to be processed
     * @param items
     *            List of Item to be processed
     * @param create
     *            True if action is create, false if action is update
     * @param account
     *            A Boolean denoting whether the account or the group schema
     * @throws ConnectorException
     *             when an error occurs
     */

    public void createFinalItems(final String nativeIdentifier,
                    final List<Item> items, final Boolean create, final Boolean account) {

            int index = -1;
            // Starts a new result list on each call. Entries are the caller's Item objects
            // themselves, so value changes made here also show in the caller's list.
            this.finalItems = new ArrayList<Item>();
            try {
                    for (Item item : items) {
                            String key = item.getName();

                            // AUTL is left out of the result entirely, in this pass and in the
                            // removal pass.
                            if (key.equals("AUTL")) {
                                    continue;
                            }

                            Object valueO = item.getValue();

                            if (valueO != null) {
                                    // Values are rewritten in place as space-separated strings.
                                    // valueO still holds the unconverted original for the merge
                                    // below.
                                    item.setValue(convertValue(valueO));
                            }

                            Item.Operation op = item.getOperation();

                            // Only Set and Add are collected here. Remove items are handled by
                            // removeFromItems.
                            switch (op) {

                            case Set:
                                    finalItems.add(item);
                                    continue;

                            case Add:
                                    if (isMultiAttribute(key, account)) {
                                            if (finalItems.isEmpty()) {
                                                    finalItems.add(item);
                                                    continue;
                                            }
                                            // Several Add items for the same multi-valued
                                            // attribute fold into the first one. For example, Add
                                            // GRP "A" then Add GRP "B" gives a single item "A B".
                                            index = searchItem(finalItems, key);
                                            if (index != -1) {
                                                    Item foundItem = finalItems
                                                                    .get(index);
                                                    foundItem.setValue(foundItem.getValue()
                                                                    + " " + convertValue(valueO));
                                            } else {
                                                    finalItems.add(item);
                                            }
                                    } else {
                                            finalItems.add(item);
                                    }
                                    continue;

                            }

                    }

                    log.debug(() -> "Now iterating all items to update old values");
                    // On update, the currently stored value is put in front of the added values.
                    // For example, stored "A B" plus added "C" becomes "A B C". Duplicates are not
                    // removed.
                    if (!create) {
                            for (Item item : this.finalItems) {
                                    /**
                                     * Prepend the existing values to multi-valued attributes,
                                     * unless the request sets the attribute.
                                     */
                                    String key = item.getName();

                                    if (key.equals("AUTL")) {
                                            continue;
                                    }

                                    Object valueO = item.getValue();

                                    // Only the first item in the request with this name decides
                                    // whether the attribute is being Set. A Set replaces the
                                    // stored value, so nothing is prepended.
                                    int pos = this.searchItem(items, key);
                                    if (pos != -1) {
                                            Item foundItem = items.get(pos);
                                            Item.Operation op = foundItem.getOperation();
                                            switch (op) {
                                            case Set:
                                                    continue;
                                            default :
                                                break;
                                            }
                                    }
                                    if (isMultiAttribute(key, account)) {
                                            String value = "";
                                            value = convertValue(valueO);
                                            String oldvalue = "";
                                            oldvalue = getOldAccountAttributeValue(
                                                            nativeIdentifier, key, account);
                                            // With no stored value, the item keeps just the
                                            // requested values.
                                            if (oldvalue != null) {
                                                    item.setValue(oldvalue + " " + value);
                                            }
                                    }

                            }
                    }
            } catch (NoSuchElementException e) {
    // This exception is logged and swallowed, so finalItems stays as far as it was built. Any
    // other exception is rethrown.
    log.debug(()->"iterated multi value attribute completely");

            }
            catch (Exception e) {
                log.error(()->"createFinalItems failed. ",e);
                throw new ConnectorException("createFinalItems failed. " + e.getMessage());
            }

    }

    /**
     * Flattens a value to a space-separated string. Only ArrayList values are flattened element by
     * element. Other objects use toString() trimmed, and null gives "".
     */
    public String convertValue(final Object valueO) {

            String value = "";
            if (valueO != null && valueO instanceof ArrayList) {
                    ArrayList vO = (ArrayList) valueO;
                    // For example, [QPGMR, QSECOFR] becomes "[QPGMR, QSECOFR]" and then "QPGMR
                    // QSECOFR". A ", " inside an element also becomes a space.
                    value = Arrays.toString(vO.toArray());
                    value = value.replaceAll("\\[|\\]", "");
                    value = value.replaceAll(", ", " ");
            } else if (valueO != null) {
                    value = valueO.toString().trim();
            }

            return value;
    }

    /**
     * This method removes selected items from an user group value
     *
     * @param nativeIdentifier
     *            Name of the user to be processed
     * @param items
     *            List of Item to be processed
     * @param create
     *            True if action is create, false if action is update
     * @param account
     *            A Boolean denoting whether the account or the group schema is
     *            used to determine multi-values.
     * @throws ConnectorException
     *             when an error occurs
     */
    public void removeFromItems(final String nativeIdentifier,
                    final List<Item> items, final Boolean create, final Boolean account) {

            int index = -1;
            String value = "";
            String oldvalue = "";
            String retVal = "";

            try {

                    // Only Remove items are acted on here. It relies on finalItems already built
                    // by createFinalItems for the same request.
                    for (Item item : items) {

                            String key = item.getName();

                            if (key.equals("AUTL")) {
                                    continue;
                            }

                            Object valueO = item.getValue();

                            Item.Operation op = item.getOperation();

                            switch (op) {

                            case Remove:

                                    if (isMultiAttribute(key, account)) {
                                            value = "";
                                            // Reset for each Remove item so that results from an
                                            // earlier attribute do not leak into this one.
                                            retVal = "";
                                            value = this.convertValue(valueO);
                                            // If the attribute is already in the result (from Set
                                            // or Add), the removal applies to that pending value
                                            // rather than the stored one.
                                            index = searchItem(this.finalItems, key);
                                            if (index != -1) {

                                                Item foundItem = this.finalItems.get(index);
                                                StringTokenizer st = new StringTokenizer(
                                                                convertValue(foundItem.getValue()), " ");
                                                String val;
                                                Boolean first = true;

                                                try {
                                                   // StringTokenizer.nextToken never returns null. It
                                                   // throws NoSuchElementException when the tokens run
                                                   // out, so the catch below is the normal exit that
                                                   // stores the result. An empty value throws at once
                                                   // and yields "".
                                                   val = st.nextToken();
                                                   while(val != null) {

                                                      // This is a substring test against the whole removal
                                                      // string. A token is dropped if it appears anywhere
                                                      // in it. For example, removing "QSECOFR" from "QPGMR
                                                      // QSECOFR" leaves "QPGMR".
                                                      if(!value.contains(val)) {
                                                        if (!first) {
                                                                retVal += " ";
                                                        }
                                                        retVal += val.trim();
                                                        first = false;
                                                      }
                                                      val = st.nextToken();
                                                   }
                                                } catch (NoSuchElementException e) {
                                                        String effFinalRetVal = retVal;
                                                        log.debug(() -> "Final value:" + effFinalRetVal);
                                                        foundItem.setValue(retVal );
                                                        continue;
                                                }
                                                foundItem.setValue(retVal);
                                            }
                                            else {
                                                // On create, nothing is stored yet, so the removal
                                                // works on an empty value and the item's value
                                                // becomes "".
                                                if (create) {
                                                        oldvalue = "";
                                                } else {
                                                        oldvalue = getOldAccountAttributeValue(
                                                                        nativeIdentifier, key, account);
                                                }
                                                // Removing exactly the stored value sends an empty
                                                // value, which clears the attribute.
                                                if(oldvalue.equals(value)) {
                                                    item.setValue("");
                                                    finalItems.add(item);
                                                    continue;
                                                }
                                                StringTokenizer st = new StringTokenizer(
                                                                oldvalue, " ");
                                                String val;
                                                Boolean first = true;

                                                try {
                                                   val = st.nextToken();
                                                   while(val != null) {

                                                      if(!value.contains(val)) {
                                                        if (!first) {
                                                                retVal += " ";
                                                        }
                                                        retVal += val.trim();
                                                        first = false;
                                                      }
                                                      val = st.nextToken();
                                                   }
                                                } catch (NoSuchElementException e) {
                                                        String effFinalRetVal = retVal;
                                                        log.debug(() -> "Final value:" + effFinalRetVal);
                                                        item.setValue(retVal );
                                                        finalItems.add(item);
                                                        continue;
                                                }

                                                item.setValue(retVal);
                                                finalItems.add(item);
                                                continue;
                                            }

                                    }
                                    else {


                                        /** remove the group profile from the user by sending an empty value
                                         **/
                                        if(key.equals("GRPPRF") ) {
                                            item.setValue("");
                                            finalItems.add(item);
                                            continue;
                                        }

                                        // Other single-valued Remove items are passed on
                                        // unchanged.
                                        finalItems.add(item);
                                    }
                                    continue;
                            }

                    }

            } catch (Exception e) {
                    log.error(() -> "removeFromItems() failed. ", e);
                    throw new ConnectorException("removeFromItems() failed. " + e.getMessage() );
            }
    }
    /**
     * This method checks items list for attribute name and performs a conversion
     * either create or update
     *
     * @param userName
     *            Name of the IBM user
     * @param items
     *            Item which is added to the list
     * @param apiCreate
     *            if an account is new or not
     * @param account
     *            A Boolean denoting whether the account or the group schema
     * @throws ConnectorException
     *             when an error occurs
     */
    public void checkForListAttribute(final String userName, final List<Item> items,
                    final Boolean apiCreate, final Boolean account) throws ConnectorException {
            try {
                    // With null items, nothing is built, and finalItems keeps whatever the
                    // previous call left.
                    if (items != null) {
                            // Order matters. The merge step rebuilds finalItems and adds Set and
                            // Add items. The removal step then filters that list and appends the
                            // Remove items.
                            createFinalItems(userName, items, apiCreate, account);
                            removeFromItems(userName, items, apiCreate, account);

                    }
            } catch (Exception e) {
                    log.error(() -> "checkForListAttribute failed. ", e);
                    throw new ConnectorException("checkForListAttribute failed. " + e.getMessage());
            }

    }
}
