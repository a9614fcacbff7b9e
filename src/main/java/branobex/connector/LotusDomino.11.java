package branobex.connector;

import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Vector;
import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.Item;
import lotus.domino.Name;
import lotus.domino.NotesException;
import lotus.domino.Session;

import branobex.object.AttributeDefinition;
import branobex.object.Schema;

@SuppressWarnings("rawtypes")
public class LotusDomino
    extends AbstractIQserviceConnector
{

    private Session session;

    private Database database;

    boolean stop;

    boolean first;

    private String userFullName;

    private Vector<String> vectorFullName;

    private int pageSize;

    List<Integer> noteIDs;

    private static ConnectorLogger log;

    private Map<String, Map<String, Object>> accounts;
    private Map<String, Map<String, Object>> groups;

    /**
     * Reads up to pageSize entries from noteIDs and removes each processed ID, so repeated calls
     * page through the list. It sets stop once the list is empty and clears first. Any objectType
     * other than account or group returns null.
     */
    private Map<String, Map<String, Object>> getDeltaData( String objectType )
        throws ConnectorException
    {
        log.debug( () -> "Inside getDeltaData" );
     
        String noteIDString = "";
        Schema appSchema = getSchema( objectType );
        Item item = null;
        Document doc = null;
        AttributeDefinition attr = null;
        Vector formVector = null; 
        Vector items = null; 
        List<String> accObjectClasses = new ArrayList<>();

        Map<String, Map<String, Object>> result = null;

        try {

            if ( objectType.equalsIgnoreCase( "account" ) ) {

                Map<String, Object> account = null;

                int k = 0;

                Vector formAccount = new Vector();
                formAccount.add( "Person" );

                account = new HashMap<>();

                ListIterator iterate = noteIDs.listIterator();
                int noteID = 0;

                while ( iterate.hasNext() ) {

                    // The limit counts every entry already held in this.accounts, not only those
                    // added during this call.
                    if ( this.accounts.size() >= pageSize ) {
                        break;
                    }

                    log.debug(() -> "Inside while loop");

                    noteID = ( Integer ) iterate.next();

                    final int displayNoteId = noteID;
                    log.debug( () -> "noteID - " + displayNoteId );

                    // Documents are looked up by the hexadecimal form of the note ID, e.g. 2310
                    // becomes "906".
                    noteIDString = Integer.toHexString( noteID );
                    final String displaynoteIDString = noteIDString;
                    log.debug( () -> "noteIDString - " + displaynoteIDString );

                    try {
                        doc = this.database.getDocumentByID( noteIDString );
                    }
                    catch ( final NotesException e ) {
                        // the session was dropped: reinitialize the connector and retry getDocumentByID
                        if ( e.text.contains( "Session closed due to communications failure" ) ) {
                            // The retry after init happens only once. If the second lookup throws,
                            // that exception goes to the outer NotesException handler.
                            this.init();
                            doc = this.database.getDocumentByID( noteIDString );
                        }
                        else {
                            throw e;
                        }
                    }

                    account = new HashMap<>();

                    if ( doc != null ) {
                        log.debug(() -> "Inside doc != null");

                        formVector = doc.getItemValue( "Form" ); 

                        // Only a Form item that is exactly the single value "Person" matches.
                        // Vector.equals compares size, order and case. Other documents are still
                        // removed from noteIDs below but never added to the page.
                        if ( formVector.equals( formAccount ) ) {
                            log.debug( () -> "Inside formAccount" );

                            items = doc.getItems();

                            for ( int j = 0; j < items.size(); j++ ) {
                                item = ( Item ) items.get( j );

                                try {

                                    if ( item.getName().equalsIgnoreCase( "FullName" ) ) {
                                        Name name = session.createName( item.getValueString() );
                                        this.userFullName = null;
                                        this.userFullName = name.getAbbreviated();
                                        account.put( item.getName(), this.userFullName );
                                        account = this.populateUserName( appSchema, item, account );
                                        this.vectorFullName = new Vector();
                                        this.vectorFullName = doc.getItemValue( "FullName" );
                                        final String displayuserFullName = this.userFullName;
                                        log.debug(() ->"userFullName - " + displayuserFullName);

                                        for ( k = 0; k < vectorFullName.size(); k++ ) {

                                            // The account is marked disabled if any one of the
                                            // FullName values is reported as disabled. The first
                                            // hit ends the scan.
                                            if ( this.checkIfDisabled( vectorFullName.get( k ) ) > 0 ) 
                                            {
                                                account.put( "IIQDisabled", true );
                                                log.debug(() -> "User is disabled");
                                                break;
                                            }
                                        }

                                    }
                                    else {

                                        if ( !item.getName().equalsIgnoreCase( "CheckPassword" ) ) {
                                            account = this.populateAttributeDetails( appSchema, item, account );
                                        }
                                        else {
                                            // CheckPassword goes through validateCheckPassword
                                            // first, and then gets the same attribute handling as
                                            // every other item.
                                            account = this.validateCheckPassword( appSchema, item, account );
                                            account = this.populateAttributeDetails( appSchema, item, account );
                                        }
                                        
                                    }

                                }
                                catch ( final NotesException ne ) {
                                    final String itemName = item.getName();
                                    // A failure on one item drops only that attribute. The rest of
                                    // the document is still read.
                                    log.error(() -> "Exception occurred while fetching the details of the attribute " + itemName
                                                    + ". Skipping this attribute. " + ne.getMessage());
                                }

                            }

                            AttributeDefinition grpAttr = appSchema.getAttributeDefinition( "Groups" );

                            if ( grpAttr != null ) {

                                // vectorFullName is taken from the FullName item and supplies the
                                // member names used for group lookup. Groups are filled only when
                                // the schema defines a Groups attribute.
                                if ( !this.vectorFullName.isEmpty() ) {
                                    account = this.populateAccountGroups( account, vectorFullName, false );
                                }

                            }

                            if ( account.size() > 0 ) {
                                account.put( "NOTEID", doc.getNoteID() );
                                this.accounts.put( doc.getNoteID(), account );
                            }
                            else {
                                // An account that yields no attributes aborts the whole page. This
                                // is rethrown below as ObjectNotFoundException, and the note ID
                                // stays in noteIDs.
                                throw new ObjectNotFoundException();
                            }
                        }

                    }
                    else {
                        // the document no longer exists: report it as deleted
                        log.debug(() -> "Inside doc == null");
                        // Deleted entries are keyed by the hexadecimal note ID, the same string
                        // used for the lookup.
                        account.put( "NOTEID", noteIDString );
                        account.put( "isDeleted", true );
                        this.accounts.put( noteIDString, account );
                    }

                    // Removal happens only after the document is handled. An exception thrown
                    // earlier leaves this ID in noteIDs for the next call.
                    iterate.remove();

                }

                // If the loop stopped on the page limit, IDs remain and stop stays false. Only an
                // exhausted list ends the run.
                if ( ( !iterate.hasNext() ) ) {
                    log.debug( () -> "Before stop = true" );
                    this.stop = true;
                }
                this.first = false;

                result = this.accounts;

            }
            else if ( objectType.equalsIgnoreCase( "group" ) ) {

                // Unlike accounts, groups are cleared per call, so each page holds only this
                // call's groups.
                this.groups.clear();

                Vector formGroup = new Vector();

                formGroup.add( "Group" );

                Map<String, Object> group = new HashMap<>();

                item = null;
                String listName = "";
                ListIterator iterate = noteIDs.listIterator();
                int noteID = 0;

                while ( iterate.hasNext() ) {

                    if ( groups.size() >= pageSize ) {
                        break;
                    }

                    log.debug(() -> "Inside while loop");

                    noteID = ( Integer ) iterate.next();

                    final int displayNoteId = noteID;
                    log.debug( () -> "noteID - " + displayNoteId );

                    noteIDString = Integer.toHexString( noteID );

                    final String displayNoteIDString = noteIDString;
                    log.debug( () -> "noteIDString - " + displayNoteIDString );

                    // The group lookup has no reconnect-and-retry. A communications failure here
                    // ends the call as a ConnectorException.
                    doc = this.database.getDocumentByID( noteIDString );

                    log.debug(() -> "After getDocumentByID");

                    group = new HashMap<>();

                    if ( doc != null ) {

                        log.debug(() -> "After doc != null");

                        formVector = doc.getItemValue( "Form" ); 

                        if ( formVector.equals( formGroup ) ) {

                            items = doc.getItems();

                            group.put( "NOTEID", doc.getNoteID() );

                            for ( int j = 0; j < items.size(); j++ ) {

                                item = ( Item ) items.get( j );

                                if ( item.getName().equalsIgnoreCase( "ListName" ) ) {
                                    listName = item.getValueString();

                                    final String displayListName = listName;
                                    log.debug( () -> "listName - " + displayListName );

                                    group.put( item.getName(), listName );
                                }
                                else if ( item.getName().equalsIgnoreCase( "GroupType" ) ) {

                                    // Only GroupType codes 0 to 4 get a label. Any other value
                                    // leaves GroupType out of the group.
                                    if ( item.getValueString().equalsIgnoreCase( "0" ) ) {
                                        group.put( item.getName(), "Multi-purpose" );
                                    }

                                    if ( item.getValueString().equalsIgnoreCase( "1" ) ) {
                                        group.put( item.getName(), "Mail only" );
                                    }

                                    if ( item.getValueString().equalsIgnoreCase( "2" ) ) {
                                        group.put( item.getName(), "Access Control List only" );
                                    }

                                    if ( item.getValueString().equalsIgnoreCase( "3" ) ) {
                                        group.put( item.getName(), "Deny List only" );
                                    }

                                    if ( item.getValueString().equalsIgnoreCase( "4" ) ) {
                                        group.put( item.getName(), "Servers only" );
                                    }

                                }
                                else if ( item.getName().equalsIgnoreCase( "GroupName" ) ) {
                                    group.put( item.getName(), item.getValueString() );

                                }
                                else {
                                    attr = appSchema.getAttributeDefinition( item.getName() );

                                    // Attributes the schema marks as multi-valued keep the full
                                    // value list. All others are flattened to a single string.
                                    if ( attr != null && attr.isMulti() ) {
                                        group.put( item.getName(), item.getValues() );
                                    }
                                    else {
                                        group.put( item.getName(), item.getValueString() );
                                    }
                                }
                            }

                            // Groups are keyed by ListName, whereas accounts are keyed by note ID.
                            this.groups.put( listName, group );
                        }
                    }
                    else {
                        // the document no longer exists: report it as deleted
                        log.debug(() -> "Inside doc == null");
                        group.put( "NOTEID", noteIDString );
                        group.put( "isDeleted", true );
                        this.groups.put( noteIDString, group );
                    }

                    iterate.remove();
                }

                if ( ( !iterate.hasNext() ) ) {
                    log.debug(() -> "Before stop == true");
                    this.stop = true;
                }

                this.first = false;
                result = this.groups;

            }

        }
        catch ( final NotesException e ) {
            log.error( () -> "Notes Exception occurred while getting data for delta " + e.text);
            // Notes error 4323 is only logged as a possible forgot-password case. It is still
            // thrown as a ConnectorException.
            if ( e.id == 4323 ) {
                log.debug( () -> "Can be a forgot Password operation" + e );
            }
            throw new ConnectorException( e.text );
        }
        catch ( final ObjectNotFoundException e ) {
            final String message = e.getMessage();
            log.error( () -> "Notes Exception occurred for object not found while getting data for delta" + message);
            // Caught separately so the generic Exception handler does not turn it into a
            // ConnectorException.
            throw new ObjectNotFoundException( e );
        }
        catch ( final Exception e ) {
            log.error( () -> "Exception occurred while getting data for delta " + e);
            throw new ConnectorException( e );
        }

        return result;

    }

}
