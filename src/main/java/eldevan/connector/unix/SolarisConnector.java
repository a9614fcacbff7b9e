/*
 * Reads Solaris accounts and groups over an SSH session. Each lookup builds a command from a
 * configured key with CommandBuilder, runs it through m_objSshComm, and parses the text of passwd,
 * shadow and user_attr rows, remote settings or finger reports. read drives the account path: it
 * joins the passwd row, shadow fields, user_attr values and group membership onto the account
 * schema. It then calls getSystemInformation, which fills currentRemoteDate, allowedRetries and
 * ifLoginRetrySystem, before getAccountStatus, which reads those fields to set the lock and
 * disable flags. Most lookups treat shell status "0" as success and "1" as no match, and raise
 * InvalidResponseException for any other status.
 */
package eldevan.connector.unix;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

import eldevan.ConnectorException;
import eldevan.InvalidResponseException;
import eldevan.ObjectNotFoundException;
import eldevan.Schema;

/**
 * Builds on the inherited config, m_objSshComm and m_defaultCommandInfo fields for connection and
 * command settings. The three fields below are filled by getSystemInformation and read by
 * getAccountStatus, so they carry state between calls on one instance.
 */
public class SolarisConnector extends UnixConnector {

	/**
	 * Failure count at which an account is reported locked when retry locking applies. It starts
	 * at 5 and is replaced by the first numeric value that getSystemInformation finds in the
	 * remote retries output.
	 */
	protected int allowedRetries;
	/**
	 * Remote date as whole days since the epoch, so it compares directly with the shadow expire
	 * field; a parsed time of 1,728,000,000 ms becomes 20.
	 */
	protected long currentRemoteDate; //Current remote time
	/**
	 * Set to true only when the remote login retry setting reads "yes". Nothing in this class sets
	 * it back to false after the constructor, so a true value lasts for the life of the instance.
	 * It is the fallback when user_attr has no lock_after_retries entry for the user.
	 */
	protected boolean ifLoginRetrySystem; //Lock after login retry is set in system

	private static ConnectorLogger log = ConnectorLogger.getLogger(SolarisConnector.class);

	/**
	 * Comma-separated prefixes used by isDisabledStatus when the configuration has no
	 * get.accountDisableStatusLockTokens value; a password field beginning with any of them counts
	 * as disabled.
	 */
	private static final String DEFAULT_DISABLE_STATUS_LOCK_TOKENS = "*LK*,*AL*";

	/**
	 * Default Constructor
	 */
	public SolarisConnector() {

		// Set Default Password Attribute Database format
		ArrayList tempList = new ArrayList();
		// List position is the colon-field index of a passwd row. read looks up an attribute name
		// with indexOf and takes pwdRow at that index, so reordering these entries changes which
		// column feeds which attribute.
		tempList.add("username");
		tempList.add("password");
		tempList.add("uid");
		tempList.add("primgrp");
		tempList.add("comment");
		tempList.add("home");
		tempList.add("shell");
		DEF_PWD_DB_FORMAT = Collections.unmodifiableList(tempList);

		// Set Default Group Database format
		ArrayList tempList1 = new ArrayList();
		// Column order of a group file row, with the member list as the fourth field.
		tempList1.add("groupname");
		tempList1.add("password");
		tempList1.add("groupid");
		tempList1.add("memberlist");
		DEF_GROUP_DB_FORMAT = Collections.unmodifiableList(tempList1);

		// Set Default Shadow Database format
		String[] tempShadowDBFormat = {"username", "password",
				"pwdlastchg", "pwdminage",
				"pwdmaxage", "pwdwarn",
				"inactive", "expire",
				"failedretries"};
		// Position i names field i of a shadow row: getShadowRow stores token i under entry i, and
		// getAccountStatus reads entries 1, 7 and 8 for the password, expire and failed-retry
		// fields. A row with more than nine fields would index past this nine-entry array.
		DEF_SHADOW_DB_FORMAT = tempShadowDBFormat;

		//Set Default User_attr location
		USER_ATTR_FILE_DEF_UNIX_PATH = "/etc/user_attr";

		// Set Default User Attribute Database format
		ArrayList tempList2 = new ArrayList();
		tempList2.add("username");
		tempList2.add("qualifier");
		tempList2.add("res1");
		tempList2.add("res2");
		tempList2.add("attr");
		DEF_USER_ATTR_DB_FORMAT = Collections.unmodifiableList(tempList2);

		//Fetch the default values for parameters provided in properties file
		loadDefaultInfo(this.getClass().getName());

		// Set Default Values
		allowedRetries = 5;
		// These defaults hold until getSystemInformation runs; read calls it on every account read
		// before computing status.
		ifLoginRetrySystem = false;
	}

