/*
 * Keeps the app's news feed and the IDs of the news items the user has liked. The single shared
 * instance loads both from news.json and liked.json in the base folder when it is first built.
 * updateNews, likeItem, getItemComments and postComment each start a new thread that sends a GET
 * request to news.php under the server URL. Each reads a JSON reply whose "result" field must
 * equal "ok", ignoring case. Outcomes reach the caller's listener through a Handler on the main
 * looper, so listener methods run on the UI thread. A successful update replaces the cached
 * entries and rewrites news.json, and a successful like rewrites liked.json.
 */
package com.fenvovo.nightsky;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsManager {

    /* IMPLEMENTATOR INTERFACES */
    public interface NewsUpdateListener {
        /**
         * Runs on the UI thread, and may run twice for one updateNews call: once with the cached
         * list straight away, then again after the server reply is parsed.
         */
        public void onItemsReceived(ArrayList<NewsEntry> entries);
        /**
         * Called when the server request, the reply parsing or the "result" check fails; the
         * cached list may already have been delivered by then.
         */
        public void onRequestFailed();
    }

    /**
     * Both callbacks run on the UI thread; the count passed on success is the total reported by
     * the server.
     */
    public interface NewsLikeListener {
        public void onLikedSuccessfully(int likes);
        public void onLikingFailed();
    }

    /**
     * On success the listener gets a newly built list for each request; comments are not cached.
     */
    public interface NewsCommentsListener {
        public void onCommentsReceived(ArrayList<CommentEntry> comments);
        public void onCommentsRequestFailed();
    }

    /**
     * Only success or failure is reported, because the reply carries nothing else that is read.
     */
    public interface NewsCommentPostingListener {
        public void onCommentPostedSuccessfully();
        public void onCommentPostingFailed();
    }

    /* STATIC FIELDS */
    private static NewsManager instance = null;

    /* DYNAMIC FIELDS */
    private ArrayList<NewsEntry> cachedEntries = null;
    /**
     * IDs of liked entries, in the order they were liked; filled from liked.json and written back
     * in full after each like. Duplicates are not checked, so liking the same ID twice stores it
     * twice.
     */
    private ArrayList<Integer> likedItems = new ArrayList<Integer>();
    /**
     * Every listener call goes through this handler, because all network work runs on worker
     * threads.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /* STATIC METHODS */
    public static synchronized NewsManager getInstance() {
        // Created lazily; the method is synchronized so that two threads calling it first at the
        // same time get the same instance.
        if (instance == null) {
            // The constructor reads both files on the calling thread, so the first call waits on
            // disk reads.
            instance = new NewsManager();
        }
        return instance;
    }

    /* CONSTRUCTORS */
    private NewsManager() {

        // Read saved news data, if present
        String fileName = ResourcesManager.getInstance().getBaseFolder() + "/news.json";
        // When news.json is missing, cachedEntries stays null: getEntries returns null and
        // updateNews posts nothing until a server reply arrives.
        File file = new File(fileName);
        if (file.exists()) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(file));
                StringBuilder builder = new StringBuilder();
                while(true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    // readLine strips line ends, so one is put back after each line; JSON treats
                    // it as whitespace.
                    builder.append(line).append("\n");
                }
                reader.close();
                // parseNews logs a malformed entry and throws, so the catch below logs it too and
                // the cache stays null.
                this.parseNews(new JSONArray(builder.toString()));
            } catch (Exception ex) {
                // A read or JSON failure is only logged, and construction carries on to the liked
                // list.
                Log.e("NewsManager", "Unable to read news from file: " + ex.getMessage());
            }
        }

        // Read liked items, if present
        fileName = ResourcesManager.getInstance().getBaseFolder() + "/liked.json";
        // The file holds a plain JSON array of integer IDs, in the shape likeItem writes.
        file = new File(fileName);
        if (file.exists()) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(file));
                StringBuilder builder = new StringBuilder();
                while(true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    builder.append(line).append("\n");
                }
                reader.close();
                JSONArray listObject = new JSONArray(builder.toString());
                for (int index = 0; index < listObject.length(); index++) {
                    // getInt throws on an element it can't read as an integer, which ends the
                    // loop; IDs added before that element stay in the list.
                    this.likedItems.add(listObject.getInt(index));
                }
            } catch (Exception ex) {
                Log.e("NewsManager", "Unable to read liked news items from file: " + ex.getMessage());
            }
        }
    }

    /* METHODS */
    private void parseNews(JSONArray entries) throws JSONException {
        // The list is built in a local and assigned only at the end, so a bad entry partway
        // through leaves the previous cache unchanged rather than half filled.
        try {
            ArrayList<NewsEntry> loadedEntries = new ArrayList<NewsEntry>();
            for (int itemIndex = 0; itemIndex < entries.length(); itemIndex++) {
                // All eight keys are required. A missing key, or a value that can't be read as the
                // requested type, throws and fails the whole feed.
                JSONObject entryObject = entries.getJSONObject(itemIndex);
                NewsEntry entry = new NewsEntry();
                entry.setID(entryObject.getInt("id"));
                entry.setTitle(entryObject.getString("title"));
                entry.setDescription(entryObject.getString("description"));
                // publishDate is stored as the raw string from the JSON, unlike comment dates,
                // which getItemComments formats.
                entry.setDate(entryObject.getString("publishDate"));
                entry.setCoverURL(entryObject.getString("coverImage"));
                entry.setBody(entryObject.getString("body"));
                entry.setLikes(entryObject.getInt("likes"));
                entry.setComments(entryObject.getInt("comments"));
                loadedEntries.add(entry);
            }
            // Replaced in one assignment; code still holding the old list keeps the old list.
            this.cachedEntries = loadedEntries;
        } catch (Exception ex) {
            Log.e("NewsManager", "Unable to parse news: " + ex.getMessage());
            // Rethrown after logging so that the constructor and updateNews both treat the parse
            // as failed.
            throw ex;
        }
    }

    /**
     * Delivers the cached list at once if there is one, then refreshes from the server on a new
     * thread. The listener may therefore get onItemsReceived twice, or the cached list followed by
     * onRequestFailed.
     */
    public void updateNews(final NewsUpdateListener listener) {
        // With no cache, nothing is posted here, so the first callback comes from the worker
        // thread's result.
        if ((this.cachedEntries != null) && (listener != null)) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The field is read when the runnable runs, not when it is posted, so if the
                    // worker has already replaced the cache, the newer list is delivered.
                    listener.onItemsReceived(NewsManager.this.cachedEntries);
                }
            });
        }

        Thread updatingThread = new Thread() {
            @Override
            public void run() {
                HttpURLConnection urlConn = null;
                try {
                    // The feed request has no query string; the other requests add an action
                    // parameter to the same script.
                    URL url = new URL(ResourcesManager.getInstance().getString(R.string.server_url) + "/news.php");
                    urlConn = (HttpURLConnection) url.openConnection();
                    urlConn.setRequestMethod("GET");
                    urlConn.connect();
                    // HttpURLConnection throws here for an HTTP error status, and that ends in the
                    // catch below as onRequestFailed.
                    InputStream input = urlConn.getInputStream();
                    StringBuilder builder = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    while (true) {
                        String line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        // Lines are joined with no separator, unlike the file reads in the
                        // constructor.
                        builder.append(line);
                    }
                    reader.close();
                    JSONObject result = new JSONObject(builder.toString());
                    // Any result other than "ok" counts as a failure; a reply with no result key
                    // throws and also fails.
                    if (result.getString("result").equalsIgnoreCase("ok")) {
                        JSONArray entries = result.getJSONArray("entries");
                        // If parsing fails, it throws to the catch at the end: the old cache is
                        // kept, news.json is not written and the listener gets onRequestFailed.
                        NewsManager.this.parseNews(entries);
                        // With a null listener the feed is still parsed, cached and saved.
                        if (listener != null) {
                            NewsManager.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onItemsReceived(NewsManager.this.cachedEntries);
                                }
                            });
                        }

                        // Save the retrieved news items to a file for future use
                        try {
                            // The listener has already been notified, so a failure to write the
                            // file is only logged and never reported to it.
                            String fileName = ResourcesManager.getInstance().getBaseFolder() + "/news.json";
                            File file = new File(fileName);
                            FileWriter writer = new FileWriter(file);
                            try {
                                // The raw array from the reply is saved, which is the same shape
                                // the constructor parses back.
                                writer.write(entries.toString());
                            } finally {
                                writer.close();
                            }
                        } catch (Exception fileError) {
                            Log.e("NewsManager", "Unable to write news to file: " + fileError.getMessage());
                        }
                    } else if (listener != null) {
                        NewsManager.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onRequestFailed();
                            }
                        });
                    }
                } catch (Exception ex) {
                    // Network errors, malformed replies and entry-parsing failures all end here.
                    Log.e("NewsManager", "Unable to pull news: " + ex.getMessage());
                    if (listener != null) {
                        NewsManager.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onRequestFailed();
                            }
                        });
                    }
                } finally {
                    if (urlConn != null) {
                        // urlConn stays null if building the URL or opening the connection failed,
                        // hence the check before disconnecting.
                        urlConn.disconnect();
                    }
                }
            }
        };
        // Returns at once; results arrive later on the UI thread.
        updatingThread.start();
    }

    /**
     * Returns the list as last assigned by parseNews, or null if neither news.json nor the server
     * has yet supplied a feed that parses.
     */
    public ArrayList<NewsEntry> getEntries() {
        return this.cachedEntries;
    }

    /**
     * Asks the server to count a like on a new thread. On success it records the ID, stores the
     * server's new count on the entry and rewrites liked.json. It does not consult isItemLiked, so
     * repeat requests are left to the caller to prevent.
     */
    public void likeItem(final NewsEntry entry, final NewsLikeListener listener) {
        Thread likeThread = new Thread() {
            @Override
            public void run() {
                HttpURLConnection urlConn = null;
                try {
                    // The numeric ID goes into the query as is, so it needs no encoding.
                    URL url = new URL(ResourcesManager.getInstance().getString(R.string.server_url) + "/news.php?action=like&id=" + entry.getID());
                    urlConn = (HttpURLConnection) url.openConnection();
                    urlConn.setRequestMethod("GET");
                    urlConn.connect();
                    InputStream input = urlConn.getInputStream();
                    StringBuilder builder = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    while(true) {
                        String line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        builder.append(line);
                    }
                    reader.close();
                    JSONObject result = new JSONObject(builder.toString());
                    if (result.getString("result").equalsIgnoreCase("ok")) {
                        // The new total comes from the server's reply rather than from adding one
                        // to the local count.
                        final int likes = result.getInt("likes");
                        // The list is changed on this worker thread while isItemLiked reads it on
                        // the UI thread, so both hold the manager's lock.
                        synchronized (NewsManager.this) {
                            NewsManager.this.likedItems.add(entry.getID());
                        }
                        // The caller's entry is changed on this worker thread; it may be one of
                        // the cached entries.
                        entry.setLikes(likes);
                        if (listener != null) {
                            NewsManager.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // likes is final so that the posted runnable can capture it.
                                    listener.onLikedSuccessfully(likes);
                                }
                            });
                        }

                        // Save liked items to a file for future use; under the manager's lock, so
                        // two likes finishing together write the file one after the other.
                        synchronized (NewsManager.this) {
                            try {
                                String fileName = ResourcesManager.getInstance().getBaseFolder() + "/liked.json";
                                File file = new File(fileName);
                                // Opening the FileWriter empties liked.json before the array is
                                // built; the whole list is then written.
                                FileWriter writer = new FileWriter(file);
                                JSONArray listObject = new JSONArray();
                                // Built from the full in-memory list, so the file also keeps IDs
                                // loaded at startup.
                                for (int index = 0; index < NewsManager.this.likedItems.size(); index++) {
                                    listObject.put(NewsManager.this.likedItems.get(index).intValue());
                                }
                                try {
                                    writer.write(listObject.toString());
                                } finally {
                                    writer.close();
                                }
                            } catch (Exception fileError) {
                                Log.e("NewsManager", "Unable to write liked news items to file: " + fileError.getMessage());
                            }
                        }
                    } else if (listener != null) {
                        // A non-ok result leaves likedItems, the entry and the file unchanged.
                        NewsManager.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onLikingFailed();
                            }
                        });
                    }
                } catch (Exception ex) {
                    Log.e("NewsManager", "Unable to like news item: " + ex.getMessage());
                    if (listener != null) {
                        NewsManager.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onLikingFailed();
                            }
                        });
                    }
                } finally {
                    if (urlConn != null) {
                        urlConn.disconnect();
                    }
                }
            }
        };
        likeThread.start();
    }

    /**
     * Matches by ID rather than by object, so an entry object from a later feed with the same ID
     * still counts as liked.
     */
    public synchronized boolean isItemLiked(NewsEntry entry) {
        if ((this.likedItems != null) && (this.likedItems.contains(entry.getID()))) {
            return true;
        }
        return false;
    }

    /**
     * Fetches the comments of one entry on a new thread; each call makes a new request and a new
     * list.
     */
    public void getItemComments(final NewsEntry entry, final NewsCommentsListener listener) {
        Thread commentsThread = new Thread() {
            @Override
            public void run() {
                HttpURLConnection urlConn = null;
                try {
                    // The action=comments request is for the given entry's ID.
                    URL url = new URL(ResourcesManager.getInstance().getString(R.string.server_url) + "/news.php?action=comments&id=" + entry.getID());
                    urlConn = (HttpURLConnection) url.openConnection();
                    urlConn.setRequestMethod("GET");
                    urlConn.connect();
                    InputStream input = urlConn.getInputStream();
                    StringBuilder builder = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    while(true) {
                        String line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        builder.append(line);
                    }
                    reader.close();
                    JSONObject result = new JSONObject(builder.toString());
                    if (result.getString("result").equalsIgnoreCase("ok")) {
                        final ArrayList<CommentEntry> parsedComments = new ArrayList<CommentEntry>();
                        JSONArray commentsList = result.getJSONArray("comments");
                        for (int index = 0; index < commentsList.length(); index++) {
                            JSONObject comment = commentsList.getJSONObject(index);
                            // id, name, commentText and publishDate are required for every
                            // comment, so one bad comment fails the whole request.
                            int ID = comment.getInt("id");
                            String userName = comment.getString("name");
                            String text = comment.getString("commentText");
                            // publishDate is read as seconds since the epoch and multiplied by
                            // 1000 for Date, so 60 becomes 60000 ms. It is formatted as an
                            // unpadded day, short month name and four-digit year in the default
                            // locale and time zone.
                            String date = new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(new Date(comment.getLong("publishDate") * 1000L));
                            parsedComments.add(new CommentEntry(ID, userName, text, date));
                        }
                        // With a null listener the parsed comments are simply discarded.
                        if (listener != null) {
                            NewsManager.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onCommentsReceived(parsedComments);
                                }
                            });
                        }
                    } else {
                        if (listener != null) {
                            NewsManager.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onCommentsRequestFailed();
                                }
                            });
                        }
                    }
                } catch (Exception ex) {
                    Log.e("NewsManager", "Unable to read news comments: " + ex.getMessage());
                    if (listener != null) {
                        NewsManager.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onCommentsRequestFailed();
                            }
                        });
                    }
                } finally {
                    if (urlConn != null) {
                        urlConn.disconnect();
                    }
                }
            }
        };
        commentsThread.start();
    }

    /**
     * Sends the name, email and comment text as query parameters of a GET request; the listener
     * only learns whether the server answered "ok".
     */
    public void postComment(final NewsEntry entry, final String userName, final String email, final String text, final NewsCommentPostingListener listener) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                HttpURLConnection urlConn = null;
                try {
                    // Each user-supplied value is URL-encoded as UTF-8, so spaces become + and an
                    // & or = in the text can't split the query.
                    URL url = new URL(ResourcesManager.getInstance().getString(R.string.server_url) + "/news.php?action=comment&id=" + entry.getID() + "&name=" + URLEncoder.encode(userName, "utf-8") + "&email=" + URLEncoder.encode(email, "utf-8") + "&commentText=" + URLEncoder.encode(text, "utf-8"));
                    urlConn = (HttpURLConnection) url.openConnection();
                    urlConn.setRequestMethod("GET");
                    urlConn.connect();
                    InputStream input = urlConn.getInputStream();
                    StringBuilder builder = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    while(true) {
                        String line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        builder.append(line);
                    }
                    reader.close();
                    JSONObject result = new JSONObject(builder.toString());
                    // Only the result field of the reply is read.
                    if (result.getString("result").equalsIgnoreCase("ok")) {
                        if (listener != null) {
                            NewsManager.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onCommentPostedSuccessfully();
                                }
                            });
                        }
                    } else {
                        if (listener != null) {
                            NewsManager.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onCommentPostingFailed();
                                }
                            });
                        }
                    }
                } catch (Exception ex) {
                    Log.e("NewsManager", "Unable to post news comment: " + ex.getMessage());
                    if (listener != null) {
                        NewsManager.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onCommentPostingFailed();
                            }
                        });
                    }
                } finally {
                    if (urlConn != null) {
                        urlConn.disconnect();
                    }
                }
            }
        };
        // Returns at once; the outcome arrives later on the UI thread.
        thread.start();
    }

}
