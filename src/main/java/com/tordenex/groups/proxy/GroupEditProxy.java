/*
 * Extends GroupProxy with edits to a single group, the one handed in through setGroup. The member
 * fetch uses the book's groups address, so the inherited library must be set first; the invite and
 * update calls build their address from group.getId(), so setGroup must come first. Each reply is
 * first kept on the book through keep and then announced as a notification. Failures of invites
 * and updates have their own notifications instead of the inherited error handling.
 */
package com.tordenex.groups.proxy;

import com.tordenex.bookshelf.model.BookshelfGroup;
import com.tordenex.main.api.ApiUrls;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits one of the book's groups at the service: its members, invitations, name, owners and
 * subscribers; each answer is a notification.
 */
public class GroupEditProxy extends GroupProxy {

	/**
	 * Must be set before sendInvites or updateGroup, which read its id.
	 */
	private BookshelfGroup group;

	public GroupEditProxy(String name) {
		super(name);
	}

	public void setGroup(BookshelfGroup group) {
		this.group = group;
	}

	/** The group's members as the service has them now. */
	public void fetchGroupMembers() {
		// This is the same request as fetchAllGroupDetails; only the notification name differs.
		request(ApiUrls.getGroupsUrl(library.getId()), null, new Reply() {
			@Override
			void arrived(JSONObject reply) {
				keep(reply);
				sendNotification("ALL_GROUP_MEMBERS_FETCHED");
			}
		});
	}

	/** Invites people by email; fromEdit says whether the edit screen (true) or the invite screen asked. */
	public void sendInvites(ArrayList<String> emails, final boolean fromEdit) {
		try {
			// Posts {"emails": [...]} to the group's "members" action. If building the JSON fails,
			// the exception is printed and no request or notification follows.
			request(ApiUrls.getGroupUrl(group.getId(), "members"), new JSONObject().put("emails", new JSONArray(emails)).toString(),
					new Reply() {
						@Override
						void arrived(JSONObject reply) {
							keep(reply);
							// The fromEdit flag is the notification body on both success and
							// failure, so a listener can tell which screen asked.
							sendNotification("SUCCESSFULLY_SENT_REQUEST_TO_ADD_MEMBERS", fromEdit);
						}

						@Override
						void failed(JSONObject reply) {
							// This override replaces the default failure handling. A service
							// error, or a reply that could not be read (reply null), gives only
							// this notification and not INITIALIZE_EXCEPTION_HANLDER.
							sendNotification("MY_GROUP_EDIT_INVITE_SERVER_ERRORS", fromEdit);
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void updateGroup(String name, ArrayList<String> owners, ArrayList<String> subscribers, ArrayList<String> invitees,
			ArrayList<String> uninvited, String userId) {
		try {
			// Every list becomes a JSON array under its own key, next to the name and userId, and
			// the body is posted to the group's "update" action.
			JSONObject body = new JSONObject().put("name", name).put("owners", new JSONArray(owners))
					.put("subscribers", new JSONArray(subscribers)).put("invitees", new JSONArray(invitees))
					.put("uninvited", new JSONArray(uninvited)).put("userId", userId);
			request(ApiUrls.getGroupUrl(group.getId(), "update"), body.toString(), new Reply() {
				@Override
				void arrived(JSONObject reply) {
					keep(reply);
					sendNotification("SUCCESSFULLY_SENT_EDIT_GROUP_REQUEST");
				}

				@Override
				void failed(JSONObject reply) {
					// This override replaces the default failure handling, so failures are
					// reported only by this notification.
					sendNotification("MY_GROUP_EDIT_UPDATE_SERVER_ERRORS");
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
