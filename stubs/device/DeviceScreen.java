package device;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's screen and its screen capture, with Robolectric as the device, which
 * draws nothing into a virtual display. This shadow of MediaProjection keeps each virtual display
 * that the app opens; frame() draws what the screen shows into each one still open, as the
 * device's compositor does; Frames lets the app's ImageReader hand each frame once (Robolectric's
 * never runs dry); consent() is the system's answer to the app's screen-capture request.
 * Registered for the tests and the start in robolectric.properties.
 */
@Implements(MediaProjection.class)
public class DeviceScreen {
	private static final String EXTRA_MEDIA_PROJECTION = "android.media.projection.extra.EXTRA_MEDIA_PROJECTION";
	private static final List<VirtualDisplay> sDisplays = new ArrayList<>();

	@RealObject private MediaProjection mProjection;

	@Implementation
	protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
			Surface surface, VirtualDisplay.Callback callback, Handler handler) {
		VirtualDisplay display = reflector(ProjectionReflector.class, mProjection)
				.createVirtualDisplay(name, width, height, dpi, flags, surface, callback, handler);
		sDisplays.add(display);
		return display;
	}

	/** What the activity's window shows, at the display's size. */
	public static Bitmap show(Activity activity) {
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** One frame of the screen into each virtual display still open; then runs what it posted. */
	public static void frame(Activity activity) {
		Bitmap screen = show(activity);
		for (VirtualDisplay display : sDisplays) {
			if (display.getDisplay().isValid() && display.getSurface() != null) {
				Canvas canvas = display.getSurface().lockHardwareCanvas();
				canvas.drawBitmap(screen, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
				display.getSurface().unlockCanvasAndPost(canvas);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The user's answer on the system's screen-capture dialog; a yes carries a new projection token,
	 * and the displays of earlier projections show no more.
	 */
	public static void consent(Activity activity, boolean allow) {
		sDisplays.clear();
		ShadowActivity shadow = shadowOf(activity);
		Intent request = shadow.getNextStartedActivityForResult().intent;
		if (allow) {
			Bundle token = new Bundle();
			token.putBinder(EXTRA_MEDIA_PROJECTION, new Binder());
			shadow.receiveResult(request, Activity.RESULT_OK, new Intent().putExtras(token));
		} else {
			shadow.receiveResult(request, Activity.RESULT_CANCELED, null);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The reader hands the frame that was just drawn. */
	@Implements(value = ImageReader.class, callNativeMethodsByDefault = true, isInAndroidSdk = false)
	public static class Frames extends ShadowNativeImageReader {
		@RealObject private ImageReader mReader;

		@Implementation
		protected Image acquireLatestImage() {
			return mReader.acquireNextImage();
		}
	}

	@ForType(MediaProjection.class)
	interface ProjectionReflector {
		@Direct
		VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
				Surface surface, VirtualDisplay.Callback callback, Handler handler);
	}
}
