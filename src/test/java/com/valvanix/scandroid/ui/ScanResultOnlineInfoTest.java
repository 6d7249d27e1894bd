/*
 * Tests the result screen's online lookups against a local HTTP server started for each test. A
 * URL scan gets its page title, with a note when it was redirected. An ISBN scan gets a book
 * panel, and a geo scan an address from a shadowed Geocoder. Lookups run off the main thread and
 * post back, so tests poll with idleUntil until the target view is visible. Results must be saved
 * to the scan's info1 and reused on the next visit without new requests, which the recorded paths
 * confirm; without a network nothing is requested or shown.
 */
package com.valvanix.scandroid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.valvanix.scandroid.SDApplication;
import com.valvanix.scandroid.data.ScanResultEntity;
import com.valvanix.scandroid.network.BookInfoSourceImpl;
import com.valvanix.scandroid.pro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import okhttp3.Request;

/** Online info on the result screen: page title, book panel, reverse geocoding, offline. */
@RunWith(RobolectricTestRunner.class)
public class ScanResultOnlineInfoTest {
    /**
     * Book JSON in the shape of one volumeInfo entry. The %s is filled with the server's base
     * address, so the cover thumbnail is fetched from the local server too and appears in
     * requests.
     */
    private static final String BOOK_JSON = "{\"title\":\"T\",\"subtitle\":\"S\",\"authors\":[\"A\",\"B\"],"
            + "\"publisher\":\"P\",\"publishedDate\":\"2001\",\"pageCount\":320,\"categories\":[\"C\"],"
            + "\"averageRating\":4.5,\"imageLinks\":{\"thumbnail\":\"%s/cover.png\"},\"infoLink\":\"http://info\"}";

