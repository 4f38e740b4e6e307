/*
 * Serves fixed answers from an in-process HTTP server and pushes each one through a real request
 * task. run() waits for the task to finish while it keeps the main looper idling, so callbacks
 * posted to the main thread are delivered. A Recorder collects what the listener callbacks report,
 * and each test checks the parsed contestants, the error type for each failing path, or whether an
 * answer was cached.
 */
package com.drarivex.shared.engine.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.ContestantParser;
import com.drarivex.shared.engine.requests.ServerRequest.ServerRequestListener.ErrorType;
import com.drarivex.shared.engine.types.ContestantJson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A contestant feed request run the way ContestantsController runs it (ServerRequestTask, DEFAULT
 * cache mode, ContestantParser) against a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerRequestTest {
	/**
	 * %s is filled with the contestant name; the rest gives one contestant with id 7, judge Will
	 * and one song titled Song, which feedIsParsedIntoContestants checks field by field.
	 */
	private static final String FEED = "[{\"id\": 7, \"name\": \"%s\", \"status\": \"O\", \"team\": {\"judge\": \"Will\"},"
			+ " \"songs\": [{\"id\": 1, \"title\": \"Song\"}]}]";

	private HttpServer mServer;
	private final AtomicInteger mCachedHits = new AtomicInteger();

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system choose a free port; run() reads it back from getAddress() to
		// build each URL.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/feed", ex -> reply(ex, 200, String.format(FEED, "Anna"), null));
		mServer.createContext("/error", ex -> reply(ex, 500, "{}", null));
		// A 200 answer whose JSON breaks off mid-object, so transport succeeds and only parsing
		// fails.
		mServer.createContext("/broken", ex -> reply(ex, 200, "[{\"name\": ", null));
		// Closing the exchange without sending headers leaves the client with no HTTP response at
		// all, which is the COMMS case.
		mServer.createContext("/drop", HttpExchange::close);
		// Each real hit bumps the counter and puts it in the name, so "Hit 1" coming back twice
		// shows the second answer came from the cache.
		mServer.createContext("/cached", ex -> reply(ex, 200, String.format(FEED, "Hit " + mCachedHits.incrementAndGet()), "max-age=1"));
		mServer.start();
	}

	@After
	public void stopServer() {
		mServer.stop(0);
	}

	@Test
	public void feedIsParsedIntoContestants() {
		Recorder r = run("/feed");
		assertNull(r.error);
		assertTrue(r.successful);
		assertEquals(1, r.result.length);
		assertEquals("Anna", r.result[0].name);
		assertEquals(7, r.result[0].id);
		assertEquals("Will", r.result[0].team.judge);
		assertEquals("Song", r.result[0].songs[0].title);
	}

	@Test
	public void failuresReachTheListenerWithTheirErrorType() {
		assertFailed(run("/error"), ErrorType.HTTP);
		assertFailed(run("/broken"), ErrorType.PARSE);
		assertFailed(run("/drop"), ErrorType.COMMS);
	}

	@Test
	public void cachedGetIsServedUntilItExpires() throws InterruptedException {
		// The wait is measured from before the first request, and 1100 ms leaves 100 ms beyond
		// max-age=1 so the entry has surely expired.
		final long start = System.currentTimeMillis();
		assertEquals("Hit 1", run("/cached").result[0].name);
		assertEquals("Hit 1", run("/cached").result[0].name);
		assertEquals(1, mCachedHits.get());

		// max-age=1: a second later the cache entry has expired and the server is asked again.
		while (System.currentTimeMillis() < start + 1100) {
			Thread.sleep(50);
		}
		assertEquals("Hit 2", run("/cached").result[0].name);
		assertEquals(2, mCachedHits.get());
	}

	/**
	 * A failed request must report its type, reach onRequestFinished unsuccessful, and never
	 * deliver a result.
	 */
	private static void assertFailed(Recorder r, ErrorType expected) {
		assertEquals(expected, r.error);
		assertFalse(r.successful);
		assertNull(r.result);
	}

	private Recorder run(String path) {
		Recorder r = new Recorder();
		String url = "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
		// The same Recorder is both the task listener and the request listener, so it sees every
		// callback from either one.
		ServerRequestTask<ContestantJson[]> task = new ServerRequestTask<ContestantJson[]>(r);
		task.executeInParallel(new ContestantsRequest(url, Http.CacheMode.DEFAULT, new ContestantParser(ContestantJson[].class), r));
		long end = System.currentTimeMillis() + 10000;
		// Idling the main looper delivers callbacks posted to the main thread, which the task must
		// run before it reports FINISHED; after 10 s the loop gives up and the assertion below
		// fails.
		while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.yield();
		}
		assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
		assertTrue(r.started);
		return r;
	}

	private static void reply(HttpExchange ex, int code, String body, String cacheControl) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		if (cacheControl != null) {
			ex.getResponseHeaders().add("Cache-Control", cacheControl);
		}
		// The exact body length is sent, so for "{}" the header says 2 bytes.
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	/**
	 * Keeps only the latest value of each callback; run() makes a new one per request so results
	 * never mix.
	 */
	private static class Recorder implements ServerRequest.ServerRequestListener<ContestantJson[]>,
			ServerRequestTask.ServerRequestTaskListener<ContestantJson[]> {
		boolean started;
		ErrorType error;
		boolean successful;
		ContestantJson[] result;

		@Override
		public void onRequestStarted(ServerRequest<ContestantJson[]> request) {
			started = true;
		}

		@Override
		public void onError(ServerRequest<ContestantJson[]> request, ErrorType type, Exception e) {
			error = type;
		}

		@Override
		public void onCancelled(ServerRequest<ContestantJson[]> request) {
		}

		@Override
		public void onRequestFinished(ServerRequest<ContestantJson[]> request, ContestantJson[] result, boolean isSuccessful) {
			successful = isSuccessful;
		}

		@Override
		public void onResult(ServerRequest<ContestantJson[]> request, ContestantJson[] result) {
			this.result = result;
		}
	}
}
