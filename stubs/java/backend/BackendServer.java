/*
 * Replacement for the app's own server (which can't be had), written for this project: a small
 * HTTP server on this machine (the JDK's com.sun.net.httpserver) answering the requests the app
 * sends, from the data files in /backend/ and the state kept since its start. It also stands for
 * Vimeo's player-config service: /video/{id}/config lists a video's files from videos.txt, and an
 * unknown id gets 404 (Videos). Under /twitter/ it holds the stand-in for Twitter's servers
 * (TwitterServer), which answers as Twitter does.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Every answer is JSON with HTTP 200; a request missing a needed parameter, or asking for
 * something that is not there, gets {"result":"error","message":...}, which the app's callers
 * treat as a failure. Likes, comments, sites and reviews live in memory: a new start reads the
 * data files afresh.
 */
public class BackendServer
{
	/** The port the app's server strings name (server_url, community_api_url, ...). */
	public static final int PORT = 18093;

	interface Endpoint
	{
		/**
		 * path is the context path the request came to; base is "http://host:port" as the client
		 * addressed this server.
		 */
		Object answer(String path, Map<String, String> params, String base) throws Exception;
	}

	private static BackendServer running = null;

	private final HttpServer server;
	private final ExecutorService executor;

	private BackendServer(int port) throws IOException
	{
		Comments comments = new Comments(Data.read("comments.txt"));
		News news = new News(Data.read("news.txt"), comments);
		Places places = new Places(Data.read("places.txt"), Data.read("weather.txt"));
		Sites sites = new Sites(Data.read("sites.txt"));

		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		this.serve("/news.php", news);
		this.serve("/infopack.php", comments);
		this.serve("/geolocation.php", places);
		this.serve("/api.php", places);
		this.serve("/nightsky-apns/dsf/fetch_info_new.php", sites);
		this.serve("/community.php", sites);
		this.server.createContext("/video/", new Videos(Data.read("videos.txt")));
		this.server.createContext("/twitter/", new TwitterServer());
		this.server.createContext("/images/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				String name = exchange.getRequestURI().getPath().substring("/images/".length());
				InputStream input = name.matches("[A-Za-z0-9_.-]+") ? BackendServer.class.getResourceAsStream("/backend/images/" + name) : null;
				if (input == null)
				{
					send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
				}
				else
				{
					byte[] data = input.readAllBytes();
					input.close();
					send(exchange, 200, "image/png", data);
				}
			}
		});

		this.executor = Executors.newFixedThreadPool(4, new ThreadFactory()
		{
			@Override
			public Thread newThread(Runnable runnable)
			{
				Thread thread = new Thread(runnable, "backend");
				thread.setDaemon(true);
				return thread;
			}
		});
		this.server.setExecutor(this.executor);
		this.server.start();
	}

	/**
	 * Starts the server on localhost at the given port; while it runs, a second call returns the
	 * running one.
	 */
	public static synchronized BackendServer start(int port)
	{
		if (running == null)
		{
			try
			{
				running = new BackendServer(port);
			}
			catch (IOException ex)
			{
				throw new IllegalStateException("Unable to start the backend on port " + port + ": " + ex.getMessage(), ex);
			}
		}
		return running;
	}

	public static synchronized void stop()
	{
		if (running != null)
		{
			running.server.stop(0);
			running.executor.shutdownNow();
			running = null;
		}
	}

	private void serve(final String path, final Endpoint endpoint)
	{
		this.server.createContext(path, new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				String host = exchange.getRequestHeaders().getFirst("Host");
				String base = "http://" + ((host != null) ? host : "localhost:" + exchange.getLocalAddress().getPort());
				Object answer;
				try
				{
					// One request at a time touches the state
					synchronized (BackendServer.this)
					{
						answer = endpoint.answer(path, params(exchange.getRequestURI().getRawQuery()), base);
					}
				}
				catch (Exception ex)
				{
					answer = failure(ex.getMessage());
				}
				send(exchange, 200, "application/json; charset=utf-8", Data.json(answer).getBytes(StandardCharsets.UTF_8));
			}
		});
	}

	static Map<String, String> params(String query)
	{
		Map<String, String> params = new HashMap<String, String>();
		if (query != null)
		{
			for (String pair : query.split("&"))
			{
				int separator = pair.indexOf('=');
				if (separator > 0)
				{
					// The app encodes with URLEncoder (spaces as "+"), which URLDecoder undoes
					params.put(URLDecoder.decode(pair.substring(0, separator), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(separator + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return params;
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream output = exchange.getResponseBody();
		output.write(body);
		output.close();
	}

	static Map<String, Object> failure(String message)
	{
		return Data.object("result", "error", "message", message);
	}

	/**
	 * The parameter's value, or an IllegalArgumentException (answered as a failure) when it is
	 * missing or empty.
	 */
	static String require(Map<String, String> params, String name)
	{
		String value = params.get(name);
		if (value == null || value.trim().length() == 0)
		{
			throw new IllegalArgumentException("Missing parameter " + name);
		}
		return value;
	}

	static double requireNumber(Map<String, String> params, String name)
	{
		try
		{
			return Double.parseDouble(require(params, name));
		}
		catch (NumberFormatException ex)
		{
			throw new IllegalArgumentException("Parameter " + name + " is not a number");
		}
	}
}
