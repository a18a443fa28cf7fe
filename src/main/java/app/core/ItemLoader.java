/*
 * Builds a list of chat groups from the active groups that ContactManager returns, marking each
 * one active. When a group has no positive last-updated value, its timestamp is filled from the
 * newest stored message.
 */
package app.core;

import android.content.Context;
import android.database.Cursor;

import in.nic.gimkerala.Gim.Application.GIMApplication;

import java.util.ArrayList;
import java.util.List;

public class ItemLoader
		 {

	public List<ChatGroup> items;

	
	/**
	 * Leaves items null until loadItems is called.
	 */
	public ItemLoader(){
		
		
	}
	
	
	public ItemLoader(Context context) {

					// This list is replaced at once, since loadItems assigns a new list of its
					// own.
					items = new ArrayList<ChatGroup>();
					items=loadItems(context);

	}



	public List<ChatGroup> getItems() {
		return items;
	}

	public List<ChatGroup> loadItems(Context context) {
		if (context==null)
			context=GIMApplication.getAppContext();
		items = new ArrayList<ChatGroup>();
		ContactManager contactManager = new ContactManager(context);
		MessageStore2 chatStoreInstance = new MessageStore2(context);

		List<ChatGroup> groupinfo = contactManager.getActiveGroups(true);

		if ((groupinfo != null)) {
			for (ChatGroup groupItem : groupinfo) {
				groupItem.setActive(true);

				// A null or empty cursor leaves the timestamp unchanged, and the cursor is closed
				// either way.
				if (groupItem.getLastUpdated() <= 0) {
					Cursor chatMessage = chatStoreInstance.getLatestMessage(
							groupItem.getJid(), true);
					if (chatMessage != null && chatMessage.moveToFirst()) {
						int dateColIndex = chatMessage
								.getColumnIndex("timeStamp");
						groupItem.setTimestamp(chatMessage.getLong(dateColIndex));
					}
					if (chatMessage != null) {
						chatMessage.close();
					}
				}
				items.add(groupItem);
			}

		}

		return items;
	}

}
