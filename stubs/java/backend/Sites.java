/*
 * Part of the replacement for the app's own server, written for this project: the observing-site
 * list (/nightsky-apns/dsf/fetch_info_new.php) seeded from sites.txt, and the community API
 * (/community.php: addSite, addReview).
 */
package backend;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A site carries the keys the app reads: id, lat, lng, name, address, notes, name_l, owner, fee,
 * sky, pads, parking, b_rooms, sleep, affil, affil_l, date_added; and "reviews", the number of
 * reviews it has been sent.
 */
class Sites implements BackendServer.Endpoint
{
	/** addSite's parameter names and the site keys they fill. */
	private static final String[][] FIELDS = {
			{ "name", "name" }, { "address", "address" }, { "url", "name_l" }, { "owner", "owner" },
			{ "fee", "fee" }, { "access", "access" }, { "sky", "sky" }, { "pads", "pads" },
			{ "parking", "parking" }, { "restrooms", "b_rooms" }, { "sleep", "sleep" },
			{ "weather", "weather" }, { "affiliation", "affil" }, { "affiliation_url", "affil_l" },
			{ "notes", "notes" } };

	private final List<Map<String, Object>> sites = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> reviews = new ArrayList<Map<String, Object>>();
	private int lastID = 0;

	Sites(List<Map<String, String>> records)
	{
		for (Map<String, String> record : records)
		{
			Map<String, Object> site = new LinkedHashMap<String, Object>(record);
			site.put("id", Integer.valueOf(record.get("id")));
			site.put("lat", Double.valueOf(record.get("lat")));
			site.put("lng", Double.valueOf(record.get("lng")));
			this.sites.add(site);
			this.lastID = Math.max(this.lastID, (Integer) site.get("id"));
		}
	}

	@Override
	public Object answer(String path, Map<String, String> params, String base)
	{
		if (path.equals("/nightsky-apns/dsf/fetch_info_new.php"))
		{
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> site : this.sites)
			{
				Map<String, Object> item = new LinkedHashMap<String, Object>(site);
				item.put("reviews", this.reviewsOf(site.get("id")));
				list.add(item);
			}
			return list;
		}

		String action = BackendServer.require(params, "action");
		if (action.equals("addSite"))
		{
			return this.addSite(params);
		}
		else if (action.equals("addReview"))
		{
			Map<String, Object> site = this.find(BackendServer.require(params, "site_id"));
			if (site == null)
			{
				return BackendServer.failure("No site " + params.get("site_id"));
			}
			this.reviews.add(Data.object(
					"site_id", site.get("id"),
					"name", BackendServer.require(params, "name"),
					"email", BackendServer.require(params, "email"),
					"review", BackendServer.require(params, "review"),
					"date", LocalDate.now(ZoneOffset.UTC).toString()));
			return Data.object("result", "ok");
		}
		return BackendServer.failure("Unknown action " + action);
	}

	/**
	 * site_id 0 (or none) adds a site; another site_id updates that site. Every field sent is
	 * stored as sent; the sender's name and e-mail are required but not listed.
	 */
	private Map<String, Object> addSite(Map<String, String> params)
	{
		double latitude = BackendServer.requireNumber(params, "lat");
		double longitude = BackendServer.requireNumber(params, "long");
		BackendServer.require(params, "name");
		BackendServer.require(params, "username");
		BackendServer.require(params, "usermail");

		String siteID = params.get("site_id");
		Map<String, Object> site;
		if (siteID == null || siteID.trim().equals("0"))
		{
			this.lastID++;
			site = Data.object("id", this.lastID);
			site.put("date_added", LocalDate.now(ZoneOffset.UTC).toString());
			this.sites.add(site);
		}
		else
		{
			site = this.find(siteID);
			if (site == null)
			{
				return BackendServer.failure("No site " + siteID);
			}
		}
		site.put("lat", latitude);
		site.put("lng", longitude);
		for (String[] field : FIELDS)
		{
			if (params.containsKey(field[0]))
			{
				site.put(field[1], params.get(field[0]));
			}
		}
		return Data.object("result", "ok", "id", site.get("id"));
	}

	private Map<String, Object> find(String id)
	{
		for (Map<String, Object> site : this.sites)
		{
			if (String.valueOf(site.get("id")).equals(id.trim()))
			{
				return site;
			}
		}
		return null;
	}

	private int reviewsOf(Object id)
	{
		int count = 0;
		for (Map<String, Object> review : this.reviews)
		{
			if (review.get("site_id").equals(id))
			{
				count++;
			}
		}
		return count;
	}
}