	/**
	 * Gets old passed user attribute values.
	 *
	 * @param userName
	 * @param key
	 * @param account
	 * @return String
	 */
	@Override
	public String getOldAccountAttributeValue(final String userName, final String key, final Boolean account) {
		// Stays null when the command reports status "1", when no row for the user is picked, or
		// when the key is absent from the user's attributes.
		String attributeValue = null;

		// Read the account property.
		if (key.equalsIgnoreCase("groups")) {
			CommandBuilder cmdObj = new CommandBuilder("get.oldaccountgroups", config,
					m_defaultCommandInfo);
			final Command cmd = cmdObj.buildCommand(userName);

			m_objSshComm.setCommand(cmd.getCommandString());
			log.debug(() -> {
				return "Command- Get group details for the specified user. " + cmd.getCommandString();
			});
			// The text output and the shell status are read separately, and the status is compared
			// as a string.
			String result = m_objSshComm.sshCommandExecute();
			String strStatus = m_objSshComm.getShellExecutionStatus();

			// On success, multi-line output is cut down to its last line, and then each whitespace
			// character becomes a comma, so "staff other sys" gives "staff,other,sys" and two
			// adjacent spaces give two commas.
			if (strStatus.equals("0") && result != null) {
				String newLine = System.getProperty("line.separator");
				// Splits on the local JVM's line separator, not the remote one. The loop then
				// leaves result holding only the last line, so every earlier line is dropped.
				if (result.contains(newLine)) {
					String[] tokens = null;
					try {
						tokens = result.split(newLine);
					} catch (PatternSyntaxException ex) {
						throw new InvalidResponseException("Response parsing failed. Invalid regular expression syntax. " + ex.getMessage(), null, ex);
					}
					if (tokens != null) {
						for (final String line : tokens) {
							result = line;
						}
					}
				}

				// Groups are space separated, so convert to comma
				attributeValue = result.trim().replaceAll("\\s", ",");
			} else if (strStatus.equals("1")) {
				// Status "1" is only logged as no membership and null is returned; read then
				// leaves groups unset and keeps the passwd primary group.
				final String finalResult = result;
				log.warn(() -> {
					return "No group membership found. Status: " + strStatus + " , Error: " + finalResult;
				});
			} else {
				// Any other status aborts, and the message includes the built command so it can be
				// run by hand.
				throw new InvalidResponseException(
						"Command failed. Cannot collect user's membership (secondary). Status: " +
								strStatus + " , Output: " + result,
						"Make sure standalone command works with the UNIX terminal. The standalone command is - " +
								cmd.getCommandString(), null);
			}

		} else {
			// Uses the same command key as getExtendedAttributes, but passes the bare user name
			// and then appends a colon to the whole command string, whereas getExtendedAttributes
			// passes "^name:" as the argument.
			CommandBuilder cmdObj = new CommandBuilder("get.oldaccountval", config,
					m_defaultCommandInfo);
			Command cmd = cmdObj.buildCommand(userName);

			final String modifyCommand = cmd.getCommandString();
			if (modifyCommand != null) {
				cmd.setCommandString(modifyCommand.concat(":"));
			}
			log.debug(() -> {
				return "Command- Read Old Value: " + cmd.getCommandString();
			});
			m_objSshComm.setCommand(cmd.getCommandString());
			String result = m_objSshComm.sshCommandExecute();
			String strStatus = m_objSshComm.getShellExecutionStatus();

			if (strStatus.equals("0") && result != null) {

				String newLine = System.getProperty("line.separator");
				if (result.contains(newLine)) {

					String[] tokens = null;
					try {
						tokens = result.split(newLine);
					} catch (PatternSyntaxException ex) {
						throw new InvalidResponseException("Response parsing failed. Invalid regular expression syntax. " + ex.getMessage(), null, ex);
					}

					if (tokens != null) {
						for (final String line : tokens) {
							// Among non-comment lines, the last one containing the user name
							// anywhere is kept, so the match is by substring rather than by field.
							if ((line != null) && (!(line.startsWith("#")))) {
								if (line.contains(userName)) {
									result = line;
								}
							}
						}
					}
				}
				Map<String, Object> userAttributes = null;
				Object grpValue = null;

				// The kept line must begin with the trimmed user name; otherwise only a warning is
				// logged and the result stays null.
				if (result.startsWith(userName.trim())) {
					// getExtendedAttributeList returns a map keyed by user name, and the value for
					// this user is itself a map from attribute names to values.
					userAttributes = (Map) getExtendedAttributeList(result)
							.get(userName);
				} else {
					log.warn(() -> {
						return "The extended attribute role for the user: " + userName + " not found.";
					});
				}

				if (userAttributes != null) {
					// Only a non-null value for the key is converted; convertValue produces the
					// returned string.
					if ((grpValue = userAttributes.get(key)) != null) {
						attributeValue = convertValue(grpValue);
					}
				}
			} else if (strStatus.equals("1")) {
				final String finalResult = result;
				log.warn(() -> {
					return "No extended attributes associated with user. Status: " + strStatus + " , Output: " + finalResult;
				});
			} else {
				throw new InvalidResponseException(
						"Command failed. Cannot collect user's extended attributes. Status: " +
								strStatus + " , Output: " + result,
						"Make sure standalone command works with the UNIX terminal. The standalone command is - " +
								cmd.getCommandString(), null);
			}
		}
		return attributeValue;
	}

