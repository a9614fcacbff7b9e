package eldevan.connector;
import connector.common.logging.ConnectorLogger;
import java.util.List;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.ObjectNotFoundException;
import eldevan.Result;

public class IBMiConnector extends AbstractConnector {

    private static ConnectorLogger log;

    private List<Item> finalItems;

    @Override
    public Result create(String nativeIdentifier, final List<Item> items) throws  ConnectorException {
        Result result = new Result(Result.Status.Committed);

        String command;

        try {

            // The identifier is uppercased before any command is built, so the commands, the log
            // lines and the final read all use the uppercase form.
            final String finalNativeIdentifier = nativeIdentifier.toUpperCase();
            nativeIdentifier = finalNativeIdentifier;

           // Item names and values are uppercased here; the authorization list step later uses
           // this list, not the finalItems field.
           List<Item> items1 = convertItemsUppercase(items);

            if ("account".equals(this.objectType)) {
                log.debug(()->("Calling createAccount() for : " + finalNativeIdentifier));
                checkForListAttribute(nativeIdentifier, items1, true, true);
                command = getCommand("create");
                // The command is built from the finalItems field, not from items1;
                // checkForListAttribute runs first on every path that reads that field.
                command = buildCommand(nativeIdentifier, finalItems, command, true);

                // A null command means there is nothing to run for this request, so execution is
                // skipped rather than failing.
                if (command != null) {
                    executeCommand(command);
                }
                executeSpecialCommand(nativeIdentifier, items1);
                log.debug(() ->("Create Account successful"));

                try {
                    // Authorization lists are applied only after the profile itself exists, so
                    // that step can refer to it.
                    provisionAuthorizationList(nativeIdentifier, items1);
                } catch (ConnectorException ce) {
                    throw ce;
                }
            } else if ("group".equals(this.objectType)) {
                log.debug(()->("Calling createGroup() for : " + finalNativeIdentifier));
                checkForListAttribute(nativeIdentifier, items1, true, false);
                command = getCommand("create");
                command = buildCommand(nativeIdentifier, finalItems, command, true);
                if (command != null) {
                    executeCommand(command);
                }
                executeSpecialCommand(nativeIdentifier, items1);
                log.debug(()->("Create Group successful"));
                try {
                    provisionAuthorizationList(nativeIdentifier, items1);
                } catch (ConnectorException ce) {
                    throw ce;
                }
            }


        } catch (ConnectorException connEx) {
            // Connector exceptions pass through unchanged; only other exceptions are wrapped with
            // the identifier.
            throw connEx;
        } catch (Exception e) {
            if ("account".equals(this.objectType)) {
                // A lambda can only capture effectively final locals, and nativeIdentifier is
                // reassigned above, so it is copied first.
                String finalNativeIdentifier2= nativeIdentifier;
                log.error(() ->("Create failed for user: " + finalNativeIdentifier2 + ". "), e);
                throw new ConnectorException("Create failed for user: " + nativeIdentifier + ". " + e.getMessage());
            } else {
                String finalNativeIdentifier2= nativeIdentifier;
                log.error(() ->("Create failed for group: " + finalNativeIdentifier2 + ". "), e);
                throw new ConnectorException("Create failed for group: " + nativeIdentifier + ". " + e.getMessage());
            }
        }

        // The returned object is read back from the system after the commands run, not taken from
        // the request items.
        result.setObject(read(nativeIdentifier));
        return result;
    }
 
