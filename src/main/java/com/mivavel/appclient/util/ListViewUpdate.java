/*
 * Lets Java code resize a ListView to fit its rows by calling the Kotlin companion function on
 * UserProfileFriendsActivity.
 */
package com.mivavel.appclient.util;

import android.widget.ListView;

import com.mivavel.appclient.ui.UserProfileFriendsActivity;

public class ListViewUpdate {
    public void setListViewHeightBasedOnChildren(ListView listView) {
        UserProfileFriendsActivity.Companion.setListViewHeightBasedOnChildren(listView);
    }
}