	/**
	 * Runs three remote commands in order: the date, the allowed retry count and the system retry
	 * setting. Each updates one field that getAccountStatus reads. A failing date command throws
	 * before the other two run.
	 */
	@Override
	/**
	 * Gets the system information : date, allowedRetries, ifLoginRetrySystem.
	 */
    public void getSystemInformation() {
        //Get Current Date
        CommandBuilder cmdObjDate = new CommandBuilder("get.RemoteDate", config, m_defaultCommandInfo);
        Command cmdDate = cmdObjDate.buildCommand();
        m_objSshComm.setCommand(cmdDate.getCommandString());
        log.debug(() -> {
            return "Command - get Remote Date: " + cmdDate.getCommandString();
        });
        // The date must be on the last line of this output for the parse below to succeed.
        String dateout = m_objSshComm.sshCommandExecute();
        String strStatus = m_objSshComm.getShellExecutionStatus();

        // Keep only the last line of the output, which holds the date
        if (dateout.contains("\n")) {
            // Splits on LF or CRLF and keeps the last line, so any text printed before the date is
            // ignored.
            String[] output = dateout.split("\\r?\\n");
            if (output.length > 0) {
                dateout = output[output.length - 1];
            }
        }

        if (strStatus.equals("0") && dateout != null) {
            // Parses a 12-hour clock pattern in the JVM's default time zone; output in any other
            // layout throws ParseException, which is reported as InvalidResponseException.
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss");

            try {
                Date date = sdf.parse(dateout);
                // Integer division truncates to whole days: 1,771,200,000 ms / 86,400,000 is 20.5,
                // stored as 20.
                currentRemoteDate = date.getTime() / (24 * 60 * 60 * 1000); //returns date in days
            } catch (ParseException ex) {
                throw new InvalidResponseException("Cannot collect systems current date. Date parse failed. " + ex.getMessage(), null, ex);
            }
        } else {
            throw new InvalidResponseException(
                    "Command failed. Cannot collect systems current date. Status: " +
                            strStatus + " , Output: " + dateout,
                    "Make sure standalone command works with the UNIX terminal. The standalone command is - " +
                            cmdDate.getCommandString(), null);
        }

        //Get count of allowed login retries
        CommandBuilder cmdObjRetries = new CommandBuilder("get.AllowedLoginRetries", config, m_defaultCommandInfo);
        Command cmdcmdObjRetries = cmdObjRetries.buildCommand();
        m_objSshComm.setCommand(cmdcmdObjRetries.getCommandString());
        log.debug(() -> {
            return "Command - get Allowed login retries count: " + cmdcmdObjRetries.getCommandString();
        });
        String output = m_objSshComm.sshCommandExecute();
        log.debug(() -> {
            return "Output returned for get Allowed login retries count: " + output;
        });
        strStatus = m_objSshComm.getShellExecutionStatus();

        // Each line that neither contains "grep" nor starts with "#" is split on "=", and the
        // first one with a non-empty second part sets allowedRetries, so "key=3" gives 3. In
        // "a=b=c" only "b" is used. A non-numeric value makes Integer.parseInt throw
        // NumberFormatException, which read wraps in a ConnectorException.
        if (strStatus.equals("0") && output != null) {
            String[] tokens = null;
            try {
                tokens = output.split("\\r?\\n");
            } catch (PatternSyntaxException ex) {
                throw new InvalidResponseException("Response parsing failed. Invalid regular expression syntax. " + ex.getMessage(), null, ex);
            }
            if (tokens != null && tokens.length >= 1) { // at least one line of output
                for (int count = 0; count < tokens.length; count++) {
                    String str = tokens[count].trim();
                    if (!str.contains("grep") && !str.startsWith("#")) {
                        String[] tokens2 = null;
                        try {
                            tokens2 = tokens[count].split("=");
                        } catch (PatternSyntaxException ex) {
                            throw new InvalidResponseException("Response parsing failed. Invalid regular expression syntax. " + ex.getMessage(), null, ex);
                        }
                        if (tokens2 != null && tokens2.length > 1 && (tokens2[1].length() != 0)) {
                            allowedRetries = Integer.parseInt(tokens2[1].trim());
                            break;
                        }
                    }
                }
            }
        } else if (strStatus.equals("1")) {
            // Status "1" keeps the previous allowedRetries, which is 5 unless an earlier call
            // changed it.
            log.warn(() -> {
                return "No output returned for get Allowed login retries count.";
            });
        } else {
            throw new InvalidResponseException("Command failed. Cannot collect count of allowed login retries. Status: " + strStatus + " , Output: " + output,
                    "Make sure standalone command works with the UNIX terminal. The standalone command is - " + cmdcmdObjRetries.getCommandString(), null);
        }

        //Get if login retries are set in the system
        CommandBuilder cmdObjRetry = new CommandBuilder("get.loginRetrySetting", config, m_defaultCommandInfo);
        Command cmdRetry = cmdObjRetry.buildCommand();
        m_objSshComm.setCommand(cmdRetry.getCommandString());
        log.debug(() -> {
            return "Command- get System setting for login retry: " + cmdRetry.getCommandString();
        });
        String retryOutput = m_objSshComm.sshCommandExecute();
        log.debug(() -> {
            return "Output returned for get login retry setting:" + retryOutput;
        });
        strStatus = m_objSshComm.getShellExecutionStatus();

        // Uses the same line filter as the retries parse, but only a value equal to "yes" in any
        // case sets ifLoginRetrySystem and stops the loop. Lines with other values are passed
        // over, so a later "yes" line still counts.
        if (strStatus.equals("0") && retryOutput != null) {
            String[] tokens = null;
            try {
                tokens = retryOutput.split("\\r?\\n");
            } catch (PatternSyntaxException ex) {
                throw new InvalidResponseException("Response parsing failed while getting login retry setting. Invalid regular expression syntax. " + ex.getMessage(), null, ex);
            }
            if (tokens != null && tokens.length >= 1) {
                // at least one line of output
                for (int count = 0; count < tokens.length; count++) {
                    String str = tokens[count].trim();
                    if (!str.contains("grep") && !str.startsWith("#")) {
                        String[] tokens2 = null;
                        try {
                            tokens2 = tokens[count].split("=");
                        } catch (PatternSyntaxException ex) {
                            throw new InvalidResponseException("Response parsing failed while getting login retry setting. Invalid regular expression syntax. " + ex.getMessage(), null, ex);
                        }

                        if (tokens2 != null && tokens2.length > 1 && (tokens2[1].length() != 0)) {
                            if (tokens2[1].trim().equalsIgnoreCase("yes")) {
                                ifLoginRetrySystem = true;
                                break;
                            }
                        }
                    }
                }
            }
        } else if (strStatus.equals("1")) {
            log.warn(() -> {
                return "No output returned for get System setting for login retry";
            });
        } else {
            throw new InvalidResponseException("Command failed. Status: " + strStatus + " , Output: " + retryOutput, "Make sure standalone command works with the UNIX terminal. The standalone command is - " + cmdRetry.getCommandString(), null);
        }
    }

