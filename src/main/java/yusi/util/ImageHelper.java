/*
 * Wraps Universal Image Loader: initImageLoader records the screen metrics and installs a global
 * configuration, and with(context) returns a fluent Builder that collects a URI, size,
 * placeholder, error image and listeners before into(...) starts the display. Screen width, height
 * and density live in static fields, so initImageLoader must run before getScreenWidth,
 * getScreenHeight, getDensity or any resizeScale, resizeWidth or resizeHeight call, all of which
 * see zero until then. A RecyclerView scroll listener pauses and resumes the shared loader.
 * downloadImageSync copies a URL to a file on the calling thread.
 */
package yusi.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.annotation.DimenRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

@SuppressWarnings("deprecation")
public class ImageHelper {
	private static final String TAG = ImageHelper.class.getName();
	/**
	 * Width-to-height ratio used by resizeScale(); the float literal widens to about 1.7778, so a
	 * 1080-pixel-wide screen gives a height of (int)(1080 / 1.7778) = 607.
	 */
	public static final double VIDEO_SCALE = 1.7778f;

	/**
	 * Set only by initImageLoader and zero before it runs.
	 */
	private static int mScreenWidth;
	private static int mScreenHeight;
	private static float mDensity;

	/**
	 * Blocks the calling thread, so on Android it cannot run on the main thread. Any existing file
	 * at path is deleted and replaced. Every exception is printed and swallowed, so the caller
	 * gets no sign of failure, and bytes already written stay on disk.
	 */
	public static void downloadImageSync(String imgurl, String path) {
		HttpURLConnection h = null;
		DataInputStream di = null;
		DataOutputStream dos = null;
		try {
			URL url = new URL(imgurl);
			h = (HttpURLConnection) url.openConnection();
			h.setConnectTimeout(20000);
			h.setReadTimeout(20000);
			di = new DataInputStream(h.getInputStream());
			File file = new File(path);
			// Creates any missing parent folders before the file is opened.
			file.getParentFile().mkdirs();
			if (file.exists())
				file.delete();
			file.createNewFile();
			dos = new DataOutputStream(
					new FileOutputStream(path));

			byte[] data = new byte[4096];
			int i = 0;

			// read returns -1 at end of stream, which ends the loop; each chunk of up to 4096
			// bytes is written as soon as it is read.
			while ((i = di.read(data)) > 0) {
				dos.write(data, 0, i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Streams are closed before the connection is released, whether the copy finished or
			// not.
			try {
				if (dos != null)
					dos.close();
				if (di != null)
					di.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (h != null)
				h.disconnect();
		}
	}

	public static int getScreenHeight() {
		return mScreenHeight;
	}

	public static int getScreenWidth() {
		return mScreenWidth;
	}

	public static float getDensity() {
		return mDensity;
	}

	/**
	 * Must run before any with(...).into(...) call, since ImageLoader accepts display requests
	 * only after init; it also fills the static screen fields used by the resize methods.
	 */
	public static void initImageLoader(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		mDensity = outMetrics.density;
		mScreenWidth = outMetrics.widthPixels;
		mScreenHeight = outMetrics.heightPixels;
		File cacheDir = StorageUtils.getCacheDirectory(context, CommonUtil.getImageCacheFolderName(), true);
		// Global defaults cache in memory and on disk and clear the view before each load. They
		// decode with power-of-two sampling, honour EXIF rotation, and fade in over 200 ms only
		// for images fetched from the network.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.resetViewBeforeLoading(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(200, true, false, false))
				.build();
		// Loader threads run at NORM_PRIORITY - 2, which is 3. The memory cache keeps one decoded
		// size per URI behind weak references. Disk files are named by the MD5 of the URI with no
		// size limit, and queued tasks run first in, first out.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context.getApplicationContext())
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new WeakMemoryCache())
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.FIFO)
				.defaultDisplayImageOptions(defaultOptions).diskCache(new UnlimitedDiskCache(cacheDir))
				.build();
		ImageLoader.getInstance().init(config);
	}

	public static Builder with(@NonNull Context context) {
		return new Builder(context);
	}

	/**
	 * Pauses the shared ImageLoader while a RecyclerView moves and resumes it when scrolling
	 * stops; the no-argument form turns pauseOnScroll on and pauseOnFling off.
	 */
	public static class PauseOnScrollListener extends RecyclerView.OnScrollListener {
		private final boolean pauseOnScroll;
		private final boolean pauseOnFling;

		public PauseOnScrollListener(boolean pauseOnScroll, boolean pauseOnFling) {
			this.pauseOnScroll = pauseOnScroll;
			this.pauseOnFling = pauseOnFling;
		}

		public PauseOnScrollListener() {
			this.pauseOnScroll = true;
			this.pauseOnFling = false;
		}

		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {
			switch (scrollState) {
				// Any return to idle resumes loading, whichever state paused it.
				case RecyclerView.SCROLL_STATE_IDLE:
					ImageLoader.getInstance().resume();
					Log.v(TAG, "scroll idle, resume image display");
					break;
				case RecyclerView.SCROLL_STATE_DRAGGING:
					if (pauseOnFling) {
						ImageLoader.getInstance().pause();
						Log.v(TAG, "scroll dragging, pause image display");
					}
					break;
				case RecyclerView.SCROLL_STATE_SETTLING:
					if (pauseOnScroll) {
						ImageLoader.getInstance().pause();
						Log.v(TAG, "scroll settling, pause image display");
					}
					break;

			}
		}
	}

	/**
	 * Collects the settings for one display request; into(...) builds the options and starts the
	 * load. Nothing is reset after into(...), so reusing a Builder keeps every earlier setting,
	 * including fadeIn and the listeners.
	 */
	public static class Builder {
		private Context context;
		/**
		 * Per-request defaults match the global ones from initImageLoader, plus RGB_565 decoding,
		 * which uses two bytes per pixel and drops alpha; bitmapConfig() overrides it.
		 */
		private DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.resetViewBeforeLoading(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(200, true, false, false))
				.bitmapConfig(Bitmap.Config.RGB_565);
		private DisplayImageOptions options;
		private String uri;
		private int width;
		private int height;
		private Drawable placeHolder;
		private Drawable error;
		/**
		 * Weak, so a pending load does not keep the colour view alive; while set and not
		 * collected, the placeholder goes to this view's background instead of the image.
		 */
		private WeakReference<View> colorView;
		private boolean fadeIn;
		private ImageAware imageView;
		private ImageLoadingListener listener;
		private boolean ignoreTag;
		private ImageLoadingProgressListener progressListener;
		/**
		 * Sits between the loader and the caller's listener: it shows the placeholder or error
		 * drawable, then forwards each event with the wrapped view of the ImageAware passed to
		 * into(...) instead of the loader's view argument.
		 */
		private ImageLoadingListener innerListener = new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				// A colour view that has been collected falls back to putting the placeholder on
				// the image itself.
				if (colorView != null && colorView.get() != null) {
					colorView.get().setBackgroundDrawable(placeHolder);
				} else if (imageView != null) {
					imageView.setImageDrawable(placeHolder);
				}
				if (listener != null && imageView != null) {
					listener.onLoadingStarted(imageUri, imageView.getWrappedView());
				}
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				if (error != null && imageView != null) {
					imageView.setImageDrawable(error);
				}
				if (listener != null && imageView != null) {
					listener.onLoadingFailed(imageUri, imageView.getWrappedView(), failReason);
				}
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (listener != null && imageView != null) {
					listener.onLoadingComplete(imageUri, imageView.getWrappedView(), loadedImage);
				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				if (listener != null && imageView != null) {
					listener.onLoadingCancelled(imageUri, imageView.getWrappedView());
				}
			}
		};

		/**
		 * Keeps only the application context, used for resource lookups, so a Builder held by a
		 * pending request does not retain an Activity.
		 */
		private Builder(@NonNull Context context) {
			this.context = context.getApplicationContext();
		}

		/**
		 * If the view's tag already equals uri, nothing happens unless ignoreTag() was called, so
		 * rebinding a recycled row to the same image neither restarts the load nor shows the
		 * placeholder again. Any other tag on the view is overwritten.
		 */
		public void into(@NonNull ImageView imageView) {
			Object tag = imageView.getTag();
			if (ignoreTag || tag == null || !tag.equals(uri)) {
				imageView.setTag(uri);
				into(new ImageViewAware(imageView));
			}
		}

		public void into(@NonNull ImageAware imageAware) {
			// Assigned before displayImage, because the inner listener's callbacks,
			// onLoadingStarted included, read it.
			imageView = imageAware;
			// The loader resets the image right after onLoadingStarted, so a placeholder meant for
			// the image itself is handed to it as the loading image.
			optionsBuilder.showImageOnLoading(colorView != null && colorView.get() != null ? null : placeHolder);
			// fadeIn also fades images from the disk and memory caches.
			if (fadeIn) {
				optionsBuilder.displayer(new FadeInBitmapDisplayer(200, true, true, true));
			}
			// Built after the loading image and displayer are chosen, so both choices take effect
			// for this request.
			options = optionsBuilder.build();
			View view = imageAware.getWrappedView();
			// Only a wrapped ImageView gets max bounds, and only for nonzero dimensions; a zero
			// width or height leaves that bound as it was.
			if (view != null && view instanceof ImageView) {
				if (width != 0) {
					((ImageView) view).setMaxWidth(width);
				}
				if (height != 0) {
					((ImageView) view).setMaxHeight(height);
				}
			}
			// The loader gets innerListener, never the caller's listener directly;
			// progressListener may still be null.
			ImageLoader.getInstance().displayImage(uri, imageAware, options, innerListener, progressListener);
		}

		/**
		 * Loads into no view, cropped to width x height, so the bitmap reaches only the caches and
		 * the listener; if either dimension is zero, nothing is requested and no listener is
		 * called.
		 */
		public void into() {
			if (width != 0 && height != 0)
				into(new NonViewAware(uri, new ImageSize(width, height), ViewScaleType.CROP));
		}

		public Builder load(String uri) {
			this.uri = uri;
			return this;
		}

		public Builder loadFile(String uri) {
			this.uri = "file://" + uri;
			return this;
		}

		public Builder load(@DrawableRes int resId) {
			this.uri = "drawable://" + resId;
			return this;
		}

		/**
		 * Resolves both dimension resources to whole pixels for the current density.
		 */
		public Builder resizeDimen(@DimenRes int widthDimenRes, @DimenRes int heightDimenRes) {
			width = context.getResources().getDimensionPixelSize(widthDimenRes);
			height = context.getResources().getDimensionPixelSize(heightDimenRes);
			return this;
		}

		public Builder resize(int width, int height) {
			this.width = width;
			this.height = height;
			return this;
		}

		/**
		 * Full screen width with a height from VIDEO_SCALE; both are zero until initImageLoader
		 * has run.
		 */
		public Builder resizeScale() {
			width = mScreenWidth;
			height = (int) (mScreenWidth / VIDEO_SCALE);
			return this;
		}

		/**
		 * For example, scale 2.0 on a 720-pixel-wide screen gives 720 x 360.
		 */
		public Builder resizeScale(double scale) {
			width = mScreenWidth;
			height = (int) (mScreenWidth / scale);
			return this;
		}

		/**
		 * The side not given is taken from the full screen size.
		 */
		public Builder resizeWidth(int width) {
			this.width = width;
			this.height = mScreenHeight;
			return this;
		}

		public Builder resizeHeight(int height) {
			this.width = mScreenWidth;
			this.height = height;
			return this;
		}

		public Builder placeholder(Drawable drawable) {
			this.placeHolder = drawable;
			return this;
		}

		/**
		 * Resource id 0 keeps the current placeholder instead of looking up a resource.
		 */
		public Builder placeholder(@DrawableRes int drawableRes) {
			if (drawableRes != 0)
				placeHolder = context.getResources().getDrawable(drawableRes);
			return this;
		}

		public Builder error(Drawable drawable) {
			this.error = drawable;
			return this;
		}

		public Builder error(int drawableRes) {
			this.error = context.getResources().getDrawable(drawableRes);
			return this;
		}

		public Builder listen(ImageLoadingListener l) {
			listener = l;
			return this;
		}

		public Builder progressListener(ImageLoadingProgressListener l) {
			progressListener = l;
			return this;
		}

		/**
		 * Makes into(ImageView) start a load even when the view's tag already holds this URI.
		 */
		public Builder ignoreTag() {
			this.ignoreTag = true;
			return this;
		}

		public Builder fadeIn() {
			fadeIn = true;
			return this;
		}

		/**
		 * Any colour whose alpha byte is 0 is made fully opaque, so 0x336699 becomes 0xFF336699; a
		 * fully transparent placeholder colour therefore cannot be set here.
		 */
		public Builder color(int color) {
			if ((color & 0xFF000000) == 0x00000000)
				color |= 0xFF000000;
			placeHolder = new ColorDrawable(color);
			return this;
		}

		/**
		 * Parses bare hex digits, with no # or 0x prefix. Six digits such as 336699 get full alpha
		 * from color(int). Eight digits from 80000000 upward exceed int and throw like any other
		 * bad string; the error is printed and the placeholder stays as it was.
		 */
		public Builder color(String clr) {
			if (clr != null && clr.length() > 0) {
				try {
					int color = Integer.parseInt(clr, 16);
					color(color);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return this;
		}

		public Builder colorRes(@ColorRes int colorRes) {
			int color = context.getResources().getColor(colorRes);
			return color(color);
		}

		/**
		 * Also turns on fadeIn, so images from the memory and disk caches fade in too.
		 */
		public Builder colorView(@NonNull View view) {
			colorView = new WeakReference<View>(view);
			fadeIn = true;
			return this;
		}

		/**
		 * Replaces the RGB_565 default for this request only.
		 */
		public Builder bitmapConfig(Bitmap.Config config) {
			optionsBuilder.bitmapConfig(config);
			return this;
		}
	}
}
