/*
 * Replacement for Vimeo's player-config service (which can't be had), written for this project and
 * served by the backend replacement: /video/{id}/config over the videos of videos.txt.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A video's config is {"request":{"files":{"progressive":[{"quality","url"},...]}}}, its files in
 * the order videos.txt lists them. An unknown id, or another path, gets 404.
 */
class Videos implements HttpHandler
{
	private final List<Map<String, String>> videos;

	Videos(List<Map<String, String>> records)
	{
		this.videos = records;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		// "/video/{id}/config" splits into "", "video", id, "config"
		String[] parts = exchange.getRequestURI().getPath().split("/");
		Map<String, String> video = (parts.length == 4 && parts[3].equals("config")) ? this.find(parts[2]) : null;
		if (video == null)
		{
			BackendServer.send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		List<Map<String, Object>> files = new ArrayList<Map<String, Object>>();
		for (int index = 1; video.containsKey("file" + index); index++)
		{
			String[] values = video.get("file" + index).split(",", 2);
			files.add(Data.object("quality", values[0].trim(), "url", values[1].trim()));
		}
		Object config = Data.object("request", Data.object("files", Data.object("progressive", files)));
		BackendServer.send(exchange, 200, "application/json; charset=utf-8", Data.json(config).getBytes(StandardCharsets.UTF_8));
	}

	private Map<String, String> find(String id)
	{
		for (Map<String, String> video : this.videos)
		{
			if (video.get("id").equals(id))
			{
				return video;
			}
		}
		return null;
	}
}