	/**
	 * Method to determine the account status (Active/Inactive).
	 * @param shadowAttributes Shadow Database row
	 * @param userAttributes getExtendedAttributes method output
	 * @param userName
	 * @return Account status
	 */
    @Override
    public AccountStatus getAccountStatus(Map<String, String> shadowAttributes, Map<String, Object> userAttributes, String userName) {
        // With null shadowAttributes, the fresh AccountStatus is returned with its default lock
        // and disable values.
        AccountStatus accountStatus = new AccountStatus();
        Boolean retryStatus = false;// The retry status for the loginUser

        //Fetch the failed retries, expiration date value from Shadow file. userloginRetryStatus from user_attr.
        if (shadowAttributes != null) {
            // Entries 1, 8 and 7 of DEF_SHADOW_DB_FORMAT name the password, failedretries and
            // expire keys that getShadowRow stored.
            String attrValue = shadowAttributes.get(DEF_SHADOW_DB_FORMAT[1]);
            String failedRetriesValue = shadowAttributes.get(DEF_SHADOW_DB_FORMAT[8]);
            String expireValue = shadowAttributes.get(DEF_SHADOW_DB_FORMAT[7]);

            String userloginRetryStatus = null;
            if (userAttributes != null) {

                // The stored value must be an ArrayList; any other type raises ClassCastException.
                ArrayList value = (ArrayList) userAttributes.get("lock_after_retries");

                if (value != null) {

                    // ArrayList.toString gives "[yes]", and dropping the first and last characters
                    // leaves "yes". A two-element list gives "yes, no", which does not equal "yes"
                    // below.
                    int len = value.toString().length();

                    //Fetch the roles and convert ArrayList to string
                    userloginRetryStatus = value.toString().substring(1, len - 1);

                    log.debug(() -> {
                        return "Found in user_attr, value for lock_after_retries: " + value;
                    });
                }
            }
            int failedRetries = 0;
            int expire = 0;
            // Only the low four bits of the failed retry field count, so values run from 0 to 15;
            // "18" gives 18 & 15 = 2. A non-numeric field throws NumberFormatException.
            int maskLowerFourBits = 0x0f; //0000000000001111

            if (failedRetriesValue != null && !(failedRetriesValue.length() == 0)) {
                failedRetries = Integer.parseInt(failedRetriesValue) & maskLowerFourBits;
            }

            if (expireValue != null && !(expireValue.length() == 0)) {
                // Days since the epoch, like currentRemoteDate; an empty or missing field leaves
                // 0, which the lock check treats as no expiry.
                expire = Integer.parseInt(expireValue);
            }

            final int finalFailedRetries = failedRetries;
            log.debug(() -> {
                return "Failed retries for account: " + finalFailedRetries;
            });

            final int finalExpire = expire;
            log.debug(() -> {
                return "expire value for account: " + finalExpire;
            });

            // check if user was found in user_attr file
            if (userloginRetryStatus != null) {
                // A user_attr entry overrides the system setting in both directions: any value
                // other than "yes" gives false even when ifLoginRetrySystem is true.
                if ((userloginRetryStatus.equalsIgnoreCase("yes"))) {
                    retryStatus = true;
                }
            } else {
                //check value for lock_after_retries in Global settings
                retryStatus = ifLoginRetrySystem;
            }

            final Boolean finalRetryStatus = retryStatus;
            log.debug(() -> {
                return "Effective lock_after_retries for account: " + finalRetryStatus;
            });


            //check for lock: failedRetries should not exceed allowedRetries, otherwise check the expire value
            if (retryStatus && failedRetries >= allowedRetries) {
                // Locked when retry locking applies and failures have reached the limit; with
                // allowedRetries 5, failedRetries 5 locks and 4 does not.
                accountStatus.setLockStatus(true);
            } else if (expire > 0 && expire < currentRemoteDate) {
                // Also locked once the expire day has passed: expire 20 with currentRemoteDate 21
                // locks, expire 21 does not. A lock from either rule skips the disable check
                // below.
                accountStatus.setLockStatus(true);
            }

            //check for disable status only if account is not locked
            if (!accountStatus.getLockStatus()) {
                //check for disable
                if (attrValue != null) {

                    // isDisabledStatus method to check if the account is disabled or not
                    accountStatus.disableStatus = isDisabledStatus(attrValue, userName);

                } else {
                    // A null password field leaves the disable status as AccountStatus set it at
                    // creation.
                    log.warn(() -> {
                        return "Shadow password attribute is null";
                    });
                }
            }
        }
        return accountStatus;
    }

	/**
	 * Returns true when the password field begins with any configured token. Tokens come from
	 * get.accountDisableStatusLockTokens, or from the default list when that key is null, and are
	 * split on commas and trimmed. With the default list, a field "*LK*xyz" is disabled and "xyz"
	 * is not. The loop stops at the first matching token.
	 */
	private boolean isDisabledStatus(String passwordAttrValue, String userName) {
		boolean disableStatus = false;
		/*
		* In this method we first get the token string setting from the configuration or the default if it is not set.
		* We split the string if contains multiple tokens.
		* Then we compare the disable tokens with the passwordAttrValue. If true then setting disableStatus as true
		*/
		if (!(Util.isEmpty(passwordAttrValue))) {

			//Getting the lock tokens from the configuration
			String disableStatusLockTokens = config.getString("get.accountDisableStatusLockTokens");
            if (disableStatusLockTokens == null) {

                //Fall back to the default lock tokens
                disableStatusLockTokens = DEFAULT_DISABLE_STATUS_LOCK_TOKENS;
            }
			//split disableStatusLockTokens string with delimiter "," and comparing all the token with password attributes
			String[] tokens = disableStatusLockTokens.split(",");
			for (String disableChar : tokens) {
				if (passwordAttrValue.startsWith(disableChar.trim())) {
					log.debug(() -> {
						return "Account " + userName + ", Status: Disabled";
					});
					disableStatus = true;
					break;
				}
			}
		}
		return disableStatus;
	}

	/**
	 * Gets password row for the specified user.
	 *
	 * @param nativeIdentifier
	 * @return token
	 */
	String[] getPwdRow(String nativeIdentifier) {
		// Returns the colon fields of the user's passwd row. Status "1" throws
		// ObjectNotFoundException and other failures throw InvalidResponseException, so a null
		// return does not occur.
		String[] token = null;

		CommandBuilder cmdObj = new CommandBuilder("get.userpwdrow", config,
				m_defaultCommandInfo);
		String dummyNativeIdentifier =
                "^" + nativeIdentifier + ":";
		final Command cmd = cmdObj.buildCommand(dummyNativeIdentifier);

		log.debug(() -> {
			return "Command - Read passwd file for the specified nativeIdentifier. " + cmd.getCommandString();
		});
		m_objSshComm.setCommand(cmd.getCommandString());
		String result = m_objSshComm.sshCommandExecute();
		String strStatus = m_objSshComm.getShellExecutionStatus();

		if (strStatus.equals("0") && result != null) {

			// Trimming removes the trailing newline so it does not stick to the last field, here
			// the shell.
			result = result.trim();
			String newLine = System.getProperty("line.separator");
			// When several lines come back, the last one whose trimmed text starts with the
			// identifier wins. A row for "bobby" also starts with "bob", so read compares
			// pwdRow[0] with the identifier exactly.
			if (result.contains(newLine)) {
				String[] tokens = null;
				try {
					tokens = result.split(newLine);
				} catch (PatternSyntaxException ex) {
					throw new InvalidResponseException("Response parsing failed. Invalid regular expression syntax. " + ex.getMessage(), null, ex);
				}
				if (tokens != null) {
					for (final String line : tokens) {
						if ((line != null) && (line.trim().startsWith(nativeIdentifier))) {
							result = line;
						}
					}
				}
			}

			// process records attributes which are separated by colon
			token = result.split(":");
			// String.split drops trailing empty fields, so "bob:x:100:10:::" yields four elements;
			// read checks the length before indexing.
			return token;

		} else if (strStatus.equals("1")) {
			// For the passwd lookup, status "1" means the account does not exist, and read
			// rethrows this exception unchanged.
			throw new ObjectNotFoundException("An object named '" + nativeIdentifier + "' was not found.", null, null);
		} else {
			throw new InvalidResponseException(
					"Command failed. Cannot collect user's password file attributes. Status: " +
							strStatus + " , Output: " + result,
					"Make sure standalone command works with the UNIX terminal. The standalone command is - " +
							cmd.getCommandString(), null);
		}
	}

