/*
 * Parses a JSON control message with single-letter keys into public fields: "M" is the text, "T"
 * the message type code, "I" the id, "D" the description and "C" the content code. When the
 * content code maps to COMMAND, the "M" text is decoded again as a command letter. Keys that are
 * absent leave their fields null, and a parse error is logged, keeping whatever fields were set
 * before it.
 */
package in.nic.gimkerala.Gim.XMPP.Messages;

import app.core.AppLogger;

import org.json.JSONObject;

public class GimControlMessageWrapper {

    public Commands command;
    public ContentType contentType;
    public MessageType messageType;
    public String message;
    public String description;
    public String content;
    public String id;

    public GimControlMessageWrapper(String json) {
        this.parse(json);
    }

    /**
     * Maps "C", "E", "I" and "W" to their types; for example, "E" gives EMERGENCY. Any other
     * string gives NONE, and null throws NullPointerException.
     */
    public static MessageType parseMessageType(String value) {
        if (value.equals("C")) {
            return MessageType.COMMAND;
        } else if (value.equals("E")) {
            return MessageType.EMERGENCY;
        } else if (value.equals("I")) {
            return MessageType.INFORMATION;
        } else if (value.equals("W")) {
            return MessageType.WARNING;
        }

        return MessageType.NONE;
    }

    public static ContentType parseContentType(String value) {
        if (value.equals("A")) {
            return ContentType.ALERT;
        } else if (value.equals("C")) {
            return ContentType.COMMAND;
        }

        return ContentType.NONE;
    }

    /**
     * Maps "L", "P", "V", "G" and "W" to commands; any other string gives NONE, and null throws.
     */
    public static Commands parseCommand(String value) {
        if (value.equals("L")) {
            return Commands.LOGOUT;
        } else if (value.equals("P")) {
            return Commands.PROFILE_RELOAD;
        } else if (value.equals("V")) {
            return Commands.FORCE_VERSION_CHANGE;
        } else if (value.equals("G")) {
            return Commands.GROUP_RELOAD;
        } else if (value.equals("W")) {
            return Commands.WIPEOUT;
        }

        return Commands.NONE;
    }

    public String getDescription() {
        return description;
    }

    public void setCommand(Commands command) {
        this.command = command;
    }

    /**
     * Declared final so that a subclass cannot change what the constructor runs.
     */
    public final void parse(String json) {
        try {
            JSONObject data = new JSONObject(json);

            if (data.has("M")) {
                this.message = data.getString("M");
            }


            if (data.has("T")) {
                this.messageType = parseMessageType(data.getString("T"));
                data.getString("T");
            }

            if (data.has("I")) {
                this.id = data.getString("I");
            }

            if (data.has("D")) {
                this.description = data.getString("D");
            }

            // content keeps the raw letter, while contentType holds the parsed enum. For example,
            // {"M":"L","C":"C"} gives contentType COMMAND and command LOGOUT. If "M" is missing,
            // parseCommand receives null and throws, which is caught below, so command stays null.
            if (data.has("C")) {
                this.contentType = parseContentType(data.getString("C"));
                this.content = data.getString("C");
                if (this.contentType.equals(ContentType.COMMAND)) {
                    Commands command = parseCommand(this.message);
                    this.setCommand(command);
                }
            }

            if (data.has("A1")) {
                String a1 = data.getString("A1");
            }
            if (data.has("A2")) {
                String a2 = data.getString("A2");
            }
            if (data.has("A3")) {
                String a3 = data.getString("A3");
            }
            if (data.has("A4")) {
                String a4 = data.getString("A4");
            }
        } catch (Exception ex) {
            AppLogger.logError(ex.getMessage(), ex);
        }
    }

    public Commands getCommand() {
        return command;
    }

    public String getId() {
        return id;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public String getMessage() {
        return message;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public String getContentCode() {
        return content;
    }

    public enum MessageType {
        INFORMATION, WARNING, EMERGENCY, COMMAND, NONE
    }

    public enum ContentType {
        COMMAND, ALERT, NONE
    }

    public enum Commands {
        LOGOUT, FORCE_VERSION_CHANGE, GROUP_RELOAD, GROUP_MEMBER, PROFILE_RELOAD, WIPEOUT, NONE
    }
}
