/*
 * Builds an id-to-contact map by asking one ContactManager for each id in turn; a null list gives
 * an empty map.
 */
package app.core;

import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.gimpack.chat.GimContact;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds saved contacts (or group members) by id, for their public keys and jids. Ids that match
 * no contact are left out of the map.
 */
public class ContactLookup {

    public static Map<String, GimContact> lookup(List<String> ids) {
        Map<String, GimContact> contacts = new HashMap<>();
        if (ids == null) {
            return contacts;
        }
        ContactManager contactManager = new ContactManager(GIMApplication.getContext());
        for (String id : ids) {
            // Null and repeated ids are skipped, so each id is looked up only once. Example: ["a",
            // "a", null, "b"] with only b saved gives a map holding just b.
            if (id == null || contacts.containsKey(id)) {
                continue;
            }
            GimContact contact = contactManager.findContact(id);
            if (contact != null) {
                contacts.put(id, contact);
            }
        }
        return contacts;
    }
}
