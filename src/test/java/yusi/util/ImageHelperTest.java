/*
 * Drives ImageHelper's builder against a loopback HttpServer that serves the launcher icon's bytes
 * for paths starting with /img and a 404 for the rest. The shared listener logs each callback in
 * events as "done <view> <has bitmap>" or "fail <view>", and the tests wait on that list.
 * PauseOnScrollListener is checked by whether a load reports within a set time.
 */
package yusi.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import yusi.R;
import yusi.Wait;
import yusi.stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ImageHelperTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<>();
	/** The loader holds its views weakly; the test holds them. */
	private final List<ImageView> views = new ArrayList<>();
	private final SimpleImageLoadingListener listener = new SimpleImageLoadingListener() {
		@Override
		public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
			// The view prints through toString, and as null for loads that target no view.
			events.add("done " + view + " " + (bitmap != null));
		}

		@Override
		public void onLoadingFailed(String uri, View view, FailReason reason) {
			events.add("fail " + view);
		}
	};
	private HttpServer server;
	private byte[] png;

	/** Serves the launcher icon under /img*, nothing elsewhere. */
	@Before
	public void setUp() throws Exception {
		png = ApiServer.readAll(app.getResources().openRawResource(R.mipmap.ic_launcher));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().startsWith("/img");
			// A length of -1 sends the 404 with no body, so the empty write adds nothing.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? png.length : -1);
			exchange.getResponseBody().write(found ? png : new byte[0]);
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	@Test
	public void imagesShowOnceInTheirViews() throws Exception {
		File file = tmp.newFile("local.png");
		Files.write(file.toPath(), png);
		ImageView web = new ImageView(app), local = new ImageView(app), drawable = new ImageView(app);
		// The colour, given without '#', shows at once as a ColorDrawable before the image
		// arrives; a later test passes it with '#'.
		ImageHelper.with(app).load(url("/img")).color("336699").listen(listener).into(web);
		assertEquals(0xFF336699, ((ColorDrawable) web.getDrawable()).getColor());
		ImageHelper.with(app).loadFile(file.getPath()).into(local);
		ImageHelper.with(app).load(R.mipmap.ic_launcher).into(drawable);
		Wait.until(() -> web.getDrawable() instanceof BitmapDrawable && local.getDrawable() instanceof BitmapDrawable
				&& drawable.getDrawable() instanceof BitmapDrawable);
		// Only the web load has a listener, so the first event is its success.
		assertEquals("done " + web + " true", events.get(0));

		// Loading the same URL into the same view brings no new callback, so the count stays at 1.
		ImageHelper.with(app).load(url("/img")).listen(listener).into(web);
		Wait.until(() -> true);
		assertEquals(1, events.size());
		web.clearAnimation();
		// ignoreTag reloads anyway, and its callback has already come when into() returns, since
		// the count is checked without waiting; fadeIn leaves an animation on the view.
		ImageHelper.with(app).load(url("/img")).ignoreTag().fadeIn().listen(listener).into(web);
		assertEquals(2, events.size());
		assertTrue(web.getAnimation() != null);
	}

	@Test
	public void failedLoadShowsTheErrorDrawable() {
		ImageView view = new ImageView(app);
		ColorDrawable placeholder = new ColorDrawable(Color.GRAY), error = new ColorDrawable(Color.RED);
		// While loading, the placeholder wins over the colour, and the error drawable replaces it
		// on the 404.
		ImageHelper.with(app).load(url("/missing")).placeholder(placeholder).color("#336699").error(error)
				.listen(listener).into(view);
		assertSame(placeholder, view.getDrawable());
		Wait.until(() -> !events.isEmpty());
		assertSame(error, view.getDrawable());
		assertEquals("fail " + view, events.get(0));
	}

	@Test
	public void preloadNeedsASize() {
		// Without a view or a size nothing is loaded and no callback comes; with resize(8, 8) the
		// image loads and reports a null view.
		ImageHelper.with(app).load(url("/img-unsized")).listen(listener).into();
		Wait.until(() -> true);
		assertTrue(events.isEmpty());
		ImageHelper.with(app).load(url("/img")).resize(8, 8).listen(listener).into();
		Wait.until(() -> !events.isEmpty());
		assertEquals("done null true", events.get(0));
	}

	@Test
	public void downloadImageSyncWritesTheFile() throws Exception {
		// None of a, b or c exists yet, and the download creates them.
		File file = new File(tmp.getRoot(), "a/b/c.png");
		ImageHelper.downloadImageSync(url("/img"), file.getPath());
		assertArrayEquals(png, Files.readAllBytes(file.toPath()));
	}

	/** Loads in the given scroll state; paused, nothing arrives for a while. */
	private void load(ImageHelper.PauseOnScrollListener scroll, int state, String path, boolean paused) throws Exception {
		scroll.onScrollStateChanged(null, state);
		int before = events.size();
		ImageView view = new ImageView(app);
		views.add(view);
		ImageHelper.with(app).load(url(path)).listen(listener).into(view);
		// When paused, the load must stay silent for 300 ms; Wait.until then returns at once and
		// the count must be unchanged.
		if (paused) {
			Thread.sleep(300);
		}
		Wait.until(() -> paused || events.size() > before);
		assertEquals(paused ? before : before + 1, events.size());
	}

	@Test
	public void scrollingPausesTheLoader() throws Exception {
		ImageHelper.PauseOnScrollListener scroll = new ImageHelper.PauseOnScrollListener();
		// The default listener lets loads run while dragging and pauses them while settling; going
		// idle resumes them, and the held /img2 load then reports. A listener built with (false,
		// true) pauses while dragging instead.
		load(scroll, RecyclerView.SCROLL_STATE_DRAGGING, "/img1", false);
		load(scroll, RecyclerView.SCROLL_STATE_SETTLING, "/img2", true);
		scroll.onScrollStateChanged(null, RecyclerView.SCROLL_STATE_IDLE);
		Wait.until(() -> events.size() == 2);
		load(new ImageHelper.PauseOnScrollListener(false, true), RecyclerView.SCROLL_STATE_DRAGGING, "/img3", true);
	}
}
