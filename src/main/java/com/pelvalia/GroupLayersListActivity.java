/*
 * Lists the layers of one group, named by the int and string passed in the GROUP_ID and GROUP_NAME
 * extras; the id becomes the load query, the name the section title, and "group" the list type.
 */
package com.pelvalia;

import android.content.Intent;
import android.os.Bundle;

import com.pelvalia.util.Logger;

public class GroupLayersListActivity extends LayerListActivity
{
    public static final String TAG = Logger.generateTAG(GroupLayersListActivity.class);
    
    public static final String GROUP_ID = "group:id";
    public static final String GROUP_NAME = "group:name";
    
    private int mGroupId;
    private String mGroupName;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        showNoLayersMessage(R.string.no_layers_popular);
        Intent intent = getIntent();
        // A missing id yields -1, which getLoadQuery then sends as "-1".
        mGroupId = intent.getIntExtra(GROUP_ID, -1);
        mGroupName = intent.getStringExtra(GROUP_NAME);
        
        // The extras are read before super.onCreate, so both fields are already set while the base
        // class's creation runs.
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected String getTag()
    {
        return TAG;
    }
    
    @Override
    protected void initSubsection()
    {
    }
    
    @Override
    protected void doUpdateIfNeeded()
    {
        mAdapter.clear();
        mAdapter.addPendingItem();
    }
    
    @Override
    protected String getListType()
    {
        return "group";
    }

    @Override
    protected String getSectionTitle()
    {
        return mGroupName;
    }
    
    @Override
    protected String getLoadQuery()
    {
        return Integer.toString(mGroupId);
    }
    
}
