package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Stand-in for the phone's launcher and its permission dialog, with Robolectric as the device.
 * start() opens the app's launcher activity, as a tap on its icon does, on mounted storage;
 * answerPermissions() is the user's answer to the app's own permission request.
 * The start (README): launch() opens the app, allows its permissions and saves what the
 * screen then shows as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneLauncher {

	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		try {
			Class<T> activity = (Class<T>) Class.forName(launch.getComponent().getClassName());
			return Robolectric.buildActivity(activity, launch).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void answerPermissions(Activity activity, boolean allow) {
		ShadowActivity shadow = shadowOf(activity);
		String[] names = shadow.getLastRequestedPermission().requestedPermissions;
		int[] results = new int[names.length];
		Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		if (allow) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
		}
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launch() throws IOException {
		Activity activity = start();
		answerPermissions(activity, true);
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			DeviceScreen.show(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
