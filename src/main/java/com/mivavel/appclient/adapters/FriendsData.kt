/*
 * One follower or followed user. Picture and bio may be null, and FriendsAdapter then replaces the
 * picture or hides the bio.
 */
package com.mivavel.appclient.adapters

data class FriendsData(val id: Int, val uuid: String, val username: String, val picture: String?, val bio: String?)
