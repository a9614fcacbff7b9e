package eldevan.connector;

import com.bmc.arsys.api.ARException;
import com.bmc.arsys.api.ARServerUser;
import com.bmc.arsys.api.Entry;
import com.bmc.arsys.api.OutputInteger;
import com.bmc.arsys.api.QualifierInfo;
import com.bmc.arsys.api.Value;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;

public class RemedyITSMConnector extends AbstractConnector {

    private ARServerUser _arServer;
    private int _pageSize;
    private String _appType;
    private String _form;
    private QualifierInfo _qualInfo;
    private List<Entry> _listPriFormEntries;
    private OutputInteger _nMatches;
    private String _strQualification;
    private int[] _ids;
    private int _cnt;

    private static ConnectorLogger log;

    private Map<String, Map<String, Object>> _accounts;

    /**
     * Fetches one page of entries from _form per call and adds each to _accounts under its native
     * ID. A later entry with the same ID replaces the earlier one, and null entries are skipped.
     */
    private void getAccountsMap() throws ARException {
        // Use standard approach to returning a list of accounts of loading
        // each account and storing them in a HashMap with the key being
        // the account ID
        Map<String, Object> accountMap = new HashMap<String, Object>();
        String nativeID = ""; // native ID of the account (Remedy)

        generateQualifier();

        _qualInfo = _arServer.parseQualification(_form, _strQualification);

//      for getting only 'pageSize' number of records at a time
        _listPriFormEntries = _arServer.getListEntryObjects(_form, _qualInfo, _cnt, _pageSize, null, _ids, true, _nMatches);

        log.debug(() -> "_cnt - "+_cnt );
        
        // _cnt is the start index for the next call, so repeated calls walk the form page by page.
        // For example, with a page size of 100, the first call reads from 0 and leaves _cnt at
        // 100. It advances even when the page is empty.
        _cnt = _cnt + _pageSize;
        log.debug(() -> "_cnt - "+_cnt );

        // Note: If the _form is set, but no rows exist, we get back an
        // match of zero. However if form is invalid, we throw an exception.
        int listPriFormEntriesLen = _listPriFormEntries.size();
        if (listPriFormEntriesLen > 0) { // to find out if HelpDesk entry exists
            log.debug(() -> "Inside if(listPriFormEntriesLen > 0)");
            for (Entry priFormEntry:_listPriFormEntries) {

                if (priFormEntry != null) {
                    // Get the Map with the field id as the key
                    accountMap = new HashMap<String, Object>();

                    // Store this object in the HashMap
                    nativeID = getAccount(accountMap, priFormEntry);
                    // Lambdas can only capture effectively final locals, and nativeID is
                    // reassigned.
                    String key = nativeID; // save argument as a constant for closure below
                    log.debug(() -> "nativeID - "+key);

                    _accounts.put(nativeID, accountMap);

                }
            }

        }
    }

