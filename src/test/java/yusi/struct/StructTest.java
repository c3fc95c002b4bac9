/*
 * Drives StructBase and its list subclasses against two local HTTP servers. ApiServer is reached
 * through the JVM's http.proxyHost and http.proxyPort settings, so requests to the app's own URLs
 * land on it. A second HttpServer on the loopback address serves /list. The request helper adds a
 * listener, starts the request and runs the main looper until a result arrives, leaving result and
 * failReason for the assertions.
 */
package yusi.struct;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import yusi.R;
import yusi.Wait;
import yusi.struct.base.ListStructBase;
import yusi.struct.base.PageStructNoTotal;
import yusi.struct.base.StructBase;
import yusi.struct.base.StructStatusBase;
import yusi.struct.base.StructStatusBase.StructResult;
import yusi.struct.bean.BaseBean;
import yusi.struct.impl.StructCrashReport;
import yusi.stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class StructTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ApiServer api;
    private HttpServer listServer;
    /**
     * Counts every hit on /list, including those answered with an empty body.
     */
    private final AtomicInteger listRequests = new AtomicInteger();

    private StructResult result;
    private String failReason;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which getPort then reports.
        api = new ApiServer(0, new Properties(), tmp.newFolder("uploads"));
        // Requests to localhost skip the proxy under the JVM's default nonProxyHosts, so listUrl
        // still reaches listServer directly.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(api.getPort()));
        // Answers page N of a list of 2, 1 and then no items.
        listServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        listServer.createContext("/list", exchange -> {
            listRequests.incrementAndGet();
            String form = new String(ApiServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            // The page number is read from the posted form: page=1 gives a and b, page=2 gives c,
            // and a form naming neither gets an empty items array.
            String items = form.contains("page=1") ? "\"a\",\"b\"" : form.contains("page=2") ? "\"c\"" : "";
            // Any query string, such as ?empty, gets a 200 with an empty body, which StructBase
            // reads as no status and reports as RequestFail.
            byte[] body = exchange.getRequestURI().getQuery() != null ? new byte[0] : ("{\"status\":1,\"data\":{\"items\":[" + items + "]}}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        listServer.start();
    }

    @After
    public void tearDown() {
        api.stop();
        listServer.stop(0);
        // Cleared so later tests in the same JVM do not send through a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void request(StructBase<?> struct) {
        // Reset so Wait.until waits for this request's result, not an earlier one's. Each call
        // adds another listener, so a struct requested twice has two listeners writing the same
        // fields.
        result = null;
        struct.addOnResultListener((s, r, reason) -> {
            result = r;
            failReason = reason;
        });
        struct.request();
        Wait.until(() -> result != null);
    }

    @Test
    public void crashLogUploadReachesTheServer() throws Exception {
        File log = tmp.newFile("crash.log");
        Files.write(log.toPath(), "java.lang.NullPointerException".getBytes(StandardCharsets.UTF_8));
        Calendar mtime = Calendar.getInstance();
        // Set to a known time so the stored time field can be checked against the file's
        // modification time, written as digits from year down to second.
        mtime.set(2026, Calendar.MARCH, 4, 5, 6, 7);
        log.setLastModified(mtime.getTimeInMillis());

        StructCrashReport report = new StructCrashReport();
        report.setFile(log);
        report.setIsTeacher(true);
        request(report);

        assertEquals(StructResult.Success, result);
        Map<String, String> stored = api.getCrashLogs().get(0);
        assertEquals("", stored.get("phone"));
        assertEquals("true", stored.get("teacher"));
        assertEquals("20260304050607", stored.get("time"));
        // The stored copy must match the log byte for byte, which shows the multipart file part
        // arrived whole.
        assertArrayEquals(Files.readAllBytes(log.toPath()), Files.readAllBytes(new File(stored.get("file")).toPath()));
    }

    @Test
    public void answerThatSaysFailureGivesResultFail() {
        StructCrashReport report = new StructCrashReport();
        // A file that does not exist still gets an answer from the server: the assertions expect
        // ResultFail carrying the server's msg, and no stored log.
        report.setFile(new File(tmp.getRoot(), "missing.log"));
        report.setAccount("13800000000");
        request(report);

        assertEquals(StructResult.ResultFail, result);
        assertEquals("no file", failReason);
        assertTrue(api.getCrashLogs().isEmpty());
    }

    @Test
    public void noAnswerGivesRequestFailWithTheReasonSetAtStart() throws Exception {
        // Binds a free port and closes it at once, so the proxy points at a port where nothing
        // listens and the connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        StructCrashReport report = new StructCrashReport();
        report.setFile(tmp.newFile("crash.log"));
        request(report);

        Application app = RuntimeEnvironment.getApplication();
        assertEquals(StructResult.RequestFail, result);
        // RequestFail carries the app-wide reason set through setRequestFailReason, here expected
        // to be the error_network string.
        assertEquals(app.getString(R.string.error_network), failReason);

        // An answer that arrives but is empty is also RequestFail, not ResultFail.
        request(new StructBase<BaseBean>() {
            @Override
            protected String getRequestUrl() {
                return listUrl() + "?empty";
            }
        });
        assertEquals(StructResult.RequestFail, result);
    }

    /**
     * Shaped like the list server's answer: status at the top level, the items under data.
     */
    public static class ItemsBean extends BaseBean {
        public Data data;

        public static class Data {
            public List<String> items;
        }
    }

    private String listUrl() {
        return "http://localhost:" + listServer.getAddress().getPort() + "/list";
    }

    @Test
    public void wholeListIsReplacedByEachRequest() {
        ListStructBase<ItemsBean> items = new ListStructBase<ItemsBean>() {
            @Override
            protected String getRequestUrl() {
                return listUrl();
            }

            @Override
            public List<?> getList(ItemsBean object) {
                return object.data.items;
            }
        };
        request(items);
        // Finding two items after two requests shows the second answer replaced the list instead
        // of appending to it.
        request(items);

        assertEquals(2, items.getCurrentTotalCount());
        assertEquals("a", items.getItem(0));
        assertTrue(items.isEnd());
    }

    @Test
    public void pagedListAppendsUntilAnEmptyPage() {
        PageStructNoTotal<ItemsBean> pages = new PageStructNoTotal<ItemsBean>() {
            @Override
            protected String getRequestUrl() {
                return listUrl();
            }

            @Override
            public List<?> getList(ItemsBean object) {
                return object.data.items;
            }
        };
        // requestFirst adds no listener, so the test waits on the page counter instead of on the
        // result field.
        pages.requestFirst();
        Wait.until(() -> pages.currentPage() == 1);
        // Posts page=2, since currentPage is now 1.
        request(pages);
        assertEquals(2, pages.currentPage());
        assertEquals(Arrays.asList("a", "b", "c"), Arrays.asList(pages.getItem(0), pages.getItem(1), pages.getItem(2)));
        assertTrue(pages.hasNextPage());

        // Page 3 comes back empty: the list ends without growing, and the page counter stays at 2.
        request(pages);
        assertTrue(pages.isEnd());
        assertEquals(3, pages.getCurrentTotalCount());
        assertEquals(2, pages.currentPage());

        // Once the list has ended, request sends nothing, so the count stays at the three requests
        // made above.
        pages.request();
        assertEquals(3, listRequests.get());
    }
}
