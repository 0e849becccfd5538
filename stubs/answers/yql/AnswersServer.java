// Stand-in for the answers service at query.yahooapis.com, which is gone: an HTTP server on
// 127.0.0.1:80 that runs the app's YQL statement against a data file of resolved questions.
package yql;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AnswersServer {
	public static final Path DATA = Path.of("stubs/answers/answers.txt");
	private static final Pattern STATEMENT = Pattern.compile("select ChosenAnswer from answers\\.search\\((\\d+)\\)"
			+ " where query=\"(.*)\" and type=\"(\\w+)\" and region=\"(\\w+)\"");

	/** Each entry: region, question, chosen answer. */
	private final List<String[]> entries = new ArrayList<>();
	private final HttpServer server;

	/**
	 * The data file holds blocks split by blank lines: "region|question" on the first line, the
	 * chosen answer on the lines below.
	 */
	public AnswersServer(Path data) throws IOException {
		for (String block : Files.readString(data).split("\n\\s*\n")) {
			String[] lines = block.strip().split("\n", 2);
			String[] head = lines[0].split("\\|", 2);
			entries.add(new String[] { head[0], head[1], lines[1] });
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/v1/public/yql", this::answer);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getQuery();
		Matcher statement = STATEMENT.matcher(query == null ? "" : query.replaceFirst("^q=", ""));
		boolean parsed = statement.matches();
		StringBuilder results = new StringBuilder();
		int count = 0;
		if (parsed && statement.group(3).equals("resolved")) {
			List<String> asked = words(statement.group(2));
			// Each found answer with how many words of its question were asked.
			List<Map.Entry<Long, String>> found = new ArrayList<>();
			for (String[] entry : entries) {
				List<String> question = words(entry[1]);
				long shared = question.stream().filter(asked::contains).count();
				// A question is answered when the query holds more than half of its words.
				if (entry[0].equals(statement.group(4)) && shared * 2 > question.size()) {
					found.add(Map.entry(shared, entry[2]));
				}
			}
			found.sort(Map.Entry.<Long, String>comparingByKey().reversed());
			for (Map.Entry<Long, String> answer : found.subList(0, Math.min(found.size(), Integer.parseInt(statement.group(1))))) {
				results.append("<Question><ChosenAnswer>").append(escape(answer.getValue())).append("</ChosenAnswer></Question>");
				count++;
			}
		}
		byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<query xmlns:yahoo=\"http://www.yahooapis.com/v1/base.rng\""
				+ " yahoo:count=\"" + count + "\"><results>" + results + "</results></query>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(parsed ? 200 : 400, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static List<String> words(String text) {
		return Arrays.stream(text.toLowerCase(Locale.ROOT).split("\\P{L}+")).filter(word -> !word.isEmpty()).distinct().toList();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
