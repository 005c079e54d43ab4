/*
 * Connects the group list, group edit and invite screens to two shared proxies, one for group
 * actions and one for editing the selected group. On registration it looks up or creates both
 * proxies in the service locator's registry and hands them the current library book. Screen calls
 * are checked for connectivity and forwarded to a proxy, whose results come back as notifications.
 * Those notifications update the in-memory group list and selected group, then refresh or message
 * the screens. The edit and invite screens must be attached through their setters before
 * notifications that touch them arrive.
 */
package com.tordenex.groups.mediator;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import co.uk.dynamicreader.R;

import com.taldatra.dialog.LoadingDialog;
import com.taldatra.util.ConnectivityHelper;
import com.taldatra.util.NetworkChangeReceiver;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.BookshelfGroup;
import com.tordenex.groups.Group;
import com.tordenex.groups.MyGroupEditActivity;
import com.tordenex.groups.MyGroupInviteMemberActivity;
import com.tordenex.groups.MyGroupsActivity;
import com.tordenex.groups.proxy.GroupEditProxy;
import com.tordenex.groups.proxy.GroupProxy;
import com.tordenex.main.bookshelf.BookshelfProxy;
import com.tordenex.main.core.ServiceLocator;

import java.util.ArrayList;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.facade.Facade;
import org.puremvc.java.multicore.patterns.mediator.Mediator;

