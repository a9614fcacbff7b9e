package branobex.connector;

import connector.common.logging.ConnectorLogger;
import java.util.Vector;
import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.Item;
import lotus.domino.Name;
import lotus.domino.NotesException;
import lotus.domino.Session;

import branobex.object.ProvisioningPlan;

public class LotusDomino extends AbstractIQserviceConnector
{

   private String indxDb, formula;
   private Session session;
   private Database database;
   private String userFullName;
   private DocumentCollection dc;
   private Vector<String> vectorFullName;
   private static ConnectorLogger log;

   /**
    * Enables the account by removing the user from the Members of every group with GroupType 3.
    * @param request the account request
    * @throws ConnectorException
    */
   private void enable(ProvisioningPlan.AccountRequest request) throws ConnectorException {
      Name name = null;
      Vector items = null;
      Document doc = null;

      try {

         // Each full name is handled in turn, and userFullName holds the current one while its
         // groups are updated.
         for (int k = 0; k < vectorFullName.size(); k++) {

            name = session.createName(vectorFullName.get(k));
            userFullName = name.getAbbreviated();

            if (indxDb.equalsIgnoreCase("N")) {

               log.debug(() -> "Before search");
               dc = database.search("Select GroupType = \"3\" & Members = \"" + name.getCanonical() + "\"");
               log.debug(() -> "After search");

            } else {
               if (indxDb.equalsIgnoreCase("Y")) {

                  // The full-text query matches the abbreviated name, while the database search
                  // matches the canonical one.
                  formula = "[GroupType] = \"3\" & [Members] = \"" + userFullName + "\"";

                  log.debug(() -> "Before getFTSearch");
                  dc = getFTSearch();
                  log.debug(() -> "After getFTSearch");

               }
            }

            int intNumberOfGroups = dc.getCount();

            if (intNumberOfGroups > 0) {

               log.debug(() -> "Number of groups in which the member " + userFullName + " is " + intNumberOfGroups);

               doc = dc.getFirstDocument();

               while (doc != null) {

                  items = doc.getItems();

                  for (int i = 0; i < items.size(); i++) {

                     Item doc_item = (Item) items.get(i);

                     if (!doc_item.getName().equalsIgnoreCase("Members")) {
                        continue;
                     }

                     Vector v = doc_item.getValues();
                     // The name is rebuilt from the abbreviated form so the removal compares the
                     // canonical string; Vector.remove drops only the first equal entry and
                     // changes nothing if the stored value is in another form.
                     name = session.createName(userFullName);
                     v.remove(name.getCanonical());
                     doc.replaceItemValue("Members", v);
                     // A failed save stops all remaining groups and names; documents already saved
                     // keep the member removed.
                     if (!doc.save()) {
                        log.debug(() -> "Failed to save document.");
                        throw new ConnectorException("Failed to save group document while enabling user - " + userFullName);
                     }
                     // only the first Members item of a document is updated
                     break;
                  }

                  log.debug(() -> "Before getNextDocument");
                  doc = dc.getNextDocument();

               }
            }
         }

         // reset to the first full name once all names are processed
         userFullName = vectorFullName.get(0);
      } catch (NotesException e) {
         log.error(() -> "Notes Exception occurred while enabling user " + e.text);
         //throw this exception further
         throw new ConnectorException(e.text);	
      } catch (Exception e) {
         log.error(() -> "Exception occurred while enabling user " + e);
         //throw this exception further
         throw new ConnectorException(e);
      }
   }

}
