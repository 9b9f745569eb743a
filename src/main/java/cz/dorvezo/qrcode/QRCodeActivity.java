/*
 * Shows a camera preview, decodes each preview frame with the ZBar scanner and passes newly seen
 * code sets to other components for checking, then closes with the checked string as its result.
 * Codes leave as an ordered broadcast carrying the code list. A verdict comes back as a separate
 * QRCODE_RESULT broadcast, which the inner receiver turns into mVerifiedQrString and a cleared
 * mPreviewing flag. The next frame sees the flag, stops the preview and finishes. The camera is
 * opened in onCreate, released in onPause and reopened in onResume, with a null mCamera marking
 * the released state.
 */
package cz.dorvezo.qrcode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.URL;
import cz.dorvezo.gui.softphone.R;

import java.util.ArrayList;
import java.util.List;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

@SuppressWarnings("deprecation")
public class QRCodeActivity extends Activity {
    /**
     * Serves three roles: the action of the verdict broadcast, the key of its boolean extra, and
     * the key of the string returned in the result intent.
     */
    public static final String QRCODE_RESULT = "qrcode";
    /**
     * Used as both the action of the outgoing broadcast and the extra key under which its bundle
     * is stored.
     */
    public static final String SCANNED_QR_CODE = AndroidUtil.getApplicationId() + ".SCANNED_QR_CODE";
    /**
     * A code set that differs from the last one is reported only if more than 2000 ms have passed
     * since the last report. For example, with a report at 10000 ms, a new set at 11500 is dropped
     * rather than queued, while one at 12001 is sent.
     */
    public static final long MIN_DELAY_BETWEEN_CODES_IN_MS = 2000;
    /**
     * Both directions require this permission: receivers of the scanned-code broadcast must hold
     * it, and so must senders of the verdict.
     */
    public static final String QR_VERIFICATION_PERMISSION = "QR_VERIFICATION";

    public static final String QR_CODES = "qrcodes";
    /**
     * Holds the toString of the last reported list, such as "[abc, def]". It is compared to skip
     * repeats and copied into the result once a verdict arrives.
     */
    private String mLastLoadedQrString = null;
    private long mTimeOfLastReportedCode = 0;
    private QRValidationResultReceiver mValidationReceiver = new QRValidationResultReceiver();
    private Context mContext;

    static {
        // Runs once at class load, before any instance scans a frame.
        System.loadLibrary("iconv");
    }

    private Camera mCamera;
    private ImageScanner mScanner;
    /**
     * Volatile because the receiver writes it while the preview and autofocus callbacks read it.
     * Once it is false, the autofocus loop stops and the next frame ends the activity.
     */
    private volatile boolean mPreviewing = true;

    /**
     * Static, so it outlives the instance: the static getCameraInstance sets it to the back
     * camera's index, the switch button toggles it, and onResume reopens that index.
     */
    private static int mSelectedCameraId;