    @Override
    public Result update(String nativeIdentifier, final List<Item> items) throws ConnectorException, ObjectNotFoundException {

        Result result = new Result(Result.Status.Committed);
        List<Item> items1;
        String command;

        try {

            final String nativeIdentifier1 = nativeIdentifier.toUpperCase();

            nativeIdentifier = nativeIdentifier1;

            items1 = convertItemsUppercase(items);

            if ("account".equals(this.objectType)) {
                log.debug(() ->("update account for : " + nativeIdentifier1));                
                checkForListAttribute(nativeIdentifier, items1, false, true);
                boolean update = false;

                // Each permission removal runs its own revoke command; any other item only marks
                // that one modify command is needed.
                for (Item item : finalItems) {
                    if ((Item.Operation.Remove == item.getOperation()) && isPermission(item)) {

                        command = getCommand("revoke.permission");
                        command = buildRevokeCommand(nativeIdentifier, item, command);

                        if (command != null) {
                            executeCommand(command);
                        }
                    } else {
                        update = true;
                    }
                }

                // When every item is a permission removal, the modify command and the special
                // commands are skipped.
                if(update){
                    command = getCommand("modify");
                    command = buildCommand(nativeIdentifier, finalItems, command);
                    if (command != null) {
                        executeCommand(command);
                    }

                    executeSpecialCommand(nativeIdentifier, finalItems);
                    log.debug(() ->("Modify successful"));
                }

                try {
                    // This runs even when no modify was issued, so authorization list changes are
                    // applied on every update.
                    provisionAuthorizationList(nativeIdentifier, items1);
                } catch (ConnectorException ce) {
                    throw ce;
                }
            } else if ("group".equals(this.objectType)) {
                log.debug(() ->("update group() for : " + nativeIdentifier1));
                checkForListAttribute(nativeIdentifier, items1, true, false);
                boolean update = false;

                for (Item item : this.finalItems) {
                    if ((Item.Operation.Remove == item.getOperation()) && isPermission(item)) {

                        command = getCommand("revoke.permission");
                        command = buildRevokeCommand(nativeIdentifier, item, command);

                        if (command != null) {
                            executeCommand(command);
                        }
                    } else {
                        update = true;
                    }
                }

                if(update){
                    command = getCommand("modify");
                    command = buildCommand(nativeIdentifier, this.finalItems, command);
                    if (command != null) {
                        executeCommand(command);
                    }

                    executeSpecialCommand(nativeIdentifier, this.finalItems);
                    log.debug(() ->("Update successful"));
                }

                try {
                    provisionAuthorizationList(nativeIdentifier, items1);
                } catch (ConnectorException ce) {
                    throw ce;
                }
            }

        } catch (ConnectorException connEx) {
            throw connEx;
        } catch (Exception e) {
            if ("account".equals(this.objectType)) {
                String finalnativeIdentifier3 = nativeIdentifier;
                log.error(() ->("Update failed for user: " + finalnativeIdentifier3 + ". "), e);
                throw new ConnectorException("Update failed for user: " + nativeIdentifier + ". " + e.getMessage());
            } else {
                String finalnativeIdentifier3 = nativeIdentifier;
                log.error(() ->("Update failed for group: " + finalnativeIdentifier3 + ". "), e);
                throw new ConnectorException("Update failed for group: " + nativeIdentifier + ". " + e.getMessage());
            }

        }

        return result;
    }

    /**
     * Provisioning for authorization list attribute
     * 
     * @param nativeIdentifier nativeIdentifier
     * @param items items
     */

    private void provisionAuthorizationList(String nativeIdentifier, List<Item> items) {
        for (Item item : items) {
            String autl = item.getName();
            Object autlValue = item.getValue();
            Item.Operation op = item.getOperation();
            // Only items named AUTL, in any case, with a non-null value are handled; all other
            // items are ignored here.
            if (null != autlValue && autl.equalsIgnoreCase("AUTL"))  {

                updateAuthorizationList(nativeIdentifier, autl, autlValue, op);

            } 
        }
    }
    
    /**
     *  This method updates the AUTL value
     *
     * @param nativeIdentifier nativeIdentifier
     * @param autl authorization list
     * @param autlValue value of authorizations
     * @param op operation
     */

    private void updateAuthorizationList(String nativeIdentifier, String autl, Object autlValue, Item.Operation op) {

        // The operation is passed on as its string form for the command builder.
        String operation = op.toString();

        // An empty string value adds no command; a list adds one command per entry, and values of
        // any other type are ignored.
        if (autlValue instanceof String && !isNullOrEmpty(autlValue.toString())) {
            buildAutlCommand(nativeIdentifier, autlValue.toString(), autl, operation);
        } else if (autlValue instanceof List) {
            List<String> autlAuthorities2 = (List<String>) autlValue;
            for(final String autlListValue: autlAuthorities2) {
                buildAutlCommand(nativeIdentifier, autlListValue, autl, operation);
            }
        }
       
    }

}
