/*
 * Shows one news entry in full: title, date, a cover image fetched on a background thread, and a
 * body in a bracket-tag markup. The body is split into [p ...]...[/p] paragraphs with one view per
 * paragraph. Paragraphs holding img tags become NewsImageParagraphView views. The rest become
 * TextViews, with b, i and u tags mapped to HTML and alignment taken from the p tag. The share,
 * like and comment buttons act on the entry given to setEntry, and the like button is disabled
 * when NewsManager reports the entry as liked.
 */
package com.fenvovo.nightsky;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewsOpenedEntryView extends FrameLayout {

    /* DYNAMIC FIELDS */
    private NewsEntry presentedEntry = null;

    /* CONSTRUCTORS */
    public NewsOpenedEntryView(Context context) {
        super (context);
        this.initComponent(context);
    }

    /**
     * This constructor and the first leave presentedEntry null until setEntry is called, and the
     * button handlers read that field.
     */
    public NewsOpenedEntryView(Context context, AttributeSet attribs) {
        super (context, attribs);
        this.initComponent(context);
    }

    public NewsOpenedEntryView(Context context, NewsEntry entry) {
        super (context);
        this.initComponent(context);
        this.setEntry(entry);
    }

    private void initComponent(final Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent and then added to this frame, so the root view gets default
        // FrameLayout parameters.
        View body = inflater.inflate(R.layout.news_opened_entry, null, false);
        this.addView(body);

        // Define components reaction to user interaction
        this.findViewById(R.id.share_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SharingManager.getInstance().shareNews(context, NewsOpenedEntryView.this.presentedEntry);
            }
        });

        // The button is disabled before the request, so more taps can't send more likes while it
        // runs. It is enabled again only on failure; on success it stays disabled and takes the
        // disabled drawable.
        this.findViewById(R.id.like_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ImageButton) NewsOpenedEntryView.this.findViewById(R.id.like_button)).setEnabled(false);
                // presentedEntry is read at tap time, so the like goes to the entry from the
                // latest setEntry call.
                NewsManager.getInstance().likeItem(presentedEntry, new NewsManager.NewsLikeListener() {
                    @Override
                    public void onLikedSuccessfully(int likes) {
                        ((ImageButton) NewsOpenedEntryView.this.findViewById(R.id.like_button)).setBackgroundDrawable(NewsOpenedEntryView.this.getResources().getDrawable(R.drawable.news_like_button_disabled));
                        Toast.makeText(context, NewsOpenedEntryView.this.getResources().getString(R.string.liked_successfully), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onLikingFailed() {
                        ((ImageButton) NewsOpenedEntryView.this.findViewById(R.id.like_button)).setEnabled(true);
                        Toast.makeText(context, NewsOpenedEntryView.this.getResources().getString(R.string.unable_to_like), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        this.findViewById(R.id.comment_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CommentsView.show(NewsOpenedEntryView.this.getContext(), NewsOpenedEntryView.this.presentedEntry);
            }
        });
    }

    /* METHODS */
    public void setEntry(final NewsEntry entry) {
        // Each call appends another set of paragraph views to content_holder, because nothing is
        // removed. If the new entry isn't liked, the like button keeps whatever state it already
        // had.
        this.presentedEntry = entry;

        // Apply top components
        ((TextView) this.findViewById(R.id.item_title)).setText(entry.getTitle());
        ((TextView) this.findViewById(R.id.item_date)).setText(entry.getDate());
        // Matching is by ID, so the button reflects likes saved in earlier sessions too.
        if (NewsManager.getInstance().isItemLiked(this.presentedEntry)) {
            ((ImageButton) this.findViewById(R.id.like_button)).setBackgroundDrawable(this.getResources().getDrawable(R.drawable.news_like_button_disabled));
            ((ImageButton) this.findViewById(R.id.like_button)).setEnabled(false);
        }

        // Load the cover image
        Thread coverLoadingThread = new Thread() {
            @Override
            public void run() {
                final Bitmap coverBitmap = ResourcesManager.getInstance().getBitmapFromURL(entry.getCoverURL());
                // A null bitmap leaves the cover as the layout defines it. Views may only be
                // changed on the UI thread, so the bitmap is handed over through runOnUiThread,
                // and that needs the view's context to be an Activity.
                if (coverBitmap != null) {
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((ImageView) findViewById(R.id.item_cover)).setImageBitmap(coverBitmap);
                        }
                    });
                }
            }
        };
        coverLoadingThread.start();

        // Load the content and parse the BB-code
        ArrayList<String> paragraphs = new ArrayList<String>();
        // The scan walks the body from left to right, and each match moves the start past the
        // closing tag.
        int currentParagraphPosition = 0;
        while (true) {
            // Text outside [p...][/p] pairs is never shown. An opening tag with no [/p] after it
            // ends the scan, so that tag and everything after it are dropped.
            int tagStart = entry.getBody().indexOf("[p", currentParagraphPosition);
            if (tagStart == -1) {
                break;
            }
            // This searches from tagStart, so a stray "[/p]" before the next "[p" is passed over
            // with the text outside the tags.
            int tagEnd = entry.getBody().indexOf("[/p]", tagStart);
            if (tagEnd == -1) {
                break;
            }
            // The paragraph keeps both of its tags. For "[p]Hi[/p]" at the start, tagStart is 0
            // and tagEnd is 5, so substring(0, 9) takes the whole pair and the next search starts
            // at 9.
            String paragraph = entry.getBody().substring(tagStart, tagEnd + 4);
            paragraphs.add(paragraph);
            currentParagraphPosition = tagEnd + 4;
        }
        for (String paragraph: paragraphs) {
            // A paragraph with an image is shown only as its images; any text in it is dropped.
            if (paragraph.contains("img src=\"")) {
                // The reluctant groups end each match at its own tag, so every image of the
                // paragraph is matched.
                Pattern pattern = Pattern.compile("\\[img src=\"(.*?)\" comment=\"(.*?)\" width=\"(.*?)\" height=\"(.*?)\"\\]");
                // The attributes must appear in exactly this order with double quotes, or the
                // image is not matched.
                Matcher matcher = pattern.matcher(paragraph);
                while (matcher.find()) {
                    String source = matcher.group(1);
                    String comment = matcher.group(2);
                    int width, height;
                    try {
                        width = Integer.parseInt(matcher.group(3));
                        height = Integer.parseInt(matcher.group(4));
                    } catch (NumberFormatException ex) {
                        // A width or height that is not a plain integer leaves the image out.
                        continue;
                    }
                    ((LinearLayout) this.findViewById(R.id.content_holder)).addView(new NewsImageParagraphView(this.getContext(), source, comment, width, height), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            } else {
                // Only the lowercase forms of these tags are mapped. Any HTML already in the body
                // is passed on to Html.fromHtml along with them.
                String entryBody = paragraph.replaceAll("\\[b\\]", "<b>").replaceAll("\\[i\\]", "<i>").replaceAll("\\[u\\]", "<u>").replaceAll("\\[/b\\]", "</b>").replaceAll("\\[/i\\]", "</i>").replaceAll("\\[/u\\]", "</u>");
                // The opening tag is removed only when it is one of these four exact forms.
                entryBody = entryBody.replaceAll("\\[p align=\"left\"\\]", "");
                entryBody = entryBody.replaceAll("\\[p align=\"center\"\\]", "");
                entryBody = entryBody.replaceAll("\\[p align=\"right\"\\]", "");
                entryBody = entryBody.replaceAll("\\[p align=\"justify\"\\]", "");
                entryBody = entryBody.replaceAll("\\[/p\\]", "");

                TextView paragraphView = new TextView(this.getContext());
                // trim drops the whitespace that sat between the tags and the text.
                paragraphView.setText(Html.fromHtml(entryBody.trim()));
                // Alignment is read from the original paragraph tag
                if (paragraph.contains("align=\"center\"")) {
                    // When none of the branches match, including align="left", the TextView keeps
                    // its default gravity.
                    paragraphView.setGravity(Gravity.CENTER_HORIZONTAL);
                } else if (paragraph.contains("align=\"right\"")) {
                    paragraphView.setGravity(Gravity.RIGHT);
                } else if (paragraph.contains("align=\"justify\"")) {
                    // FILL_HORIZONTAL lets the text fill the full width of the view.
                    paragraphView.setGravity(Gravity.FILL_HORIZONTAL);
                }

                LinearLayout.LayoutParams layoutParameters = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                // 5 dp in pixels for this display, for example 10 px at a density of 2.0. The
                // sides get twice that and the top and bottom get it once.
                int padding = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 5, this.getContext().getResources().getDisplayMetrics() );
                layoutParameters.setMargins(padding * 2, padding, padding * 2, padding);
                ((LinearLayout) this.findViewById(R.id.content_holder)).addView(paragraphView, layoutParameters);
            }
        }

    }

}
