package eldevan.connector;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.Result;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.utility.WorkDayExceptionHandler;
import eldevan.tools.Message;

/**
 * Workday connector logic for removing a worker's email and phone records. Failures are recorded
 * on the provisioning items rather than thrown to the caller.
 */
public class WorkDay extends AbstractConnector {
    private static final ConnectorLogger LOGGER = new ConnectorLogger(WorkDay.class);

    private void deleteWorkerEmail(String identity,
                                   List<Item> items,
                                   String workerType,
                                   Map<String, Object> existingAccount,
                                   Date effectiveDateForUpdate,
                                   boolean autoComplete) {

        try {
            // Deletion is rejected for API version "v24.1", matched case-insensitively. The
            // exception is caught below, so every item in the request gets the failure.
            if (WorkDayCommonHelperUtility.getWorkdayAPIVersion(config)
                                          .equalsIgnoreCase("v24.1")) {
                throw new ConnectorException(
                        new Message("err_workday_delete_not_supported", new Object[0]).toString(), null, null);
            }

            if (config.getBoolean("deleteAllEmailRecord")) {

                LOGGER.debug(() -> "Deleting all email records");
                deleteAllEmailRecord(identity, items, workerType, existingAccount, effectiveDateForUpdate, autoComplete);
            } else {

                // Additional emails are deleted before the primary email.
                deleteAdditionalEmail(identity, items, workerType, existingAccount, effectiveDateForUpdate, autoComplete);
                deletePrimaryEmail(identity, items, workerType, existingAccount, effectiveDateForUpdate, autoComplete);
            }
        } catch (Exception exception) {
            // Any exception, including the version rejection above, ends up as the result of all
            // items, not just the one being processed.
            WorkDayExceptionHandler.checkingWorkdayNonThrowableException(exception);
            setItemResult(items, exception);
        }
    }

    /**
     * Deletes phone records. With "deleteAllPhoneRecord" set, item names only select Home and/or
     * Work and the type suffixes are ignored. Otherwise each item is routed by its own name and
     * suffix.
     */
    private void deleteWorkerPhone(String identity,
                                   List<Item> items,
                                   String workerType,
                                   Map<String, Object> existingAccount,
                                   Date effectiveDateForUpdate,
                                   boolean autoComplete) {

        try {
            if (WorkDayCommonHelperUtility.getWorkdayAPIVersion(config)
                                          .equalsIgnoreCase("v24.1")) {
                throw new ConnectorException(
                        new Message("err_workday_delete_not_supported", new Object[0]).toString(), null, null);
            }

            if (config.getBoolean("deleteAllPhoneRecord")) {

                deleteAllPhoneRecord(identity, items, workerType, existingAccount, effectiveDateForUpdate, autoComplete);
            } else {

                for (Item item : items) {

                    // The phone type, if any, follows the underscore in the item name
                    String key = "";
                    String itemName = item.getName();
                    // For example, "Work_Mobile" gives key "Mobile". "Work", or a name with more
                    // than one underscore, leaves key empty.
                    String[] words = itemName.split("\\_");
                    List<String> wordList = new ArrayList<>(Arrays.asList(words));
                    if (wordList.size() == 2) {

                        key = wordList.get(1);
                    }

                    // Home runs before Work, and both check the same item. A name containing both
                    // words is processed twice.
                    processHomePhoneItem(identity, item, workerType, existingAccount, effectiveDateForUpdate, autoComplete,
                                         key);

                    processWorkPhoneItem(identity, item, workerType, existingAccount, effectiveDateForUpdate, autoComplete,
                                         key);
                }
            }
        } catch (Exception exception) {
            WorkDayExceptionHandler.checkingWorkdayNonThrowableException(exception);
            setItemResult(items, exception);
        }
    }

