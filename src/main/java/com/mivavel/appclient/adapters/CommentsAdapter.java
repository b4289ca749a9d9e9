/*
 * Binds comment records into rows of a ListView and turns taps on those rows into requests to the
 * comments endpoint. getView fills each row from a CommentData entry and picks a relative date
 * from the gap between the adapter's reference timestamp and the comment's own. It also wires
 * listeners for liking, a long-press sheet (delete, report, copy), opening the author's profile
 * and, for top-level lists, a reply sheet. Every network action POSTs a JSON body whose action
 * field selects likeaction, remove, add or queryreplies, and every response handler treats
 * status_code 4 as success. The reply sheet loads replies through queryReply, which nests a second
 * CommentsAdapter built with subComments set, so replies cannot open another reply sheet. The
 * postingComment flag and server_timestamp are adapter fields shared by all rows and sheets.
 */
package com.mivavel.appclient.adapters;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivavel.appclient.R;
import com.mivavel.appclient.ui.ProfileActivity;
import com.mivavel.appclient.util.ListViewUpdate;
import com.mivavel.appclient.util.Logging;
import com.mivavel.appclient.util.TomatoApp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class CommentsAdapter extends BaseAdapter {

    /**
     * The caller's list itself, not a copy, since the constructor stores the reference:
     * clearAdapter and a successful delete change the list the caller passed in.
     */
    ArrayList<CommentData> arrayList;
    Context context;
    /**
     * Reference time that each comment's CommentTimestamp is subtracted from to get its age;
     * queryReply overwrites it with the server_timestamp of a successful reply query, so rows
     * bound afterwards use the newer value.
     */
    int server_timestamp;
    /**
     * True for the adapter built inside a reply sheet; a tap on such a row returns at once instead
     * of opening another reply sheet.
     */
    boolean subComments;
    String TAG = "CommentsAdapter";
    LayoutInflater layoutInflater;
    /**
     * Shared by all rows and sheets of this adapter: set when a reply post starts and cleared on
     * the empty-text path and on every response path, so another tap on any post button is ignored
     * while one post is pending.
     */
    boolean postingComment = false;
    boolean isManga = false;
    /**
     * Handler on the main looper; request setup is posted to it, so the request is built and
     * queued on a later pass of the main message loop rather than inside the click itself.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Stores the list reference and flags; isManga switches every request body from the animeid
     * field to mangaid plus manga set to true.
     */
    public CommentsAdapter(Context context, ArrayList<CommentData> arrayList, int server_timestamp, boolean subComments, boolean isManga){
        this.arrayList = arrayList;
        this.context = context;
        this.server_timestamp = server_timestamp;
        this.subComments = subComments;
        this.isManga = isManga;
        this.layoutInflater = LayoutInflater.from(context);
    }

    /**
     * Both observer methods defer to BaseAdapter; notifyDataSetChanged after a delete reaches the
     * ListView through the observer registered here.
     */
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
    }

    /**
     * Empties the shared list without calling notifyDataSetChanged, so the ListView only redraws
     * once the caller notifies it.
     */
    public void clearAdapter(){
        arrayList.clear();
    }

    /**
     * Claims that not all items are enabled, while isEnabled returns true for every position, so
     * every row stays clickable.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    /**
     * Each position is its own view type, so ListView only hands back a convertView that was last
     * bound at the same position; with 3 comments there are 3 types, and position 2 only ever
     * reuses its own earlier row.
     */
    @Override
    public int getViewTypeCount() {
        return arrayList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Returns the position boxed as an Integer, not the CommentData, so callers of getItem get an
     * index back.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    /**
     * Ids equal positions and are declared unstable, since a delete shifts every later comment to
     * a new position.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Reports the adapter as non-empty whatever getCount returns.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }

    /**
     * Builds or reuses a row and first resets the highlight state a recycled row may carry. It
     * then fills the row from arrayList.get(position) and attaches listeners as lambdas that
     * capture that CommentData, so later like and delete results update the right record. Any
     * exception while binding is logged with the position, and the row is returned as far as it
     * was filled.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Boolean commentDeletable;
        TextView commenterText, commenterName, commnenterDate, commentReactionsCount, commenterTag;
        String userUUID, userName, userPicture, commentText = null;
        Integer commentID, commentReactionsLong;
        long commentStaffToServer = 0;
        ImageView commnenterImage;
        ImageButton commnenterLikeCommentImage;
        CardView userPictureCard;

        ConstraintLayout structureLayout;
        // A recycled row is reused as it is; each view inside it is reset or overwritten below.
        if (convertView == null) {
            // inflate a new row
            structureLayout = (ConstraintLayout) layoutInflater.inflate(R.layout.listview_comments_design, parent, false);
        } else {
            // reuse the recycled row
            structureLayout = (ConstraintLayout) convertView;
        }

        try {

            CommentData comment = arrayList.get(position);
            userUUID = comment.UserUUID;
            userName = comment.UserName;
            userPicture = comment.UserPicture;
            commentText = comment.CommentText;
            commentDeletable = comment.CommentDeletable;
            commentID = comment.CommentID;
            commentReactionsLong = comment.CommentLikes;
            commentStaffToServer = comment.CommentContentID;

            int difference;
            // Age of the comment in the same units as the timestamps. A comment stamped later than
            // the reference time gives a negative value, which falls through to the final just-now
            // branch.
            difference = server_timestamp - comment.CommentTimestamp;

            //Initialize
            ConstraintLayout commentContainer = structureLayout.findViewById(R.id.comment_container);
            userPictureCard = structureLayout.findViewById(R.id.user_picture_card);
            commenterName = structureLayout.findViewById(R.id.commenter_user_name);
            commnenterImage = structureLayout.findViewById(R.id.commenter_picture);
            commnenterLikeCommentImage = structureLayout.findViewById(R.id.likeCommentIcon);
            commentReactionsCount = structureLayout.findViewById(R.id.commentLikesCount);
            commenterText = structureLayout.findViewById(R.id.commenter_text);
            commnenterDate = structureLayout.findViewById(R.id.commenter_date);

            ImageView moderatorBadge;
            moderatorBadge = structureLayout.findViewById(R.id.commenter_badge_moderator);

            // Find the user tag TextView to set the tag
            commenterTag = structureLayout.findViewById(R.id.commenter_tag);

            // Adjust like icon color based on context colors. A recycled row may come from another
            // comment, so its highlights are cleared before this comment's are set.
            commnenterLikeCommentImage.setImageDrawable(context.getDrawable(R.drawable.baseline_favorite_border_24));
            // Sets the not-liked look first; the CommentLiked block below overrides it when
            // needed.
            commnenterLikeCommentImage.setColorFilter(context.getColor(R.color.likeColorNormal));
            commentReactionsCount.setTextColor(context.getColor(R.color.likeColorNormal));

            //Highlights moderators and supporters
            commenterName.setTextColor(commenterText.getTextColors());
            // The name colour goes back to the body text colour and both badges are hidden, so
            // only this comment's role shows on a recycled row.
            commenterTag.setVisibility(View.GONE);
            moderatorBadge.setVisibility(View.GONE);
            // Moderator takes priority over supporter: a user flagged as both gets the moderator
            // colour, tag and badge image, while a supporter gets only a colour and a tag.
            if (comment.UserModerator) {
                commenterName.setTextColor(context.getColor(R.color.TomatoModeratorColor));
                commenterTag.setText(context.getResources().getString(R.string.moderator_badge));
                commenterTag.setVisibility(View.VISIBLE);
                moderatorBadge.setVisibility(View.VISIBLE);
            } else {
                if (comment.UserSupporter){
                    commenterName.setTextColor(context.getColor(R.color.TomatoSupporterColor));
                    commenterTag.setText(context.getResources().getString(R.string.supporter_badge));
                    commenterTag.setVisibility(View.VISIBLE);
                }
            }

            //Sets if the user like the comment color
            if (comment.CommentLiked) {
                commnenterLikeCommentImage.setImageDrawable(context.getDrawable(R.drawable.baseline_favorite_24));
                commnenterLikeCommentImage.setColorFilter(context.getColor(R.color.likeColorActive));
                commentReactionsCount.setTextColor(context.getColor(R.color.likeColorActive));
            }

            //Post Likes / Reactions
            commentReactionsCount.setText(commentReactionsLong.toString());

            //Loads the user's picture if there is one
            if (userPicture != null && !userPicture.equals("null")){
                // The literal string "null" is rejected as well as a Java null, because org.json's
                // getString returns the text "null" for a JSON null, and that is how queryReply
                // fills UserPicture.
                try {
                    // Glide loads without disk caching, fades in over 200 ms and crops to fill;
                    // the error builder retries the same URL once before giving up.
                    Glide.with(context).load(userPicture).error(Glide.with(context).load(userPicture)).diskCacheStrategy(DiskCacheStrategy.NONE).transition(DrawableTransitionOptions.withCrossFade(200)).centerCrop().into(commnenterImage);
                } catch(Exception e){
                    Logging.logE(TAG, "Couldn't apply Thumbnail, Glide returned error.\n" + e);
                }
            } else {
                // Recycled rows get the default picture explicitly so the previous author's image
                // does not linger.
                commnenterImage.setImageResource(R.drawable.profile_picture_default);
            }

            //Sets the user name into the name element
            commenterName.setText(userName);
            // Final copy for the copy-to-clipboard lambda, which cannot capture commentText
            // because that variable is reassigned after its declaration.
            final String commentTextSetup = commentText;
            commenterText.setText(commentTextSetup);

            //Handle Comment text
            int commenterTextInt = 0;
            commenterTextInt = commenterText.getLineCount();

            // Text measured at more than 5 lines is clamped to 5. A tap then chooses by the line
            // count at that moment: above 5 it clamps again, otherwise it restores the count
            // measured here. For example, 8 measured lines first show 5, and a tap can set
            // maxLines back to 8.
            if (commenterTextInt > 5){
                int finalCommenterTextInt = commenterTextInt;
                commenterText.setMaxLines(5);
                commenterText.setOnClickListener(view -> {
                    if (commenterText.getLineCount() > 5){
                        commenterText.setMaxLines(5);
                    } else {
                        commenterText.setMaxLines(finalCommenterTextInt);
                    }
                });
            }

            //Checks difference + timestamp and sets a date
            if (comment.CommentTimestamp == 0){
                // A zero timestamp always shows just now, whatever gap was computed.
                commnenterDate.setText(context.getResources().getString(R.string.comments_just_now));
            } else if (difference >= 31622400) {
                // Integer division runs before Math.round, so every unit is truncated: a gap of
                // 70,000,000 gives 70,000,000 / 31,622,400 = 2 years.
                commnenterDate.setText(String.valueOf(Math.round(difference / 31622400)) + " " +
                        context.getResources().getString(R.string.comments_year) + " " +
                        context.getResources().getString(R.string.comment_ago));
            } else if (difference >= 2592000){
                // A gap of 5,184,000 gives exactly 2 months, while 5,183,999 gives 1.
                commnenterDate.setText(String.valueOf(Math.round(difference / 2592000)) + " " +
                        context.getResources().getString(R.string.comments_months) + " " +
                        context.getResources().getString(R.string.comment_ago));
            } else if (difference >= 86400){
                // Gaps from 86,400 to 172,799 give 1, which shows the yesterday string instead of
                // a count; 259,200 gives 3 days.
                int daysAgoDifference = Math.round(difference / 86400);
                if (daysAgoDifference == 1) commnenterDate.setText(context.getResources().getString(R.string.comments_yesterday));
                else commnenterDate.setText(String.valueOf(daysAgoDifference) + " " +
                        context.getResources().getString(R.string.comments_days) + " " +
                        context.getResources().getString(R.string.comment_ago));
            } else if (difference >= 3600 && difference <= 86399){
                // A gap of 3,600 gives 1 hour, and so does 7,199, because of the truncation.
                commnenterDate.setText(String.valueOf(Math.round(difference / 3600)) + " " +
                        context.getResources().getString(R.string.comments_hours) + " " +
                        context.getResources().getString(R.string.comment_ago));
            } else if (difference >= 60 && difference <= 3599){
                // A gap of 125 gives 2 minutes; anything under 60 falls to the just-now branch.
                commnenterDate.setText(String.valueOf(Math.round(difference / 60)) + " " +
                        context.getResources().getString(R.string.comments_minutes) + " " +
                        context.getResources().getString(R.string.comment_ago));
            }
            else {
                commnenterDate.setText(context.getResources().getString(R.string.comments_just_now));
            }

            //Starts adding the replies to the user comment
            if (comment.CommentReply != null && !comment.CommentReply.isNull("comment_text")) {

                // CommentReply is a JSON object holding a reply's comment_text and an optional
                // user_picture. The container is shown only when comment_text is present and not
                // JSON null, and a JSONException leaves it in whatever state it had.
                ConstraintLayout replyContainer;
                TextView commenterReplyField;
                try {
                    replyContainer = structureLayout.findViewById(R.id.reply_container);
                    commenterReplyField = structureLayout.findViewById(R.id.reply_text);

                    //set text from comment
                    commenterReplyField.setText(comment.CommentReply.getString("comment_text"));

                    //handle upper circled icon
                    if (!comment.CommentReply.isNull("user_picture")){
                        // The small reply icon is loaded only when user_picture is not JSON null.
                        ImageView commenterReplyImage = structureLayout.findViewById(R.id.best_reply_icon);
                        Glide.with(context).load(comment.CommentReply.getString("user_picture")).diskCacheStrategy(DiskCacheStrategy.NONE).transition(DrawableTransitionOptions.withCrossFade(200)).centerCrop().into(commenterReplyImage);
                    }

                    //Finishing UI
                    replyContainer.setVisibility(View.VISIBLE);

                } catch (JSONException e) {
                    Logging.logE(TAG, "Error getting comment reply.");
                    e.printStackTrace();
                }
            } else {
                // Hidden explicitly so a recycled row whose previous comment had a reply does not
                // keep showing it.
                structureLayout.findViewById(R.id.reply_container).setVisibility(View.GONE);
            }

            //Lamba setOnClickListener to post a like/unlike
            commnenterLikeCommentImage.setOnClickListener(view -> {
                // Like toggle: the body carries only the comment id and likeaction, never whether
                // to like or unlike. The direction is taken locally from CommentLiked once status
                // 4 comes back.
                TomatoApp tomato = new TomatoApp();
                // Every action in this class posts to the same /commentsaction/ path on the host
                // and port from TomatoApp; the action field in the body picks the operation.
                String requestURL = tomato.getAPIHostSSL() + ":" + tomato.getPortSSL()+ "/commentsaction/";
                //Start Connection
                RequestQueue requestQueue = tomato.requestQueue(context);
                final JSONObject requestJSON = new JSONObject();

                //JSON to perform request
                try {
                    requestJSON.put("token", tomato.userToken(context));
                    requestJSON.put("comment_target_id_raw", comment.CommentID);
                    requestJSON.put("action", "likeaction");
                    // Manga lists send mangaid and manga set to true, other lists send animeid;
                    // the id value is 1 in both cases.
                    if (isManga){
                        requestJSON.put("mangaid", 1);
                        requestJSON.put("manga", true);
                    } else requestJSON.put("animeid", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Logging.logD(TAG, "Sending like/unlike request with commentID: " + comment.CommentID);

                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, requestURL, requestJSON, response -> {

                    // The org.json response is re-parsed with Gson to read status_code. It is read
                    // as a string and then parsed, so both a JSON number and a quoted number give
                    // the same int.
                    JsonObject jsonResponse = JsonParser.parseString(String.valueOf(response)).getAsJsonObject();
                    Logging.logD(TAG, "Received response from server: " + response.toString());

                    String responseCode = jsonResponse.getAsJsonObject().get("status_code").getAsString();
                    int code = Integer.parseInt(responseCode);
                    Logging.logD(TAG, "Received code: " + code);

                    // Only status 4 changes anything; any other code is logged and the row keeps
                    // its current state.
                    switch (code) {
                        default:
                            Logging.logE(TAG, "Error with request, status code wasn't 4!");

                            break;
                        case 4:

                            Logging.logD(TAG, "Action made.");

                            // Both the views and the captured CommentData are updated, so a later
                            // rebind shows the same state. Example: a liked comment with 10 likes,
                            // after a successful tap, shows the outline icon, normal colours and
                            // 9, and CommentLiked becomes false.
                            if (comment.CommentLiked){

                                // If Comment is already liked to the user -> Remove like

                                Logging.logD(TAG, "Unlike completed.");

                                commnenterLikeCommentImage.setImageDrawable(context.getDrawable(R.drawable.baseline_favorite_border_24));
                                commnenterLikeCommentImage.setColorFilter(context.getColor(R.color.likeColorNormal));
                                commentReactionsCount.setTextColor(context.getColor(R.color.likeColorNormal));
                                comment.CommentLikes = comment.CommentLikes - 1;
                                commentReactionsCount.setText(String.valueOf(comment.CommentLikes));
                                comment.CommentLiked = false;
                            } else {

                                // If Comment isn't liked, make like

                                Logging.logD(TAG, "Like completed.");

                                commnenterLikeCommentImage.setImageDrawable(context.getDrawable(R.drawable.baseline_favorite_24));
                                commnenterLikeCommentImage.setColorFilter(context.getColor(R.color.likeColorActive));
                                commentReactionsCount.setTextColor(context.getColor(R.color.likeColorActive));
                                comment.CommentLikes = comment.CommentLikes + 1;
                                commentReactionsCount.setText(String.valueOf(comment.CommentLikes));
                                comment.CommentLiked = true;
                            }

                            break;
                    }

                }, error -> {
                    // A network failure only logs; the icon and the count stay as they were.
                    Logging.logD(TAG, "Error when creating connection.");
                });
                // Each request passes through tomato.patchRequest before it is added to the queue,
                // the same order every request in this class follows.
                tomato.patchRequest(jsonObjectRequest);

                //Queue the request
                requestQueue.add(jsonObjectRequest);
            });

            //Detects longPress
            commentContainer.setOnLongClickListener(view -> {

                // Long press opens a bottom sheet. Delete is offered only for deletable comments,
                // while report and copy are always wired; queryReply marks a reply deletable when
                // its author UUID matches the current user's.
                final BottomSheetDialog bottomNavDeleteLongPress = new BottomSheetDialog(context, R.style.SheetDialog);
                bottomNavDeleteLongPress.setContentView(R.layout.card_comment_longpress);
                bottomNavDeleteLongPress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                bottomNavDeleteLongPress.setCancelable(true);

                if (commentDeletable){
                    bottomNavDeleteLongPress.findViewById(R.id.deleteSeparator).setVisibility(View.VISIBLE);
                    MaterialButton deletebuttonPrompt = bottomNavDeleteLongPress.findViewById(R.id.deleteButton);
                    deletebuttonPrompt.setVisibility(View.VISIBLE);

                    //Removal of comments!
                    deletebuttonPrompt.setOnClickListener(view1 -> {
                        // Delete sends remove with the commentID read at bind time; the row leaves
                        // the list only on status 4, and any other code or a network error changes
                        // nothing on screen.
                        TomatoApp tomato = new TomatoApp();
                        String postLoginToken = tomato.userToken(context);

                        String requestURL = tomato.getAPIHostSSL() + ":" + tomato.getPortSSL()+ "/commentsaction/";
                        //Start Connection
                        RequestQueue requestQueue = tomato.requestQueue(context);
                        final JSONObject requestJSON = new JSONObject();
                        //JSON to perform request
                        try {
                            requestJSON.put("token", postLoginToken);
                            requestJSON.put("action", "remove");
                            requestJSON.put("comment_id", commentID);
                            if (isManga){
                                requestJSON.put("mangaid", 1);
                                requestJSON.put("manga", true);
                            } else requestJSON.put("animeid", 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Logging.logD(TAG, "Enviando: " + requestJSON.toString());
                        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, requestURL, requestJSON, response -> {

                            JsonObject jsonResponse = JsonParser.parseString(String.valueOf(response)).getAsJsonObject();
                            Logging.logD(TAG, "Received response from server: " + response.toString());

                            String responseCode = jsonResponse.getAsJsonObject().get("status_code").getAsString();
                            int code = Integer.parseInt(responseCode);

                            switch (code) {
                                case 4:
                                    // Removes the comment this row was bound to, wherever the list
                                    // has moved it, and only after the server answers with code 4.
                                    // The sheet is already dismissed by then, because dismiss runs
                                    // right after the request is queued.
                                    arrayList.remove(comment);
                                    notifyDataSetChanged();
                                    break;
                            }

                        }, error -> {
                            error.printStackTrace();
                            Logging.logD(TAG, "Error when creating connection.");
                        });
                        tomato.patchRequest(jsonObjectRequest);

                        //Queue the request
                        requestQueue.add(jsonObjectRequest);
                        bottomNavDeleteLongPress.dismiss();
                    });
                }

                // Report opens the link from the report URL string resource with ACTION_VIEW in
                // whichever app handles it, and the sheet stays open.
                MaterialButton reportButton = bottomNavDeleteLongPress.findViewById(R.id.reportButton);

                reportButton.setOnClickListener(view12 -> {
                    String reportUrl = context.getString(R.string.discord_report_url);
                    Logging.logD(TAG, "Opening Discord Report URL that is: " + reportUrl);
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(reportUrl)));
                });

                MaterialButton copyButton = bottomNavDeleteLongPress.findViewById(R.id.copyButton);

                copyButton.setOnClickListener(view13 -> {
                    //copy
                    setClipboard(context, commentTextSetup);
                    // Copy puts the comment text on the clipboard, confirms with a long toast and
                    // closes the sheet.
                    Toast toast = Toast.makeText(context, R.string.copied_transfer, Toast.LENGTH_LONG);
                    toast.show();
                    bottomNavDeleteLongPress.dismiss();
                });


                bottomNavDeleteLongPress.show();
                // Returning true consumes the long press, so lifting the finger does not also fire
                // the container's click listener and open the reply sheet.
                return true;
            });

            //Detects simple click
            commentContainer.setOnClickListener(view -> {

                // Rows inside a reply sheet are built with subComments true, so this return stops
                // replies from opening reply sheets of their own.
                if (subComments) return;

                Logging.logD(TAG, "Abrindo adapter de respostas...");

                // Each tap builds a fresh sheet with its own reply list and its own TomatoApp; all
                // views below are looked up inside that sheet.
                final BottomSheetDialog bottomNavNew = new BottomSheetDialog(context, R.style.SheetDialog);
                bottomNavNew.setContentView(R.layout.card_comment_reply);
                bottomNavNew.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // ADJUST_RESIZE lets the keyboard shrink the sheet's window instead of covering
                // the text field and post button.
                bottomNavNew.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                bottomNavNew.setCancelable(true);

                //Setup funcs
                TomatoApp tomato;
                tomato = new TomatoApp();

                //ListView
                ArrayList<CommentData> commentArrayReply;
                // Filled by queryReply and used as the backing list of the nested adapter; it is
                // cleared before each re-query so replies are not appended twice.
                commentArrayReply = new ArrayList<>();

                //replyListView => ListView in the sheet
                ListView replyListView;
                replyListView = bottomNavNew.findViewById(R.id.listview_reply);

                ConstraintLayout replyContainer;
                CircularProgressIndicator replyLoadingIndicator;
                TextView commenterReplyAnim;

                replyContainer = bottomNavNew.findViewById(R.id.reply_container_contexts);
                replyLoadingIndicator = bottomNavNew.findViewById(R.id.loading_indicator);
                commenterReplyAnim = bottomNavNew.findViewById(R.id.contexts_text);

                //User Comment Writer Logic

                EditText userCommentWriteReply;
                userCommentWriteReply = bottomNavNew.findViewById(R.id.user_comment_editText);

                MaterialButton postbuttonPrompt;

                //Handle Write Button
                postbuttonPrompt = bottomNavNew.findViewById(R.id.user_comment_postButton);

                //Controls the Write Button
                postbuttonPrompt.setOnClickListener(view12 -> {
                    // Hides the keyboard first, even when the post is then ignored or rejected.
                    InputMethodManager imm = (InputMethodManager) view12.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view12.getWindowToken(), 0);

                    Logging.logD(TAG, "PostComment onClick!");

                    //Double-check if postingComment, if yes, do nothing
                    if (postingComment) return;
                    // Claimed before any check; every exit below, including empty text, each
                    // status code and a network error, releases the flag and re-enables the
                    // button.
                    postingComment = true;

                    //Disable button while posting
                    postbuttonPrompt.setEnabled(false);

                    // Whitespace-only input trims to length 0 and is rejected without any request.
                    String commentTrimmed = userCommentWriteReply.getText().toString().trim();

                    Logging.logD(TAG, "RAW Trimmed Comment: " + commentTrimmed);

                    if (commentTrimmed.length() < 1) {
                        postbuttonPrompt.setEnabled(true);
                        postingComment = false;
                        return;
                    }

                    // Built and queued later on the main handler; the trimmed text and the comment
                    // id are fixed at tap time.
                    Runnable sendPostRequest = () -> {
                        //Declares key variables
                        String postLoginToken1 = tomato.userToken(context);
                        String requestURL = tomato.getAPIHostSSL() + ":" + tomato.getPortSSL() + "/commentsaction/";

                        //Start Connection
                        RequestQueue requestQueue = tomato.requestQueue(context);
                        final JSONObject requestJSON = new JSONObject();

                        //JSON to perform request
                        try {
                            requestJSON.put("token", postLoginToken1);
                            requestJSON.put("action", "add");
                            requestJSON.put("comment_text_raw", commentTrimmed);
                            // comment_reply_to ties the new comment to the comment whose row was
                            // tapped.
                            requestJSON.put("comment_reply_to", commentID);
                            if (isManga){
                                requestJSON.put("mangaid", 1);
                                requestJSON.put("manga", true);
                            } else requestJSON.put("animeid", 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, requestURL, requestJSON, response -> {

                            JsonObject jsonResponse = JsonParser.parseString(String.valueOf(response)).getAsJsonObject();
                            Logging.logD(TAG, "Received response from server: " + response.toString());

                            String responseCode = jsonResponse.getAsJsonObject().get("status_code").getAsString();
                            int code = Integer.parseInt(responseCode);
                            Logging.logD(TAG, "Received code: " + code);

                            // Status 4 refreshes the reply list; 13, 8 and any other code show a
                            // matching toast and free the button, keeping the typed text for
                            // another try.
                            switch (code) {
                                default:
                                    Logging.logE(TAG, "Error while adding user comment, caught by switch-case default. Code: " + code);
                                    Logging.logE(TAG, "Response code received doesn't exist.");
                                    Toast toast = Toast.makeText(context, context.getResources().getString(R.string.generic_error), Toast.LENGTH_LONG);
                                    toast.show();
                                    postingComment = false;
                                    postbuttonPrompt.setEnabled(true);
                                    break;
                                case 13:
                                    Logging.logE(TAG, "Error while adding user comment. code: " + code);
                                    Toast toast2 = Toast.makeText(context, context.getResources().getString(R.string.anime_not_found), Toast.LENGTH_LONG);
                                    toast2.show();
                                    postingComment = false;
                                    postbuttonPrompt.setEnabled(true);
                                    break;
                                case 8:
                                    postbuttonPrompt.setEnabled(true);
                                    Logging.logE(TAG, "Error while adding user comment. code: " + code);
                                    Toast TaddingComment = Toast.makeText(context, context.getResources().getString(R.string.internal_error), Toast.LENGTH_LONG);
                                    TaddingComment.show();
                                    postingComment = false;
                                    break;
                                case 4:
                                    Logging.logD(TAG, "Added user comment.");
                                    Toast.makeText(context, "Comentário adicionado!", Toast.LENGTH_SHORT).show();
                                    // On success the field is cleared, focus moves to the button,
                                    // the placeholder text is hidden, and the reply list is
                                    // emptied before queryReply refills it.
                                    userCommentWriteReply.setText("");
                                    postbuttonPrompt.requestFocus();
                                    commenterReplyAnim.setVisibility(View.GONE);
                                    commentArrayReply.clear();
                                    Logging.logD(TAG, "Revalidating...");
                                    //Perform query
                                    queryReply(tomato, commentID, replyLoadingIndicator, tomato.userUUID(context), commenterReplyAnim, commentArrayReply, bottomNavNew, replyListView);
                                    // The flag and the button are released as soon as queryReply
                                    // has scheduled its request, not after the replies arrive.
                                    postingComment = false;
                                    postbuttonPrompt.setEnabled(true);

                                    break;
                            }
                        }, error -> {
                            // A network error shows the generic toast and frees the button, just
                            // like the error codes.
                            error.printStackTrace();
                            Toast toast = Toast.makeText(context, context.getResources().getString(R.string.generic_error), Toast.LENGTH_LONG);
                            toast.show();
                            Logging.logD(TAG, "Error when creating connection.");
                            postingComment = false;
                            postbuttonPrompt.setEnabled(true);
                        });

                        tomato.patchRequest(jsonObjectRequest);

                        //Queue the request
                        requestQueue.add(jsonObjectRequest);
                    };

                    // Agendando a ação no Handler da thread principal
                    mHandler.post(sendPostRequest);

                });

                // Initial load of the replies when the sheet opens; queryReply also expands the
                // sheet and stops it from being dragged.
                queryReply(tomato, commentID, replyLoadingIndicator, tomato.userUUID(context), commenterReplyAnim, commentArrayReply, bottomNavNew, replyListView);

                bottomNavNew.show();
            });

            //Click to Open Profile
            userPictureCard.setOnClickListener(view -> {
                // Tapping the picture opens ProfileActivity for the comment's author;
                // FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS keeps that screen out of the recent-apps
                // list.
                Intent openAccountProfileIntent = new Intent(context, ProfileActivity.class);
                openAccountProfileIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                openAccountProfileIntent.putExtra("USER_UUID", userUUID);
                context.startActivity(openAccountProfileIntent);
            });

        } catch (Exception e) {
            // Any failure while binding, such as a null like count failing on toString, is logged
            // here, and the partly filled row is still returned.
            Logging.logE(TAG, "Error binding comment at position " + position + ".\n" + e);
        }

        return structureLayout;
    }

    /**
     * Places the text on the primary clip under the label "text"; only the copy button calls it.
     */
    private void setClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text", text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Loads the replies of commentID into commentReplyArray and shows them in replyListView
     * through a new nested CommentsAdapter. On status 4 it appends one CommentData per reply, so
     * the caller clears the list first to avoid duplicates. On 13, 8, any other code or a network
     * error it shows a toast and dismisses the sheet.
     */
    private void queryReply(TomatoApp tomato, int commentID, CircularProgressIndicator loadingIndicator, String UserUUID, TextView contextTextView, ArrayList<CommentData> commentReplyArray, Dialog bottomNavNew, ListView replyListView) {
        // design_bottom_sheet is the container id that BottomSheetDialog uses for its content,
        // which is why looking it up yields the sheet's behaviour.
        BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from((FrameLayout) bottomNavNew.findViewById(R.id.design_bottom_sheet));
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        // With dragging off and a peek height of 0, the sheet stays fully expanded until it is
        // cancelled or dismissed.
        behavior.setDraggable(false);
        behavior.setPeekHeight(0);

        bottomNavNew.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        Runnable sendPostRequest = () -> {
            String requestURL = tomato.getAPIHostSSL() + ":" + tomato.getPortSSL() + "/commentsaction/";

            RequestQueue requestQueue = tomato.requestQueue(context);
            final String tokenPost = tomato.userToken(context);
            final String userUUIDPost = tomato.userUUID(context);
            final JSONObject requestJSON = new JSONObject();

            // The query body carries the token, the parent comment id and the queryreplies action.
            try {
                requestJSON.put("token", tokenPost);
                requestJSON.put("comment_id", commentID);
                requestJSON.put("action", "queryreplies");
                if (isManga){
                    requestJSON.put("mangaid", 1);
                    requestJSON.put("manga", true);
                } else requestJSON.put("animeid", 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Formulate the request and handle the response.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, requestURL, requestJSON, response -> {

                JsonObject jsonResponse = JsonParser.parseString(String.valueOf(response)).getAsJsonObject();
                Logging.logD(TAG, "Received response from server: " + response.toString());

                // The loading indicator is hidden for every status, including those that then
                // dismiss the sheet.
                loadingIndicator.setVisibility(View.GONE);

                //startingGetCodeFromGson
                int code = jsonResponse.getAsJsonObject().get("status_code").getAsInt();
                Logging.logD(TAG, "Received code: " + code);

                // Unlike in the like handler, status_code is read directly as an int here.
                switch (code) {
                    default:
                        Logging.logE(TAG, "Response code received doesn't exist.");
                        Toast errorToast = Toast.makeText(context, context.getString(R.string.generic_error), Toast.LENGTH_LONG);
                        errorToast.show();
                        bottomNavNew.dismiss();
                        break;
                    case 13:
                        Toast animeNotFoundToast = Toast.makeText(context, context.getString(R.string.anime_not_found), Toast.LENGTH_LONG);
                        animeNotFoundToast.show();
                        bottomNavNew.dismiss();
                        break;
                    case 8:
                        Toast internalErrorToast = Toast.makeText(context, context.getString(R.string.internal_error), Toast.LENGTH_LONG);
                        internalErrorToast.show();
                        bottomNavNew.dismiss();
                        break;
                    case 4:
                        JSONObject jsonResponseGson;
                        try {
                            // The comments array is read from an org.json copy of the response,
                            // while server_timestamp comes from the Gson copy; both parse the same
                            // body.
                            jsonResponseGson = new JSONObject(response.toString());
                            JSONArray jsonArray = jsonResponseGson.getJSONArray("comments");
                            Logging.logD(TAG, "JSON Recebido: " + jsonArray.toString() + "\nlength: " + jsonArray.length());
                            // Overwrites this adapter's reference time, and the nested adapter is
                            // then built with it, so reply ages are measured against the timestamp
                            // from this response.
                            server_timestamp = jsonResponse.getAsJsonObject().get("server_timestamp").getAsInt();
                            JSONArray jsonArrayObj = jsonResponseGson.getJSONArray("comments");

                            if (jsonArrayObj.length() > 0){

                                for (int i = 0; i < jsonArrayObj.length(); i++){
                                    final JSONObject dataJSON = jsonArrayObj.getJSONObject(i);

                                    final String nUserUUID = dataJSON.getString("user_uuid");
                                    final String nUserName = dataJSON.getString("user_name");
                                    final String nUserPicture = dataJSON.getString("user_picture");
                                    final boolean nUserSupporter = dataJSON.getBoolean("user_supporter");
                                    final boolean nUserModerator = dataJSON.getBoolean("user_moderator");
                                    final String nCommentText = dataJSON.getString("comment_text");
                                    final boolean nCommentLiked = dataJSON.getBoolean("comment_liked");
                                    final int nCommentLikes = dataJSON.getInt("comment_likes");
                                    final boolean nCommentEdited = dataJSON.getBoolean("comment_edited");

                                    // A reply is deletable only when its author UUID equals
                                    // UserUUID, the current user's UUID passed in by the caller;
                                    // that flag decides whether the long-press sheet shows delete.
                                    boolean nCommentDeletable = false;
                                    if (nUserUUID.equals(UserUUID)){
                                        nCommentDeletable = true;
                                    }
                                    final int nCommentID = dataJSON.getInt("comment_id");
                                    final int nCommentTimestamp = dataJSON.getInt("comment_timestamp");

                                    // Hides the placeholder as soon as at least one reply is
                                    // parsed; repeating it for each reply gives the same result.
                                    contextTextView.setText(context.getResources().getString(R.string.loading_anime_screen));
                                    contextTextView.setVisibility(View.GONE);

                                    // Replies are appended in the order the server returned them;
                                    // a JSONException on any field stops the loop and keeps the
                                    // replies added so far.
                                    commentReplyArray.add(new CommentData(nUserUUID, nUserName, nUserPicture, nUserSupporter, nUserModerator, nCommentText, nCommentEdited, nCommentLiked, nCommentDeletable, 0, nCommentID, nCommentTimestamp, nCommentLikes, null));

                                }
                            } else {
                                // An empty array puts the no-replies text in the placeholder, and
                                // no adapter is attached.
                                contextTextView.setText(context.getResources().getString(R.string.comments_noReplies));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }

                // The adapter is attached after the switch and only for status 4; a non-empty list
                // gets a new nested adapter with subComments true and the updated reference time.
                if (code == 4) {
                    if (commentReplyArray.size() > 0) {
                        Logging.logD(TAG, "Array iterado, size: " + commentReplyArray.size());
                        replyListView.setAdapter(new CommentsAdapter(context, commentReplyArray, server_timestamp, true, isManga));
                        replyListView.setFocusable(false);

                        /* Requests dynamic height for this listView specifically */
                        ListViewUpdate listViewUpdate = new ListViewUpdate();
                        listViewUpdate.setListViewHeightBasedOnChildren(replyListView);
                    } else {
                        Logging.logD(TAG, "Não foi recebido comentários, size <= 0");
                    }
                    // The sheet is expanded again once the list is filled, whether or not any
                    // replies arrived.
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }

            }, error -> {
                // A network failure shows the query error toast and closes the sheet.
                Toast errorToastTwo = Toast.makeText(context, context.getString(R.string.anime_query_error), Toast.LENGTH_LONG);
                errorToastTwo.show();
                bottomNavNew.dismiss();
                Logging.logD(TAG, "Error when creating connection.");
                error.printStackTrace();
            });
            tomato.patchRequest(jsonObjectRequest);
            //Queue the request
            requestQueue.add(jsonObjectRequest);
        };

        // Agendando a ação no Handler da thread principal
        mHandler.post(sendPostRequest);
    }
}
