/*
 * Stand-in for the game's score server (www.scores.example, scores.example), which is not rebuilt:
 * a plain HTTP server that keeps the submitted scores in memory. Start it with
 *   java stubs/server/ScoreServer.java PORT
 * and point MicroEmulator's HTTP at it with -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT.
 * It knows a request by its file name, whatever the method (MicroEmulator sends POST):
 *   submit.php?a=name&b=location&c=digits  c is the mode digit, the level digit, the score's
 *       digits and a check digit (the sum of the others modulo 10); answers OK, or FAIL when c is
 *       malformed
 *   topscore.php?mode=N  answers the mode's title and its two best scores, one a line, or FAIL
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer
{
	private static final String[] TITLES = {"Classic", "Collector"};

	/** One entry a submitted score: name, location, mode, score. */
	private final List<Object[]> scores = new ArrayList<Object[]>();

	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("Score server stand-in on port " + server.getAddress().getPort());
	}

	public static HttpServer start(int port) throws IOException
	{
		final ScoreServer scores = new ScoreServer();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> scores.handle(exchange));
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		String answer;
		if (path.endsWith("/submit.php"))
			answer = submit(query.get("a"), query.get("b"), query.get("c"));
		else if (path.endsWith("/topscore.php"))
			answer = top(query.get("mode"));
		else
			answer = "FAIL";
		byte[] body = answer.getBytes("ISO-8859-1");
		exchange.sendResponseHeaders(path.endsWith(".php") ? 200 : 404, body.length);
		try (OutputStream os = exchange.getResponseBody())
		{
			os.write(body);
		}
	}

	synchronized String submit(String name, String location, String c)
	{
		if (c == null || c.length() < 4 || !c.matches("[0-9]+"))
			return "FAIL";
		int sum = 0;
		for (int i = 0; i < c.length() - 1; i++)
			sum += c.charAt(i) - '0';
		int mode = c.charAt(0) - '0';
		if (sum % 10 != c.charAt(c.length() - 1) - '0' || mode >= TITLES.length)
			return "FAIL";
		int score = Integer.parseInt(c.substring(2, c.length() - 1));
		scores.add(new Object[]{name == null ? "" : name, location == null ? "" : location, mode, score});
		return "OK";
	}

	synchronized String top(String mode)
	{
		int m = -1;
		for (int i = 0; i < TITLES.length; i++)
			if (String.valueOf(i).equals(mode))
				m = i;
		if (m == -1)
			return "FAIL";
		Object[] first = null, second = null;
		for (Object[] s : scores)
		{
			if ((Integer)s[2] != m)
				continue;
			if (first == null || (Integer)s[3] > (Integer)first[3])
			{
				second = first;
				first = s;
			}
			else if (second == null || (Integer)s[3] > (Integer)second[3])
				second = s;
		}
		return TITLES[m] + "\n" + line(1, first) + "\n" + line(2, second) + "\n";
	}

	private static String line(int place, Object[] s)
	{
		if (s == null)
			return place + ". -";
		return place + ". " + s[0] + " (" + s[1] + ") " + s[3];
	}

	private static Map<String, String> parse(String rawQuery) throws UnsupportedEncodingException
	{
		Map<String, String> values = new HashMap<String, String>();
		if (rawQuery == null)
			return values;
		for (String pair : rawQuery.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
		}
		return values;
	}
}