    /**
     * Acts only on item names containing "work", case-insensitively. An empty key is contained in
     * every string, so it selects the primary phone whenever a primary type is present.
     */
    private void processWorkPhoneItem(final String identity,
                                      Item item,
                                      final String workerType,
                                      final Map<String, Object> existingAccount,
                                      final Date effectiveDateForUpdate,
                                      final boolean autoComplete,
                                      String key) {

        if (item.getName().toLowerCase().contains("Work".toLowerCase())) {

            String primaryPhoneWorkType = ((List<String>) existingAccount.get("PRIMARY_PHONE_WORK_WID"))
                    .get(0);

            if (key == null) {

                key = "";
            }

            // A key matching the primary work type deletes the primary phone. Any other key is
            // looked up among the additional work phones.
            if (primaryPhoneWorkType != null && primaryPhoneWorkType.toLowerCase().contains(key.toLowerCase())) {

                List<String> referenceIdList = (List<String>) existingAccount.get(
                        "PRIMARY_PHONE_WORK_WID");
                deletePrimaryPhoneData(identity, item, workerType, existingAccount, effectiveDateForUpdate, autoComplete,
                                       referenceIdList, "Work");
            } else {

                List<String> referenceIdList = (List<String>) existingAccount.get(
                        "ADDITIONAL_PHONE_WORK_WID");
                deleteAdditionslPhoneData(identity, item, workerType, existingAccount, effectiveDateForUpdate, autoComplete,
                                          key, referenceIdList, "Work");
            }
        }
    }

    /**
     * The Home counterpart of processWorkPhoneItem, keyed on "home" and the
     * PRIMARY/ADDITIONAL_PHONE_HOME_WID lists.
     */
    private void processHomePhoneItem(final String identity,
                                      Item item,
                                      final String workerType,
                                      final Map<String, Object> existingAccount,
                                      final Date effectiveDateForUpdate,
                                      final boolean autoComplete,
                                      String key) {

        if (item.getName().toLowerCase().contains("Home".toLowerCase())) {

            String primaryPhoneHomeType = ((List<String>) existingAccount.get("PRIMARY_PHONE_HOME_WID"))
                    .get(0);

            if (key == null) {

                key = "";
            }

            if (primaryPhoneHomeType != null && primaryPhoneHomeType.toLowerCase().contains(key.toLowerCase())) {

                List<String> referenceIdList = (List<String>) existingAccount.get(
                        "PRIMARY_PHONE_HOME_WID");
                deletePrimaryPhoneData(identity, item, workerType, existingAccount, effectiveDateForUpdate, autoComplete,
                                       referenceIdList, "Home");
            } else {

                List<String> referenceIdList = (List<String>) existingAccount.get(
                        "ADDITIONAL_PHONE_HOME_WID");
                deleteAdditionslPhoneData(identity, item, workerType, existingAccount, effectiveDateForUpdate, autoComplete,
                                          key, referenceIdList, "Home");
            }
        }
    }

    /**
     * A failure is stored on this item only and not rethrown, so the loop in deleteWorkerPhone
     * continues with the next item.
     */
    private void deletePrimaryPhoneData(final String identity,
                                        Item item,
                                        final String workerType,
                                        final Map<String, Object> existingAccount,
                                        final Date effectiveDateForUpdate,
                                        final boolean autoComplete,
                                        List<String> referenceIdList,
                                        final String phoneType) {


        referenceIdList = WorkDayCommonHelperUtility.trimPhoneTypeFromReferenceId(referenceIdList);

        try {
            if (phoneType.equalsIgnoreCase("Work")) {

                deleteWorkPhone(identity, workerType, referenceIdList, existingAccount, effectiveDateForUpdate, autoComplete);
            }

            if (phoneType.equalsIgnoreCase("Home")) {

                deleteHomePhone(identity, workerType, referenceIdList, existingAccount, effectiveDateForUpdate, autoComplete);
            }
        } catch (Exception exception) {

            // The same message is logged for Home deletions too.
            LOGGER.error(() -> "Error while deleting primary work phone data");
            Result itemResult = new Result(Result.Status.Failed);
            WorkDayExceptionHandler.exceptionBucketing(exception, itemResult);
            item.setResult(itemResult);
        }

        referenceIdList.clear();
    }

