package com.drarivex.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for the app's own backend (the config server, the OAuth 1.0a server, and later the
 * CMS, play-along, card game, contestant and tweet-proxy endpoints): a plain HTTP server on
 * 127.0.0.1 that answers every request from a data file under stubs/data, and records the
 * requests it received so tests can assert on them.
 *
 * Path to file mapping (query strings are ignored, any method):
 *   GET /x/y/        -> stubs/data/x/y.json (or y.txt, y.html, ...: any one extension)
 *   GET /config.json -> stubs/data/config.json
 *   POST /x/y/       -> stubs/data/x/y.POST.json if present, else as above
 * A path segment with no matching file or folder falls back to one named "_" (any value), e.g.
 * /api/2/oauth/voice2016/anon/abc123 -> stubs/data/api/2/oauth/voice2016/anon/_.json.
 * The response type follows the file extension. No matching file gives 404.
 * setAnswer(path, file) makes one path answer from another data file (e.g. which play-along
 * state the poll serves next) until it is changed or cleared.
 * Twitter's writes answer from the request instead: statuses/update.json a new status of
 * the signed-in user (account/verify_credentials) holding the posted status and
 * in_reply_to_status_id; statuses/retweet/{id}.json such a new status holding the status with
 * that id as retweeted_status; statuses/destroy/{id}.json a status it so created, which it then
 * forgets (404 for any other id); favorites/create.json?id= and favorites/destroy.json?id= the
 * status with that id, friendships/create.json?user_id= and friendships/destroy.json?user_id= that
 * user; retweet, favourite and follow take them from the tweets under twitproxy and
 * twitter/1.1/statuses (404 for an id they don't hold).
 */
public class BackendStandIn {

	public static final int DEFAULT_PORT = 18080;

	/** One received request. */
	public static class Request {
		public final String method;
		public final String path;
		public final String query;
		public final Map<String, List<String>> headers;
		public final String body;

		Request(String method, String path, String query, Map<String, List<String>> headers, String body) {
			this.method = method;
			this.path = path;
			this.query = query;
			this.headers = headers;
			this.body = body;
		}

		/** First value of a header, matched ignoring case, or null. */
		public String header(String name) {
			for (Map.Entry<String, List<String>> e : headers.entrySet()) {
				if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
					return e.getValue().get(0);
				}
			}
			return null;
		}

		@Override
		public String toString() {
			return method + " " + path + (query != null ? "?" + query : "");
		}
	}

	private final File mDataDir;
	private static final Map<Integer, BackendStandIn> RUNNING = new ConcurrentHashMap<>();
	private final HttpServer mServer;
	private final ExecutorService mExecutor = Executors.newCachedThreadPool();
	private final List<Request> mRequests = Collections.synchronizedList(new ArrayList<Request>());
	private volatile boolean mVerbose;
	private final Map<String, File> mAnswers = new ConcurrentHashMap<>();
	private static final String TWITTER_WRITES = "/twitter/1\\.1/(statuses/update|statuses/(retweet|destroy)/\\d+|(favorites|friendships)/(create|destroy))\\.json";
	private final ObjectMapper mJson = new ObjectMapper();
	private final AtomicLong mLastStatusId = new AtomicLong(System.currentTimeMillis());
	private final Map<String, JsonNode> mCreated = new ConcurrentHashMap<>();

	private BackendStandIn(int port, File dataDir) throws IOException {
		mDataDir = dataDir;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this::handle);
		mServer.setExecutor(mExecutor);
	}

	/** Starts on 127.0.0.1:18080 serving stubs/data (or the folder named by -Dstandin.data). */
	public static BackendStandIn start() throws IOException {
		return start(DEFAULT_PORT, defaultDataDir());
	}

	public static BackendStandIn start(int port, File dataDir) throws IOException {
		// a test class that left its stand-in running must not keep the next one off the port
		BackendStandIn left = RUNNING.remove(port);
		if (left != null) {
			left.stop();
		}
		BackendStandIn standIn = new BackendStandIn(port, dataDir);
		standIn.mServer.start();
		RUNNING.put(port, standIn);
		return standIn;
	}

	public void stop() {
		RUNNING.remove(mServer.getAddress().getPort(), this);
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/** Copy of every request received so far, oldest first. */
	public List<Request> getRequests() {
		synchronized (mRequests) {
			return new ArrayList<>(mRequests);
		}
	}

	/** Requests whose path starts with the given prefix, oldest first. */
	public List<Request> getRequests(String pathPrefix) {
		List<Request> result = new ArrayList<>();
		for (Request r : getRequests()) {
			if (r.path.startsWith(pathPrefix)) {
				result.add(r);
			}
		}
		return result;
	}

	public void clearRequests() {
		mRequests.clear();
	}

	/**
	 * From now on the path (exact, query ignored, any method) answers with the given data file,
	 * named relative to the data folder (e.g. "playalong/rater.json"); null goes back to the
	 * normal mapping.
	 */
	public void setAnswer(String path, String dataFile) {
		if (dataFile == null) {
			mAnswers.remove(path);
		} else {
			mAnswers.put(path, new File(mDataDir, dataFile));
		}
	}

	private static File defaultDataDir() {
		String dir = System.getProperty("standin.data");
		return new File(dir != null ? dir : "stubs/data").getAbsoluteFile();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			String query = exchange.getRequestURI().getRawQuery();
			byte[] body;
			try (InputStream in = exchange.getRequestBody()) {
				body = in.readAllBytes();
			}
			Map<String, List<String>> headers = new LinkedHashMap<>();
			for (Map.Entry<String, List<String>> e : exchange.getRequestHeaders().entrySet()) {
				headers.put(e.getKey(), new ArrayList<>(e.getValue()));
			}
			Request request = new Request(method, path, query, headers, new String(body, StandardCharsets.UTF_8));
			mRequests.add(request);
			// no kept-alive connections: a client's pooled connection must not outlive a stopped stand-in
			exchange.getResponseHeaders().set("Connection", "close");

			File answer = mAnswers.get(path);
			boolean twitterWrite = path.matches(TWITTER_WRITES);
			File file = twitterWrite ? null : answer != null && answer.isFile() ? answer : findFile(method, path);
			JsonNode twitter = twitterWrite ? twitterWrite(request) : null;
			if (mVerbose) {
				System.out.println(request + " -> " + (twitter != null ? "from the request" : file != null ? mDataDir.toPath().relativize(file.toPath()) : "404"));
			}
			if (file == null && twitter == null) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			byte[] data = twitter != null ? mJson.writeValueAsBytes(twitter) : Files.readAllBytes(file.toPath());
			exchange.getResponseHeaders().set("Content-Type", contentType(twitter != null ? ".json" : file.getName()));
			exchange.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
			if (data.length > 0) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(data);
				}
			}
		} finally {
			exchange.close();
		}
	}

	/** Twitter's answer to one of TWITTER_WRITES, see the class comment; null for an unknown id. */
	private JsonNode twitterWrite(Request request) throws IOException {
		Map<String, String> params = new HashMap<>();
		for (String pair : (request.query + "&" + request.body).split("&")) {
			String[] nameValue = pair.split("=", 2);
			params.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
		}
		if (request.path.contains("/destroy/")) {
			return mCreated.remove(request.path.replaceAll(".*/(\\d+)\\.json", "$1"));
		}
		if (request.path.endsWith("/update.json")) {
			long id = mLastStatusId.incrementAndGet();
			ObjectNode status = mJson.createObjectNode().put("id", id).put("id_str", String.valueOf(id))
					.put("created_at", new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).format(new Date()))
					.put("text", params.get("status"));
			status.set("in_reply_to_status_id", mJson.readTree(params.getOrDefault("in_reply_to_status_id", "null")));
			status.set("user", mJson.readTree(new File(mDataDir, "twitter/1.1/account/verify_credentials.json")));
			mCreated.put(String.valueOf(id), status);
			return status;
		}
		boolean follow = request.path.contains("/friendships/");
		String id = follow ? params.get("user_id") : request.path.contains("/retweet/")
				? request.path.replaceAll(".*/(\\d+)\\.json", "$1") : params.get("id");
		List<Path> timelines;
		try (Stream<Path> walk = Stream.concat(Files.walk(new File(mDataDir, "twitproxy").toPath()),
				Files.walk(new File(mDataDir, "twitter/1.1/statuses").toPath()))) {
			timelines = walk.filter(f -> f.toString().endsWith(".json")).collect(Collectors.toList());
		}
		for (Path timeline : timelines) {
			for (JsonNode status : mJson.readTree(timeline.toFile())) {
				JsonNode found = follow ? status.path("user") : status;
				if (found.path("id").asText().equals(id)) {
					return !request.path.contains("/retweet/") ? found : ((ObjectNode) twitterWrite(new Request(request.method,
							"/statuses/update.json", null, request.headers, ""))).set("retweeted_status", found);
				}
			}
		}
		return null;
	}

	/** Walks the path segments down from the data folder, see the class comment. */
	private File findFile(String method, String path) {
		List<String> segments = new ArrayList<>();
		for (String s : path.split("/")) {
			if (s.isEmpty()) continue;
			if (s.equals("..") || s.equals(".")) return null;
			segments.add(s);
		}
		if (segments.isEmpty()) {
			segments.add("index");
		}

		File dir = mDataDir;
		for (int i = 0; i < segments.size() - 1; i++) {
			File next = new File(dir, segments.get(i));
			if (!next.isDirectory()) {
				next = new File(dir, "_");
			}
			if (!next.isDirectory()) {
				return null;
			}
			dir = next;
		}
		String last = segments.get(segments.size() - 1);
		File file = findInDir(dir, last, method);
		return file != null ? file : findInDir(dir, "_", method);
	}

	private static File findInDir(File dir, String name, String method) {
		File[] files = dir.listFiles();
		if (files == null) return null;
		File plain = null;
		File exact = null;
		for (File f : files) {
			if (!f.isFile()) continue;
			String n = f.getName();
			if (n.startsWith(name + "." + method + ".")) return f;
			if (plain == null && n.startsWith(name + ".") && n.indexOf('.', name.length() + 1) < 0) plain = f;
			if (n.equals(name)) exact = f;
		}
		return exact != null ? exact : plain;
	}

	private static String contentType(String fileName) {
		String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
		switch (ext) {
			case "json": return "application/json; charset=utf-8";
			case "txt": return "text/plain; charset=utf-8";
			case "html": return "text/html; charset=utf-8";
			case "xml": return "application/xml; charset=utf-8";
			case "gif": return "image/gif";
			case "png": return "image/png";
			case "jpg": return "image/jpeg";
			case "mp4": return "video/mp4";
			default: return "application/octet-stream";
		}
	}

	/** Runs the stand-in until the process is stopped, printing each request it answers. */
	public static void main(String[] args) throws Exception {
		BackendStandIn standIn = start();
		standIn.mVerbose = true;
		System.out.println("Backend stand-in on http://127.0.0.1:" + standIn.getPort() + "/ serving " + standIn.mDataDir);
		Thread.currentThread().join();
	}
}