	/**
	 * Gets shadow row for the specified user.
	 *
	 * @param nativeIdentifier
	 * @return attrMap
	 */
	HashMap<String, String> getShadowRow(String nativeIdentifier) {

		// An empty map is returned when the user has no shadow row (status "1"), so callers see
		// null for every key.
		HashMap<String, String> attrMap = new HashMap<String, String>();
		CommandBuilder cmdObj = new CommandBuilder("get.usershadowrow", config,
				m_defaultCommandInfo);
		String dummyNativeIdentifier = "^" + nativeIdentifier + ":";
		final Command cmd = cmdObj.buildCommand(dummyNativeIdentifier);

		log.debug(() -> {
			return "Command - Read the shadow file for the specified nativeIdentifier. " + cmd.getCommandString();
		});
		m_objSshComm.setCommand(cmd.getCommandString());
		String result = m_objSshComm.sshCommandExecute();
		String strStatus = m_objSshComm.getShellExecutionStatus();

		if (strStatus.equals("0") && result != null) {

			// Trimming keeps the trailing newline off the last field; otherwise failedretries
			// would read "2\n" and Integer.parseInt would fail.
			result = result.trim();
			String[] tokens = null;
			final String finalResult = result;
			log.debug(() -> {
				return "Tokenize shadow record: " + finalResult;
			});
			try {
				tokens = result.split(":");
			} catch (PatternSyntaxException ex) {
				throw new InvalidResponseException("Response parsing failed. Invalid regular expression syntax. " + ex.getMessage(), null, ex);
			}
			if (tokens != null) {
				// Starts at 1 to skip the user name, and stores token i under
				// DEF_SHADOW_DB_FORMAT[i]. For "bob:pw:10:0:90:7:::2", expire maps to "" and
				// failedretries to "2". Trailing empty fields are dropped by split, and their keys
				// stay absent.
				for (int count = 1; count < tokens.length; count++) {
					attrMap.put(DEF_SHADOW_DB_FORMAT[count], tokens[count]);
				}
			}

		} else if (strStatus.equals("1")) {
			log.warn(() -> {
				return "No record found in the shadow file for the user: " + nativeIdentifier;
			});
		} else {
			throw new InvalidResponseException(
					"Command failed. Cannot collect user's shadow file attributes. Status: " +
							strStatus + " , Output: " + result,
					"Make sure standalone command works with the UNIX terminal. The standalone command is - " +
							cmd.getCommandString(), null);
		}
		return attrMap;
	}

	/**
	 * Gets user_attr row for the specified user.
	 *
	 * @param nativeIdentifier
	 * @return attrMap
	 */
	Map<String, Object> getExtendedAttributes(String nativeIdentifier) {

		// Returns an empty map when the status is "1" or the picked line does not start with the
		// identifier. It returns null when getExtendedAttributeList has no entry under the
		// identifier.
		Map<String, Object> attrMap = new HashMap<String, Object>();
		CommandBuilder cmdObj = new CommandBuilder("get.oldaccountval", config,
				m_defaultCommandInfo);
		// Uses the same command key as the non-group branch of getOldAccountAttributeValue, but
		// passes "^id:" as the argument.
		String dummyNativeIdentifier = "^" + nativeIdentifier + ":";
		final Command cmd = cmdObj.buildCommand(dummyNativeIdentifier);

		log.debug(() -> {
			return "Command - Read the user_attr file for the specified nativeIdentifier. " + cmd.getCommandString();
		});

		m_objSshComm.setCommand(cmd.getCommandString());
		String result = m_objSshComm.sshCommandExecute();
		String strStatus = m_objSshComm.getShellExecutionStatus();

		if (strStatus.equals("0") && result != null) {

			String newLine = System.getProperty("line.separator");
			String[] tokens = null;
			if (result.contains(newLine)) {
				try {
					tokens = result.split(newLine);
				} catch (PatternSyntaxException ex) {
					throw new InvalidResponseException("Response parsing failed. Invalid regular expression syntax. " + ex.getMessage(), null, ex);
				}

				if (tokens != null) {
					// For multi-line output, the last non-comment line that contains the
					// identifier anywhere is kept, and that line must then start with the trimmed
					// identifier.
					for (final String line : tokens) {
						if ((line != null) && (!(line.startsWith("#")))) {
							if (line.contains(nativeIdentifier)) {
								result = line;
							}
						}
					}
				}
			}
			if (result.startsWith(nativeIdentifier.trim())) {
				attrMap = (Map) getExtendedAttributeList(result).get(nativeIdentifier);
			} else {
				log.warn(() -> {
					return "The extended attribute role for the user: " + nativeIdentifier + " not found.";
				});
			}
		} else if (strStatus.equals("1")) {
			// Status "1" is only logged at debug level, and the empty map is returned.
			final String finalResult = result;
			log.debug(() -> {
				return "No extended attributes associated with user. Status:" + strStatus + " , Error: " + finalResult;
			});
		} else {
			throw new InvalidResponseException(
					"Command failed. Cannot collect user's extended attributes. Status: " +
							strStatus + " , Output: " + result,
					"Make sure standalone command works with the UNIX terminal. The standalone command is - " +
							cmd.getCommandString(), null);
		}

		return attrMap;
	}

