/*
 * Keeps five in-memory lists of searchable sky objects and answers name searches over them. It
 * also reads an object's comments, reads their count, and posts a new comment through HTTP GET
 * calls to the server's infopack script. The lists are filled once, from JSON asset files, when
 * getInstance first builds the object, and nothing changes them afterwards. Each network method
 * starts its own thread and returns at once. That thread reads the whole reply into one string and
 * checks its result field. When a listener is given, it then posts one success or failure callback
 * to the main looper through the shared handler, so listeners run on the UI thread.
 */
package com.fenvovo.nightsky;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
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
import org.json.JSONObject;

public class InfoPackManager
{
    /**
     * Receives the result of getItemComments on the main thread: the list of comments on success,
     * or a failure call on any error or non-ok reply.
     */
    public interface InfoPackCommentsListener
    {
        void onCommentsReceived(ArrayList<CommentEntry> comments);

        void onCommentsRequestFailed();
    }

    /**
     * Receives the result of getItemCommentsCount on the main thread, either the count or a
     * failure call.
     */
    public interface InfoPackCommentsCountListener
    {
        void onCommentsCountReceived(int count);

        void onCommentsCountRequestFailed();
    }

    /**
     * Receives the outcome of postComment on the main thread, success or failure.
     */
    public interface InfoPackCommentPostingListener
    {
        void onCommentPostedSuccessfully();

        void onCommentPostingFailed();
    }

    /**
     * One searchable entry with a display name, a description and an icon path, filled from one
     * JSON record. It is a non-static inner class, so each instance belongs to an InfoPackManager.
     */
    public class InfoPackItem
    {
        /**
         * Leaves all three fields null until the setters are called.
         */
        public InfoPackItem()
        {

        }

        public InfoPackItem(String _name, String _desc, String _icon)
        {
            name = _name;
            description = _desc;
            iconPath = _icon;
        }

        void setName(String value)
        {
            name = value;
        }

        String getName()
        {
            return name;
        }

        void setIconPath(String value)
        {
            iconPath = value;
        }

        String getIconPath()
        {
            return iconPath;
        }

        void setDescription(String value)
        {
            description = value;
        }

        String getDescription()
        {
            return description;
        }

        private String name;
        private String iconPath;
        private String description;
    }

    /**
     * Builds the single instance on the first call. It is synchronized so that two threads calling
     * at once cannot both run the constructor, which reads all five asset files.
     */
    public static synchronized InfoPackManager getInstance()
    {
        if (instance == null)
            instance = new InfoPackManager();

        return instance;
    }

    /**
     * Collects items from the enabled categories in a fixed order: constellations, stars, planets,
     * moons, then deep space. An empty filter adds whole lists. Otherwise an item is kept when its
     * lower-cased name contains the lower-cased filter, so "MAR" keeps "Mars". The filter must not
     * be null, since equals is called on it first.
     */
    public InfoPackItem[] filterItems(String filter, boolean showConstellations, boolean showStars, boolean showPlanets, boolean showMoons, boolean showComets, boolean showDeepSpace)
    {
        ArrayList<InfoPackItem> items = new ArrayList<>();

        if(filter.equals(""))
        {
            if(showConstellations) items.addAll(constellations);
            if(showStars) items.addAll(stars);
            if(showPlanets) items.addAll(planets);
            if(showMoons) items.addAll(satellites);
            if(showDeepSpace) items.addAll(deepSpace);
        }
        else
        {
            // Both sides are lower-cased with the default locale, so matching ignores case. Every
            // item in these lists must have a non-null name, or toLowerCase throws.
            if(showConstellations) for(InfoPackItem item : constellations) if(item.getName().toLowerCase().contains(filter.toLowerCase())) items.add(item);
            if(showStars) for(InfoPackItem item : stars) if(item.getName().toLowerCase().contains(filter.toLowerCase())) items.add(item);
            if(showPlanets) for(InfoPackItem item : planets) if(item.getName().toLowerCase().contains(filter.toLowerCase())) items.add(item);
            if(showMoons) for(InfoPackItem item : satellites) if(item.getName().toLowerCase().contains(filter.toLowerCase())) items.add(item);
            if(showDeepSpace) for(InfoPackItem item : deepSpace) if(item.getName().toLowerCase().contains(filter.toLowerCase())) items.add(item);
        }

        // Returns an empty array, not null, when nothing matches or no category is enabled.
        return items.toArray(new InfoPackItem[items.size()]);
    }

    /**
     * The identifier is URL-encoded as UTF-8, so spaces and symbols survive in the query string.
     * The caller gets control back before any network work is done, and the answer arrives later
     * on the main thread.
     */
    public void getItemComments(final String objectIdentifier, final InfoPackCommentsListener listener)
    {
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    // The server base address comes from a string resource; action=comments asks
                    // the script for the list of comments.
                    URL url = new URL(ResourcesManager.getInstance().getString(R.string.server_url) + "/infopack.php?action=comments&identifier=" + URLEncoder.encode(objectIdentifier, "utf-8"));
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.connect();

                    InputStream serverResponse = connection.getInputStream();
                    StringBuilder responseBuilder = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(serverResponse));

