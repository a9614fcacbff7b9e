package eldevan.connector.unix;

import connector.common.logging.ConnectorLogger;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import eldevan.ConnectorConfig;
import eldevan.InvalidConfigurationException;
import eldevan.Item;

/**
 * Builds the shell command of one operation of the UNIX connectors (e.g. "create.account").
 * The command is the configuration attribute named after the operation when it is set, else
 * the connector's default from "commandNames". The connector's "commandInfo" for that command
 * gives the option flag of each attribute ("flags") and the text of its exit statuses
 * ("exitsts"). A command without "commandInfo" takes its attributes as name=value pairs, the
 * form of the AIX commands (mkuser, chuser, ...). Values and names are quoted for the shell.
 */
public class CommandBuilder {

    private static ConnectorLogger log = ConnectorLogger.getLogger(CommandBuilder.class);

    /** Words that the shell takes as they are; anything else is single-quoted. */
    private static final Pattern PLAIN_WORD = Pattern.compile("[A-Za-z0-9_./:=@%+,-]+");
    /** What would let a configured command run a second one. */
    private static final Pattern SHELL_CONTROL = Pattern.compile("[;&|`<>\\n]|\\$\\(");

    private final String operation;
    private final String commandName;
    private final Map<String, String> flags;
    private final Map<String, String> exitStatus;
    private Command command;

    @SuppressWarnings("unchecked")
    public CommandBuilder(String operation, ConnectorConfig config, Map<String, Object> defaultCommandInfo) {
        this.operation = operation;
        String name = (config != null) ? config.getString(operation) : null;
        if (name == null && defaultCommandInfo != null && defaultCommandInfo.get("commandNames") instanceof Map)
            name = ((Map<String, String>) defaultCommandInfo.get("commandNames")).get(operation);
        this.commandName = name;
        Map<String, Object> info = null;
        if (name != null && defaultCommandInfo != null && defaultCommandInfo.get("commandInfo") instanceof Map)
            info = (Map<String, Object>) ((Map<String, Object>) defaultCommandInfo.get("commandInfo")).get(name);
        this.flags = (info != null) ? (Map<String, String>) info.get("flags") : null;
        this.exitStatus = (info != null) ? (Map<String, String>) info.get("exitsts") : null;
    }

    /** The command alone, e.g. the test connection's echo. */
    public Command buildCommand() {
        return build(null, null, null, null);
    }

    /** The command applied to one account, group or file. */
    public Command buildCommand(String nativeIdentifier) {
        return build(null, nativeIdentifier, null, null);
    }

    /**
     * The command with the options that the items ask for, then the identifier. Items named
     * "*...*" (the password, ...) are not options of the command.
     */
    public Command buildCommand(String nativeIdentifier, List<Item> items) {
        return build(null, nativeIdentifier, items, null);
    }

    /** The command with the flag of each option that is set to true (e.g. removeHome). */
    public Command buildCommand(String nativeIdentifier, Map<String, Object> options) {
        return build(null, nativeIdentifier, null, options);
    }

    /** The command, the attribute to read (e.g. "lsuser -a groups"), then the identifier. */
    public Command buildCommand(String nativeIdentifier, List<Item> items, String attributeName) {
        return build(attributeName, nativeIdentifier, items, null);
    }

    /** The command that the last buildCommand call made. */
    public Command getCommand() {
        return command;
    }

    /**
     * Checks a command taken from the configuration before it runs with secrets as its
     * arguments: it must be set and, unless it is the allowed one, must not chain, pipe or
     * redirect to another command. Throws InvalidConfigurationException naming the setting.
     */
    public boolean validateCommand(String setting, String commandText, String allowedCommand, List<String> allowedCommands) {
        if (commandText == null || commandText.trim().isEmpty())
            throw new InvalidConfigurationException("The command for '" + operation + "' is not defined.",
                    "Specify the command under the parameter " + operation + ".", null);
        if (commandText.equals(allowedCommand) || (allowedCommands != null && allowedCommands.contains(commandText)))
            return true;
        if (SHELL_CONTROL.matcher(commandText).find())
            throw new InvalidConfigurationException("The command '" + setting + "' configured for '" + operation
                    + "' is not valid: it may not chain, pipe or redirect commands.",
                    "Correct the application configuration parameter: '" + operation + "'.", null);
        return true;
    }

    private Command build(String attributeName, String nativeIdentifier, List<Item> items, Map<String, Object> options) {
        if (commandName == null || commandName.trim().isEmpty())
            throw new InvalidConfigurationException("The command for '" + operation + "' is not defined.",
                    "Specify the command under the parameter " + operation + ".", null);
        command = new Command();
        StringBuilder cmd = new StringBuilder(commandName);
        boolean optionAdded = false;
        if (attributeName != null)
            cmd.append(' ').append(quote(attributeName));
        if (items != null) {
            for (Item item : items) {
                String option = option(item);
                if (option == null)
                    continue;
                // a mode command such as "chmod u-" takes the letters right after it, then its target
                if (commandName.endsWith("-")) {
                    cmd.append(option).append(' ').append(quote(item.getName()));
                    nativeIdentifier = null;
                } else {
                    cmd.append(' ').append(option);
                }
                optionAdded = true;
            }
        }
        if (options != null && flags != null) {
            for (Map.Entry<String, String> flag : flags.entrySet()) {
                if (isTrue(options.get(flag.getKey()))) {
                    cmd.append(' ').append(flag.getValue());
                    optionAdded = true;
                }
            }
        }
        if (nativeIdentifier != null)
            cmd.append(' ').append(quote(nativeIdentifier));
        command.noOptAdded = !optionAdded;
        command.setCommandString(cmd.toString());
        command.setExpResult(exitStatus);
        return command;
    }

    /** The option text of one item, or null when the command takes no option for it. */
    private String option(Item item) {
        String name = item.getName();
        if (name == null || (name.startsWith("*") && name.endsWith("*")))
            return null;
        String value = text(item.getValue());
        if (flags == null)
            return quote(name) + "=" + quote(value);
        if (commandName.endsWith("-")) {
            // permission rights on the item's target (its name): "read,write" become the letters "rw"
            StringBuilder letters = new StringBuilder();
            for (String right : value.split("\\s*,\\s*"))
                if (flags.containsKey(right))
                    letters.append(flags.get(right));
            return letters.length() == 0 ? null : letters.toString();
        }
        String flag = flags.get(name);
        if (flag == null) {
            log.debug(() -> "Attribute '" + name + "' is not an option of '" + commandName + "'; left out.");
            return null;
        }
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value))
            return Boolean.parseBoolean(value) ? flag : null;
        // -K takes key=value (lock_after_retries=yes)
        if ("-K".equals(flag))
            value = name + "=" + value;
        return flag + " " + quote(value);
    }

    private static String text(Object value) {
        if (value == null)
            return "";
        if (value instanceof Collection) {
            StringBuilder sb = new StringBuilder();
            for (Object o : (Collection<?>) value)
                sb.append(sb.length() == 0 ? "" : ",").append(o);
            return sb.toString();
        }
        return value.toString().trim();
    }

    private static boolean isTrue(Object value) {
        return value != null && Boolean.parseBoolean(value.toString().trim());
    }

    /** The value as one shell word: as it is when plain, else in single quotes. */
    static String quote(String value) {
        if (value != null && PLAIN_WORD.matcher(value).matches())
            return value;
        return "'" + String.valueOf(value == null ? "" : value).replace("'", "'\\''") + "'";
    }
}