	/**
	 * Gets all the valid details for the user, accesses other methods for the same.
	 * @param nativeIdentifier
	 */
	@Override
	public Map<String, Object> read(String nativeIdentifier) {

		// Stays null when objectType is neither "account" nor "group", or when readGroup returns
		// null; both cases end in ObjectNotFoundException.
		Map attMap = null;
		try {
			// The SSH session is initialised and logged in before any command runs; every helper
			// below relies on m_objSshComm being ready.
			super.m_objSshComm.init(super.config);
			unixLogin();

			if ("account".equals(super.objectType)) {
				/** read existing account.*/
				log.debug(() -> {
					return "Calling refresh for account: " + nativeIdentifier;
				});

				// Only attributes named in this schema are copied into the result, even when the
				// rows hold more fields.
				Schema acctSchema = config.getSchema("account");
				String[] pwdRow = null;

				pwdRow = getPwdRow(nativeIdentifier); //getting passwd file row

				// getPwdRow may pick a row whose name only starts with the identifier, so the
				// first field must equal it exactly; otherwise the account is reported as not
				// found.
				if ((pwdRow != null) && (nativeIdentifier.equals(pwdRow[0]))) {
					attMap = new HashMap<String, Object>();
					String groupAttribute = null;
					Map shadowAttributes = null;
					Map userAttributes = null;

					// Unlike the passwd lookup, these two tolerate a missing row: shadow gives an
					// empty map, and user_attr gives an empty map or null.
					shadowAttributes = getShadowRow(nativeIdentifier); //getting Shadow file row
					userAttributes = getExtendedAttributes(nativeIdentifier); //getting user_attr file row


					//getting membership of the account
					groupAttribute = getOldAccountAttributeValue(nativeIdentifier, "groups", true);

					// Overwrites pwdRow[3], the primgrp column, with the first secondary group, so
					// "staff,other" makes primgrp read "staff". Rows with three fields or fewer
					// are left alone.
					if (groupAttribute != null && groupAttribute.length() > 0) {
						// Replace primary group with the first group of the membership

						if (pwdRow.length > 3) {
							try {
								pwdRow[3] = groupAttribute.split(",")[0];
							} catch (PatternSyntaxException ex) {
								throw new InvalidResponseException("Response parsing failed. Invalid regular expression syntax. " + ex.getMessage(), null, ex);
							}
						}
					}

					List<Schema.Attribute> schemaAttrs = acctSchema.getAttributes();
					Iterator<Schema.Attribute> schemaAttrsIter = schemaAttrs.iterator();
					Schema.Attribute attribute = null;
					// For each schema attribute, single values are tried from shadow, then
					// user_attr, then passwd, and each later hit overwrites the earlier one.
					// "password" is in both the shadow and passwd formats, so the passwd column
					// wins. Null attributes are skipped.
					while (schemaAttrsIter.hasNext()) {
						attribute = schemaAttrsIter.next();
						String attrValue = null;

						// #Skip the attribute if it is null
						if (attribute == null) {
							continue;
						}
						final Schema.Attribute finalAttribute = attribute;
						log.debug(() -> {
							return "Current attribute = " + finalAttribute.getName();
						});
						// Multi-valued attributes take this branch and skip the single-value
						// lookups through continue. "groups" comes from membership, and every
						// other multi-valued name comes from user_attr as its raw list.
						if (attribute.isMulti()) { // Handle Membership Attribute from group file for multi value

							if (attribute.getName().equals("groups")) {
								if (groupAttribute != null) {
									// "a,b" becomes a fixed-size list from Arrays.asList, while a
									// single group "a" is stored as a plain string, so callers may
									// see either type.
									if (groupAttribute.contains(",")) {
										List groupList;
										try {
											groupList = Arrays.asList(groupAttribute.split(","));
										} catch (PatternSyntaxException ex) {
											throw new InvalidResponseException("Response parsing failed.Invalid regular expression syntax. " + ex.getMessage(), null, ex);
										}
										attMap.put("groups", groupList);
									} else {
										attMap.put("groups", groupAttribute);
									}
								}
								continue;
							} else { // other multi value attributes
								if (userAttributes != null) {
									ArrayList value = (ArrayList) userAttributes.get(attribute.getName());
									if (value != null) {
										attMap.put(attribute.getName(), value);
									}
								}
								continue;
							}
						}
						// Try to get attribute from shadow file
						if (shadowAttributes != null) {

							// A shadow key holding "" still counts as found and is stored as an
							// empty string.
							if ((attrValue = (String) shadowAttributes.get(attribute.getName())) != null) {
								final String finalAttrValue = attrValue;
								log.debug(() -> {
									return "Found in Shadow, value: " + finalAttrValue;
								});
								attMap.put(attribute.getName(), attrValue);
							}
						}
						// Try to get attribute from user_attr file
						if (userAttributes != null) {

							// A single-valued user_attr entry is flattened by stripping the
							// brackets from the list's toString, so ["a", "b"] becomes "a, b".
							ArrayList value = (ArrayList) userAttributes.get(attribute.getName());

							if (value != null) {

								int len = value.toString().length();

								//Fetch the required string from ArrayList remove the trailing and leading "[" and "]"
								attrValue = value.toString().substring(1, len - 1);
								final String finalAttrValue = attrValue;
								log.debug(() -> {
									return "Found in user_attr, value: " + finalAttrValue;
								});
								attMap.put(attribute.getName(), attrValue);
							}
						}
						// Try to get attribute from passwd file
						int kwdIndex = -1;
						if ((kwdIndex = DEF_PWD_DB_FORMAT.indexOf(attribute.getName())) != -1) {
							// Guards against rows shortened when split drops trailing empty
							// fields; attributes past the end are left out.
							if (kwdIndex < pwdRow.length) {
								attrValue = pwdRow[kwdIndex];
								final String finalAttrValue = attrValue;
								log.debug(() -> {
									return "Found in passwd, value: " + finalAttrValue;
								});
								attMap.put(attribute.getName(), attrValue);
							}
						}

					}

					// Refreshes the remote date and retry settings on every account read, at the
					// cost of three extra remote commands, before getAccountStatus uses them.
					getSystemInformation();
					AccountStatus accountStatus = getAccountStatus(shadowAttributes, userAttributes, nativeIdentifier);

					log.debug(() -> {
						return "Lock status for account: " + accountStatus.getLockStatus();
					});

					log.debug(() -> {
						return "Disable status for account: " + accountStatus.getDisableStatus();
					});

					//Initialize the internal attributes from AccountStatus.
					attMap.put("*locked*", accountStatus.getLockStatus());
					// Both internal keys are written for every account found, whatever the schema
					// lists.
					attMap.put("*disabled*", accountStatus.getDisableStatus());

					// Reassigns the inherited schema field. The last-login lookup, a separate
					// finger command, runs only when the schema lists lastLogin.
					schema = config.getSchema("account");
					if (schema != null) {
						List schemaList = schema.getAttributeNames();
						if (schemaList != null) {
							if (schemaList.contains("lastLogin")) {
								getLastLoginTime(attMap, nativeIdentifier);
							}
						}
					}

				} else {
					throw new ObjectNotFoundException("An object named '" + nativeIdentifier + "' was not found.", null, null);
				}
			} else if ("group".equals(super.objectType)) {
				/** read Group members for passed group.*/
				attMap = readGroup(nativeIdentifier);

			}
			// Also covers group reads where readGroup returns null.
			if (attMap == null) {
				throw new ObjectNotFoundException("An object named '" + nativeIdentifier + "' was not found.", null, null);
			}
		}
		catch (ConnectorException e) {
			// A ConnectorException is logged and rethrown unchanged. Any other exception, such as
			// NumberFormatException from a numeric parse, is wrapped with the object type and
			// identifier in its message.
			log.error(() -> {
				return "Failed to read the " + objectType + " : " + nativeIdentifier + " . " + e.getMessage();
			}, e);
			throw e;
		} catch (Exception e) {
			ConnectorException ex = new ConnectorException(
					"Failed to read the " + super.objectType + " : " + nativeIdentifier + " . "
							+ e.getMessage(), null, e);
			log.error(() -> {
				return ex.getMessage();
			}, ex);
			throw ex;
		}

		return attMap;
	}

