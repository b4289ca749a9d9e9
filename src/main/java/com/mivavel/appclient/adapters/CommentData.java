/*
 * Holds one comment as parsed from the server, in plain public fields that the list adapter reads
 * directly. CommentsLoader fills every field from the response's comment object. It computes
 * CommentDeletable on the device by comparing the author's UUID with the signed-in user's.
 */
package com.mivavel.appclient.adapters;

import org.json.JSONObject;

/** One comment row. Timestamps are in seconds; CommentReply is the reply preview, or null. */
public class CommentData {
    public String UserUUID;
    public String UserName;
    public String UserPicture;
    public boolean UserSupporter;
    public boolean UserModerator;
    public String CommentText;
    public boolean CommentEdited;
    public boolean CommentLiked;
    public boolean CommentDeletable;
    /**
     * Holds the manga id for a manga comment and the anime id for an anime comment. Nothing here
     * records which; that comes from the isManga flag handed to CommentsAdapter.
     */
    public int CommentContentID;
    public int CommentID;
    public int CommentTimestamp;
    public int CommentLikes;
    public JSONObject CommentReply;

    public CommentData(String UserUUID, String UserName, String UserPicture, boolean UserSupporter, boolean UserModerator,
                       String CommentText, boolean CommentEdited, boolean CommentLiked, boolean CommentDeletable,
                       int CommentContentID, int CommentID, int CommentTimestamp, int CommentLikes, JSONObject CommentReply) {
        this.UserUUID = UserUUID;
        this.UserName = UserName;
        this.UserPicture = UserPicture;
        this.UserSupporter = UserSupporter;
        this.UserModerator = UserModerator;
        this.CommentText = CommentText;
        this.CommentEdited = CommentEdited;
        this.CommentLiked = CommentLiked;
        this.CommentDeletable = CommentDeletable;
        this.CommentContentID = CommentContentID;
        this.CommentID = CommentID;
        this.CommentTimestamp = CommentTimestamp;
        this.CommentLikes = CommentLikes;
        this.CommentReply = CommentReply;
    }
}
