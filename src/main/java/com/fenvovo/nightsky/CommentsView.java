/*
 * Shows a dialog that lists the comments on one item and lets the user post a new one, backed
 * either by NewsManager for a NewsEntry or by InfoPackManager for an object identifier. Both
 * public show overloads build the same dialog through the private show and then replace the send
 * button's listener with one that validates the form, swaps the form for a progress indicator and
 * submits through the matching manager. A successful post adds the comment to the top of the list
 * locally. They also request the existing comments; these replace the loading indicator, and a
 * failed request raises an alert whose Ok closes the whole dialog. The name and email are read
 * from AppSettings and saved back there after posting.
 */
package com.fenvovo.nightsky;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CommentsView
{
    /**
     * Builds and shows the shared dialog. The context must be an Activity, because it is cast to
     * one for the inflater and again by the error alerts. Listeners are attached to the positive
     * button only after dlg.show(), because AlertDialog.getButton returns null until the dialog is
     * shown.
     */
    private static AlertDialog show(Context context, int numberOfComments)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // The count formatted into the title comes from the caller and is fixed here;
        // insertMessage does not update it after a post.
        builder.setTitle(String.format(context.getString(R.string.comments_title), numberOfComments));

        View contentView = ((Activity) context).getLayoutInflater().inflate(R.layout.comments_view, null);
        builder.setView(contentView);

        // A null listener on the close button leaves the default behaviour, which dismisses the
        // dialog.
        builder.setNegativeButton(R.string.comments_close_button, null);
        builder.setPositiveButton(R.string.comments_send_button, null);

        final AlertDialog dlg = builder.create();

        dlg.show();

        // Replaces the default handler so the send button does not close the dialog;
        // callers install the real handler afterwards.
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

            }
        });

        ((EditText) dlg.findViewById(R.id.comments_user_name)).setText(AppSettings.getInstance().getUserName());
        ((EditText) dlg.findViewById(R.id.comments_user_email)).setText(AppSettings.getInstance().getUserEmail());

        // Before returning, the name and email fields are prefilled from AppSettings, so a user
        // sees the values that insertMessage saved on the last successful post.
        return dlg;
    }

    /**
     * Checks the name, then the email, then the comment, and stops at the first failure with a
     * single alert. Text is not trimmed, so spaces count. "Al" passes the two-character name rule
     * and "A" fails, and ten spaces pass the ten-character comment rule.
     */
    private static boolean validateForm(AlertDialog dlg, Context context)
    {
        if(((EditText) dlg.findViewById(R.id.comments_user_name)).getText().toString().length() < 2)
        {
            showPostingError(dlg, R.string.comments_missing_name, context);

            return false;
        }

        String emailAddress = ((EditText) dlg.findViewById(R.id.comments_user_email)).getText().toString();

        if(emailAddress.length() == 0 || !Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches())
        {
            showPostingError(dlg, R.string.comments_missing_email, context);

            return false;
        }

        String comment = ((EditText) dlg.findViewById(R.id.comments_comment_text)).getText().toString();

        if(comment.length() < 10)
        {
            showPostingError(dlg, R.string.comments_missing_text, context);

            return false;
        }

        return true;
    }

    /**
     * Appends one full-width CommentsEntryView per entry, in list order. It then hides the loading
     * indicator and shows the scroll view, which also happens for an empty list, leaving an empty
     * but visible list.
     */
    private static void buildCommentsList(AlertDialog dlg, ArrayList<CommentEntry> commentsList)
    {
        for(CommentEntry entry : commentsList)
        {
            ((LinearLayout) dlg.findViewById(R.id.comments_view_list_holder)).addView(new CommentsEntryView(dlg.getContext(), entry), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        dlg.findViewById(R.id.comments_loading_indicator).setVisibility(View.GONE);
        dlg.findViewById(R.id.comments_list_scroll).setVisibility(View.VISIBLE);
    }

    /**
     * Skips the alert when the activity is finishing, since a dialog cannot be shown over a window
     * that is going away. Ok also dismisses the comments dialog, because it has nothing to show
     * without its comments.
     */
    private static void showError(final AlertDialog dlg, Context c)
    {
        if(!((Activity)c).isFinishing())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(c);

            builder.setTitle(R.string.app_name);

            builder.setMessage(R.string.comments_read_failed);
            builder.setNegativeButton("Ok", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dlg.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Uses the same finishing guard, but Ok closes only this alert, so the comments dialog stays
     * open with the user's input intact.
     */
    private static void showPostingError(AlertDialog dlg, int messageID, Context c)
    {
        if(!((Activity)c).isFinishing())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(c);

            builder.setTitle(R.string.app_name);

            builder.setMessage(messageID);
            builder.setNegativeButton("Ok", null);

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Clears only the comment text and keeps the name and email for the next post. It saves both
     * to AppSettings and inserts a locally built entry stamped with the current day at index 0, so
     * the newest comment appears first without reloading from the server.
     */
    private static void insertMessage(AlertDialog dlg,  String name, String email, String message)
    {
        ((EditText) dlg.findViewById(R.id.comments_comment_text)).setText("");

        AppSettings.getInstance().setUserName(name);
        AppSettings.getInstance().setUserEmail(email);

        SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());

        CommentEntry entry = new CommentEntry(0, name, message, sdf.format(new Date(System.currentTimeMillis())));

        ((LinearLayout) dlg.findViewById(R.id.comments_view_list_holder)).addView(new CommentsEntryView(dlg.getContext(), entry), 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The dialog's comment count comes from entryData.getComments(), and both the posting and the
     * loading go through NewsManager.
     */
    public static void show(final Context context, final NewsEntry entryData)
    {
        final AlertDialog dlg = show(context, entryData.getComments());

        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // On a failed check the listener returns without closing the dialog; validateForm
                // has already shown the reason.
                if(!validateForm(dlg, context))
                {
                    return;
                }

                // INVISIBLE rather than GONE keeps the form's layout space, so the dialog does not
                // change size while the indicator is showing.
                dlg.findViewById(R.id.comments_post_view).setVisibility(View.INVISIBLE);
                dlg.findViewById(R.id.comments_posting_indicator).setVisibility(View.VISIBLE);

                // The values are captured into finals before the request, so the success callback
                // inserts exactly what was sent, even if the fields change in the meantime.
                final String userName = ((EditText) dlg.findViewById(R.id.comments_user_name)).getText().toString();
                final String userEmail = ((EditText) dlg.findViewById(R.id.comments_user_email)).getText().toString();
                final String userMessage = ((EditText) dlg.findViewById(R.id.comments_comment_text)).getText().toString();

                NewsManager.getInstance().postComment(entryData, userName, userEmail, userMessage, new NewsManager.NewsCommentPostingListener()
                {
                    @Override
                    public void onCommentPostedSuccessfully()
                    {
                        // Both callbacks restore the form and hide the indicator first, so the
                        // user can edit and retry whatever the outcome.
                        dlg.findViewById(R.id.comments_post_view).setVisibility(View.VISIBLE);
                        dlg.findViewById(R.id.comments_posting_indicator).setVisibility(View.INVISIBLE);

                        insertMessage(dlg, userName, userEmail, userMessage);
                    }

                    @Override
                    public void onCommentPostingFailed()
                    {
                        dlg.findViewById(R.id.comments_post_view).setVisibility(View.VISIBLE);
                        dlg.findViewById(R.id.comments_posting_indicator).setVisibility(View.INVISIBLE);

                        showPostingError(dlg, R.string.comments_post_failed, context);
                    }
                });
            }
        });

        // The comments are requested only after the send listener is installed. A failure goes to
        // showError, which closes the dialog when its alert is acknowledged.
        NewsManager.getInstance().getItemComments(entryData, new NewsManager.NewsCommentsListener()
        {
            @Override
            public void onCommentsReceived(ArrayList<CommentEntry> commentsList)
            {
                buildCommentsList(dlg, commentsList);
            }

            @Override
            public void onCommentsRequestFailed()
            {
                showError(dlg, context);
            }
        });
    }

    /**
     * Works like the NewsEntry overload but keys comments by objectIdentifier. objectName is used
     * only when posting, and the title count is whatever the caller passes.
     */
    public static void show(final Context context, final String objectIdentifier, final String objectName, int numberOfComments)
    {
        final AlertDialog dlg = show(context, numberOfComments);

        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(!validateForm(dlg, context))
                {
                    return;
                }

                dlg.findViewById(R.id.comments_post_view).setVisibility(View.INVISIBLE);
                dlg.findViewById(R.id.comments_posting_indicator).setVisibility(View.VISIBLE);

                final String userName = ((EditText) dlg.findViewById(R.id.comments_user_name)).getText().toString();
                final String userEmail = ((EditText) dlg.findViewById(R.id.comments_user_email)).getText().toString();
                final String userMessage = ((EditText) dlg.findViewById(R.id.comments_comment_text)).getText().toString();

                // Posts with both the identifier and the name; on success the comment is inserted
                // locally just as in the news path.
                InfoPackManager.getInstance().postComment(objectIdentifier, objectName, userName, userEmail, userMessage, new InfoPackManager.InfoPackCommentPostingListener()
                {
                    @Override
                    public void onCommentPostedSuccessfully()
                    {
                        dlg.findViewById(R.id.comments_post_view).setVisibility(View.VISIBLE);
                        dlg.findViewById(R.id.comments_posting_indicator).setVisibility(View.INVISIBLE);

                        insertMessage(dlg, userName, userEmail, userMessage);
                    }

                    @Override
                    public void onCommentPostingFailed()
                    {
                        dlg.findViewById(R.id.comments_post_view).setVisibility(View.VISIBLE);
                        dlg.findViewById(R.id.comments_posting_indicator).setVisibility(View.INVISIBLE);

                        showPostingError(dlg, R.string.comments_post_failed, context);
                    }
                });
            }
        });

        // Loads the comments by identifier alone; the result fills the list, or a failure raises
        // the closing alert.
        InfoPackManager.getInstance().getItemComments(objectIdentifier, new InfoPackManager.InfoPackCommentsListener()
        {
            @Override
            public void onCommentsReceived(ArrayList<CommentEntry> commentsList)
            {
                buildCommentsList(dlg, commentsList);
            }

            @Override
            public void onCommentsRequestFailed()
            {
                showError(dlg, context);
            }
        });
    }
}