    /**
     * Stores every field of the entry as a string under its field ID, after mapping known codes to
     * labels. Returns the field 1 value, or "" if field 1 is absent. For Remedy app types and "BMC
     * ITSM - Direct" it also queries the server.
     */
    private String getAccount (Map<String, Object> account, Entry entry) throws ARException {
        String nativeID = "";
        int key;
        String strQualification = "";
        String value = "";
        String[] tokens = null;
        List<Entry> listGroupFormEntries = null;
        List<Object> groupList = null;

        Map<Integer, Value> entryMap = entry;
        for (Map.Entry<Integer, Value>mapEntry : entryMap.entrySet()) {
            key = (Integer) mapEntry.getKey();
            value = (mapEntry.getValue()).toString();

            // Field 124: "0" becomes "Yes", a missing value "No"
            if (Integer.toString(key).equalsIgnoreCase("124")) {
                // Non-zero values of field 124 are kept unchanged.
                if (value != null) {
                    if (value.equalsIgnoreCase("0")) {
                        value = "Yes";
                    }
                } else {
                    value = "No";
                }
            }

            // In these code mappings, a code that is not listed passes through unchanged. Fields
            // 1000000027, 1000000025 and 1000000026 instead map every code other than "0" to the
            // second label.
            if (key == 109) {
                if (value != null) {
                    if (value.equalsIgnoreCase("0")) {
                        value = "Read";
                    } else if (value.equalsIgnoreCase("1")) {
                        value = "Fixed";
                    } else if (value.equalsIgnoreCase("2")) {
                        value = "Floating";
                    }
                }
            }

            if (key == 1000000027) {
                if (value != null) {
                    if (value.equalsIgnoreCase("0")) {
                        value = "Sensitive";
                    } else {
                        value = "Standard";
                    }
                }
            }

            if (key == 110) {
                if (value != null) {
                    if (value.equalsIgnoreCase("0")) {
                        value = "None";
                    } else if (value.equalsIgnoreCase("1")) {
                        value = "Fixed";
                    } else if (value.equalsIgnoreCase("2")) {
                        value = "Floating";
                    }
                }
            }


            if (key == 1000000022) {
                if (value != null) {
                    if (value.equalsIgnoreCase("1000")) {
                        value = "Operating Company Menu";
                    } else if (value.equalsIgnoreCase("2000")) {
                        value = "Office-Based Employee";
                    } else if (value.equalsIgnoreCase("3000")) {
                        value = "Field-Based Employee";
                    } else if (value.equalsIgnoreCase("4000")) {
                        value = "Home-Based Employee";
                    } else if (value.equalsIgnoreCase("5000")) {
                        value = "Contractor";
                    } else if (value.equalsIgnoreCase("6000")) {
                        value = "Customer Menu";
                    } else if (value.equalsIgnoreCase("7000")) {
                        value = "Customer";
                    } else if (value.equalsIgnoreCase("8000")){
                        value = "Prospect";
                    } else if (value.equalsIgnoreCase("9000")) {
                        value = "Vendor Menu";
                    } else if (value.equalsIgnoreCase("10000")) {
                        value = "Vendor";
                    }
                }
            }

            if (key == 1000000025) {
                if (value != null) {
                    if (value.equalsIgnoreCase("0")) {
                        value = "Yes";
                    } else {
                        value = "No";
                    }
                }
            }

            if (key == 1000003975) {
                if (value != null) {
                    if (value.equalsIgnoreCase("0")) {
                        value = "Yes";
                    }
                } else {
                    value = "No";
                }
            }

            if (key == 1000000026) {
                if (value.equalsIgnoreCase("0")) {
                    value = "Yes";
                } else {
                    value = "No";
                }
            }

            if (key == 1) {
                nativeID = value;
            }

            // Fields 7 and 104 (for Remedy app types) are handled here instead of by the generic
            // put below. Field 104 for other app types is stored raw.
            if(key == 7) {
                // id is "" if field 1 has not been visited yet in this iteration order.
                String id = nativeID;
                // The disabled flag has opposite senses here. For "BMC ITSM - Direct", every
                // status except "1" disables the account. For other app types, only "1" disables
                // it, and field 7 itself is not stored.
                if (_appType.equalsIgnoreCase("BMC ITSM - Direct")) {
                    if (!value.equalsIgnoreCase("1")) {
                        log.debug(() -> id+" is disabled");
                        account.put("*disabled*", true);
                    }
                    // Status codes outside 0 to 5 leave field 7 unset for this app type.
                    if (value.equalsIgnoreCase("0")) {
                        log.debug(() -> id+" is proposed");
                        account.put(Integer.toString(7), "Proposed");
                    }
                    else if (value.equalsIgnoreCase("4")) {
                        log.debug(() -> id+" is archived");
                        account.put(Integer.toString(7), "Archive");
                    }
                    else if (value.equalsIgnoreCase("2")) {
                        log.debug(() -> id+" is offline");
                        account.put(Integer.toString(7), "Offine");
                    }
                    else if (value.equalsIgnoreCase("3")) {
                        log.debug(() -> id+" is obsolete");
                        account.put(Integer.toString(7), "Obsolete");
                    }
                    else if (value.equalsIgnoreCase("1")) {
                        log.debug(() -> id+" is enabled");
                        account.put(Integer.toString(7), "Enabled");
                    }
                    else if (value.equalsIgnoreCase("5")) {
                        log.debug(() -> id+" is deleted");
                        account.put(Integer.toString(7), "Delete");
                    }
                   }
                else {
                    if (value.equalsIgnoreCase("1")) {
                        log.debug(() -> id+" is disabled");
                        account.put("*disabled*", true);
                    }
                   }
                }
          

                else if ((key == 104) && isBMCRemedyApp(_appType)) {
                if (value != null) {
                    // Empty tokens between semicolons are skipped. Each remaining token is matched
                    // against field 106 of the Group form, and the field 1 values found become
                    // group names. At most 1000 matches are read per token.
                    tokens = value.split(";");
                    // Get the group names for the group ids and add them to the ways to access array
                    groupList = new ArrayList<Object>();
                    int[] ids = new int[]{1, 106};
                    String qualification;
                    QualifierInfo qualInfo;
                    OutputInteger nMatches;
                    for (String token : tokens) {
                        if (!token.equalsIgnoreCase("")) {
                            qualification = "('106' = " + token + ")";
    
                            qualInfo = _arServer.parseQualification("Group", qualification);
                            nMatches = new OutputInteger();
                            listGroupFormEntries = _arServer.getListEntryObjects("Group", qualInfo, 0, 1000, null, ids,
                                    true, nMatches);
                            for (Entry groupEntry:listGroupFormEntries) {
    
                                Map groupEntryMap = groupEntry;
                                for (Object groupEntryObj : groupEntryMap.entrySet()) {
                                    Map.Entry groupEntryMapEntry = (Map.Entry) groupEntryObj;
                                    // Reusing key here does not affect later checks, because
                                    // nothing after this branch reads it in the current iteration.
                                    key = (Integer) groupEntryMapEntry.getKey();
                                    if (key == 1) {
                                        groupList.add(((Value) groupEntryMapEntry.getValue()).toString());
                                    }
                                }
                            }
                        }
    
                    }
                    // Stored even when no groups matched, giving an empty list.
                    account.put(Integer.toString(104), groupList);
                }
             }

             else {
                    account.put(((Integer)mapEntry.getKey()).toString(), value);
                }
            }

            // Runs after the field loop so nativeID holds its final value for the qualification.
            if (_appType.equalsIgnoreCase("BMC ITSM - Direct")) {
                // Read the support group association form to assign Support groups with corresponding permissions.
                // Populate the Support Group as an ArrayList with key as 'Groups' within map 'account' as attribute 'Group'
                // of the form 'ctm:Support Group Association' with 
                // corresponding field-id as '1000000079'.

                strQualification = "('" + "1000000080" + "' = " + "\"" + nativeID + "\" )";
                QualifierInfo qualInfo = _arServer.parseQualification("CTM:Support Group Association", strQualification);
                OutputInteger nMatches = new OutputInteger();

                //  To get the 'Group Name' for the 'Support Group Association' which are associated with the current user.
                int[] ids = new int[]{1000000079};
                int cnt = 0;
                int pageSize = 1000;
                List<Entry> listAssociationFormEntries = null;
                List<String> groups = new ArrayList<>();
                int listAssociationFormEntriesLen = 0;
                
                // Keeps reading while a full page comes back. For example, 2500 associations are
                // read as 1000, 1000 and 500. Exactly 1000 costs one extra call that returns
                // nothing.
                do {
                    log.debug(() -> "Before getListEntryObjects for ITSM connections");
                    listAssociationFormEntries = _arServer.getListEntryObjects("CTM:Support Group Association", qualInfo, cnt, pageSize, null, ids, true, nMatches);
                    cnt = cnt + pageSize;
                    listAssociationFormEntriesLen = listAssociationFormEntries.size();
                
                    if (listAssociationFormEntries.size() > 0) {
                        for (Entry priAssociationEntry: listAssociationFormEntries) {
                            for (Map.Entry<Integer, Value> entityMap:priAssociationEntry.entrySet()) {
                                if (entityMap.getKey() == 1000000079) {
                                    groups.add(entityMap.getValue().toString());
                                }
                            }
                        }
                    }
                } while (listAssociationFormEntriesLen >= pageSize);
                // For this app type "Groups" is always present, possibly as an empty list.
                account.put("Groups", groups);   // adding the Arraylist 'groups' containing support groups into map 'account' with key as "Groups".
            }
            return nativeID;
    }

}
