/*
 * Declares what a groups screen's mediator offers: loading, counting and returning the group list,
 * selecting a group, and asking the server to fetch, delete, leave, join or reject a group by its
 * ID, on top of the PureMVC mediator contract.
 */
package com.tordenex.groups.mediator;

import com.tordenex.bookshelf.model.BookshelfGroup;

import java.util.ArrayList;

import org.puremvc.java.multicore.interfaces.IMediator;

public interface GroupsMediator extends IMediator {

	public abstract void setGroupName(String groupName);

	public abstract void reloadGroups();

	public abstract int getGroupCount();

	public abstract void selectGroup(String groupID);

	public abstract ArrayList<BookshelfGroup> getGroups();

	public abstract void deleteGroup(String groupID);

	public abstract void fetchGroup(String groupID, boolean unrelated,
									boolean delGroup);

	public abstract void leaveGroup(String groupID);

	public abstract void fetchAllGroupDetails();

	public abstract void joinGroup(String groupID);

	public abstract void rejectInvite(String groupID);
}