	/**
	 * Set the password in reset mode after requestPasswordChange is called to reset password
	 *
	 * @param nativeIdentifier
	 */
	@Override
	protected void setPasswordInResetMode(String nativeIdentifier) {

		// Runs the changepassword.resetmode command for the identifier. Only status "0" counts as
		// success, and the output appears only in the failure message.
		CommandBuilder cmdObj = new CommandBuilder("changepassword.resetmode", config,
				m_defaultCommandInfo);
		final Command cmd = cmdObj.buildCommand(nativeIdentifier);

		m_objSshComm.setCommand(cmd.getCommandString());
		log.debug(() -> {
			return "Command - Set password in reset mode: " + cmd.getCommandString();
		});
		String output = m_objSshComm.sshCommandExecute();
		String status = m_objSshComm.getShellExecutionStatus();
		if (status.equals("0")) {
			log.debug(() -> {
				return "Set password for the account: " + nativeIdentifier + " is successful.";
			});
		} else {
			throw new InvalidResponseException(
					"Command failed. Status: " + status + " Output: " + output, "Make sure standalone command works with the UNIX terminal. The standalone command is - " +
							cmd.getCommandString(), null);
		}
	}

	/**
	 * Get Last Login Dump
	 */
	@Override
	protected void buildLastLoginLookup() {
		/*Sample output
		Login name: <user>                      In real life:  <full name>
		Directory: /home/<user>                 Shell: /bin/tcsh
		Last login Tue Jan 24, 2017 8:47 AM (EST) on pts/4	from 203.0.113.10
		No Plan.
		*/
		String user= "", loginTime= "";

		// These markers start lines of finger output, and the lengths give where each value
		// begins: "Login name:" is 11 characters, so a user name starts at index 11.
		final String loginName = "Login name:", inRealLife = "In real life", lastLogin = "Last login ", neverLoggedIn = "Never logged in", onSince = "On since ";
		final int onSinceLength = onSince.length(), lastLoginLength = lastLogin.length(), loginNameLength = loginName.length();

		// Backquotes make the remote shell substitute the output of dispuid as finger's arguments,
		// and the report is redirected into the dump file instead of being returned.
		String command = "finger -bfhp `dispuid` > " + UNIX_LASTLOGIN_DUMP_FILE;
		m_objSshComm.setCommand(command);
		log.debug(() -> {
			return "Command- Read last login time for the users: " + command;
		});
		// The command's output is discarded; only the status and the dump file are used.
		m_objSshComm.sshCommandExecute();
		String strStatus = m_objSshComm.getShellExecutionStatus();
		if ("0".equals(strStatus)) {
			log.debug(() -> {
				return "Command to find last login successful. Output dumped into file: " + UNIX_LASTLOGIN_DUMP_FILE;
			});
			// Copies the dump to a local file and then removes the remote copy; the local copy is
			// deleted in the finally block below.
			File actLastLogin = m_objSshComm.getFile(UNIX_LASTLOGIN_DUMP_FILE);

			// Deleted the above file, as it has been already transfered to the new location as actLastLogin.
			removeFile(UNIX_LASTLOGIN_DUMP_FILE);

			// An empty dump only logs a warning and leaves acctLastLoginMap as it was.
			if (actLastLogin != null && actLastLogin.length() == 0) {
				log.warn(() -> {
					return "No records fetched for last login.";
				});
			} else {
				String data = null;
				BufferedReader brAcctLastLoginFile = null;
				FileReader fileReader = null;
				try {
					fileReader = new FileReader(actLastLogin);
					brAcctLastLoginFile = new BufferedReader(fileReader);
				} catch (FileNotFoundException ex) {
					throw new ConnectorException(
							"File " + actLastLogin.getAbsolutePath() + " not found. " + ex.getMessage(), null, ex);
				}

				// A fresh map replaces any earlier lookup before parsing starts.
				acctLastLoginMap = new HashMap<String, String>();
				try {

					// The current user carries over from its "Login name:" line to the login lines
					// that follow. "Login name: bob   In real life: Bob" yields "bob", the trimmed
					// text between index 11 and "In real life".
					while ((data = brAcctLastLoginFile.readLine()) != null) {
						if (data.contains(inRealLife)) {
							user = data.substring(loginNameLength, data.indexOf(inRealLife)).trim();
						} else if (data.startsWith(loginName)) {
							user = data.substring(loginNameLength).trim();
						}
						// A "Last login" line always sets the entry, overwriting an "On since"
						// value. The text kept runs from after the marker up to " on", which drops
						// the terminal and host shown in the sample.
						if (data.startsWith(lastLogin) && data.contains(" on")) {
							loginTime = data.substring(lastLoginLength, data.indexOf(" on")).trim();
							acctLastLoginMap.put(user, loginTime);
						} else if (data.startsWith(onSince) && data.contains(" on")) {
							// An "On since" time is stored only when the user has no entry yet, so
							// it does not replace a "Last login" or "Never logged in" value.
							loginTime = data.substring(onSinceLength, data.indexOf(" on")).trim();
							if (!acctLastLoginMap.containsKey(user)) {
								acctLastLoginMap.put(user, loginTime);
							}
						} else if (data.startsWith(neverLoggedIn)) {
							// The whole line is stored here, unlike getLastLoginTime, which stores
							// the fixed "Never logged in." text.
							loginTime = data;
							acctLastLoginMap.put(user, loginTime);
						}
					}
				} catch (IOException ex) {
					throw new ConnectorException(
							"Error while reading the file " + actLastLogin.getAbsolutePath() + " . "
									+ ex.getMessage(), null, ex);
				} finally {
					// Closes the reader and deletes the local copy whether parsing succeeded or
					// threw; a failed delete is only logged.
					try {
						if (brAcctLastLoginFile != null) {
							brAcctLastLoginFile.close();
							brAcctLastLoginFile = null;
						}

						// Deleted temporary file
						if (actLastLogin != null && actLastLogin.exists()) {
							if (actLastLogin.delete()) {
								log.debug(() -> {
									return "Temporary file: " + actLastLogin.getAbsolutePath() + " is deleted.";
								});
							} else {
								log.warn(() -> {
									return "Failed to delete Temporary file: " + actLastLogin.getAbsolutePath();
								});
							}
						}

					} catch (IOException ex) {
						log.warn(() -> {
							return "Error while closing the file " + actLastLogin.getAbsolutePath() + " . "
									+ ex.getMessage();
						});
					}
				}
			}
		} else if (!(strStatus.equals("1"))) {
			// Statuses other than "0" and "1" throw, with the finger command in the message.
			throw new InvalidResponseException("Failed to read last login time of an account. Status: " + strStatus,
					"Make sure standalone command works with the UNIX terminal. The standalone command is - " + command, null);
		} else {
			// Status "1" is only logged, and the lookup map is cleared to null rather than kept.
			log.error(() -> {
				return "Failed to read last login time of an account. No output for command: " + command;
			});
			acctLastLoginMap = null;
		}
	}

