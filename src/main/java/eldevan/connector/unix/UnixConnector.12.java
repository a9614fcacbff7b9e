package eldevan.connector.unix;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eldevan.AbstractConnector;
import eldevan.ConnectionFailedException;
import eldevan.ConnectorException;

/**
 * Builds a cache of sudoers lines keyed by their first whitespace-separated token, then expands
 * User_Alias and Cmnd_Alias entries from it.
 */
public class UnixConnector extends AbstractConnector {
  private static ConnectorLogger log;

  protected String sudoFileToScan;

  protected File sudoersFileLocalPath;
  protected Map<String, Set<String>> sudoCommandsCache;
  protected List<String> tagSpecList;

  protected SshCommunicator m_objSshComm;
  protected Aggregation aggregation;

  private String unixSudoersDumpFile;

  /**
   * Initialise the sudo commands cache.
   */
  protected void initSudoCommandCache() {

    // Each key maps to the set of full raw lines that start with it, so identical lines are stored
    // once.
    sudoCommandsCache = new HashMap<>();
    /** Tag specifications which may appear in a sudo entry. */
    tagSpecList = Arrays.asList(new String[] {"NOEXEC", "EXEC", "NOLOG_INPUT", "LOG_INPUT",
        "NOLOG_OUTPUT", "LOG_OUTPUT", "NOMAIL", "MAIL", "NOPASSWD", "PASSWD", "NOSETENV", "SETENV"});

    try {
      final String sudoFiles = config.getString("sudoCmdFiles");
      if (Util.isNotNullOrEmpty(sudoFiles)) {
        /**
         * Process multiple Sudo files to fetch the command entries.
         */
        log.debug(() -> {
          return new StringBuilder("Process the multiple sudo commands file ").append(sudoFiles)
              .toString();
        });
        // The cache is not cleared between files, so lines from every listed file merge under the
        // same keys.
        for (final String sudoFile : sudoFiles.split(",")) {
          sudoFileToScan = sudoFile;
          /** Load the entries of this sudo file into the cache */
          updateSudoCommandsCache();
        }
      } else {
        /** Load the sudo file entries into the cache */
        updateSudoCommandsCache();
      }

      // Alias expansion runs only after all files are loaded, so an alias defined in one file can
      // be applied to entries read from another.
      final boolean skipUserAlias = config.getBoolean("skipUserAlias");
      if (!skipUserAlias) {
        /** Process the sudo commands which are specified by USER ALIAS entry */
        processUserAndGroupAlias();
      }
    } catch (final IndexOutOfBoundsException e) {
      log.warn(() -> {
        return new StringBuilder("Failed to create sudo commands cache. Error: ")
            .append(e.getMessage()).toString();
      }, e);
    } catch (final NullPointerException npe) {
      log.warn(() -> {
        return new StringBuilder("Failed to create sudo commands cache. Error: ")
            .append(npe.getMessage()).toString();
      }, npe);
    }

  }

  /**
   * Create and populate the "/etc/sudoers" cache.
   */
  protected void updateSudoCommandsCache() {
    BufferedReader brSudoFile = null;
    Set<String> entrySet = null;
    String line;
    String sudoEntry;

    // The cache is only updated when the dump reports content. Otherwise it is left as it is.
    boolean hasSudoFileContent = aggregation.dumpDBFile("sudoersfile");
    if (hasSudoFileContent) {

      log.debug(() -> {
        return new StringBuilder("Sudo command file content dumped into file: ")
            .append(unixSudoersDumpFile).toString();
      });

      /** Get the file from the UNIX remote machine. */
      sudoersFileLocalPath = m_objSshComm.getFile(unixSudoersDumpFile);

      /**
       * Delete the file located on the UNIX remote machine after getting it from 'getFile()'
       * function.
       */
      removeFile(unixSudoersDumpFile);

      try {
        sudoEntry = "";
        line = "";

        brSudoFile = new BufferedReader(new FileReader(sudoersFileLocalPath));
        while ((sudoEntry = brSudoFile.readLine()) != null) {
          /**
           * Cases where one command spans multiple lines, a backslash may be used.
           */
          line = sudoEntry;
          // A trailing backslash joins the next line. Every backslash in the joined text is
          // dropped, not only the last one. For example, "root ALL=\" followed by "  /bin/ls"
          // becomes "root ALL=  /bin/ls". At end of file the partial entry is kept.
          while (line.trim().endsWith("\\") && (line = brSudoFile.readLine()) != null) {
            sudoEntry = new StringBuilder(sudoEntry.replace("\\", "")).append(line).toString();
          }

          String[] entryArray = sudoEntry.split("\\s+"); // whitespace as
                                                         // delimiter.
          if (!Util.isEmpty(entryArray) && entryArray.length > 1) {
            String entrykey = entryArray[0].trim();
            if (sudoCommandsCache.containsKey(entrykey)) {
              entrySet = sudoCommandsCache.get(entrykey);
            } else {
              entrySet = new HashSet<>();
            }
            entrySet.add(sudoEntry);
            sudoCommandsCache.put(entrykey, entrySet);
          }
        }
      } catch (final FileNotFoundException e) {
        throw new ConnectorException(new StringBuilder("File ")
            .append(sudoersFileLocalPath.getAbsolutePath()).append(" not found. ")
            .append(e.getMessage()).toString(), null, e);
      } catch (final IOException e) {
        throw new ConnectionFailedException(new StringBuilder("Failed to read the file '")
            .append(sudoersFileLocalPath.getAbsolutePath()).append("'. ").append(e.getMessage())
            .toString(), null, e);
      } finally {
        // Runs on success and failure alike. The local temporary file is always removed and the
        // field reset, and a close failure is only logged.
        try {
          if (brSudoFile != null) {
            brSudoFile.close();
          }
          /** Delete the temporary file. */
          if (sudoersFileLocalPath != null && sudoersFileLocalPath.exists()) {
            if (sudoersFileLocalPath.delete()) {
              log.debug(() -> {
                return new StringBuilder("The temporary file ")
                    .append(sudoersFileLocalPath.getAbsolutePath()).append(" is deleted.")
                    .toString();
              });
            } else {
              log.warn(() -> {
                return new StringBuilder("Failed to delete the temporary file ")
                    .append(sudoersFileLocalPath.getAbsolutePath()).toString();
              });
            }
            sudoersFileLocalPath = null;
          }
        } catch (final IOException e) {
          log.warn(() -> {
            return new StringBuilder("Failed to close the sudo command file. ")
                .append(e.getMessage()).toString();
          });

        }
      }
    }

  }

