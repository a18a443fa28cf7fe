/*
 * One callback carries a whole invite: a list of targets plus two settings shared by all of them.
 */
package app.core;

import java.util.List;

/**
 * Receives the invite action of a contact row: the numbers (or addresses) to invite, the user
 * type the invitation is sent for, and whether the targets are mobile numbers.
 */
public interface InviteListener {

    void onInvite(List<String> phoneNumbers, String usertype, boolean isMobile);
}
