package branobex.connector;

import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import lotus.domino.AdministrationProcess;
import lotus.domino.DateTime;
import lotus.domino.NotesException;
import lotus.domino.Registration;
import lotus.domino.Session;

import branobex.object.ProvisioningPlan;
import branobex.tools.Util;

public class LotusDomino extends AbstractIQserviceConnector
{
   private String serverName;//lotus server name
   private Session session;
   private String userFullName;

   private List<String> createAttributes;

   private static ConnectorLogger log = new ConnectorLogger(LotusDomino.class);

   /**
    * Handles one provisioning request. A group request creates a group named by ListName. Any
    * other request registers a new user from its attribute requests. Every failure leaves this
    * method as a ConnectorException.
    */
   private void create(ProvisioningPlan.AbstractRequest object)
      throws ConnectorException
   {
      Registration registration = null;
      // This list is rebuilt on each call. It holds the name of every attribute that was consumed,
      // in request order. A name sent twice appears twice.
      createAttributes = new ArrayList<String>();

      //try (create) block for any exceptions that might occur.
      try
      {
         // An empty string means "not supplied" for every value below. Every later check tests for
         // "", so an attribute sent with an empty value acts the same as an omitted one.
         String userServer = "";
         String userCertIDFile = "";
         String userIDType = "";
         String userMinPasswordLen = "";
         String userNorthAmerican = "";
         String userRoamingUser = "";
         String userExpPeriod = "";
         String userRegLog = "";
         String userStoreIDinAddressbook = "";
         String userCreateMailDb = "";
         String userIDFilePath = "";
         String userLastName = "";
         String userMailServer = "";
         String userFirstName = "";
         String userMiddleInitial = "";
         String userCertPassword = "";
         String userMailDbName = "";
         String userEnforceUniqueShortName = "";
         String userMailAddress = "";
         String userMailSystem = "";
         String userMailTemplateName = "";
         String userPolicies = "";
         String userStoreIDinMailFile = "";
         String userSynchInternetPassword = "";
         String userIDPassword = "";
         String userMailForwardingAddress = "";
         String userACLManager = "";
         String userMailOwnerAccess = "";
         String userMailQuotaSizeLimit = "";
         String userMailQuotaWarningThreshold = "";
         String userShortName = "";
         String isCAEnabled = "";
         String userCertName = "";
         String userRoamingCleanupPeriod = "";
         String userRoamingCleanupSetting = "";
         String userRoamingServer = "";
         String userRoamingSubdir = "";

         //Vector objects where multiple values are required
         List tmpList1 = new ArrayList();
         // This stays empty unless MailReplicaServer is sent, and the replica-server setter is
         // then skipped.
         Vector replicaServers = new Vector();

         List userGroupList = new ArrayList();

         // Attribute names below are matched case-insensitively. When a name repeats, the later
         // value wins.
         List<ProvisioningPlan.AttributeRequest> attribRequestList = object.getAttributeRequests();

         //if it's a group request
         if (object.isGroupRequest())
         {
            String groupName = "";

            // This plain Exception is caught by the generic handler at the end and wrapped in a
            // ConnectorException.
            if (Util.size(attribRequestList) == 0)
               throw new Exception("ObjectRequest for [" + object.getApplication() + "] did not have any attribute requests.");
            Iterator<ProvisioningPlan.AttributeRequest> iter = attribRequestList.iterator();
            while(iter.hasNext())
            {
               ProvisioningPlan.AttributeRequest attribReq = iter.next();

               if(attribReq.getName().equalsIgnoreCase("ListName")) //groupName
               {
                  createAttributes.add(attribReq.getName());
                  groupName = (String)attribReq.getValue();
                  // only the first ListName attribute is used
                  break;
               }
            }

            // Without a non-empty ListName the request does nothing and the method returns
            // normally.
            if(!groupName.equalsIgnoreCase(""))
            {
               AdministrationProcess adminp = session.createAdministrationProcess(serverName);
               log.debug(() -> "AdministrationProcess created successfully");

               Vector groupMembers = new Vector();
               groupMembers.add("");

               // create the group with a single empty member entry
               adminp.addGroupMembers(groupName, groupMembers);

               log.debug(() -> "After Add Group");
            }
         }
         else //else user Provision/Create
         {
            ProvisioningPlan.AttributeRequest attribReq = null;

            // An account request with no attributes fails here, before any Registration object is
            // created.
            if (Util.size(attribRequestList) == 0)
               throw new Exception("AccountRequest for [" + object.getApplication() + "] did not have any attribute requests.");

            Iterator<ProvisioningPlan.AttributeRequest> iter = attribRequestList.iterator();
            while(iter.hasNext())
            {
               attribReq = (ProvisioningPlan.AttributeRequest) iter.next();

               if (attribReq.getName().equalsIgnoreCase("Groups"))
               {
                  Object attrValue = attribReq.getValue();

                  // A List value replaces the default list outright. A single String is appended
                  // to the list currently held, so several single Groups entries accumulate. Any
                  // other value type fails the String cast, and that failure is wrapped below.
                  if(attrValue instanceof List)
                     userGroupList = (List)attrValue;
                  else
                     userGroupList.add((String) attrValue);

                  // The copy is effectively final so the lambda can capture it. The same pattern
                  // is used for the other display values below.
                  List displayGroup = userGroupList;
                  log.debug(() -> "group - " + displayGroup);
               }

               // Retrieve Full Name entered on UI.
               if ( attribReq.getName().equalsIgnoreCase("FullName") )
               {
                  // userFullName is a field and is not cleared per call. If a request has no
                  // FullName, the log messages show the last name this instance saw.
                  userFullName = (String)attribReq.getValue();
                  createAttributes.add(attribReq.getName());
                  String displayUser = userFullName;
                  log.debug(() -> "userFullName - " + displayUser);
               }

               // Retrieve ServerName entered on UI.
               if ( attribReq.getName().equalsIgnoreCase("ServerName") )
               {
                  createAttributes.add(attribReq.getName());
                  userServer = (String)attribReq.getValue();
                  String displayServer = userServer;
                  log.debug(() -> "server - " + displayServer);
               }

               // Retrieve Certifier ID File entered on UI
               if ( attribReq.getName().equalsIgnoreCase("CertifierIDFile") )
               {
                  createAttributes.add(attribReq.getName());
                  userCertIDFile = (String)attribReq.getValue();
                  String displayCertIDFile = userCertIDFile;
                  log.debug(() -> "certIDFile - " + displayCertIDFile);
               }

               // Retrieve ID Type entered on UI
               if ( attribReq.getName().equalsIgnoreCase("IDType") )
               {
                  createAttributes.add(attribReq.getName());
                  userIDType = (String)attribReq.getValue();
                  String displayIDType = userIDType;
                  log.debug(() -> "idType - " + displayIDType);
               }

               // Retrieve Minimum Password Length entered on UI
               if ( attribReq.getName().equalsIgnoreCase("MinimumPasswordLength") )
               {
                  createAttributes.add(attribReq.getName());
                  userMinPasswordLen = (String)attribReq.getValue();
               }

               // Retrieve ID File North American flag enetered on UI
               if ( attribReq.getName().equalsIgnoreCase("IDFileIsNorthAmerican") )
               {
                  createAttributes.add(attribReq.getName());
                  userNorthAmerican = (String)attribReq.getValue();
               }

               // Retrieve Roaming User entered on UI
               if ( attribReq.getName().equalsIgnoreCase("RoamingUser") )
               {
                  createAttributes.add(attribReq.getName());
                  userRoamingUser = (String)attribReq.getValue();
               }

               // Retrieve Expiration (in years) entered on UI
               if ( attribReq.getName().equalsIgnoreCase("ExpirationPeriod") )
               {
                  createAttributes.add(attribReq.getName());
                  userExpPeriod = (String)attribReq.getValue();
               }

               // Retrieve Registuration Log File Name entered on UI
               if ( attribReq.getName().equalsIgnoreCase("RegistrationLog") )
               {
                  createAttributes.add(attribReq.getName());
                  userRegLog = (String)attribReq.getValue();
               }

               // Retrieve Store User ID in Domino Directory flag entered on UI
               if ( attribReq.getName().equalsIgnoreCase("StoreIDInAddressbook") )
               {
                  createAttributes.add(attribReq.getName());
                  userStoreIDinAddressbook = (String)attribReq.getValue();
               }

               // Retrieve Create Mail Database flag entered on UI
               if ( attribReq.getName().equalsIgnoreCase("CreateMailDatabase") )
               {
                  createAttributes.add(attribReq.getName());
                  userCreateMailDb = (String)attribReq.getValue();
               }

               // Retrieve ID Filepath entered on UI.
               if ( attribReq.getName().equalsIgnoreCase("IDFilePath") )
               {
                  createAttributes.add(attribReq.getName());
                  userIDFilePath = (String)attribReq.getValue();
               }

               // Retrieve Lastname of user entered on UI
               if ( attribReq.getName().equalsIgnoreCase("LastName") )
               {
                  createAttributes.add(attribReq.getName());
                  userLastName = (String)attribReq.getValue();
               }

               // Retrieve Mail Server of user entered on UI
               if ( attribReq.getName().equalsIgnoreCase("MailServer") )
               {
                  createAttributes.add(attribReq.getName());
                  userMailServer = (String)attribReq.getValue();
               }

               // Retrieve First Name of user entered on UI.
               if (attribReq.getName().equalsIgnoreCase("FirstName"))
               {
                  createAttributes.add(attribReq.getName());
                  userFirstName = (String)attribReq.getValue();
               }

               // Retrieve Middle Initial of user entered on UI.
               if (attribReq.getName().equalsIgnoreCase("MiddleInitial"))
               {
                  createAttributes.add(attribReq.getName());
                  userMiddleInitial = (String)attribReq.getValue();
               }

               // Retrieve Certifier Password for certifier ID File
               if (attribReq.getName().equalsIgnoreCase("CertifierPassword"))
               {
                  createAttributes.add(attribReq.getName());
                  userCertPassword = (String)attribReq.getValue();
               }

               // Retrieve MailDB Name on user entered on UI.
               if (attribReq.getName().equalsIgnoreCase("MailFileName"))
               {
                  createAttributes.add(attribReq.getName());
                  userMailDbName = (String)attribReq.getValue();
               }

               // Retrieve Enforce Unique Short Name flag on user entered on UI.
               if (attribReq.getName().equalsIgnoreCase("EnforceUniqueShortName"))
               {
                  createAttributes.add(attribReq.getName());
                  userEnforceUniqueShortName = (String)attribReq.getValue();
               }

               // Retrieve Mail InternetAddress on user entered on UI.
               if (attribReq.getName().equalsIgnoreCase("MailInternetAddress"))
               {
                  createAttributes.add(attribReq.getName());
                  userMailAddress = (String)attribReq.getValue();
               }

               // Retrieve Mail System on user entered on UI.
               if (attribReq.getName().equalsIgnoreCase("MailSystem"))
               {
                  createAttributes.add(attribReq.getName());
                  userMailSystem = (String)attribReq.getValue();
               }

               // Retrieve  Mail Template Name flag on user entered on UI.
               if (attribReq.getName().equalsIgnoreCase("MailTemplateName"))
               {
                  createAttributes.add(attribReq.getName());
                  userMailTemplateName = (String)attribReq.getValue();
               }

               // Retrieve Policy Name on user entered on UI.
               if (attribReq.getName().equalsIgnoreCase("Policy") || attribReq.getName().equalsIgnoreCase("PolicyName" ))
               {
                  // Policy and PolicyName fill the same value. Whichever of the two comes later in
                  // the request wins.
                  createAttributes.add(attribReq.getName());
                  userPolicies = (String)attribReq.getValue();
               }

               // Retrieve Synch Internet Password flag on user entered on UI.
               if (attribReq.getName().equalsIgnoreCase("SynchInternetPassword"))
               {
                  createAttributes.add(attribReq.getName());
                  userSynchInternetPassword = (String)attribReq.getValue();
               }

               // Retrieve Store ID in Mail file flag on user entered on UI.
               if (attribReq.getName().equalsIgnoreCase("StoreIDInMailFile"))
               {
                  createAttributes.add(attribReq.getName());
                  userStoreIDinMailFile = (String)attribReq.getValue();
               }

               // Retrieve UserIDFilePassword on user entered on UI.
               if (attribReq.getName().equalsIgnoreCase("UserIDFilePassword"))
               {
                  createAttributes.add(attribReq.getName());
                  userIDPassword = (String)attribReq.getValue();
               }

               // Retrieve MailForwardingAddress on user entered on UI.
               if (attribReq.getName().equalsIgnoreCase("MailForwardingAddress"))
               {
                  createAttributes.add(attribReq.getName());
                  userMailForwardingAddress = (String)attribReq.getValue();
               }

               // Retrieve MailACLManager on user entered on UI.
               if (attribReq.getName().equalsIgnoreCase("MailACLManager"))
               {
                  createAttributes.add(attribReq.getName());
                  userACLManager = (String)attribReq.getValue();
               }

               // Retrieve MailOwnerAccess on user entered on UI.
               if (attribReq.getName().equalsIgnoreCase("MailOwnerAccess"))
               {
                  createAttributes.add(attribReq.getName());
                  userMailOwnerAccess = (String)attribReq.getValue();
               }

               // Retrieve MailQuotaSizeLimit on user entered on UI.
               if (attribReq.getName().equalsIgnoreCase("MailQuotaSizeLimit"))
               {
                  createAttributes.add(attribReq.getName());
                  userMailQuotaSizeLimit = (String)attribReq.getValue();
               }

               // Retrieve MailQuotaWarningThreshold on user entered on UI.
               if (attribReq.getName().equalsIgnoreCase("MailQuotaWarningThreshold"))
               {
                  createAttributes.add(attribReq.getName());
                  userMailQuotaWarningThreshold = (String)attribReq.getValue();
               }

               // Retrieve Short Name Name on user entered on UI.
               if (attribReq.getName().equalsIgnoreCase("ShortName"))
               {
                  createAttributes.add(attribReq.getName());
                  userShortName = (String)attribReq.getValue();
               }

               // Retrieve Use CA Process flag entered on UI.
               if (attribReq.getName().equalsIgnoreCase("UseCAProcess"))
               {
                  createAttributes.add(attribReq.getName());
                  isCAEnabled = (String)attribReq.getValue();
               }

               // Retrieve CA Name (Certifier name) on user entered on UI.
               if ( attribReq.getName().equalsIgnoreCase("CertifierName"))
               {
                  createAttributes.add(attribReq.getName());
                  userCertName = (String)attribReq.getValue();
               }

               // Retrieve Roaming Cleanup Period on user entered on UI.
               if ( attribReq.getName().equalsIgnoreCase("RoamingCleanupPeriod"))
               {
                  createAttributes.add(attribReq.getName());
                  userRoamingCleanupPeriod = (String)attribReq.getValue();
               }

               // Retrieve Roaming Cleanup Setting on user entered on UI.
               if ( attribReq.getName().equalsIgnoreCase("RoamingCleanupSetting"))
               {
                  createAttributes.add(attribReq.getName());
                  userRoamingCleanupSetting = (String)attribReq.getValue();
               }

               // Retrieve Roaming Server on user entered on UI.
               if (attribReq.getName().equalsIgnoreCase("RoamingServer"))
               {
                  createAttributes.add(attribReq.getName());
                  userRoamingServer = (String)attribReq.getValue();
               }

               // Retrieve Roaming Subdir entered on UI.
               if (attribReq.getName().equalsIgnoreCase("RoamingSubdir"))
               {
                  createAttributes.add(attribReq.getName());
                  userRoamingSubdir = (String)attribReq.getValue();
               }

               // Retrieve MailReplicaServer on user entered on UI.
               if (attribReq.getName().equalsIgnoreCase("MailReplicaServer"))
               {
                  createAttributes.add(attribReq.getName());
                  // A List replaces the collected servers, and a String is appended. Any other
                  // type is ignored, but the attribute name is still recorded above.
                  Object item = attribReq.getValue();

                  if(item instanceof List)
                     tmpList1 = (List)attribReq.getValue();
                  else if(item instanceof String)
                     tmpList1.add((String) attribReq.getValue());

                  // The Registration setter is given a fresh Vector copy of the collected servers.
                  replicaServers = new Vector(tmpList1);
               }
            }

            // Creating Registration obj
            registration = session.createRegistration();
            // The address book update is always requested, whatever the attributes say.
            registration.setUpdateAddressBook(true);

            // Setting registration properties

            // User ID Type
            if (!userIDType.equalsIgnoreCase(""))
            {
               // Only FLAT, HIERARCHICAL and CERTIFIER, in any case, set an ID type. Any other
               // non-empty value leaves the ID type untouched.
               if(userIDType.equalsIgnoreCase("FLAT"))
               {
                  registration.setIDType(171);
               }

               if(userIDType.equalsIgnoreCase("HIERARCHICAL"))
               {
                  registration.setIDType(172);
               }

               if(userIDType.equalsIgnoreCase("CERTIFIER"))
               {
                  registration.setIDType(173);
               }
            }

            // User CA Enabled
            if(isCAEnabled.equalsIgnoreCase("Y"))
            {
               //Set registration process as CA based
               registration.setUseCertificateAuthority(true);
               //Certifier Name is mandatory for CA based registration.
               if(userCertName.equalsIgnoreCase(""))
               {
                  log.debug(() -> "CA process needs Certifier Name to be provided");
                  // This exception is thrown inside the try block. The generic catch below rewraps
                  // it, so callers see it nested inside another ConnectorException.
                  throw new ConnectorException("CA process needs Certifier Name to be provided");
               }
               else
                  registration.setCertifierName(userCertName);
            }

            // Certifier file path
            if(!userCertIDFile.equalsIgnoreCase(""))
            {
               registration.setCertifierIDFile(userCertIDFile);
            }

            // Registration server
            if(! userServer.equalsIgnoreCase(""))
               registration.setRegistrationServer(userServer);

            // MailReplicaServer
            if(replicaServers.size()>0)
            {
               registration.setMailReplicaServers(replicaServers);
            }

            // parseInt must get a bare integer. "8" gives 8, while "8 " or "eight" throws
            // NumberFormatException, which is wrapped below.
            if(! userMinPasswordLen.equalsIgnoreCase(""))
            {
               // If user supplies minimum password length, then set it
               int pwdLen = Integer.parseInt(userMinPasswordLen);
               registration.setMinPasswordLength(pwdLen);
            }

            // NorthAmerican ( Y or N)
            if(userNorthAmerican.equalsIgnoreCase("N"))
            {
               registration.setNorthAmerican(false);
            }

            // Expiration Priod
            if(! userExpPeriod.equalsIgnoreCase(""))
            {
               // The DateTime is set to the current moment and then moved forward by whole years.
               // For example, "2" gives an expiration two years from now. parseInt also accepts a
               // signed value such as "-1".
               DateTime expDT = session.createDateTime("Today");
               expDT.setNow();
               expDT.adjustYear(Integer.parseInt(userExpPeriod));
               registration.setExpiration(expDT);
            }

            // RoamingServer
            if(! userRoamingServer.equalsIgnoreCase(""))
            {
               registration.setRoamingServer(userRoamingServer);
            }

            // RoamingSubdir
            if(! userRoamingSubdir.equalsIgnoreCase(""))
            {
               registration.setRoamingSubdir(userRoamingSubdir);
            }

            // Roaming user
            if(! userRoamingUser.equalsIgnoreCase(""))
            {
               // Roaming is enabled only by "Y". The cleanup setting and period below are ignored
               // unless roaming is on.
               if(userRoamingUser.equalsIgnoreCase("Y"))
               {
                  registration.setRoamingUser(true);

                  // Set Roaming Cleanup settings only when roaming user is true.
                  if(! userRoamingCleanupSetting.equalsIgnoreCase(""))
                  {
                     // An unrecognised cleanup text leaves the setting unchanged.
                     if(userRoamingCleanupSetting.equalsIgnoreCase("NEVER CLEANUP"))
                        registration.setRoamingCleanupSetting(0);

                     if(userRoamingCleanupSetting.equalsIgnoreCase("CLEANUP EVERY N DAYS"))
                        registration.setRoamingCleanupSetting(1);

                     if(userRoamingCleanupSetting.equalsIgnoreCase("CLEANUP AT SHUTDOWN"))
                        registration.setRoamingCleanupSetting(2);

                     if(userRoamingCleanupSetting.equalsIgnoreCase("CLEANUP PROMPT"))
                        registration.setRoamingCleanupSetting(3);
                  }

                  // Set Roaming CleanupPeriod only when roaming user is true.
                  if(! userRoamingCleanupPeriod.equalsIgnoreCase(""))
                  {
                     // Giving a period always forces setting 1 afterwards. For example, "CLEANUP
                     // AT SHUTDOWN" with period "7" ends with setting 1 and a 7-day period.
                     registration.setRoamingCleanupPeriod(Integer.parseInt(userRoamingCleanupPeriod));
                     registration.setRoamingCleanupSetting(1);
                  }
               }
            }

            // Create Registration Log
            if(! userRegLog.equalsIgnoreCase(""))
            {
               registration.setRegistrationLog(userRegLog);
            }

            // Create mail database for user
            // Parameter should be either to create or not to create mail database
            if(userCreateMailDb.equalsIgnoreCase("Y"))
            {
               // Only "Y" sets this flag. Other values leave the Registration default.
               registration.setCreateMailDb(true);
            }

            // Store the generated ID in Address Book Flag
            if(userStoreIDinAddressbook.equalsIgnoreCase("Y"))
            {
               // Only "Y" sets this flag. Other values leave the Registration default.
               registration.setStoreIDInAddressBook(true);
            }

            // Setting new user registration parameters

            // Unique Short Name
            if(!userEnforceUniqueShortName.equalsIgnoreCase(""))
            {
               // Only "Y" turns enforcement on. No value turns it off explicitly.
               if(userEnforceUniqueShortName.equalsIgnoreCase("Y"))
               {
                  registration.setEnforceUniqueShortName(true);
               }
            }

            // Short Name
            if(!userShortName.equalsIgnoreCase(""))
            {
               registration.setShortName(userShortName);
            }

            // Internet Address for Mail
            if (!userMailAddress.equalsIgnoreCase(""))
            {
               registration.setMailInternetAddress(userMailAddress);
            }

            //Set Mail System for user
            if (!userMailSystem.equalsIgnoreCase(""))
            {
               // Mail System - between 0-6
               if(userMailSystem.equalsIgnoreCase("NOTES"))
                  registration.setMailSystem(0);

               if(userMailSystem.equalsIgnoreCase("POP"))
                  registration.setMailSystem(1);

               if(userMailSystem.equalsIgnoreCase("IMAP"))
                  registration.setMailSystem(2);

               if(userMailSystem.equalsIgnoreCase("INOTES"))
                  registration.setMailSystem(3);

               if(userMailSystem.equalsIgnoreCase("INTERNET"))
                  registration.setMailSystem(4);

               if(userMailSystem.equalsIgnoreCase("OTHER"))
                  registration.setMailSystem(5);

               if(userMailSystem.equalsIgnoreCase("NONE"))
                  registration.setMailSystem(6);
            }
            else
            {
               // Default Mail System
               registration.setMailSystem(6);
            }

            // Mail Template Name
            if(! userMailTemplateName.equalsIgnoreCase(""))
            {
               registration.setMailTemplateName(userMailTemplateName);
            }

            // Policy name (Policy or PolicyName attribute)
            if(! userPolicies.equalsIgnoreCase(""))
            {
               registration.setPolicyName(userPolicies);
            }

            // Setting User Credentials attributes

            // Syn Internet Password
            if(! userSynchInternetPassword.equalsIgnoreCase(""))
            {
               // Only "Y" sets this flag. Other non-empty values leave the Registration default.
               if(userSynchInternetPassword.equalsIgnoreCase("Y"))
                  registration.setSynchInternetPassword(true);
            }

            if(! userStoreIDinMailFile.equalsIgnoreCase(""))
            {
               // Only "Y" sets this flag. Other non-empty values leave the Registration default.
               if(userStoreIDinMailFile.equalsIgnoreCase("Y"))
                  registration.setStoreIDInMailfile(true);
            }

            //Groups is being set in setGroupList
            if(!userGroupList.isEmpty())
            {
               // The Registration setter receives a new Vector copy of the group list.
               registration.setGroupList(new Vector(userGroupList));
            }

            // Setting Mail objects attribute

            // ACLManager is being set
            if (!userACLManager.equalsIgnoreCase(""))
               registration.setMailACLManager(userACLManager);

            // MailOwnerAccess is being set
            if (!userMailOwnerAccess.equalsIgnoreCase(""))
            {
               // Only DESIGNER, MANAGER and EDITOR are recognised. Any other text leaves owner
               // access unset.
               if(userMailOwnerAccess.equalsIgnoreCase("DESIGNER"))
                  registration.setMailOwnerAccess(1);

               if(userMailOwnerAccess.equalsIgnoreCase("MANAGER"))
                  registration.setMailOwnerAccess(0);

               if(userMailOwnerAccess.equalsIgnoreCase("EDITOR"))
                  registration.setMailOwnerAccess(2);
            }

            // MailQuotaSizeLimit is being set
            if(!userMailQuotaSizeLimit.equalsIgnoreCase(""))
               registration.setMailQuotaSizeLimit(Integer.parseInt(userMailQuotaSizeLimit));

            // MailQuotaWarningThreshold is being set
            if(!userMailQuotaWarningThreshold.equalsIgnoreCase(""))
               registration.setMailQuotaWarningThreshold(Integer.parseInt(userMailQuotaWarningThreshold));

            //Registering New User
            if(registration.registerNewUser(userLastName,userIDFilePath,userMailServer,userFirstName,userMiddleInitial,userCertPassword,"","",userMailDbName,userMailForwardingAddress,userIDPassword))
            {
               log.info(() -> "User registered successfully.");
            }
            else
            {
               // A false result carries no Domino error text, so the only detail logged is the
               // full name.
               log.error(() -> "User Registration failed for user : "+userFullName);
               // This exception is thrown inside the try block. The generic catch below wraps it
               // again.
               throw new ConnectorException("User Registration failed!");
            }
         }
      }
      // Catch any types of domino exceptions here. Catch block is for all other generic
      // non-domino exceptions
      catch (NotesException x)
      {
         // NotesException is a subclass of Exception, so this handler must come before the generic
         // one. Reordering them will not compile. x.text holds the Domino error message.
         log.error(() -> "Notes Exception occurred while creating user " + userFullName + x.text);
         throw new ConnectorException(x.text);
      }
      catch (Exception e)
      {
         // This handler catches everything else, including the ConnectorExceptions thrown above,
         // and wraps each one in a new ConnectorException.
         log.error(() -> "Exception occurred while creating user : "+ userFullName + e);
         throw new ConnectorException(e);
      }
      return;
   }
}
