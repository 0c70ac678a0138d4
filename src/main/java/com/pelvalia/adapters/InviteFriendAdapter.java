/*
 * Backs an expandable list with two groups: group 0 holds the friends already on the app and group
 * 1 the others. The adapter keeps the two lists it is given, not copies. Each child row is a check
 * item bound to one Friend, and a tap flips that friend's sendInvite flag, so the caller's lists
 * carry the choices afterwards.
 */
package com.pelvalia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.pelvalia.R;
import com.pelvalia.data.user.Friend;

import java.util.ArrayList;
import java.util.List;

/**
 * Two groups of friends, those already on the app and the others; tapping a friend marks or
 * unmarks them for an invitation.
 */
public class InviteFriendAdapter extends BaseExpandableListAdapter {

    private final Context mContext;
    /**
     * Always holds two lists, in that order; a null argument is replaced by an empty list, so its
     * group shows zero children.
     */
    private final List<ArrayList<Friend>> mGroups = new ArrayList<ArrayList<Friend>>();

    public InviteFriendAdapter(Context context, ArrayList<Friend> friendsOnLayar, ArrayList<Friend> friendsOnSource) {
        mContext = context;
        mGroups.add(friendsOnLayar != null ? friendsOnLayar : new ArrayList<Friend>());
        mGroups.add(friendsOnSource != null ? friendsOnSource : new ArrayList<Friend>());
    }

    public int getGroupCount() {
        return mGroups.size();
    }

    public int getChildrenCount(int groupPosition) {
        return mGroups.get(groupPosition).size();
    }

    public Object getGroup(int groupPosition) {
        return mGroups.get(groupPosition);
    }

    public Object getChild(int groupPosition, int childPosition) {
        return mGroups.get(groupPosition).get(childPosition);
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public long getChildId(int groupPosition, int childPosition) {
        // The id is only the position within its group, so the same id appears in both groups;
        // hasStableIds says ids are not stable.
        return childPosition;
    }

    public boolean hasStableIds() {
        return false;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        // Group 0 puts its own size into the template: with 12 friends, "%num%" becomes "12".
        // Group 1 always shows fixed text.
        String title = groupPosition == 0
                ? mContext.getString(R.string.user_invite_have_friends_template).replace("%num%",
                        Integer.toString(getChildrenCount(0)))
                : mContext.getString(R.string.user_invite_more_friends);
        ((TextView) view.findViewById(android.R.id.text1)).setText(title);
        return view;
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final CheckedTextView view = (CheckedTextView) (convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false));
        // The listener is set again on each bind, replacing the one a recycled row had, so a tap
        // always changes the friend the row shows.
        final Friend friend = mGroups.get(groupPosition).get(childPosition);
        view.setText(friend.fullname);
        // The check comes from the friend, so a reused row does not keep the previous friend's
        // check.
        view.setChecked(friend.sendInvite);
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                friend.sendInvite = !friend.sendInvite;
                view.setChecked(friend.sendInvite);
            }
        });
        return view;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
