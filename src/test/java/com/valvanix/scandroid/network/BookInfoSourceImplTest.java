/*
 * Runs BookInfoSourceImpl against an in-process HTTP server on a free loopback port. The tests
 * check that a book lookup is parsed from JSON, that a non-HTML page yields no title, and that
 * HTTP and connection failures reach the callback's onError. Each test gets a new server in setUp,
 * which tearDown stops. The server's handler records the last /books query and counts dropped
 * requests, and the tests read these after the answer arrives. Answers come back through Answer, a
 * future that is also the Callback, so a test blocks on get until the source calls back.
 */
package com.valvanix.scandroid.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.valvanix.dac_core.common.callback.Callback;
import com.valvanix.http.HttpStatusException;
import com.valvanix.scandroid.data.GABookItems;
import com.valvanix.scandroid.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Request;

/** Book info and page titles fetched over okhttp from a local server, and the error paths. */
@RunWith(RobolectricTestRunner.class)
public class BookInfoSourceImplTest {
    private HttpServer server;
    private String base;
    /**
     * Volatile so the test thread sees the query that the server thread wrote.
     */
    private volatile String booksQuery;
    /**
     * Running total for the whole test, never reset between calls, so the retry checks compare
     * against cumulative counts.
     */
    private final AtomicInteger drops = new AtomicInteger();
    private Activity context;

    /** The answer a caller of BookInfoSource receives, on the executor's thread. */
    static class Answer<T> extends CompletableFuture<T> implements Callback<T> {
        @Override
        public void onError(Throwable error) {
            // Failing the future makes get throw an ExecutionException that wraps this error, and
            // error() unwraps it again.
            completeExceptionally(error);
        }

        @Override
        public void onSuccess(T result) {
            complete(result);
        }

        /**
         * Waits up to 20 seconds. Returns null on success and the reported cause on failure; a
         * timeout propagates to the test as TimeoutException instead.
         */
        Throwable error() throws Exception {
            try {
                get(20, TimeUnit.SECONDS);
                return null;
            } catch (ExecutionException e) {
                return e.getCause();
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        // The app's start: MainActivity behind the licence check (which refuses here).
        context = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the queued main-looper work so the activity has finished starting before sources
        // are built on it.
        shadowOf(Looper.getMainLooper()).idle();
        // Port 0 lets the system pick a free port, which is read back below to form base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/drop")) {
                // Counted before throwing so every attempt, retries included, shows up in the
                // total.
                drops.incrementAndGet();
                throw new RuntimeException("drop"); // the server closes the connection without an answer
            }
            // Only /books records its query and gets JSON; every other path gets an HTML body
            // labelled text/plain, which extractTitle does not treat as a page with a title.
            boolean books = path.equals("/books");
            if (books) {
                booksQuery = ex.getRequestURI().getQuery();
            }
            byte[] b = (books ? "{\"items\":[{\"volumeInfo\":{\"title\":\"T\",\"authors\":[\"A\",\"B\"],\"pageCount\":320,"
                    + "\"averageRating\":4.5,\"imageLinks\":{\"thumbnail\":\"http://t/1.png\"}}}]}"
                    : "<html><title>Plain</title></html>").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", books ? "application/json; charset=UTF-8" : "text/plain");
            // /missing sends the same body with status 404; every other path answers 200.
            ex.sendResponseHeaders(path.equals("/missing") ? 404 : 200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Zero delay: the server stops without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void fetchBookInfoParsesTheBooksAnswer() throws Exception {
        // The books API is reached on the local server through ApiRequester's onBuild hook.
        BookInfoSourceImpl source = new BookInfoSourceImpl(context) {
            @Override
            public void onBuild(Request.Builder builder) {
                // Keeps the query string the source built and replaces only the scheme, host and
                // path, so the assertion below sees the source's own query.
                builder.url(base + "/books?" + builder.build().url().encodedQuery());
            }
        };
        Answer<GABookItems.VolumeInfo> answer = new Answer<>();
        source.fetchBookInfo("9780306406157", answer);
        GABookItems.VolumeInfo v = answer.get(20, TimeUnit.SECONDS);
        // Passing the query as the message shows the actual string if the prefix does not match.
        assertTrue(booksQuery, booksQuery.startsWith("q=isbn:9780306406157&fields=items(volumeInfo("));
        // Joins the parsed fields into one string; authors print as [A, B] through their toString.
        assertEquals("T|[A, B]|320|4.5|http://t/1.png",
                v.title + "|" + v.authors + "|" + v.pageCount + "|" + v.averageRating + "|" + v.imageLinks.thumbnail);
    }

    @Test
    public void nonHtmlPageGivesNoTitle() throws Exception {
        Answer<String[]> answer = new Answer<>();
        new BookInfoSourceImpl(context).extractTitle(base + "/plain", false, answer);
        String[] result = answer.get(20, TimeUnit.SECONDS);
        // result[0] is the title, null for a text/plain page; result[1] echoes the requested URL.
        assertNull(result[0]);
        assertEquals(base + "/plain", result[1]);
    }

    /**
     * Returns the error that extractTitle reported for path, or null if it succeeded.
     */
    private Throwable titleError(String path) throws Exception {
        Answer<String[]> answer = new Answer<>();
        new BookInfoSourceImpl(context).extractTitle(base + path, false, answer);
        return answer.error();
    }

    @Test
    public void errorsReachOnError() throws Exception {
        // A 404 reaches onError as an HttpStatusException carrying the status code.
        assertEquals(404, ((HttpStatusException) titleError("/missing")).code);

        // A failing connection is tried three times while a network is connected...
        assertTrue(titleError("/drop") instanceof IOException);
        assertEquals(3, drops.get());

        // ...and only once when offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(titleError("/drop") instanceof IOException);
        // 4 is the earlier 3 plus a single attempt for this call.
        assertEquals(4, drops.get());
    }
}