	/**
	 * Adds lastLogin to attMap from a finger report for one user; a failed command or an
	 * unrecognised report leaves attMap unchanged.
	 */
	public void getLastLoginTime(Map<String, Object> attMap, String userName) {

		// Quote the user name for the remote shell
		String command = "finger -bfhp '" + userName.replace("'", "'\\''") + "'";
		// The name is wrapped in single quotes with each quote inside written as '\'', so the
		// shell passes it as one literal word; o'neil becomes 'o'\''neil'.
		m_objSshComm.setCommand(command);
		log.debug(() -> {
			return "Command- Read last login time for the user: " + command;
		});

		m_objSshComm.sshCommandExecute();
		// The output is read through getResult after the command runs, instead of from the value
		// sshCommandExecute returns.
		String output = m_objSshComm.getResult();
		String shellStatus = m_objSshComm.getShellExecutionStatus();

		// Both status "0" and non-null output are needed before parsing.
		if ("0".equals(shellStatus) && output != null) {
			final String lastLogin = "Last login ", neverLoggedIn = "Never logged in.", onSince = "On since ";
			final int onSinceLength = onSince.length(), lastLoginLength = lastLogin.length();
			// "Last login " is checked first, then "On since ", then "Never logged in.". The time
			// is the text after the first marker up to the first " on", so "Last login Tue 8:47 AM
			// on pts/4" gives "Tue 8:47 AM". The > 0 test requires some text before " on".
			if (output.contains(lastLogin)) {
				output = output.substring(output.indexOf(lastLogin) + lastLoginLength);
				if (output.indexOf(" on") > 0) {
					output = output.substring(0, output.indexOf(" on"));
					final String finalOutput = output;
					log.debug(() -> {
						return "Last log time: " + finalOutput;
					});
					attMap.put("lastLogin", output);
				}
			} else if (output.contains(onSince)) {
				// Applies the same extraction after the "On since " marker.
				output = output.substring(output.indexOf(onSince) + onSinceLength);
				if (output.indexOf(" on") > 0) {
					output = output.substring(0, output.indexOf(" on"));
					final String finalOutput = output;
					log.debug(() -> {
						return "Last log time: " + finalOutput;
					});
					attMap.put("lastLogin", output);
				}
			} else if (output.contains(neverLoggedIn)) {
				log.debug(() -> {
					return "Last log time: " + neverLoggedIn;
				});
				// Stores the marker text itself, including its final period.
				attMap.put("lastLogin", neverLoggedIn);
			}
		} else {
			// A failure only logs a warning, and read continues without a lastLogin value.
			final String finalOutput = output;
			log.warn(() -> {
				return "Command failed. Cannot collect user's recent login time report. Status: " + shellStatus + ", Output: " + finalOutput;
			});
		}
	}
}
