package eldevan.connector.unix;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import eldevan.AbstractConnector;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class UnixConnector extends AbstractConnector {

	private static ConnectorLogger log;
	protected Aggregation aggregation = null;
	
	protected String UNIX_ACCOUNT_DUMP_FILE;
	protected String UNIX_GROUP_DUMP_FILE;
	protected String UNIX_SHADOW_DUMP_FILE;
	protected String UNIX_USERATTR_DUMP_FILE;
	protected String UNIX_LOCKSTATUS_DUMP_FILE;
	protected String UNIX_LASTLOGIN_DUMP_FILE;
	protected String UNIX_LASTUPDATE_DUMP_FILE;
	protected Map<String, Set<String>> sudoCommandsCache = null;
	protected List<String> tagSpecList = null;
	
	private File usrFileLocalPath = null;
	private File grpFileLocalPath = null;
	private File shadowFileLocalPath = null;
	private File user_attrFileLocalPath = null;
	private String unixSudoersDumpFile;

	/**
	 * Fields are nulled after use, so calling this twice is harmless.
	 */
	public void deleteTempFiles() {
		// The readers are closed before the delete attempts below, so the files are not still held
		// open.
		if (aggregation != null && aggregation.brPwdFile != null) {
			try {
				aggregation.brPwdFile.close();
				aggregation.brPwdFile = null;
			} catch (IOException e) {
				log.warn(() -> "Failed to close the file " + usrFileLocalPath.getAbsolutePath() + " , " + e.getMessage(), e);
			}
		}
		
		if (aggregation != null && aggregation.brGrpFile != null) {
			try {
				aggregation.brGrpFile.close();
				aggregation.brGrpFile = null;
			} catch (IOException e) {
				log.warn(() -> "Failed to close the file " + grpFileLocalPath.getAbsolutePath() + " , " + e.getMessage(), e);
			}
		}
		
		if (usrFileLocalPath != null && usrFileLocalPath.exists()) {
			if (usrFileLocalPath.delete()) {
				log.debug(() -> "The temporary file " + usrFileLocalPath.getAbsolutePath() + " is deleted.");
			} else {
				log.warn(() -> "Failed to delete the temporary file " + usrFileLocalPath.getAbsolutePath());
			}
			// The path is cleared even when the delete fails, so later calls do nothing.
			usrFileLocalPath = null;
		}

		if (grpFileLocalPath != null && grpFileLocalPath.exists()) {
			if (grpFileLocalPath.delete()) {
				log.debug(() -> "The temporary file  " + grpFileLocalPath.getAbsolutePath() + " is deleted.");
			} else {
				log.warn(() -> "Failed to delete the temporary file " + grpFileLocalPath.getAbsolutePath());
			}
			grpFileLocalPath = null;
		}
		
		if (shadowFileLocalPath != null && shadowFileLocalPath.exists()) {
			if (shadowFileLocalPath.delete()) {
				log.debug(() -> "The temporary file " + shadowFileLocalPath.getAbsolutePath() + " is deleted.");
			} else {
				log.warn(() -> "Failed to delete the temporary file " + shadowFileLocalPath.getAbsolutePath());
			}
			shadowFileLocalPath = null;
		}
		
		if (user_attrFileLocalPath != null && user_attrFileLocalPath.exists()) {
			if (user_attrFileLocalPath.delete()) {
				log.debug(() -> "The temporary file: " + user_attrFileLocalPath.getAbsolutePath() + " is deleted.");
			} else {
				log.warn(() -> "Failed to delete the temporary file: " + user_attrFileLocalPath.getAbsolutePath());
			}
			user_attrFileLocalPath = null;
		}		
	}

	
	/**
	 * All dump names get the same 32-hex-character suffix from one UUID with its dashes removed.
	 * Each call appends another suffix.
	 */
	private void appendTimeToFileName() {
		String timeStamp  = UUID.randomUUID().toString();

		timeStamp = timeStamp.replaceAll("-", "");
		UNIX_ACCOUNT_DUMP_FILE = UNIX_ACCOUNT_DUMP_FILE + timeStamp;
		UNIX_GROUP_DUMP_FILE = UNIX_GROUP_DUMP_FILE + timeStamp;
		UNIX_SHADOW_DUMP_FILE = UNIX_SHADOW_DUMP_FILE + timeStamp;
		UNIX_USERATTR_DUMP_FILE = UNIX_USERATTR_DUMP_FILE + timeStamp;
		UNIX_LOCKSTATUS_DUMP_FILE = UNIX_LOCKSTATUS_DUMP_FILE + timeStamp;
		UNIX_LASTLOGIN_DUMP_FILE = UNIX_LASTLOGIN_DUMP_FILE + timeStamp;
		UNIX_LASTUPDATE_DUMP_FILE = UNIX_LASTUPDATE_DUMP_FILE + timeStamp;
		unixSudoersDumpFile = unixSudoersDumpFile + timeStamp;
	}

	
	@SuppressWarnings("unchecked")
	protected void populateSudoCommands(String identity, Map<String, Object> objMap) {
		List<String> sudoCommandsList = null;
		Set<String> sudoCommandSet = new HashSet<String>();
		
		try {
			Set<String> sudoersFileEntrySet = sudoCommandsCache.get(identity);
			
			if (!Util.isEmpty(sudoersFileEntrySet)) {
				for(String rawSudoEntry : sudoersFileEntrySet) {
					Set<String> subSet = processRawSudoEntry(rawSudoEntry);
					sudoCommandSet.addAll(subSet);
				}
				
				// Alias expansion runs only when skipCommandAlias is false.
				boolean skipCmdAlias = config.getBoolean("skipCommandAlias");
				
				if (!skipCmdAlias) {
					processCommandAlias(sudoCommandSet);	
				}
							
				sudoCommandsList = new ArrayList<String>(sudoCommandSet);
				objMap.put("sudoCommands", sudoCommandsList);
				// Effectively final copy so the lambda can capture it.
				List<String> finalSudoCommandsList = sudoCommandsList;
				log.debug(()-> "The " + objectType + " '" + identity + "' Sudo Commands: " + finalSudoCommandsList);
			}
		} catch (IndexOutOfBoundsException e) {
			log.warn(()->"Failed to process sudo commands for the " + objectType + " '" + identity + "' . Error: " + e.getMessage());
		} catch (NullPointerException npe) {
			log.warn(()->"Failed to process sudo commands for the " + objectType + " '" + identity + "' . Error: " + npe.getMessage());
		}
	}
	
	
	/**
	 * Returns null when the entry has no '=' or nothing follows it. Otherwise it returns the
	 * trimmed comma-separated commands.
	 */
	protected Set<String> processRawSudoEntry(String sudoersFileEntry) {
		Set<String> rawCommandSet = null;
		log.debug(()->"Sudo command entry: " + sudoersFileEntry);
		
		// Only the command list after '=' is of interest, e.g. '(root) NOPASSWD: /usr/sbin/tcpdump, /usr/bin/rpm*'
		if (sudoersFileEntry.contains("=")) {
			String[] entryArray = sudoersFileEntry.split("=");
			
			if (entryArray.length > 1) {
				// Only the text between the first and second '=' is kept, and non-greedy removal
				// strips each runas group separately. Example: "(root) NOPASSWD:
				// /usr/sbin/tcpdump" becomes " NOPASSWD: /usr/sbin/tcpdump".
				String rawSudoEntry = entryArray[1].replaceAll("\\((.*?)\\)", "");
				
				if (rawSudoEntry.contains(":")) {
					// Remove the tag specs as well
					for (String tagName : tagSpecList) {
						// Each tag name is applied as a regular expression, and only when the
						// entry contains ':'.
						rawSudoEntry = rawSudoEntry.replaceAll(tagName, "");
					}
					
					// This also removes every ':' inside the command paths themselves.
					rawSudoEntry = rawSudoEntry.replaceAll(":", "");
				}
				
				// Effectively final copy so the lambda can capture it.
				String finalRawSudoEntry = rawSudoEntry;
				log.debug(()-> "Processing sudo command list " + finalRawSudoEntry);
				rawCommandSet = new HashSet<String>();
				// split drops trailing empty pieces, but "a,,b" still yields an empty command.
				String[] commands = rawSudoEntry.split(",");
				
				for (String commandName : commands) {
					rawCommandSet.add(commandName.trim());
				}
			}
		}
		
		return rawCommandSet;
	}


}