public class MyGroupsMediator extends Mediator implements
		GroupsMediator {

	/**
	 * Owned groups followed by joined groups, rebuilt in place by reloadGroups; getGroups hands
	 * out this same list, so callers see later reloads and removals.
	 */
	private ArrayList<BookshelfGroup> groups = new ArrayList<BookshelfGroup>();
	private String pendingGroupName;
	/**
	 * The selected group, set by selectGroup and promoteGroup; collectMembers and filterGroups
	 * read its members, so they need a selection first.
	 */
	private BookshelfGroup currentGroup;
	private MyGroupsActivity groupsActivity;
	private Book library;
	private Facade proxyRegistry;
	private GroupProxy groupProxy;
	private GroupEditProxy groupEditProxy;
	private MyGroupEditActivity editActivity;
	private MyGroupInviteMemberActivity inviteActivity;
	/**
	 * Members of the selected group that passed the last filterGroups call; getFilteredGroups
	 * returns this same list.
	 */
	private ArrayList<Group> filteredGroups = new ArrayList<Group>();

	public MyGroupsMediator(Activity activity) {
		// Registered under the name the presenter command looks up, so later executions reuse this
		// instance instead of creating another.
		super("MyGroupsMediator", activity);
		setViewComponent(activity);
	}

	@Override
	public void setViewComponent(Object object) {
		super.setViewComponent(object);
		// The object must be a MyGroupsActivity, and it must be set before onRegister() runs, because
		// setLibrary calls into groupsActivity.
		groupsActivity = (MyGroupsActivity) object;
	}

	@Override
	public void onRegister() {
		super.onRegister();
		proxyRegistry = ServiceLocator
				.getInstance();
		// Both proxies must exist before bindLibrary, since setLibrary pushes the book into each
		// of them.
		initGroupProxy();
		initEditProxy();
		bindLibrary();
	}

	private void initEditProxy() {
		// Proxies are shared through the registry by fixed name, so an existing one is reused with
		// its state rather than replaced.
		if (!proxyRegistry.hasProxy("MY_GROUP_EDIT_PROXY")) {
			groupEditProxy = new GroupEditProxy("MY_GROUP_EDIT_PROXY");
			proxyRegistry.registerProxy(groupEditProxy);
		} else {
			groupEditProxy = (GroupEditProxy) proxyRegistry.retrieveProxy("MY_GROUP_EDIT_PROXY");
		}
	}

	private void initGroupProxy() {
		if (!proxyRegistry.hasProxy("MY_GROUP_PROXY")) {
			groupProxy = new GroupProxy("MY_GROUP_PROXY");
			proxyRegistry.registerProxy(groupProxy);
		} else {
			groupProxy = (GroupProxy) proxyRegistry.retrieveProxy("MY_GROUP_PROXY");
		}
	}

	private void bindLibrary() {
		BookshelfProxy bookProxy = (BookshelfProxy) proxyRegistry
				.retrieveProxy("LIBRARY_PROXY");
		// Without a library proxy the library stays unset, and reloadGroups, which reads it, must
		// not run until setLibrary has been called.
		if (bookProxy != null) {
			setLibrary(bookProxy.getCurrentBook());
		}
	}

	/**
	 * Keeps the list screen and both proxies on the same book, so proxy requests and the local
	 * group list refer to the same data.
	 */
	protected void setLibrary(Book book) {
		library = book;
		groupsActivity.setLibrary(library);
		groupProxy.setLibrary(library);
		groupEditProxy.setLibrary(library);
	}

	public Book getLibrary() {
		return library;
	}

	public void setEditActivity(MyGroupEditActivity activity) {
		editActivity = activity;
	}

	public void setInviteActivity(MyGroupInviteMemberActivity activity) {
		inviteActivity = activity;
	}

	@Override
	public void selectGroup(String bookID) {
		// No match yields null, which is passed on to the edit proxy as is.
		currentGroup = findGroup(bookID);
		groupEditProxy.setGroup(currentGroup);
	}

	@Override
	public ArrayList<BookshelfGroup> getGroups() {
		return groups;
	}

	@Override
	public void deleteGroup(String bookID) {
		// Each server action here checks connectivity first; offline, nothing is sent and the list
		// screen shows its no-network message instead.
		if (NetworkChangeReceiver.isNetworkAvailable(groupsActivity
				.getApplicationContext())) {
			groupProxy.deleteGroup(bookID);
		} else {
			groupsActivity.showNoNetworkMessage();
		}
	}

	@Override
	public void fetchGroup(String guid, boolean unrelated, boolean deleted) {
		if (NetworkChangeReceiver.isNetworkAvailable(groupsActivity
				.getApplicationContext())) {
			groupProxy.fetchGroup(guid, unrelated, deleted);
		} else {
			groupsActivity.showNoNetworkMessage();
		}
	}

	@Override
	public void leaveGroup(String bookID) {
		if (NetworkChangeReceiver.isNetworkAvailable(groupsActivity
				.getApplicationContext())) {
			groupProxy.leaveGroup(bookID);
		} else {
			groupsActivity.showNoNetworkMessage();
		}
	}

	@Override
	public void fetchAllGroupDetails() {
		if (NetworkChangeReceiver.isNetworkAvailable(groupsActivity
				.getApplicationContext())) {
			// Unlike the single-group actions, the full fetch shows a loading dialog, initialised
			// with the list screen, before sending.
			LoadingDialog.init(groupsActivity);
			LoadingDialog.getInstance().showMessage(groupsActivity.getString(R.string.READER_LOADING_CONTENT), "",
					false);
			groupProxy.fetchAllGroupDetails();
		} else {
			groupsActivity.showNoNetworkMessage();
		}

	}

	@Override
	public void joinGroup(String bookGuid) {
		if (NetworkChangeReceiver.isNetworkAvailable(groupsActivity
				.getApplicationContext())) {
			groupProxy.joinGroup(bookGuid);
		} else {
			groupsActivity.showNoNetworkMessage();
		}
	}

	@Override
	public void rejectInvite(String bookGuid) {
		if (NetworkChangeReceiver.isNetworkAvailable(groupsActivity
				.getApplicationContext())) {
			groupProxy.rejectInvite(bookGuid);
		} else {
			groupsActivity.showNoNetworkMessage();
		}
	}

	/**
	 * Linear search by ID over the current list; it returns null when nothing matches, including
	 * on an empty list, and a null argument never matches because equals is called on each group's
	 * ID.
	 */
	public BookshelfGroup findGroup(final String bookID) {
		for (int i = 0; i < groups.size(); i++) {
			BookshelfGroup group = groups.get(i);
			if (group.getId().equals(bookID)) {
				return group;
			}
		}
		return null;
	}

	@Override
	public void reloadGroups() {
		// Owned groups go first, then joined ones: with 2 owned and 3 joined the list holds 5,
		// owned at indices 0 and 1. A null list from the library is skipped, and a group in both
		// lists appears twice.
		groups.clear();
		ArrayList<BookshelfGroup> ownerGroups = library.getOwnedGroups();
		ArrayList<BookshelfGroup> userGroups = library.getJoinedGroups();
		if (ownerGroups != null) {
			groups.addAll(ownerGroups);
		}
		if (userGroups != null) {
			groups.addAll(userGroups);
		}

	}

	@Override
	public void setGroupName(String name) {
		pendingGroupName = name;
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	// Reloads the groups, selects the given one and moves it to the top of the list
	protected boolean promoteGroup(String guid) {
		// Reloads first so the group is looked up in fresh data; for [A, B, C], promoting C gives
		// [C, A, B].
		reloadGroups();
		BookshelfGroup group = findGroup(guid);
		// When the ID is missing it returns false with the list already reloaded and the selection
		// unchanged.
		if (group == null) {
			return false;
		}
		currentGroup = group;
		// The null check lets this run before onRegister has created the edit proxy.
		if (groupEditProxy != null) {
			groupEditProxy.setGroup(currentGroup);
		}
		// Removing before inserting at index 0 keeps the group from being listed twice.
		groups.remove(group);
		groups.add(0, group);
		return true;
	}

	public ArrayList<Group> getFilteredGroups() {
		return filteredGroups;
	}

	public BookshelfGroup getCurrentGroup() {
		return currentGroup;
	}

	/**
	 * Offline it does nothing and shows no message; online it needs the edit screen attached for
	 * the loading text.
	 */
	public void refreshEditGroup() {
		if (NetworkChangeReceiver.isNetworkAvailable(groupsActivity
				.getApplicationContext())) {
			LoadingDialog.getInstance().showMessage(editActivity.getString(R.string.READER_LOADING_CONTENT), "",
					false);
			groupEditProxy.fetchGroupMembers();
		}
	}

	public void sendInvites(ArrayList<String> pendingInvites, boolean fromEdit) {
		if (NetworkChangeReceiver.isNetworkAvailable(groupsActivity
				.getApplicationContext())) {
			groupEditProxy.sendInvites(pendingInvites, fromEdit);
		} else {
			// Offline feedback goes to the invite screen when one is attached, otherwise to the
			// edit screen, which must then be set.
			if (inviteActivity != null) {
				inviteActivity.showNoNetworkMessage();
			} else {
				editActivity.showNoNetworkMessage();
			}
		}
	}

	/**
	 * Returns true once the request is handed to the proxy, not when the server accepts it; the
	 * outcome arrives later as a notification. Offline it tells the edit screen and returns false.
	 */
	public boolean updateGroup(String title, ArrayList<String> invitees,
							   ArrayList<String> uninvited) {
		if (NetworkChangeReceiver.isNetworkAvailable(groupsActivity
				.getApplicationContext())) {
			ArrayList<String> groupOwners = new ArrayList<String>();
			ArrayList<String> subscribers = new ArrayList<String>();
			// The selected group's current owners and subscribers are sent alongside the invite
			// changes.
			collectMembers(groupOwners, subscribers);
			groupEditProxy.updateGroup(title, groupOwners, subscribers, invitees,
					uninvited, ConnectivityHelper.getUserId());
			return true;
		} else {
			editActivity.showNoNetworkMessage();
			return false;
		}
	}

	private void collectMembers(ArrayList<String> groupOwners,
								ArrayList<String> subscribers) {
		ArrayList<Group> members = currentGroup.getMembers();
		for (int i = 0; i < members.size(); i++) {
			Group member = members.get(i);
			// Members with any role other than these two are left out of both lists.
			if (member.getRole().equals(
					"owners")) {
				groupOwners.add(member.getId());
			} else if (member.getRole().equals(
					"subscribers")) {
				subscribers.add(member.getId());
			}
		}

	}

	// One or two filters narrow the member list; otherwise all members are kept
	public void filterGroups(ArrayList<String> groupFilters) {

		filteredGroups.clear();
		// Works on a copy of the selected group's members, so a selection is required and the
		// group's own list is only read.
		ArrayList<Group> groups = new ArrayList<Group>();
		groups.addAll(currentGroup.getMembers());
		// Example: filters [x] keep only members whose status equals x, while an empty list or
		// three filters keep every member.
		if (groupFilters.size() > 0 && groupFilters.size() < 3) {
			for (int i = 0; i < groups.size(); i++) {
				Group group = groups.get(i);
				if ((groupFilters.contains(group.getStatus()))) {
					filteredGroups.add(group);
				}
			}
		} else {
			filteredGroups.addAll(groups);
		}

	}

	public void showToast(final String message, final Context context) {
		// Posting to the list screen's UI thread lets this be called from a non-UI thread; the
		// toast itself uses the given context.
		groupsActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				ConnectivityHelper.showToast(context, message, Toast.LENGTH_SHORT);

			}
		});

	}

	@Override
	public void handleNotification(INotification event) {
		// For the invite cases, event.getBody() is cast to Boolean, so a null there throws on unboxing.
		switch (event.getName()) {
		case "ALL_GROUPS_DETAIL_FETCHED":
			onAllGroupsFetched();
			break;
		// Join and create results carry the group's ID as the body, converted with toString before
		// the group is looked up.
		case "SUCCESSFULLY_JOINED_GROUP":
			onGroupJoined(event.getBody().toString());
			break;
		case "SUCCESSFULLY_GROUP_CREATED":
			onGroupCreated(event.getBody().toString());
			break;
		case "ALL_GROUP_MEMBERS_FETCHED":
			// Assumes the edit screen has been attached through setEditActivity.
			editActivity.onMembersFetched();
			break;
		case "SUCCESSFULLY_SENT_REQUEST_TO_ADD_MEMBERS":
			onInviteSent((Boolean) event.getBody());
			break;
		case "SUCCESSFULLY_SENT_EDIT_GROUP_REQUEST":
			onGroupUpdated();
			break;
		case "MY_GROUP_EDIT_UPDATE_SERVER_ERRORS":
			// Update errors always reach the edit screen when it exists, because showOnEdit is
			// passed as true.
			if (editActivity != null) {
				showEditError(
						editActivity
								.getString(R.string.MYGROUP_UPDATE_FAILED_MESSAGE),
						true);
			}
			break;
		case "MY_GROUP_EDIT_INVITE_SERVER_ERRORS":
			// The body decides whether an invite error is shown while the invite screen is open.
			showEditError(
					editActivity
							.getString(R.string.MYGROUP_INVITE_FAILED_MESSAGE),
					(Boolean) event.getBody());
			break;
		case "successfully_joined_group_from_deeplinking":
			ConnectivityHelper.showToast(groupsActivity, groupsActivity.getString(R.string.BOOKSHELF_JOIN_GROUP_SUCCESS), Toast.LENGTH_SHORT);
			// After a join through a deep link the whole list is fetched again from the server
			// rather than promoted locally.
			fetchAllGroupDetails();
			break;
		case "successfully_invite_rejected":
			showToast(groupsActivity.getString(R.string.SUCCESSFULLY_INVITE_REJECTED_MSG), groupsActivity);
			// Rejecting, deleting and leaving each drop the group by ID from the local list and
			// redraw it, without a server reload.
			removeGroup(event.getBody().toString());
			break;
		case "group_deleted_successfully":
			showToast(groupsActivity.getString(R.string.GROUP_DELETED_SUCCESSFULLY_MSG), groupsActivity);
			removeGroup(event.getBody().toString());
			break;
		case "group_left_successfully":
			showToast(groupsActivity.getString(R.string.GROUP_LEFT_SUCCESSFULLY_MSG), groupsActivity);
			removeGroup(event.getBody().toString());
			break;
		}
	}

	private void showEditError(String textView, boolean showOnEdit) {
		// An error is shown when no invite screen is attached or the caller forces it, so an
		// invite failure with a false body is not shown while the invite screen is open.
		if (inviteActivity == null || showOnEdit) {
			editActivity.showError(textView);
		}

	}

	private void onGroupUpdated() {
		if (editActivity != null) {
			editActivity
					.showSuccess(editActivity
							.getString(R.string.MYGROUP_GROUP_UPDATED_SUCCESSFULY_MESSAGE));
			// Refetches the members so the edit screen's data follows the saved changes.
			refreshEditGroup();
		}
	}

	private void onInviteSent(boolean sent) {

		if (sent) {
			editActivity.onInviteRequestCompleted();
		} else {
			ConnectivityHelper.showToast(editActivity, editActivity.getString(R.string.MYGROUP_INVITE_SENT_MESSSAGE),
					Toast.LENGTH_SHORT);
			if (inviteActivity != null) {
				inviteActivity.finish();
			}
			// The edit screen's member list is fetched again after the invite screen is closed.
			refreshEditGroup();
		}

	}

	private void removeGroup(String guid) {

		BookshelfGroup group = findGroup(guid);
		// If the ID is not found, findGroup gives null, removing null leaves the list unchanged,
		// and the screen is still refreshed.
		groups.remove(group);
		groupsActivity.refreshGroups();

	}

	private void onAllGroupsFetched() {

		// A selected group stays at the top after fresh data arrives; with none selected the list
		// is just rebuilt.
		if (currentGroup != null) {
			promoteGroup(currentGroup.getId());
		} else {
			reloadGroups();
		}
		groupsActivity.refreshGroups();

	}

	private void onGroupJoined(String bookGuid) {

		ConnectivityHelper.showToast(groupsActivity, groupsActivity.getString(R.string.BOOKSHELF_JOIN_GROUP_SUCCESS),
				Toast.LENGTH_SHORT);
		// The joined group becomes the selection and moves to the top; if the library's lists do
		// not hold it yet, the list is only reloaded.
		promoteGroup(bookGuid);
		groupsActivity.refreshGroups();

	}

	private void onGroupCreated(String guid) {

		ConnectivityHelper.showToast(groupsActivity,
				groupsActivity
						.getString(R.string.MYGROUP_GROUP_SUCCESSFULLY_CREATED_MESSAGE),
				Toast.LENGTH_SHORT);
		// The new group is selected and shown first, the same way as a joined group.
		promoteGroup(guid);
		groupsActivity.refreshGroups();

	}

	/**
	 * PureMVC delivers only the names listed here to handleNotification, so a new case there needs
	 * its name added here too.
	 */
	@Override
	public String[] listNotificationInterests() {
		// These names match the twelve cases of the switch in a(INotification) one for one.
		return (new String[] { "ALL_GROUPS_DETAIL_FETCHED",
				"SUCCESSFULLY_JOINED_GROUP",
				"ALL_GROUP_MEMBERS_FETCHED",
				"SUCCESSFULLY_SENT_REQUEST_TO_ADD_MEMBERS",
				"SUCCESSFULLY_SENT_EDIT_GROUP_REQUEST",
				"MY_GROUP_EDIT_INVITE_SERVER_ERRORS",
				"MY_GROUP_EDIT_UPDATE_SERVER_ERRORS",
				"successfully_joined_group_from_deeplinking",
				"successfully_invite_rejected",
				"group_deleted_successfully",
				"group_left_successfully",
				"SUCCESSFULLY_GROUP_CREATED" });
	}

}