    private HttpServer server;
    /**
     * Set only after start, because the system picks the port. The handler reads it at request
     * time, when it is already set.
     */
    private String base;
    /**
     * Request paths in arrival order; the server handles requests on its own threads, hence the
     * synchronized list.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        main.appEnabled = true;
        main.propagateAppEnabled();
        SDApplication.getInstance().getDatabase().deleteAll();
        // Port 0 lets the system pick a free port; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            requests.add(path);
            // /moved answers 302 to /page with no body (length -1), so a title fetch has to follow
            // the redirect.
            if (path.equals("/moved")) {
                ex.getResponseHeaders().add("Location", "/page");
                ex.sendResponseHeaders(302, -1);
                ex.close();
                return;
            }
            // /books returns one item wrapping BOOK_JSON. Every other path gets an HTML page whose
            // title contains a line break and indentation.
            byte[] b = (path.equals("/books") ? "{\"items\":[{\"volumeInfo\":" + String.format(BOOK_JSON, base) + "}]}"
                    : "<html><head><title>Local\n  Page</title></head></html>").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", path.equals("/books") ? "application/json" : "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Builds, but does not start, a controller for the scan with this time key, so a test can set
     * fields before setup or revisit a stored scan.
     */
    private static ActivityController<ScanResultViewActivity> controller(long time) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanResultViewActivity.class).putExtra("sc_id", time);
        return Robolectric.buildActivity(ScanResultViewActivity.class, intent);
    }

    /** Stores a scan (data and ZBar type) and opens the result screen with it, as ScanFragment does. */
    private static ActivityController<ScanResultViewActivity> store(String data, int zbarType, long time) {
        SDApplication.getInstance().getDatabase().createOrUpdate(new ScanResultEntity(data, zbarType, time));
        return controller(time);
    }

    /** Idles the main looper until the condition holds (background fetches post back to it). */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 50 ms, about ten seconds. The loop ends silently on timeout, so
        // the caller's own assertions report the failure.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Waits until the view with this id is visible and returns it. V is inferred from the caller,
     * so a wrong view type fails with a ClassCastException at the assignment.
     */
    private static <V extends View> V await(ScanResultViewActivity a, int id) throws InterruptedException {
        final V v = a.findViewById(id);
        idleUntil(() -> v.getVisibility() == View.VISIBLE);
        return v;
    }

    private static String info(long time) {
        return SDApplication.getInstance().getDatabase().getByTime(time).getInfo1();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void urlTitleIsFetchedSavedAndShownWithRedirectNote() throws Exception {
        TextView title = await(store(base + "/page", 64, 1000L).setup().get(), R.id.txtData2);
        // The line break and indentation inside the title are collapsed to a single space.
        assertEquals("Local Page", title.getText().toString());
        assertEquals("Local Page", info(1000L));

        title = await(store(base + "/moved", 64, 2000L).setup().get(), R.id.txtData2);
        // A redirect appends a blank line and the final URL to the title, and the whole text is
        // both shown and stored.
        String expected = "Local Page\n\nRedirected to: " + base + "/page";
        assertEquals(expected, title.getText().toString());
        assertEquals(expected, info(2000L));

        // A later visit shows the stored title without fetching.
        int fetched = requests.size();
        ScanResultViewActivity again = controller(2000L).setup().get();
        assertEquals(expected, text(again.getWindow().getDecorView(), R.id.txtData2));
        assertEquals(fetched, requests.size());
    }

    @Test
    public void bookInfoIsFetchedSavedAndShownInThePanel() throws Exception {
        ActivityController<ScanResultViewActivity> c = store("9780306406157", 13, 3000L);
        // The books API is reached on the local server through ApiRequester's onBuild hook.
        ReflectionHelpers.setField(c.get(), "_bookService", new BookInfoSourceImpl(RuntimeEnvironment.getApplication()) {
            @Override
            public void onBuild(Request.Builder builder) {
                builder.url(base + "/books");
            }
        });
        ScanResultViewActivity a = c.setup().get();
        View panel = await(a, R.id.view_book_info);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("T", text(panel, R.id.book_info_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnBookInfo).getVisibility());
        // info1 holds the fetched JSON, infoLink included.
        assertTrue(info(3000L).contains("\"infoLink\":\"http://info\""));

        // A stored book info is shown without fetching: every field, the cover through Picasso
        // from its link, and the book info button.
        a = controller(3000L).setup().get();
        panel = a.findViewById(R.id.view_book_info);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("T|S|A, B|C|P|2001|320|4.5", text(panel, R.id.book_info_title) + "|" + text(panel, R.id.book_info_subtitle)
                + "|" + text(panel, R.id.book_info_authors) + "|" + text(panel, R.id.book_info_cat)
                + "|" + text(panel, R.id.book_info_publisher) + "|" + text(panel, R.id.book_info_pub_date)
                + "|" + text(panel, R.id.book_info_page_cnt) + "|" + text(panel, R.id.book_info_ratings));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnBookInfo).getVisibility());
        // The cover loads asynchronously from the thumbnail link, so the test waits until its
        // request reaches the server.
        idleUntil(() -> requests.contains("/cover.png"));
        assertTrue(requests.toString(), requests.contains("/cover.png"));
        // Only the first visit reached the books endpoint.
        assertEquals(1, Collections.frequency(requests, "/books"));
    }

    @Test
    @Config(shadows = ScanResultOnlineInfoTest.FixedGeocoder.class)
    public void geoCodeIsReverseGeocodedSavedAndShown() throws Exception {
        TextView address = await(store("geo:52.2297,21.0122", 64, 4000L).setup().get(), R.id.txtData2);
        assertEquals("Main St 1\n00-001 Town", address.getText().toString());
        assertEquals("Main St 1\n00-001 Town", info(4000L));
        // The shadow records its calling thread, so this checks that the lookup did not run on the
        // main thread.
        assertNotSame(Looper.getMainLooper().getThread(), FixedGeocoder.lookedUpOn);
    }

    @Test
    public void withoutNetworkNothingIsFetched() throws Exception {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        ScanResultViewActivity a = store(base + "/page", 64, 5000L).setup().get();
        // Gives any background fetch time to reach the server before the checks.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(requests.isEmpty());
        assertEquals(View.GONE, a.findViewById(R.id.txtData2).getVisibility());
        assertNull(info(5000L));
    }

    /** Android's geocoder service as the device would answer for the scanned point. */
    @Implements(Geocoder.class)
    public static class FixedGeocoder {
        /**
         * Thread of the last lookup, kept static so the test can read it through the class.
         */
        static Thread lookedUpOn;

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            lookedUpOn = Thread.currentThread();
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "Main St 1");
            address.setAddressLine(1, "00-001 Town");
            // Only the exact scanned point gets the two-line address; any other point gets null.
            return latitude == 52.2297 && longitude == 21.0122 ? Collections.singletonList(address) : null;
        }
    }
}
