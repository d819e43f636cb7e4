/*
 * Stand-in for Twitter's servers (a sign-in service that can't be had), written for this project
 * as part of the backend replacement: the OAuth steps twitter4j takes (request token, the sign-in
 * page, access token) and status updates with or without media, under /twitter/. twitter4j reaches
 * it through twitter4j.properties. OAuth signatures are not checked.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The sign-in page stands for the user signing in: a GET for a request token it issued redirects
 * to that token's callback with a verifier. Updates need an access token it issued; the statuses
 * it holds are listed, newest first, by statuses/user_timeline.json.
 */
class TwitterServer implements HttpHandler
{
	private static final Pattern TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");

	/** Request tokens issued: token, then its callback and (once signed in) verifier. */
	private final Map<String, String[]> requestTokens = new HashMap<String, String[]>();
	private final Set<String> accessTokens = new HashSet<String>();
	private final List<Map<String, Object>> statuses = new ArrayList<Map<String, Object>>();

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath().substring("/twitter/".length());
		byte[] body = exchange.getRequestBody().readAllBytes();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		Map<String, String> params = BackendServer.params(exchange.getRequestURI().getRawQuery());
		if (type != null && type.startsWith("multipart/form-data"))
		{
			params.putAll(parts(body, type.substring(type.indexOf("boundary=") + "boundary=".length())));
		}
		else
		{
			params.putAll(BackendServer.params(new String(body, StandardCharsets.UTF_8)));
		}
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		Matcher token = TOKEN.matcher(authorization != null ? authorization : "");
		String oauthToken = token.find() ? URLDecoder.decode(token.group(1), StandardCharsets.UTF_8) : params.get("oauth_token");

		if (path.equals("oauth/request_token"))
		{
			String issued = UUID.randomUUID().toString();
			this.requestTokens.put(issued, new String[] { params.get("oauth_callback"), null });
			send(exchange, 200, "oauth_token=" + issued + "&oauth_token_secret=" + UUID.randomUUID() + "&oauth_callback_confirmed=true");
		}
		else if (path.equals("oauth/authenticate") && this.requestTokens.containsKey(oauthToken))
		{
			String[] request = this.requestTokens.get(oauthToken);
			request[1] = UUID.randomUUID().toString();
			exchange.getResponseHeaders().set("Location", request[0] + "?oauth_token=" + URLEncoder.encode(oauthToken, StandardCharsets.UTF_8) + "&oauth_verifier=" + request[1]);
			send(exchange, 302, "");
		}
		else if (path.equals("oauth/access_token") && this.requestTokens.containsKey(oauthToken)
				&& params.get("oauth_verifier") != null && params.get("oauth_verifier").equals(this.requestTokens.get(oauthToken)[1]))
		{
			this.requestTokens.remove(oauthToken);
			String issued = UUID.randomUUID().toString();
			this.accessTokens.add(issued);
			send(exchange, 200, "oauth_token=" + issued + "&oauth_token_secret=" + UUID.randomUUID() + "&user_id=1&screen_name=stargazer");
		}
		else if (path.matches("1\\.1/statuses/update(_with_media)?\\.json") && this.accessTokens.contains(oauthToken))
		{
			Map<String, Object> status = Data.object("id", this.statuses.size() + 1, "text", params.get("status"),
					"media", params.containsKey("media[]"));
			this.statuses.add(0, status);
			send(exchange, 200, Data.json(status));
		}
		else if (path.equals("1.1/statuses/user_timeline.json"))
		{
			// Lists every status with no token needed, unlike Twitter, whose user_timeline needs a
			// signed request and lists one user's tweets.
			send(exchange, 200, Data.json(this.statuses));
		}
		else
		{
			// Any other path also gets 401 here, where Twitter answers an unknown path with 404.
			send(exchange, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
		}
	}

	/** The parts of a multipart/form-data body by name; a file part's value is its content. */
	private static Map<String, String> parts(byte[] body, String boundary)
	{
		Map<String, String> parts = new HashMap<String, String>();
		// ISO-8859-1 keeps one char a byte, so a part's bytes can be taken back out of the text
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split("--" + Pattern.quote(boundary)))
		{
			int content = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (content >= 0 && name.find() && name.start() < content)
			{
				byte[] value = part.substring(content + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
				parts.put(name.group(1), new String(value, StandardCharsets.UTF_8));
			}
		}
		return parts;
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException
	{
		BackendServer.send(exchange, status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}
}
