/*
 * Drives QRCodeActivity under Robolectric with faked cameras. setUp registers two camera infos,
 * pins the wall clock and builds the activity through its lifecycle. It then fires a surface
 * change so the activity's camera can be read, and collects every SCANNED_QR_CODE broadcast into
 * mScanned. Each test feeds synthetic preview frames through scan and answers with broadcasts from
 * verdict. It then checks what was broadcast, whether the activity finished and its result. Both
 * helpers idle the main looper after acting, so posted work has run before any assertion.
 */
package cz.dorvezo.qrcode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.View;

import cz.dorvezo.gui.softphone.R;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QRCodeActivityTest {
	/**
	 * One entry per SCANNED_QR_CODE broadcast, each being the list of codes it carried, in arrival
	 * order.
	 */
	private final List<List<String>> mScanned = new ArrayList<List<String>>();
	private ActivityController<QRCodeActivity> mController;
	private QRCodeActivity mActivity;
	private ShadowCamera mCamera;

	@Before
	public void setUp() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Both cameras are marked as back-facing; index 1 is what the camera switch test opens and
		// edits.
		ShadowCamera.addCameraInfo(0, info);
		ShadowCamera.addCameraInfo(1, info);
		// Robolectric's clock starts near 0, within 2 s of the activity's "no report yet" time.
		SystemClock.setCurrentTimeMillis(1700000000000L);
		mController = Robolectric.buildActivity(QRCodeActivity.class).setup();
		mActivity = mController.get();
		bindCamera();
		mActivity.getApplicationContext().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The codes arrive in a bundle stored under the action's own name, holding a
				// string list under QR_CODES.
				mScanned.add(intent.getBundleExtra(intent.getAction()).getStringArrayList(QRCodeActivity.QR_CODES));
			}
		}, new IntentFilter(QRCodeActivity.SCANNED_QR_CODE));
	}

	private void bindCamera() {
		// Sizes the preview surface to 640x480, the frame size scan builds, before the activity's
		// private mCamera field is read, so this runs again whenever the activity may hold another
		// camera.
		shadowOf((SurfaceView) mActivity.preview.getChildAt(0)).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.OPAQUE, 640, 480);
		mCamera = shadowOf((Camera) ReflectionHelpers.getField(mActivity, "mCamera"));
	}

	/** A 640x480 NV21 frame, white, with a QR code of the text in the middle (none for null). */
	private void scan(String text) throws Exception {
		// NV21 is a full-size luma plane plus half as many bytes of interleaved chroma:
		// 640*480*3/2 = 460800 bytes, of which only the first 307200 luma bytes are drawn on.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		// A null text still encodes a placeholder, but the loop condition skips drawing it, so the
		// frame stays blank and only serves to run one more preview callback.
		BitMatrix code = new QRCodeWriter().encode(text == null ? "-" : text, BarcodeFormat.QR_CODE, 300, 300);
		for (int y = 0; text != null && y < 300; y++)
			for (int x = 0; x < 300; x++)
				if (code.get(x, y))
					frame[(y + 90) * 640 + x + 170] = 0;
		mCamera.invokePreviewCallback(frame);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void verdict(boolean verified) {
		mActivity.sendBroadcast(new Intent(QRCodeActivity.QRCODE_RESULT).putExtra(QRCodeActivity.QRCODE_RESULT, verified));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void scannedCodeIsReportedAndVerdictFinishes() throws Exception {
		assertTrue(mCamera.isPreviewing());
		scan("sip:alice@example.com");
		assertEquals(Arrays.asList(Arrays.asList("sip:alice@example.com")), mScanned);

		// A false verdict followed by a frame leaves the activity running; a true one followed by
		// a frame finishes it with RESULT_OK and the preview stopped.
		verdict(false);
		scan(null);
		assertFalse(mActivity.isFinishing());

		verdict(true);
		scan(null);
		assertTrue(mActivity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
		// The result extra is the list's toString form, hence the brackets.
		assertEquals("[sip:alice@example.com]", shadowOf(mActivity).getResultIntent().getStringExtra(QRCodeActivity.QRCODE_RESULT));
		assertFalse(mCamera.isPreviewing());
	}

	@Test
	public void repeatsAndCodesWithinTwoSecondsAreDropped() throws Exception {
		// Trace: a is reported at 0 ms; b at 1000 ms falls within two seconds of it and is
		// dropped; at 2500 ms a is dropped as a repeat, while b, now 2500 ms after the last
		// report, goes through.
		scan("a");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		scan("b");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		scan("a");
		scan("b");
		assertEquals(Arrays.asList(Arrays.asList("a"), Arrays.asList("b")), mScanned);
	}

	@Test
	public void pauseAndResumeScansAgain() throws Exception {
		mController.pause().resume();
		// Re-reads mCamera so the preview check below applies to whatever camera the resumed
		// activity holds.
		bindCamera();
		assertTrue(mCamera.isPreviewing());
		scan("b");
		assertEquals(Arrays.asList(Arrays.asList("b")), mScanned);
	}

	@Test
	public void noCameraFinishes() {
		// With no camera infos registered, a freshly built activity is expected to finish at once.
		ShadowCamera.clearCameraInfo();
		assertTrue(Robolectric.buildActivity(QRCodeActivity.class).setup().get().isFinishing());
	}

	@Test
	public void switchToCameraWithoutFlashHidesTorch() {
		Camera front = Camera.open(1);
		// The test relies on the shadow keeping these parameters for camera 1, so the activity
		// finds no flash modes when the camera button switches to it.
		shadowOf(front.getParameters()).setSupportedFlashModes();
		front.release();
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.torch).getVisibility());
		mActivity.findViewById(R.id.camera).performClick();
		assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.torch).getVisibility());
	}
}
