/*
 * Part of the replacement for the app's own server, written for this project: the /news.php
 * endpoint (feed, like, comments, comment) over the entries of news.txt.
 */
package backend;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Each news.txt record has id, publishDate (yyyy-MM-dd), title, description, coverImage (a file
 * name under /backend/images/), likes and body (BB-code on one line; an [img src="name.png" ...]
 * names a file under /backend/images/ too). Images are answered as absolute URLs on this server.
 */
class News implements BackendServer.Endpoint
{
	private final List<Map<String, String>> entries;
	private final Comments comments;

	News(List<Map<String, String>> records, Comments comments)
	{
		this.entries = new ArrayList<Map<String, String>>(records);
		this.comments = comments;
		// Newest first: the ISO dates sort as text
		Collections.sort(this.entries, new Comparator<Map<String, String>>()
		{
			@Override
			public int compare(Map<String, String> first, Map<String, String> second)
			{
				return second.get("publishDate").compareTo(first.get("publishDate"));
			}
		});
	}

	@Override
	public Object answer(String path, Map<String, String> params, String base)
	{
		String action = params.get("action");
		if (action == null)
		{
			List<Map<String, Object>> feed = new ArrayList<Map<String, Object>>();
			for (Map<String, String> entry : this.entries)
			{
				feed.add(Data.object(
						"id", Integer.valueOf(entry.get("id")),
						"title", entry.get("title"),
						"description", entry.get("description"),
						"publishDate", LocalDate.parse(entry.get("publishDate")).format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.US)),
						"coverImage", base + "/images/" + entry.get("coverImage"),
						"body", entry.get("body").replace("[img src=\"", "[img src=\"" + base + "/images/"),
						"likes", Integer.valueOf(entry.get("likes")),
						"comments", this.comments.count("news:" + entry.get("id"))));
			}
			return Data.object("result", "ok", "entries", feed);
		}

		Map<String, String> entry = this.find(BackendServer.require(params, "id"));
		if (action.equals("like"))
		{
			int likes = Integer.parseInt(entry.get("likes")) + 1;
			entry.put("likes", String.valueOf(likes));
			return Data.object("result", "ok", "likes", likes);
		}
		else if (action.equals("comments"))
		{
			return Data.object("result", "ok", "comments", this.comments.list("news:" + entry.get("id")));
		}
		else if (action.equals("comment"))
		{
			this.comments.add("news:" + entry.get("id"), BackendServer.require(params, "name"), BackendServer.require(params, "email"), BackendServer.require(params, "commentText"), System.currentTimeMillis() / 1000L);
			return Data.object("result", "ok");
		}
		return BackendServer.failure("Unknown action " + action);
	}

	private Map<String, String> find(String id)
	{
		for (Map<String, String> entry : this.entries)
		{
			if (entry.get("id").equals(id.trim()))
			{
				return entry;
			}
		}
		throw new IllegalArgumentException("No news entry " + id);
	}
}
