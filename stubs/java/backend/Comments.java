/*
 * Part of the replacement for the app's own server, written for this project: the comments on
 * news entries and on info-pack objects, and the /infopack.php endpoint.
 */
package backend;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Comments are kept under a key: "news:<id>" or "infopack:<identifier>". Seeded from comments.txt
 * (records with "news" or "infopack", name, commentText and an ISO publishDate).
 */
class Comments implements BackendServer.Endpoint
{
	private final List<Map<String, Object>> comments = new ArrayList<Map<String, Object>>();
	private int lastID = 0;

	Comments(List<Map<String, String>> records)
	{
		for (Map<String, String> record : records)
		{
			String key = record.containsKey("news") ? "news:" + record.get("news") : "infopack:" + record.get("infopack");
			this.add(key, record.get("name"), "", record.get("commentText"), Instant.parse(record.get("publishDate")).getEpochSecond());
		}
	}

	void add(String key, String name, String email, String text, long publishDate)
	{
		this.lastID++;
		Map<String, Object> comment = Data.object("id", this.lastID, "name", name, "commentText", text, "publishDate", publishDate);
		comment.put("key", key);
		comment.put("email", email);
		this.comments.add(comment);
	}

	/**
	 * The comments under the key, newest first, with the fields the app reads (publishDate in Unix
	 * seconds).
	 */
	List<Map<String, Object>> list(String key)
	{
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> comment : this.comments)
		{
			if (comment.get("key").equals(key))
			{
				result.add(0, Data.object("id", comment.get("id"), "name", comment.get("name"), "commentText", comment.get("commentText"), "publishDate", comment.get("publishDate")));
			}
		}
		return result;
	}

	int count(String key)
	{
		return this.list(key).size();
	}

	/**
	 * Any object may be commented on, so an identifier without comments gets an empty list.
	 */
	@Override
	public Object answer(String path, Map<String, String> params, String base)
	{
		String action = BackendServer.require(params, "action");
		String key = "infopack:" + BackendServer.require(params, "identifier");
		if (action.equals("comments"))
		{
			return Data.object("result", "ok", "comments", this.list(key));
		}
		else if (action.equals("comments_count"))
		{
			return Data.object("result", "ok", "comments", this.count(key));
		}
		else if (action.equals("comment"))
		{
			this.add(key, BackendServer.require(params, "name"), BackendServer.require(params, "email"), BackendServer.require(params, "commentText"), System.currentTimeMillis() / 1000L);
			return Data.object("result", "ok");
		}
		return BackendServer.failure("Unknown action " + action);
	}
}