  /**
   * For "User_Alias A1 = u1, u2", the lines cached under A1 are copied under u1 and u2. Every
   * occurrence of "A1" in the text is replaced by the member name, so "A1 ALL=(ALL) ALL" becomes
   * "u1 ALL=(ALL) ALL".
   */
  private void processUserAndGroupAlias() {
    final Set<String> userAliasSet = sudoCommandsCache.get("User_Alias");
    if (!Util.isEmpty(userAliasSet)) {
      log.debug(() -> "User Alias Entry found in the Unix system files.");
      for (final String userAliasEntry : userAliasSet) {
        log.debug(() -> {
          return new StringBuilder("Process User Alias entry: ").append(userAliasEntry).toString();
        });
        // The code assumes "=" is present and that the alias name is the second token. If either
        // is missing, an IndexOutOfBoundsException stops all remaining alias processing.
        final String[] aliasArray = userAliasEntry.split("=");
        final String[] userAliasNameArray = aliasArray[0].split("\\s+");
        final String[] resourcesArray = aliasArray[1].split(",");
        Set<String> entrySet = null;

        if (!Util.isEmpty(userAliasNameArray) && !Util.isEmpty(resourcesArray)) {
          String aliasName = userAliasNameArray[1].trim();
          final Set<String> aliasRawEntrySet = sudoCommandsCache.get(aliasName);
          if (!Util.isEmpty(aliasRawEntrySet)) {
            for (String resource : resourcesArray) {
              resource = resource.trim();
              for (final String orgUsrAliasEntry : aliasRawEntrySet) {

                log.debug(() -> {
                  return new StringBuilder("Raw Entry User Alias entry: ")
                      .append(orgUsrAliasEntry).toString();
                });
                final String finalResource = resource;
                log.debug(() -> {
                  return new StringBuilder("Unix user or group name '").append(finalResource)
                      .append("' to be process.").toString();
                });
                final String rawEntry = orgUsrAliasEntry.replace(aliasName, resource);
                if (sudoCommandsCache.containsKey(resource)) {
                  entrySet = sudoCommandsCache.get(resource);
                } else {
                  entrySet = new HashSet<>();
                }
                entrySet.add(rawEntry);
                sudoCommandsCache.put(resource, entrySet);
              }
            }
          }
        }
      }

    }
  }

  /**
   * Edits the caller's set in place. Each alias name is swapped for its commands, so {NET,
   * /bin/ls} with "Cmnd_Alias NET = /sbin/ip, /sbin/route" becomes {/bin/ls, /sbin/ip,
   * /sbin/route}.
   */
  private void processCommandAlias(final Set<String> resourceCommandSet) {
    final Set<String> cmdAliasSet = sudoCommandsCache.get("Cmnd_Alias");
    if (!Util.isEmpty(cmdAliasSet) && !Util.isEmpty(resourceCommandSet)) {
      for (final String cmdAliasEntry : cmdAliasSet) {
        final String[] aliasArray = cmdAliasEntry.split("=");
        final String[] aliasNameArray = aliasArray[0].split("\\s+");
        final String aliasName = aliasNameArray[1];
        if (resourceCommandSet.contains(aliasName.trim())) {
          log.debug(() -> {
            return new StringBuilder("Found command Alias '").append(aliasName)
                .append("' in the sudo commands entry.").toString();
          });
          final String[] commandArray = aliasArray[1].split(",");
          final Set<String> aliasCommands = new HashSet<>();
          if (!Util.isEmpty(commandArray)) {
            for (final String commandName : commandArray) {
              aliasCommands.add(commandName.trim());
            }
          }
          resourceCommandSet.remove(aliasName.trim());
          resourceCommandSet.addAll(aliasCommands);
          log.debug(() -> {
            return new StringBuilder("Command Alias '").append(aliasName)
                .append("'  alias Command set: ").append(aliasCommands).toString();
          });

        }
      }
    }
  }

}
