/*
 * Keeps the current book's reading groups up to date through the web service and announces each
 * outcome as a PureMVC notification. Every call goes through request: the work runs on a
 * background task, and the reply is parsed on the main thread and routed to a Reply. A successful
 * reply is merged into the book's groups by keep before the notification is sent. setLibrary must
 * run before any call, because the addresses and keep both read the book.
 */
package com.tordenex.groups.proxy;

import com.taldatra.network.WebServiceClient;
import com.tordenex.bookshelf.BackgroundTask;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.BookshelfGroup;
import com.tordenex.main.api.ApiUrls;

import java.util.ArrayList;

import org.puremvc.java.multicore.interfaces.IProxy;
import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The current book's reading groups, kept on the book: fetched from the service and changed there
 * (delete, leave, join, reject an invite); each answer is a notification.
 */
public class GroupProxy extends Proxy implements IProxy {

	/**
	 * The book whose groups are fetched and kept; subclasses read it too.
	 */
	protected Book library;

	public GroupProxy(String name) {
		super(name);
	}

	public void setLibrary(Book library) {
		this.library = library;
	}

	/** A request in the background; its reply, when it has no error, is handed to done on the main thread. */
	protected void request(final String url, final String body, final Reply done) {
		new BackgroundTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				WebServiceClient client = new WebServiceClient();
				// A null body means GET and any other body means POST, which is why change posts
				// "{}" rather than null.
				return body == null ? client.get(url) : client.post(url, body, null);
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					// The try covers both the parsing and the Reply's own code, so an exception
					// thrown in arrived also ends in failed(null).
					JSONObject reply = new JSONObject(result);
					if (reply.has("error")) {
						done.failed(reply);
					} else {
						done.arrived(reply);
					}
				} catch (Exception e) {
					e.printStackTrace();
					done.failed(null);
				}
			}
		}.execute();
	}

	/** What a request does with its reply; by default a refusal is shown with the service's message. */
	protected abstract class Reply {
		abstract void arrived(JSONObject reply) throws Exception;

		void failed(JSONObject reply) {
			// A null reply, from an unreadable result or an exception, is dropped silently.
			// Otherwise the service's "error" goes as the body and its "message" as the type, and
			// ApplicationMediator shows that type.
			if (reply != null) {
				sendNotification("INITIALIZE_EXCEPTION_HANLDER", reply.optString("error"), reply.optString("message"));
			}
		}
	}

	/** Keeps the book's groups from a reply {"groups": [...]}; a group already held is updated in place. */
	void keep(JSONObject reply) {
		// The owned and joined groups are combined into one list to search for groups already
		// held.
		ArrayList<BookshelfGroup> held = library.getOwnedGroups();
		held.addAll(library.getJoinedGroups());
		ArrayList<BookshelfGroup> groups = new ArrayList<BookshelfGroup>();
		JSONArray list = reply.optJSONArray("groups");
		// A reply without a "groups" array produces an empty list, and that is what gets set.
		for (int i = 0; list != null && i < list.length(); i++) {
			BookshelfGroup group = new BookshelfGroup(list.optJSONObject(i));
			for (BookshelfGroup old : held) {
				// On an id match the held object is updated and reused, so existing references see
				// the new data. For example, held [A, B] and a reply [B, C] give [B (the old
				// object, updated), C (new)]. A, missing from the reply, is not in the new list.
				if (old.getId().equals(group.getId())) {
					old.update(list.optJSONObject(i));
					group = old;
				}
			}
			groups.add(group);
		}
		library.setGroups(groups);
	}

	public void fetchAllGroupDetails() {
		request(ApiUrls.getGroupsUrl(library.getId()), null, new Reply() {
			@Override
			void arrived(JSONObject reply) {
				keep(reply);
				sendNotification("ALL_GROUPS_DETAIL_FETCHED");
			}
		});
	}

	/** One group's details, with the book's other groups as they are now. */
	public void fetchGroup(String groupId, boolean unrelated, boolean deleted) {
		// Sends the same request as fetchAllGroupDetails, so its answer arrives as
		// ALL_GROUPS_DETAIL_FETCHED.
		fetchAllGroupDetails();
	}

	private void change(final String groupId, String action, final String notification) {
		// Posts an empty object to the group's action address, keeps the returned groups, and
		// sends the notification with the group id as its body. Failures get the default handling.
		request(ApiUrls.getGroupUrl(groupId, action), "{}", new Reply() {
			@Override
			void arrived(JSONObject reply) {
				keep(reply);
				sendNotification(notification, groupId);
			}
		});
	}

	public void deleteGroup(String groupId) {
		change(groupId, "delete", "group_deleted_successfully");
	}

	public void leaveGroup(String groupId) {
		change(groupId, "leave", "group_left_successfully");
	}

	public void joinGroup(String groupId) {
		change(groupId, "join", "SUCCESSFULLY_JOINED_GROUP");
	}

	public void rejectInvite(String groupId) {
		change(groupId, "reject", "successfully_invite_rejected");
	}
}
