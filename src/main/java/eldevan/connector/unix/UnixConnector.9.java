package eldevan.connector.unix;
import java.util.HashMap;
import java.util.Map;

import eldevan.AbstractConnector;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * The platform defaults are chosen by the class name passed to loadDefaultCommandInfo, not by the
 * runtime type of this instance.
 */
public class UnixConnector extends AbstractConnector {

    private static JoinPoint.StaticPart ajc$tjp_48;
	
	/**
	 * This method loads the commandInfo with all the default attributes and
	 * values. Command info is used to support standard attributes across all
	 * Unix systems.
	 * 
	 * @param className
	 *            the connector class name that selects the platform defaults.
	 * @return the default commandInfo, keyed by command.
	 */
    private Map<String, Object> loadDefaultCommandInfo(String className)
    {
    	// The join point is built before the try block, so entry, exit and throw tracing all refer
    	// to the same point, which carries className as its argument.
    	JoinPoint point = Factory.makeJP(ajc$tjp_48, this, this, className);
    	try {
    	ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
    	// Keyed by command string. Each value is a map that always holds both "flags" and
    	// "exitsts", even when one is empty, so callers can fetch either key without a null check.
    	Map defaultcommandInfo = new HashMap();
    	// The match is case-insensitive on the full class name. The two platform blocks are
    	// separate ifs rather than else-if, but they can never both match. Any other name skips
    	// both blocks and returns an empty map, not null.
    	if(className.equalsIgnoreCase("eldevan.connector.unix.SolarisConnector")){
	        // commandInfo for user getAttributes command
	        // flags for user attributes, if available
	        Map flagsMap = new HashMap();
	        // exit status code commands, if available
	        Map exitStsMap = new HashMap();
	        // All commandInfo info types for user getAttributes
	        Map commandInfoTypes = new HashMap();
	        
	        // Exit codes are stored as decimal strings, so a lookup needs the status as text
	        // first: status 2 is found under "2", not under the Integer 2.
	        exitStsMap.put("1",
	                       "Command syntax was incorrect,  an  invalid  option  was used, or an internal error occurred.");
	        exitStsMap.put("2",
	                       "At least one of the specified entry names was not found in the database.");
	        exitStsMap.put("3",
	                       "There is no support for enumeration on this database.");
	        
	        commandInfoTypes.put("flags", flagsMap);
	        commandInfoTypes.put("exitsts", exitStsMap);
	        
	        // The getent entries carry no flags, only exit statuses. The group entry below repeats
	        // the same three messages in maps of its own.
	        defaultcommandInfo.put("getent passwd", commandInfoTypes);
	        
	        
	        // commandInfo for group getAttributes command
	        // flags for group attributes, if available
	        flagsMap = new HashMap();
	        // exit status code commands, if available
	        exitStsMap = new HashMap();
	        // All commandInfo info types for group getAttributes
	        commandInfoTypes = new HashMap();
	        
	        exitStsMap.put("1",
	                       "Command syntax was incorrect,  an  invalid  option  was used, or an internal error occurred.");
	        exitStsMap.put("2",
	                       "At least one of the specified entry names was not found in the database.");
	        exitStsMap.put("3",
	                       "There is no support for enumeration on this database.");
	        
	        commandInfoTypes.put("flags", flagsMap);
	        commandInfoTypes.put("exitsts", exitStsMap);
	        
	        defaultcommandInfo.put("getent group", commandInfoTypes);
	        
	        // commandInfo for user add command
	        // flags for user attributes, if available
	        flagsMap = new HashMap();
	        // exit status code commands, if available
	        exitStsMap = new HashMap();
	        // All commandInfo info types for useradd
	        commandInfoTypes = new HashMap();
	        
	        // Each attribute name maps to the option letter passed to useradd. A later put with
	        // the same key would replace the earlier flag.
	        flagsMap.put("uid", "-u");
	        flagsMap.put("home", "-d");
	        flagsMap.put("primgrp", "-g");
	        flagsMap.put("groups", "-G");
	        flagsMap.put("shell", "-s");
	        flagsMap.put("comment", "-c");
	        flagsMap.put("auths", "-A");
	        flagsMap.put("create_home_dir", "-m");
	        flagsMap.put("profiles", "-P");
	        flagsMap.put("project", "-p");
	        flagsMap.put("expire", "-e");
	        flagsMap.put("inactive", "-f");
	        flagsMap.put("roles", "-R");
	        flagsMap.put("lock_after_retries", "-K");
	        flagsMap.put("dupuid", "-o");
	        
	        
	        exitStsMap.put("1", "No permission for attempted operation");
	        exitStsMap.put("2",
	                       "The command syntax was invalid. A usage message for the usermod command is displayed.");
	        exitStsMap.put("3",
	                       "An invalid argument was provided to an option.");
	        exitStsMap.put("4",
	                       "The gid or uid given with the -u option is already in use.");
	        exitStsMap.put("5",
	                       "The password and shadow files are not consistent with each other. pwconv(1M) might be of use to correct possible errors. See passwd(4) and shadow(4).");
	        exitStsMap.put("6",
	                       "The login to be modified does not exist, the gid or the uid does not exist.");
	        exitStsMap.put("7", "The group, passwd, or shadow file is missing.");
	        exitStsMap.put("9", "A group or user name is already in use");
	        exitStsMap.put("10", "Cannot update the passwd, shadow, or user_attr file.");
	        exitStsMap.put("11",
	                       "Insufficient space to move the home directory (-m option).");
	        exitStsMap.put("12", "Unable to create, remove, or move the new home directory.");
	        exitStsMap.put("13", "Requested login is already in use.");
	        exitStsMap.put("14", "Unexpected failure.");
	        exitStsMap.put("16", "Unable to update the group database.");
	        exitStsMap.put("17", "Unable to update the project database.");
	        exitStsMap.put("18", "Insufficient authorization.");
	        exitStsMap.put("19", "Does not have role.");
	        exitStsMap.put("20", "Does not have profile.");
	        exitStsMap.put("21", "Does not have privilege.");
	        exitStsMap.put("22", "Does not have label.");
	        exitStsMap.put("23", "Does not have group.");
	        exitStsMap.put("24", "System not running Trusted Extensions.");
	        exitStsMap.put("25", "Does not have project.");
	        exitStsMap.put("26", "Unable to update auto_home.");
	        commandInfoTypes.put("flags", flagsMap);
	        commandInfoTypes.put("exitsts", exitStsMap);
	        
	        defaultcommandInfo.put("useradd", commandInfoTypes);
	        
	        // commandInfo for user modify command
	        // flags for user attributes, if available
	        flagsMap = new HashMap();
	        // exit status code commands, if available
	        exitStsMap = new HashMap();
	        // All commandInfo info types for usermod
	        commandInfoTypes = new HashMap();
	        
	        flagsMap.put("uid", "-u");
	        flagsMap.put("primgrp", "-g");
	        flagsMap.put("groups", "-G");
	        flagsMap.put("home", "-d");
	        flagsMap.put("shell", "-s");
	        flagsMap.put("comment", "-c");
	        flagsMap.put("inactive", "-f");
	        flagsMap.put("expire", "-e");
	        flagsMap.put("auths", "-A");
	        flagsMap.put("profiles", "-P");
	        flagsMap.put("roles", "-R");
	        flagsMap.put("lock_after_retries", "-K");
	        flagsMap.put("create_home_dir", "-m");
	        
	        flagsMap.put("dupuid", "-o");
	        
	        // Solaris usermod has no message for exit status 1, so a lookup for "1" returns null
	        // here even though useradd defines it.
	        exitStsMap.put("2",
	                       "The command syntax was invalid. A usage message for the usermod command is displayed.");
	        exitStsMap.put("3",
	                       "An invalid argument was provided to an option.");
	        exitStsMap.put("4",
	                       "The uid given with the -u option is already in use.");
	        exitStsMap.put("5",
	                       "The password files contain an error. pwconv(1M) can be used to correct possible errors. See passwd(4)");
	        exitStsMap.put("6",
	                       "The login to be modified does not exist, the group does not exist, or the login shell does not exist.");
	        exitStsMap.put("8", "The login to be modified is in use.");
	        exitStsMap.put("9", "The new_logname is already in use.");
	        exitStsMap.put("10",
	                       "Cannot update the /etc/group or /etc/user_attr file. Other update requests will be implemented.");
	        exitStsMap.put("11",
	                       "Insufficient space to move the home directory (-m option). Other update requests will be implemented.");
	        exitStsMap.put("12",
	                       "Unable to complete the move of the home directory to the new home directory.");
	        
	        // TODO 13 Not Handling It
	        commandInfoTypes.put("flags", flagsMap);
	        commandInfoTypes.put("exitsts", exitStsMap);
	        
	        defaultcommandInfo.put("usermod", commandInfoTypes);
	        
	        // commandInfo for user delete command
	        // flags for user attributes, if available
	        flagsMap = new HashMap();
	        // exit status code commands, if available
	        exitStsMap = new HashMap();
	        // All commandInfo info types for userdel
	        commandInfoTypes = new HashMap();
	        // "removeHome" is camelCase, unlike the other attribute keys, so callers must use this
	        // exact spelling on both platforms.
	        flagsMap.put("removeHome", "-r");
	        
	        exitStsMap.put("2",
	                       "Invalid command syntax. A usage message for the userdel command is displayed.");
	        exitStsMap.put("6", "The account to be removed does not exist.");
	        exitStsMap.put("8", "The account to be removed is in use.");
	        exitStsMap.put("10",
	                       "Cannot update the /etc/group or /etc/user_attr file but the login is removed from the /etc/passwd file.");
	        exitStsMap.put("12", "Cannot remove or otherwise modify the home directory.");
	        
	        commandInfoTypes.put("flags", flagsMap);
	        commandInfoTypes.put("exitsts", exitStsMap);
	        
	        defaultcommandInfo.put("userdel", commandInfoTypes);
	        
	        // commandInfo for group add command
	        // flags for group attributes, if available
	        flagsMap = new HashMap();
	        // exit status code commands, if available
	        exitStsMap = new HashMap();
	        // All commandInfo info types for groupadd
	        commandInfoTypes = new HashMap();
	        // "dupgid" maps to -o. The -o behaviour is spelled out in the exit message for status
	        // 4 below, which applies when -o is not used.
	        flagsMap.put("groupid", "-g");
	        flagsMap.put("dupgid", "-o");
	        
	        exitStsMap.put("2",
	                       "Invalid command syntax. A usage message for the groupadd command is displayed.");
	        exitStsMap.put("3",
	                       "An invalid argument was provided to an option.");
	        exitStsMap.put("4",
	                       "The gid is not unique (when -o option is not used).");
	        exitStsMap.put("9", "The group is not unique.");
	        exitStsMap.put("10", "The /etc/group file cannot be updated.");
	        
	        commandInfoTypes.put("flags", flagsMap);
	        commandInfoTypes.put("exitsts", exitStsMap);
	        
	        defaultcommandInfo.put("groupadd", commandInfoTypes);
	        
	        // commandInfo for group modify command
	        // flags for group attributes, if available
	        flagsMap = new HashMap();
	        // exit status code commands, if available
	        exitStsMap = new HashMap();
	        // All commandInfo info types for groupmod
	        commandInfoTypes = new HashMap();
	        flagsMap.put("newgroupname", "-n");
	        flagsMap.put("groupid", "-g");
	        flagsMap.put("dupgid", "-o");
	        
	        exitStsMap.put("2",
	                       "Invalid command syntax. A usage message for the groupmod command is displayed.");
	        exitStsMap.put("3",
	                       "An invalid argument was provided to an option.");
	        exitStsMap.put("4",
	                       "The gid is not unique (when -o option is not used).");
	        exitStsMap.put("6", "group does not exist.");
	        exitStsMap.put("9", "name already exists as a group name.");
	        exitStsMap.put("10", "Cannot update the /etc/group file.");
	        
	        commandInfoTypes.put("flags", flagsMap);
	        commandInfoTypes.put("exitsts", exitStsMap);
	        
	        defaultcommandInfo.put("groupmod", commandInfoTypes);
	        
	        // commandInfo for group delete command
	        // flags for group attributes, if available
	        flagsMap = new HashMap();
	        // exit status code commands, if available
	        exitStsMap = new HashMap();
	        // All commandInfo info types for groupdel
	        commandInfoTypes = new HashMap();
	        
	        exitStsMap.put("2",
	                       "Invalid command syntax. A usage message for the groupdel command is displayed.");
	        exitStsMap.put("6", "group does not exist.");
	        exitStsMap.put("10", "Cannot update the /etc/group file.");
	        
	        commandInfoTypes.put("flags", flagsMap);
	        commandInfoTypes.put("exitsts", exitStsMap);
	        
	        defaultcommandInfo.put("groupdel", commandInfoTypes);
	        
	        // commandInfo for user password change command
	        // flags for user attributes, if available
	        flagsMap = new HashMap();
	        // exit status code commands, if available
	        exitStsMap = new HashMap();
	        // All commandInfo info types for passwd
	        commandInfoTypes = new HashMap();
	        flagsMap.put("forcepwdchange", "-f");
	        flagsMap.put("pwdminage", "-n");
	        flagsMap.put("pwdmaxage", "-x");
	        flagsMap.put("pwdwarn", "-w");
	        
	        exitStsMap.put("1", "Permission denied.");
	        exitStsMap.put("2", "Invalid combination of options.");
	        exitStsMap.put("3", "Unexpected failure. Password file unchanged.");
	        exitStsMap.put("4", "Unexpected failure. Password file(s) missing.");
	        exitStsMap.put("5", "Password file(s) busy. Try again later.");
	        exitStsMap.put("6", "Invalid argument to option.");
	        exitStsMap.put("7", "Aging option is disabled.");
	        exitStsMap.put("8", "No memory.");
	        exitStsMap.put("9", "System error.");
	        exitStsMap.put("10", "Account expired.");
	        exitStsMap.put("11", "Password information unchanged.");
	        commandInfoTypes.put("flags", flagsMap);
	        commandInfoTypes.put("exitsts", exitStsMap);
	        
	        defaultcommandInfo.put("passwd", commandInfoTypes);
	        
	        
	        // commandInfo for the test connection command
	        flagsMap = new HashMap();
	        // exit status code commands, if available
	        exitStsMap = new HashMap();
	        // All commandInfo info types for the test connection command
	        commandInfoTypes = new HashMap();
	        
	        // Unlike the other commands, this exit map holds no status codes. Its key is "Success"
	        // and its value is the text the echo command is expected to print.
	        exitStsMap.put("Success", "TestConnection");
	        
	        commandInfoTypes.put("flags", flagsMap);
	        commandInfoTypes.put("exitsts", exitStsMap);
	        
	        // The command key must match exactly. The Linux block registers the same check under
	        // "echo 'TestConnection'" with quotes, so a lookup using one form finds nothing on the
	        // other platform.
	        defaultcommandInfo.put("echo TestConnection", commandInfoTypes);
	        
	        // commandInfo for user chmod command of unix
	         
	        // permission flags
	        flagsMap = new HashMap();
	        // exit status code commands, if available
	        exitStsMap = new HashMap();
	        // All commandInfo info types for chmod
	        commandInfoTypes = new HashMap();
	        
	        // Values here are bare permission letters, not dash options. The command key ends in a
	        // dash, so appending a letter, e.g. "w", gives "chmod u-w".
	        flagsMap.put("read", "r");
	        flagsMap.put("write", "w");
	        flagsMap.put("execute", "x");
	        
	        commandInfoTypes.put("flags", flagsMap);
	        commandInfoTypes.put("exitsts", exitStsMap);
	        
	        defaultcommandInfo.put("chmod u-", commandInfoTypes);
	        
	        // commandInfo for group chmod command of unix
	         
	        // permission flags
	        flagsMap = new HashMap();
	        // exit status code commands, if available
	        exitStsMap = new HashMap();
	        // All commandInfo info types for chmod
	        commandInfoTypes = new HashMap();
	        
	        flagsMap.put("read", "r");
	        flagsMap.put("write", "w");
	        flagsMap.put("execute", "x");
	        
	        commandInfoTypes.put("flags", flagsMap);
	        commandInfoTypes.put("exitsts", exitStsMap);
	        
	        // Same letters as the user entry; only the key prefix "g-" differs.
	        defaultcommandInfo.put("chmod g-", commandInfoTypes);
    	}
    	
        
    	// No getent entries are registered for Linux, so looking up "getent passwd" or "getent
    	// group" returns null for this platform.
    	if(className.equalsIgnoreCase("eldevan.connector.unix.LinuxConnector")){
    		// commandInfo for user add command
	        // flags for user attributes, if available
	        Map flagsMap = new HashMap();
	        // exit status code commands, if available
	        Map exitStsMap = new HashMap();
	        // All commandInfo info types for useradd
	        Map commandInfoTypes = new HashMap();
	        
	        flagsMap.put("comment", "-c");
	        // Linux attribute names differ from the Solaris ones for the same options
	        // ("crthomedir" vs "create_home_dir", "expiration" vs "expire"). Attribute keys are
	        // therefore per platform and not interchangeable.
	        flagsMap.put("crthomedir", "-m");
	        flagsMap.put("dupuid", "-o");
	        flagsMap.put("expiration", "-e");
	        flagsMap.put("groups", "-G");
	        flagsMap.put("home", "-d");
	        flagsMap.put("lastlog", "-l");
	        flagsMap.put("primgrp", "-g");
	        flagsMap.put("shell", "-s");
	        flagsMap.put("uid", "-u");
	        
	        
	        // Every Linux entry except the test connection carries an empty exit-status map, so no
	        // numeric code has a stored message on this platform.
	        commandInfoTypes.put("flags", flagsMap);
	        commandInfoTypes.put("exitsts", exitStsMap);
	        
	        defaultcommandInfo.put("useradd", commandInfoTypes);
	        
	        // commandInfo for user modify command
	        // flags for user attributes, if available
	        flagsMap = new HashMap();
	        // exit status code commands, if available
	        exitStsMap = new HashMap();
	        // All commandInfo info types for usermod
	        commandInfoTypes = new HashMap();
	        
	        flagsMap.put("comment", "-c");
	        flagsMap.put("crthomedir", "-m");
	        flagsMap.put("dupuid", "-o");
	        flagsMap.put("expiration", "-e");
	        flagsMap.put("groups", "-G");
	        flagsMap.put("home", "-d");
	        flagsMap.put("lastlog", "-l");
	        flagsMap.put("primgrp", "-g");
	        flagsMap.put("shell", "-s");
	        flagsMap.put("uid", "-u");
	        flagsMap.put("unlock", "-U");
	        
	        
	        commandInfoTypes.put("flags", flagsMap);
	        commandInfoTypes.put("exitsts", exitStsMap);
	        
	        defaultcommandInfo.put("usermod", commandInfoTypes);
	        
	        // commandInfo for user delete command
	        // flags for user attributes, if available
	        flagsMap = new HashMap();
	        // exit status code commands, if available
	        exitStsMap = new HashMap();
	        // All commandInfo info types for userdel
	        commandInfoTypes = new HashMap();
	        flagsMap.put("removeHome", "-r");
	        
	        
	        commandInfoTypes.put("flags", flagsMap);
	        commandInfoTypes.put("exitsts", exitStsMap);
	        
	        defaultcommandInfo.put("userdel", commandInfoTypes);
	        
	        // commandInfo for group add command
	        // flags for group attributes, if available
	        flagsMap = new HashMap();
	        // exit status code commands, if available
	        exitStsMap = new HashMap();
	        // All commandInfo info types for groupadd
	        commandInfoTypes = new HashMap();
	        flagsMap.put("groupid", "-g");
	        flagsMap.put("dupgid", "-o");
	        
	        
	        commandInfoTypes.put("flags", flagsMap);
	        commandInfoTypes.put("exitsts", exitStsMap);
	        
	        defaultcommandInfo.put("groupadd", commandInfoTypes);
	        
	        // commandInfo for group modify command
	        // flags for group attributes, if available
	        flagsMap = new HashMap();
	        // exit status code commands, if available
	        exitStsMap = new HashMap();
	        // All commandInfo info types for groupmod
	        commandInfoTypes = new HashMap();
	        flagsMap.put("newgroupname", "-n");
	        flagsMap.put("groupid", "-g");
	        flagsMap.put("dupgid", "-o");
	        
	        
	        commandInfoTypes.put("flags", flagsMap);
	        commandInfoTypes.put("exitsts", exitStsMap);
	        
	        defaultcommandInfo.put("groupmod", commandInfoTypes);
	        
	        // commandInfo for group delete command
	        // flags for group attributes, if available
	        flagsMap = new HashMap();
	        // exit status code commands, if available
	        exitStsMap = new HashMap();
	        // All commandInfo info types for groupdel
	        commandInfoTypes = new HashMap();
	        
	        commandInfoTypes.put("flags", flagsMap);
	        commandInfoTypes.put("exitsts", exitStsMap);
	        
	        defaultcommandInfo.put("groupdel", commandInfoTypes);
	        
	        // commandInfo for user password change command
	        // flags for user attributes, if available
	        flagsMap = new HashMap();
	        // exit status code commands, if available
	        exitStsMap = new HashMap();
	        // All commandInfo info types for passwd
	        commandInfoTypes = new HashMap();
	        
	        // Password flag names also differ from Solaris. "forcepwdchg" maps to -e here, while
	        // Solaris uses "forcepwdchange" with -f, and "pwdmax"/"pwdmin" stand in for
	        // "pwdmaxage"/"pwdminage".
	        flagsMap.put("forcepwdchg", "-e");
	        flagsMap.put("inactive", "-i");
	        flagsMap.put("pwdmax", "-x");
	        flagsMap.put("pwdmin", "-n");
	        flagsMap.put("pwdwarn", "-w");
	        // "unlock" maps to lowercase -u for passwd, while the usermod entry above maps the
	        // same attribute name to -U. The flag is looked up per command, not per attribute.
	        flagsMap.put("unlock", "-u");
	
	        
	        commandInfoTypes.put("flags", flagsMap);
	        commandInfoTypes.put("exitsts", exitStsMap);
	        
	        defaultcommandInfo.put("passwd", commandInfoTypes);
	        
	        
	        // commandInfo for user chmod command of unix
	         
	        // permission flags
	        flagsMap = new HashMap();
	        // exit status code commands, if available
	        exitStsMap = new HashMap();
	        // All commandInfo info types for chmod
	        commandInfoTypes = new HashMap();
	        
	        flagsMap.put("read", "r");
	        flagsMap.put("write", "w");
	        flagsMap.put("execute", "x");
	        
	        commandInfoTypes.put("flags", flagsMap);
	        commandInfoTypes.put("exitsts", exitStsMap);
	        
	        defaultcommandInfo.put("chmod u-", commandInfoTypes);
	        
	        // commandInfo for group chmod command of unix
	         
	        // permission flags
	        flagsMap = new HashMap();
	        // exit status code commands, if available
	        exitStsMap = new HashMap();
	        // All commandInfo info types for chmod
	        commandInfoTypes = new HashMap();
	        
	        flagsMap.put("read", "r");
	        flagsMap.put("write", "w");
	        flagsMap.put("execute", "x");
	        
	        commandInfoTypes.put("flags", flagsMap);
	        commandInfoTypes.put("exitsts", exitStsMap);
	        
	        defaultcommandInfo.put("chmod g-", commandInfoTypes);

	        
	        // commandInfo for the test connection command
	        flagsMap = new HashMap();
	        // exit status code commands, if available
	        exitStsMap = new HashMap();
	        // All commandInfo info types for the test connection command
	        commandInfoTypes = new HashMap();
	        
	        exitStsMap.put("Success", "TestConnection");
	        
	        commandInfoTypes.put("flags", flagsMap);
	        commandInfoTypes.put("exitsts", exitStsMap);
	        
	        defaultcommandInfo.put("echo 'TestConnection'", commandInfoTypes);
    	}
    	
        // Exit is traced with the finished map just before it is returned. An exception skips this
        // call and reaches traceMethodThrow instead.
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf()
                .traceMethodExit(point, defaultcommandInfo);
        // A new map is built on every call, so the caller may modify the result without affecting
        // later calls.
        return defaultcommandInfo;
    	} catch (Throwable e) {
    		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
    		// Rethrowing the caught Throwable compiles without a throws clause because the try
    		// body throws only unchecked exceptions. Callers therefore get the same exception
    		// after it has been traced, including the NullPointerException raised when className
    		// is null.
    		throw e;
    	}
    }
}
