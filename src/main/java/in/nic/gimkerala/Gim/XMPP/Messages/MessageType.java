/*
 * Lists the kinds of chat entry, sent and received per media type plus info, error and recall
 * kinds, and converts a kind to its name string with typeName.
 */
package in.nic.gimkerala.Gim.XMPP.Messages;

public class MessageType {

	/**
	 * ChatClass stores its type field with this enum.
	 */
	public enum Type {
		SENT, RECEIVED, IMAGE_SENT, IMAGE_RECEIVED, AUDIO_SENT, AUDIO_RECEIVED, VIDEO_SENT, VIDEO_RECEIVED, PDF_SENT, PDF_RECEIVED, OFFICE_SENT, OFFICE_RECEIVED, TEXT_SENT, TEXT_RECEIVED, OTHER_SENT, OTHER_RECEIVED, GIMOJI_SENT, GIMOJI_RECEIVED, VCF_SENT, VCF_RECEIVED,ERROR_RECEIVED,
		SERVER_ERROR, INFO_WARNING, INFO_SUCCESS, INFO_GROUP_ACTIVITY, INFO_CALL_ACTIVITY, RECALL_MESSAGE;
	}

	/**
	 * Every constant except OTHER_RECEIVED has its own branch, so the result equals the constant's
	 * name. OTHER_RECEIVED, a null argument, and any new constant added without a branch all fall
	 * through to "OTHER_RECEIVED".
	 */
	public static String typeName(Type type) {
		if (type == Type.SENT) {
			return "SENT";
		} else if (type == Type.RECEIVED) {
			return "RECEIVED";
		} else if (type == Type.IMAGE_SENT) {
			return "IMAGE_SENT";
		} else if (type == Type.IMAGE_RECEIVED) {
			return "IMAGE_RECEIVED";
		} else if (type == Type.AUDIO_SENT) {
			return "AUDIO_SENT";
		} else if (type == Type.AUDIO_RECEIVED) {
			return "AUDIO_RECEIVED";
		} else if (type == Type.VIDEO_SENT) {
			return "VIDEO_SENT";
		} else if (type == Type.VIDEO_RECEIVED) {
			return "VIDEO_RECEIVED";
		} else if (type == Type.PDF_SENT) {
			return "PDF_SENT";
		} else if (type == Type.PDF_RECEIVED) {
			return "PDF_RECEIVED";
		} else if (type == Type.OFFICE_SENT) {
			return "OFFICE_SENT";
		} else if (type == Type.OFFICE_RECEIVED) {
			return "OFFICE_RECEIVED";
		} else if (type == Type.OTHER_SENT) {
			return "OTHER_SENT";
		} else if (type == Type.TEXT_RECEIVED) {
			return "TEXT_RECEIVED";
		}else if (type == Type.TEXT_SENT) {
			return "TEXT_SENT";
		} else if (type == Type.GIMOJI_SENT) {
			return "GIMOJI_SENT";
		}  else if (type == Type.GIMOJI_RECEIVED) {
			return "GIMOJI_RECEIVED";
		} else if (type == Type.VCF_SENT) {
			return "VCF_SENT";
		} else if (type == Type.VCF_RECEIVED) {
			return "VCF_RECEIVED";
		} else if (type == Type.ERROR_RECEIVED) {
			return "ERROR_RECEIVED";
		} else if (type == Type.INFO_SUCCESS) {
			return "INFO_SUCCESS";
		} else if (type == Type.INFO_WARNING) {
			return "INFO_WARNING";
		} else if (type == Type.INFO_GROUP_ACTIVITY) {
			return "INFO_GROUP_ACTIVITY";
		} else if (type == Type.SERVER_ERROR) {
			return "SERVER_ERROR";
		} else if (type == Type.INFO_CALL_ACTIVITY) {
			return "INFO_CALL_ACTIVITY";
		} else if (type == Type.RECALL_MESSAGE) {
			return "RECALL_MESSAGE";
		}

		return "OTHER_RECEIVED";
	}

}