    /**
     * Deletes the single additional phone whose reference id contains the key, case-insensitively.
     * With an empty key every entry matches, so two or more additional phones of the type trigger
     * the error.
     */
    private void deleteAdditionslPhoneData(final String identity,
                                           Item item,
                                           final String workerType,
                                           final Map<String, Object> existingAccount,
                                           final Date effectiveDateForUpdate,
                                           final boolean autoComplete,
                                           final String key,
                                           List<String> referenceIdList,
                                           final String phoneType) {

        // The duplicate check runs outside the try below. Its exception reaches deleteWorkerPhone,
        // which fails every item and stops processing the remaining items.
        int counter = 0;
        List<String> refIdList = new ArrayList<>();

        // Only one additional phone of the requested type may match
        for (String refId : referenceIdList) {

            if (refId.toLowerCase().contains(key.toLowerCase())) {

                counter++;

                if (counter > 1) {

                    throw new ConnectorException(new Message("err_workday_multiple_phone_type_in_additional_error",
                                                             new Object[]{key}).toString(), null, null);
                }
                refIdList.add(refId);
            }
        }

        // If nothing matched, an empty list is passed on to the delete call.
        refIdList = WorkDayCommonHelperUtility.trimPhoneTypeFromReferenceId(refIdList);

        try {
            if (phoneType.equalsIgnoreCase("Work")) {

                deleteWorkPhone(identity, workerType, refIdList, existingAccount, effectiveDateForUpdate, autoComplete);
            }

            if (phoneType.equalsIgnoreCase("Home")) {

                deleteHomePhone(identity, workerType, refIdList, existingAccount, effectiveDateForUpdate, autoComplete);
            }
        } catch (Exception exception) {

            LOGGER.error(() -> "Error while deleting additional phone data");
            Result itemResult = new Result(Result.Status.Failed);
            WorkDayExceptionHandler.exceptionBucketing(exception, itemResult);
            item.setResult(itemResult);
        }

        // This empties the list passed in, which is the one stored in existingAccount. Later items
        // of the same type in this request therefore see no additional phones.
        referenceIdList.clear();
    }

    /**
     * Deletes every Home and/or Work phone. A type is included when any item name contains "home"
     * or "work". Additional records go first, then the primary, and exceptions propagate to
     * deleteWorkerPhone.
     */
    private void deleteAllPhoneRecord(String identity,
                                      List<Item> items,
                                      String workerType,
                                      Map<String, Object> existingAccount,
                                      Date effectiveDateForUpdate,
                                      boolean autoComplete) throws Exception {

        List<String> referenceIdList;
        if (items.stream()
                 .anyMatch(item -> item.getName().toLowerCase().contains("Home".toLowerCase()))) {

            referenceIdList = WorkDayCommonHelperUtility.trimPhoneTypeFromReferenceId((List<String>) existingAccount.get(
                    "ADDITIONAL_PHONE_HOME_WID"));
            // The additional delete is skipped when no reference ids remain after trimming. The
            // primary delete is guarded only by a non-null map entry.
            if (!Util.isEmpty(referenceIdList)) {

                deleteHomePhone(identity, workerType, referenceIdList, existingAccount, effectiveDateForUpdate, autoComplete);
                referenceIdList.clear();
            }

            if (existingAccount.get("PRIMARY_PHONE_HOME_WID") != null) {

                referenceIdList = WorkDayCommonHelperUtility.trimPhoneTypeFromReferenceId((List<String>) existingAccount.get(
                        "PRIMARY_PHONE_HOME_WID"));

                deleteHomePhone(identity, workerType, referenceIdList, existingAccount, effectiveDateForUpdate, autoComplete);
                referenceIdList.clear();
            }
        }

        if (items.stream()
                 .anyMatch(item -> item.getName().toLowerCase().contains("Work".toLowerCase()))) {

            referenceIdList = WorkDayCommonHelperUtility.trimPhoneTypeFromReferenceId((List<String>) existingAccount.get(
                    "ADDITIONAL_PHONE_WORK_WID"));
            if (!Util.isEmpty(referenceIdList)) {

                deleteWorkPhone(identity, workerType, referenceIdList, existingAccount, effectiveDateForUpdate, autoComplete);
                referenceIdList.clear();
            }

            if (existingAccount.get("PRIMARY_PHONE_WORK_WID") != null) {

                referenceIdList = WorkDayCommonHelperUtility.trimPhoneTypeFromReferenceId((List<String>) existingAccount.get(
                        "PRIMARY_PHONE_WORK_WID"));
                deleteWorkPhone(identity, workerType, referenceIdList, existingAccount, effectiveDateForUpdate, autoComplete);
                referenceIdList.clear();
            }
        }
    }
}