    private class QRValidationResultReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // This receiver is also the final receiver of the ordered scan broadcast, whose action
            // is SCANNED_QR_CODE, and this check ignores that delivery. A missing boolean extra
            // reads as false.
            if(action.equals(QRCODE_RESULT)){
                Bundle bundle = intent.getExtras();
                boolean isQrVerified = bundle.getBoolean(action);
                if (isQrVerified) {
                    // The verdict answers the last reported codes; they become the result.
                    mVerifiedQrString = mLastLoadedQrString;
                    // Only raises the flag; the preview callback does the stop and finish on its
                    // next frame.
                    QRCodeActivity.this.setPreviewing(false);
                }
            }
        }
    }

    LinearLayout preview;

    /**
     * Passing true shows the light_on image, which is used while the torch is off, so the icon
     * shows what a tap will do.
     */
    private void setLightIcon(View view, boolean enabled)
    {
        view.setBackgroundDrawable(new URL("asset:qr/light_" + (enabled ? "on" : "off") + ".png").asDrawable());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.qrscanner);

        mContext = this;
        registerQRReceiver();

        mCamera = getCameraInstance();
        // With no camera to open the screen closes, as it does when the preview has no size.
        if (mCamera == null) {
            finish();
            return;
        }
        View qrCodePreview = new QRCodePreview(this, mCamera, previewCb, autoFocusCB);

        // Setup the ZBar Scanner
        mScanner = new ImageScanner();
        // Symbol type 0 applies the density setting to all symbologies, on both axes.
        mScanner.setConfig(0, Config.X_DENSITY, 3);
        mScanner.setConfig(0, Config.Y_DENSITY, 3);

        preview = (LinearLayout) findViewById(R.id.cameraPreview);

        final View torchSwitcher = findViewById(R.id.torch);
        // A null flash mode means no flash; the torch button is hidden but still takes up its
        // space. Its icon and tap handler are set for every camera, since a camera switch decides
        // again for the camera it opens.
        if(mCamera.getParameters().getFlashMode() == null)
            torchSwitcher.setVisibility(View.INVISIBLE);
        {
            setLightIcon(torchSwitcher, true);
            torchSwitcher.setBackgroundDrawable(new URL("asset:qr/light_on.png").asDrawable());
            torchSwitcher.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Camera.Parameters p = mCamera.getParameters();
                    // Any mode other than torch, auto included, switches the torch on; the torch
                    // switches back to auto, not to the mode the camera started with.
                    if(!p.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH))
                    {
                        p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        setLightIcon(v, false);
                    }
                    else
                    {
                        p.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                        setLightIcon(v, true);
                    }

                    // A failed setParameters keeps the old mode, so the icon is set back.
                    try
                    {
                        mCamera.setParameters(p);
                    }
                    catch(Exception e)
                    {
                        setLightIcon(v, Camera.Parameters.FLASH_MODE_TORCH.equals(p.getFlashMode()));
                    }
                }
            });

        }


        final View cameraSwitcher = findViewById(R.id.camera);

        // With one camera the switch is removed from the layout (GONE, taking no space), unlike
        // the torch button, which stays INVISIBLE.
        if(Camera.getNumberOfCameras()>1) {
            cameraSwitcher.setBackgroundDrawable(new URL("asset:qr/ic_switch_camera.png").asDrawable());

            cameraSwitcher.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The current camera is released before another is opened. The index only
                    // toggles between 0 and 1, so on a device with three cameras index 2 is never
                    // chosen.
                    releaseCamera();
                    if (mSelectedCameraId == 0){
                        mSelectedCameraId = 1;
                    }else{
                        mSelectedCameraId = 0;
                    }
                    try {
                        mCamera = getCameraInstance(mSelectedCameraId);
                        // Only visibility is decided again here; the torch click handler stays the
                        // same and reads whichever camera mCamera holds.
                        torchSwitcher.setVisibility(mCamera.getParameters().getFlashMode() == null ? View.INVISIBLE : View.VISIBLE);
                        View qrCodePreview = new QRCodePreview(QRCodeActivity.this, mCamera, previewCb, autoFocusCB);
                        // Removing the old view leaves only the preview bound to the newly opened
                        // camera.
                        preview.removeAllViews();
                        preview.addView(qrCodePreview);
                    }
                    catch (Exception ex){
                        ex.printStackTrace();
                        // The old camera is released already, so the screen closes.
                        finish();
                    }
                }
            });
        }else{
            cameraSwitcher.setVisibility(View.GONE);
        }

        preview.addView(qrCodePreview);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate. onCreate registers before it can return early,
        // so this call always has a receiver to remove.
        unregisterReceiver(mValidationReceiver);

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Frees the camera whenever the screen leaves the foreground; releaseCamera also resets
        // mVerifiedQrString to "".
        releaseCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A camera released by onPause is opened again, with a preview bound to it.
        if (mCamera == null) {
            mCamera = getCameraInstance(mSelectedCameraId);
            if (mCamera == null) {
                finish();
                return;
            }
            preview.removeAllViews();
            preview.addView(new QRCodePreview(this, mCamera, previewCb, autoFocusCB));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Finishing on stop means the scanner never comes back after a stop; onResume reopens a
        // camera only after a pause.
        finish();
    }

    /**
     * Opens and immediately releases a camera. Through the static overload, this also sets
     * mSelectedCameraId as a side effect.
     */
    public static boolean isCameraAvailable(){
        Camera cam = getCameraInstance();
        if (cam!=null){
            cam.release();
            return true;
        }
        return false;
    }
    /**
     * With more than one camera, opens the given index; with exactly one, opens index 0 whatever
     * the argument; with none, or on any exception while opening, returns null.
     */
    private Camera getCameraInstance(int camera)
    {
        Camera c = null;

        try
        {
            int numCameras = Camera.getNumberOfCameras();
            if (numCameras>1) {
                Camera.CameraInfo ci = new Camera.CameraInfo();
                Camera.getCameraInfo(camera, ci);
                c = Camera.open(camera);
            } else if (c == null&&numCameras>0){
                c = Camera.open(0);
            }
            if (c == null)
            {
                return null;
            }
        }
        catch (Exception e)
        {
            return null;
        }

        Camera.Parameters params = c.getParameters();

        Camera.Size currentSize = params.getPreviewSize();
        // A preview size is kept when both sides lie between 400 and 800 inclusive. Otherwise the
        // supported size nearest 640x480 by |w-640|+|h-480| is chosen: from 1280x720, with 720x480
        // (distance 80) and 640x480 (distance 0) on offer, 640x480 wins.
        if(currentSize.width<400 || currentSize.height<400 || currentSize.width>800 || currentSize.height>800)
        {
            List<Camera.Size> sizes=params.getSupportedPreviewSizes();
            if(sizes!=null && sizes.size() > 0)
            {
                currentSize = null;
                int diff = 0;
                for(Camera.Size size : sizes)
                {
                    int d = Math.abs(size.width-640) + Math.abs(size.height-480);
                    // The null test seeds the search with the first size. The strict comparison
                    // keeps the earliest of equally close sizes.
                    if(currentSize==null || d < diff)
                    {
                        currentSize=size;
                        diff = d;
                    }
                }
                params.setPreviewSize(currentSize.width, currentSize.height);
                c.setParameters(params);
            }
        }
        return c;
    }
    /**
     * Opens the first back-facing camera and records its index, falling back to index 0 when none
     * faces back. An exception from any open returns null without trying further cameras.
     */
    public static Camera getCameraInstance() {
        Camera c = null;

        try {
            int numCameras = Camera.getNumberOfCameras();
            int i;
                for (i = 0; i<numCameras;i++){
                    Camera.CameraInfo ci = new Camera.CameraInfo();
                    Camera.getCameraInfo(i, ci);
                    if (ci.facing ==Camera.CameraInfo.CAMERA_FACING_BACK ){
                        c = Camera.open(i);
                        // The index is stored before the null check, so it reflects the last back
                        // camera attempted.
                        mSelectedCameraId = i;
                        if (c != null) break;
                    }
                }
                if (c == null&&numCameras>0){
                    c = Camera.open(0);
                }
                if (c == null)
                {
                    return null;
                }
        }
        catch (Exception e)
        {
            return null;
        }

        // Applies the same 400–800 range and nearest-to-640x480 rule as the instance overload.
        Camera.Parameters params = c.getParameters();

        Camera.Size currentSize = params.getPreviewSize();
        if(currentSize.width<400 || currentSize.height<400 || currentSize.width>800 || currentSize.height>800)
        {
            List<Camera.Size> sizes=params.getSupportedPreviewSizes();
            if(sizes!=null && sizes.size() > 0)
            {
                currentSize = null;
                int diff = 0;
                for(Camera.Size size : sizes)
                {
                    int d = Math.abs(size.width-640) + Math.abs(size.height-480);
                    if(currentSize==null || d < diff)
                    {
                        currentSize=size;
                        diff = d;
                    }
                }
                params.setPreviewSize(currentSize.width, currentSize.height);
                c.setParameters(params);
            }
        }
        return c;
    }

    /**
     * The null check makes repeat calls harmless. Clearing the callback first stops frames
     * reaching a released camera, and the null left in mCamera tells onResume to reopen.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            mVerifiedQrString = "";
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Runs one focus pass; its callback posts this runnable again, forming a loop. The loop ends
     * when mPreviewing is false, when mCamera is null, or when autoFocus throws, since no callback
     * follows the swallowed exception.
     */
    private Runnable doAutoFocus = new Runnable() {
        public void run() {
            if (mPreviewing) {
                if (mCamera != null) {
                    try {
                        mCamera.autoFocus(autoFocusCB);
                    } catch (RuntimeException e) {
                    }
                }
            }
        }
    };

    Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();

            if (size==null){
                finish();
            }
            else{
                // "Y800" reads the buffer as one luminance byte per pixel, that is width times
                // height bytes.
                Image barcode = new Image(size.width, size.height, "Y800");
                barcode.setData(data);

                int result = mScanner.scanImage(barcode);

                if (result > 0)
                {
                    SymbolSet syms = mScanner.getResults();
                    ArrayList<String> symbolList = new ArrayList<String>();
                    for (Symbol sym : syms) {
                        symbolList.add(sym.getData());
                    }
                    // List order follows the scanner's results, so the same codes in another order
                    // count as a different set.
                    String qrString = symbolList.toString();

                    // A set equal to the last reported one is never sent again, however much time
                    // passes. Only a different set is timed against the delay.
                    if (mLastLoadedQrString == null || !mLastLoadedQrString.equals(qrString)) {
                        long now = System.currentTimeMillis();
                        if (now - mTimeOfLastReportedCode > MIN_DELAY_BETWEEN_CODES_IN_MS) {
                            mTimeOfLastReportedCode = now;
                            mLastLoadedQrString = qrString;

                            Bundle symbolBundle = new Bundle();
                            symbolBundle.putStringArrayList(QR_CODES,symbolList);
                            // The code list travels inside a bundle under QR_CODES, itself stored
                            // under the action name.
                            sendIntent(SCANNED_QR_CODE, symbolBundle, mValidationReceiver);
                        }
                    }
                }
                // Checked on every frame, whether or not a code was found, so the result goes out
                // on the first frame after a verdict.
                if (!mPreviewing) {
                    mCamera.stopPreview();
                    Intent resultData = new Intent();
                    resultData.putExtra(QRCODE_RESULT, mVerifiedQrString);
                    QRCodeActivity.this.setResult(RESULT_OK, resultData);
                    QRCodeActivity.this.finish();
                }
            }
        }
    };

    // Mimic continuous auto-focusing
    Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            // Schedules the next focus pass 1000 ms after each one completes, whether or not it
            // succeeded.
            AndroidUtil.handler.postDelayed(doAutoFocus, 1000);
        }
    };

    /**
     * Copied from mLastLoadedQrString on a positive verdict and returned under QRCODE_RESULT;
     * releaseCamera resets it to "".
     */
    private String mVerifiedQrString;

    public void setPreviewing(boolean b) {
        mPreviewing = b;
    }

    private void registerQRReceiver(){
        // With a null scheduler, onReceive runs on the main thread, and only senders holding
        // QR_VERIFICATION_PERMISSION reach this receiver.
        registerReceiver(mValidationReceiver, new IntentFilter(QRCODE_RESULT), QR_VERIFICATION_PERMISSION, null);
    }

    //Sent as an ordered broadcast; the given receiver gets the final result.
    private void sendIntent(String action, Bundle symbols, BroadcastReceiver receiver)
    {
        Intent resultIntent = new Intent();
        resultIntent.setAction(action);
        resultIntent.putExtra(action, symbols);
        // Starts with result code RESULT_OK and no data or extras for the receiver chain to
        // change.
        mContext.sendOrderedBroadcast(resultIntent, QR_VERIFICATION_PERMISSION, receiver, null, Activity.RESULT_OK, null, null);
    }

}
