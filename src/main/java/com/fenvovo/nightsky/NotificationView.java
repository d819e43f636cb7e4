/*
 * Shows a short banner with a title and an optional hint. It hides itself two seconds after the
 * latest show call, or at once when tapped. The static show methods act on the most recently
 * constructed NotificationView and do nothing if none has been built. Each show cancels any
 * pending hide timer and starts a new one, whose task hides the container on the Activity's UI
 * thread.
 */
package com.fenvovo.nightsky;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class NotificationView extends FrameLayout {

    /* STATIC FIELDS */
    private static NotificationView instance = null;
    /**
     * The pending hide timer; each show replaces it, so only the latest call's two seconds count.
     */
    private static Timer hideTimer = null;

    /* CONSTRUCTORS */
    public NotificationView(Context context) {
        super (context);
        this.initComponent(context);
    }

    public NotificationView(Context context, AttributeSet attribs) {
        super (context, attribs);
        this.initComponent(context);
    }

    private void initComponent(final Context context) {
        // A NotificationView built later replaces this one as the target of show.
        NotificationView.instance = this;

        LayoutInflater inflater = LayoutInflater.from(context);
        View body = inflater.inflate(R.layout.notifications_view, null, false);
        this.addView(body);

        this.findViewById(R.id.notification_container).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The timer thread may clear the field at any time, so it is read once
                Timer timer = hideTimer;
                if (timer != null) {
                    timer.cancel();
                    hideTimer = null;
                }
                // Hides the container itself, so the next show has to make it visible again.
                v.setVisibility(View.GONE);
            }
        });
    }

    /* STATIC METHODS */
    public static void show(int nameResource) {
        // 0 stands for no hint resource.
        NotificationView.show(nameResource, 0);
    }

    public static void show(int nameResource, int hintResource) {
        if (NotificationView.instance != null) {
            String name = NotificationView.instance.getContext().getString(nameResource);
            // A hint resource of 0 gives an empty hint, which the next step hides.
            String hint = hintResource == 0 ? "" : NotificationView.instance.getResources().getString(hintResource);
            NotificationView.show(name, hint);
        }
    }

    public static void show(String name) {
        NotificationView.show(name, "");
    }

    public static void show(String name, String hint) {
        if (NotificationView.instance != null) {
            NotificationView.instance.findViewById(R.id.notification_container).setVisibility(View.VISIBLE);
            ((TextView) NotificationView.instance.findViewById(R.id.notification_title)).setText(name);
            ((TextView) NotificationView.instance.findViewById(R.id.notification_hint)).setText(hint);
            // An empty hint hides its TextView; a later show with a hint makes it visible again.
            NotificationView.instance.findViewById(R.id.notification_hint).setVisibility(hint.length() == 0 ? View.GONE : View.VISIBLE);
            Timer timer = NotificationView.hideTimer;
            if (timer != null) {
                // Cancelling the old Timer drops its pending task, so a hide left over from an
                // earlier show can't cut this one short.
                timer.cancel();
            }
            // Each show gets a new Timer, with its own background thread, because a cancelled
            // Timer can't schedule again.
            NotificationView.hideTimer = new Timer("NotificationView.show()");
            // The task runs once, 2000 ms after this call.
            NotificationView.hideTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // This runs on the Timer thread, while onClick may clear the field on the UI
                    // thread. The two are not synchronized, so the others read the field once.
                    NotificationView.hideTimer = null;
                    ((Activity) NotificationView.instance.getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            NotificationView.instance.findViewById(R.id.notification_container).setVisibility(GONE);
                        }
                    });
                }
            }, 2000);
        }
    }

}