                    String line;
                    // Joins the lines without their line breaks, which JSON does not need between
                    // tokens.
                    while ((line = reader.readLine()) != null)
                        responseBuilder.append(line);
                    reader.close();
                    connection.disconnect();

                    JSONObject query = new JSONObject(responseBuilder.toString());
                    // Any result other than "ok" (case ignored) is reported as failure even when
                    // the body parsed. A reply with no result key throws instead, and the catch
                    // reports the same failure.
                    if (query.getString("result").equalsIgnoreCase("ok"))
                    {
                        final ArrayList<CommentEntry> commentsList = new ArrayList<>();

                        JSONArray commentsArray = query.getJSONArray("comments");
                        for (int i = 0; i < commentsArray.length(); i++)
                        {
                            JSONObject commentObject = commentsArray.getJSONObject(i);

                            int ID = commentObject.getInt("id");
                            String name = commentObject.getString("name");
                            String commentText = commentObject.getString("commentText");
                            // The formatter uses the device's language and time zone. publishDate
                            // is in seconds since the epoch, so it is multiplied by 1000 to get
                            // milliseconds. For example, 86400 becomes 86,400,000 ms, which shows
                            // as "2 Jan 1970" on a device set to UTC.
                            SimpleDateFormat formater = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
                            String publishDate = formater.format(new Date(commentObject.getLong("publishDate") * 1000));

                            commentsList.add(new CommentEntry(ID, name, commentText, publishDate));
                        }

                        // The list is complete and the worker never touches it again, so the main
                        // thread receives it whole.
                        if (listener != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    listener.onCommentsReceived(commentsList);
                                }
                            });
                        }
                    }
                    else
                    {
                        if (listener != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    listener.onCommentsRequestFailed();
                                }
                            });
                        }
                    }
                }
                catch (Exception ex)
                {
                    // Reached on network errors, on HTTP error statuses (getInputStream throws for
                    // 4xx and 5xx), on malformed JSON and on missing fields. Each of these ends in
                    // the same failure callback.
                    Log.e("InfoPackManager", "Unable to read info pack comments: " + ex.getMessage());

                    if (listener != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                listener.onCommentsRequestFailed();
                            }
                        });
                    }
                }
            }
        };

        thread.start();
    }

    /**
     * Follows the same request, read and dispatch steps as getItemComments, but with
     * action=comments_count. Here the comments field holds a single number rather than an array.
     */
    public void getItemCommentsCount(final String objectIdentifier, final InfoPackCommentsCountListener listener)
    {
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    URL url = new URL(ResourcesManager.getInstance().getString(R.string.server_url) + "/infopack.php?action=comments_count&identifier=" + URLEncoder.encode(objectIdentifier, "utf-8"));
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.connect();

                    InputStream serverResponse = connection.getInputStream();
                    StringBuilder responseBuilder = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(serverResponse));

                    String line;
                    while ((line = reader.readLine()) != null)
                        responseBuilder.append(line);
                    reader.close();
                    connection.disconnect();

                    JSONObject query = new JSONObject(responseBuilder.toString());
                    if (query.getString("result").equalsIgnoreCase("ok"))
                    {
                        // A comments value that is not a number throws into the catch below and is
                        // reported as a failure.
                        final int commentsCount = query.getInt("comments");
                        if (listener != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    listener.onCommentsCountReceived(commentsCount);
                                }
                            });
                        }
                    }
                    else
                    {
                        if (listener != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    listener.onCommentsCountRequestFailed();
                                }
                            });
                        }
                    }
                }
                catch (Exception ex)
                {
                    Log.e("InfoPackManager", "Unable to read info pack comments count: " + ex.getMessage());

                    if (listener != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                listener.onCommentsCountRequestFailed();
                            }
                        });
                    }
                }
            }
        };

        thread.start();
    }

    /**
     * Sends a new comment as query parameters of a GET request. Each value is URL-encoded as
     * UTF-8, so text such as "a&b" arrives as one parameter rather than being split at the
     * ampersand. All five strings must be non-null: URLEncoder.encode throws on null, and that
     * ends in onCommentPostingFailed.
     */
    public void postComment(final String objectIdentifier, final String objectName, final String name, final String email, final String text, final InfoPackCommentPostingListener listener)
    {
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    URL url = new URL(ResourcesManager.getInstance().getString(R.string.server_url) + "/infopack.php?action=comment&identifier=" + URLEncoder.encode(objectIdentifier, "utf-8") + "&objectName=" + URLEncoder.encode(objectName, "utf-8") + "&name=" + URLEncoder.encode(name, "utf-8") + "&email=" + URLEncoder.encode(email, "utf-8") + "&commentText=" + URLEncoder.encode(text, "utf-8"));
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.connect();

                    InputStream serverResponse = connection.getInputStream();
                    StringBuilder responseBuilder = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(serverResponse));

                    String line;
                    while ((line = reader.readLine()) != null)
                        responseBuilder.append(line);
                    reader.close();
                    connection.disconnect();

                    JSONObject query = new JSONObject(responseBuilder.toString());
                    // The comment counts as posted only when the server answers result "ok".
                    if (query.getString("result").equalsIgnoreCase("ok"))
                    {
                        if(listener != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    listener.onCommentPostedSuccessfully();
                                }
                            });
                        }
                    }
                    else
                    {
                        if(listener != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    listener.onCommentPostingFailed();
                                }
                            });
                        }
                    }
                }
                catch (Exception ex)
                {
                    Log.e("NewsManager", "Unable to post news comment: " + ex.getMessage());

                    if(listener != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                listener.onCommentPostingFailed();
                            }
                        });
                    }
                }
            }
        };

        thread.start();
    }

    /**
     * Bound to the main looper, so every runnable posted from the worker threads runs on the UI
     * thread, whichever thread built the instance.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set once by getInstance and never cleared.
     */
    private static InfoPackManager instance = null;
    /**
     * These five lists are filled only by the constructor and only read by filterItems.
     */
    private ArrayList<InfoPackItem> constellations = new ArrayList<>();
    private ArrayList<InfoPackItem> planets = new ArrayList<>();
    private ArrayList<InfoPackItem> stars = new ArrayList<>();
    private ArrayList<InfoPackItem> satellites = new ArrayList<>();
    private ArrayList<InfoPackItem> deepSpace = new ArrayList<>();

    /**
     * Private, so getInstance is the only way to obtain the object. Each category file is parsed
     * in its own try block, so a missing or malformed file leaves only that list empty while the
     * others still load. A record missing a field stops that file at that record, keeping the
     * items already added.
     */
    private InfoPackManager()
    {
        /* read constellations */
        try
        {
            // Each file holds a JSON array of objects with string fields name, description and
            // icon, in that record order.
            JSONArray items = new JSONArray(new String(AssetsProvider.openFileForRead("search/constellations.json")));
            for (int i = 0; i < items.length(); i++)
                constellations.add(new InfoPackItem(items.getJSONObject(i).getString("name"), items.getJSONObject(i).getString("description"), items.getJSONObject(i).getString("icon")));
        }
        catch (Exception ex)
        {
            Log.e("InfoPackManager", "Unable to read constellations from file: " + ex.getMessage());
        }

        /* read planets */
        try
        {
            JSONArray items = new JSONArray(new String(AssetsProvider.openFileForRead("search/planets.json")));
            for (int i = 0; i < items.length(); i++)
                planets.add(new InfoPackItem(items.getJSONObject(i).getString("name"), items.getJSONObject(i).getString("description"), items.getJSONObject(i).getString("icon")));
        }
        catch (Exception ex)
        {
            Log.e("InfoPackManager", "Unable to read planets from file: " + ex.getMessage());
        }

        /* read stars */
        try
        {
            JSONArray items = new JSONArray(new String(AssetsProvider.openFileForRead("search/stars.json")));
            for (int i = 0; i < items.length(); i++)
                stars.add(new InfoPackItem(items.getJSONObject(i).getString("name"), items.getJSONObject(i).getString("description"), items.getJSONObject(i).getString("icon")));
        }
        catch (Exception ex)
        {
            Log.e("InfoPackManager", "Unable to read stars from file: " + ex.getMessage());
        }

        /* read satellites */
        try
        {
            JSONArray items = new JSONArray(new String(AssetsProvider.openFileForRead("search/satellites.json")));
            for (int i = 0; i < items.length(); i++)
                satellites.add(new InfoPackItem(items.getJSONObject(i).getString("name"), items.getJSONObject(i).getString("description"), items.getJSONObject(i).getString("icon")));
        }
        catch (Exception ex)
        {
            Log.e("InfoPackManager", "Unable to read satellites from file: " + ex.getMessage());
        }

        /* read deep space */
        try
        {
            JSONArray items = new JSONArray(new String(AssetsProvider.openFileForRead("search/deepspace.json")));
            for (int i = 0; i < items.length(); i++)
                deepSpace.add(new InfoPackItem(items.getJSONObject(i).getString("name"), items.getJSONObject(i).getString("description"), items.getJSONObject(i).getString("icon")));
        }
        catch (Exception ex)
        {
            Log.e("InfoPackManager", "Unable to read deep space from file: " + ex.getMessage());
        }
    }
}
