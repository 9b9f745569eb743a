/*
 * Shows a web page whose address comes from the app's custom tab URL, with the default account's
 * parameters filled in, and reloads it when settings, the network or the resumed base URL change.
 * Each loaded base URL is also saved to private preferences, so onResume can tell when settings
 * changed it. Downloads go to DownloadManager, named from the Content-Disposition header or the
 * URL path. Page file uploads start a chooser; the pending WebView callback is kept in the static
 * mFileUriCallback until onActivityResult answers and clears it.
 */
package cz.dorvezo.module.browser.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.appcontext.AppContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Network;
import cz.dorvezo.softphone.SettingsObserver;
import cz.dorvezo.softphone.Softphone;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.util.SoftphoneActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Simple browser activity
 */

public class BrowserActivity extends SoftphoneActivity implements SettingsObserver, Softphone.NetworkStateListener {

    /**
     * Created in onCreate; loadBaseURL and onBackPressed assume onCreate has already run.
     */
    protected WebView mWebView;
    private long mTimeTouched = 0;  // time, when register a touch
    /**
     * Package-private so CustomWebBrowser can set it: true after it shows the offline error page,
     * false after it loads a real URL. The touch listener reads it to retry the base URL.
     */
    boolean mNoInternetConnection = false;

    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.browser_layout);
        // Registering here is what makes onSettingsChanged reload the base URL.
        SoftphoneApplication.addSettingsObserver(this);

        mWebView = ((WebView) this.findViewById(R.id.webView));
        mWebView.getSettings().setJavaScriptEnabled(true);

        // The client gets this activity so it can set mNoInternetConnection and tie its progress
        // dialog to it.
        mWebView.setWebViewClient(new CustomWebBrowser(this));

        /* Support for OpenFileChooser on Android */
        mWebView.setWebChromeClient(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new ChromeClient21() : new ChromeClient10());

        // After this, each network change reloads the base URL through onNetworkStateChanged.
        Softphone.setNetworkStateListener(this);

        loadBaseURL();

        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // register a time, when finger is touching web
                    case MotionEvent.ACTION_DOWN: {
                        mTimeTouched = System.currentTimeMillis();
                        break;
                    }
                    // A press held at least the tap timeout counts as deliberate, e.g. with a 100
                    // ms timeout a 150 ms press reloads the base URL while offline, but a 50 ms
                    // tap does not, so a plain click on the error page does not reload it again.
                    case MotionEvent.ACTION_UP: {
                        // time enough to decide that touch was not only a click
                        // if it was just a click and user has no connection, error page will not be loaded again
                        if(System.currentTimeMillis() - mTimeTouched >= ViewConfiguration.getTapTimeout()) {
                            if(mNoInternetConnection) {
                                loadBaseURL();
                            }
                        }
                        break;
                    }
                }
                // Returning false leaves the event to the WebView, so scrolling and link clicks
                // still work.
                return false;
            }
        });

        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // The name comes from the first part starting with filename=, e.g. attachment;
                // filename="report.pdf" gives "report.pdf" after the split on the first '=', and
                // the regex then strips the surrounding quotes to give report.pdf.
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                // try to get filename
                String[] parts = contentDisposition.split(";");
                String filename = "";
                for (String part : parts) {
                    if (part.trim().startsWith("filename=")) {
                        filename = part.trim().split("=", 2)[1].replaceAll("^\"(.*)\"$", "$1");
                        break;
                    }
                }
                // Drops any directory part the server sent, so the file always lands directly in
                // Downloads.
                filename = getFileNameOnly(filename);

                // try another option
                if (TextUtils.isEmpty(filename)) {
                    Uri uri = Uri.parse(url);
                    filename = getFileNameOnly(uri.getLastPathSegment());
                }

                // media scanning and notification - Android 3.0 and newer
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                }
                // set download attributes
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

                // Enqueuing hands the transfer to the system, so it continues after this activity
                // is gone.
                DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                manager.enqueue(request);
                Toast.makeText(getApplicationContext(), getString(R.string.downloading_file, filename), Toast.LENGTH_LONG).show();

            }
        });
    }

    /**
     * Uses the file chooser callback added in Android 5.0, which expects an array of Uris.
     */
    @AndroidUtil.RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class ChromeClient21 extends WebChromeClient {
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // A chooser still pending is answered with null first, so the WebView is not left
            // waiting on it before the new request replaces it.
            if (mFileUriCallback != null) {
                mFileUriCallback.onReceiveValue(null);
                mFileUriCallback = null;
            }
            // Wraps the array callback in a single-Uri one, so onActivityResult handles this
            // client and ChromeClient10 the same way.
            mFileUriCallback = new ValueCallback<Uri>() {
                @Override
                public void onReceiveValue(Uri value) {
                    filePathCallback.onReceiveValue(value == null ? null : new Uri[] { value });
                }
            };
            // create chooser and start intent
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera option is offered only when some app can handle image capture; the
            // chooser with the gallery option is started either way.
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // create file [for image caputring]
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                    takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                } catch (IOException ex) {
                    Toast.makeText(BrowserActivity.this, "Exception creating file", Toast.LENGTH_SHORT).show();
                }
                if (photoFile != null) {
                    // Kept so onActivityResult can use this photo when the camera returns no data.
                    mCameraPhotoPath = Uri.fromFile(photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraPhotoPath);
                } else {
                    // Without a file to write to, the camera option is dropped and only the
                    // gallery is offered.
                    takePictureIntent = null;
                }
            } else {
                takePictureIntent = null;
            }
            // The main chooser target is any app that can open an image.
            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");
            Intent[] intentArray;
            if (takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else {
                intentArray = new Intent[0];
            }
            // The chooser lists the content picker and, through EXTRA_INITIAL_INTENTS, the camera
            // intent when there is one.
            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Browser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
            startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
            return true;
        }

        /**
         * Makes a file named "JPEG_" plus a yyyyMMdd_HHmmss stamp and "_" in public Pictures;
         * createTempFile adds a unique part and ".jpg", so two calls in the same second do not
         * clash.
         */
        private File createImageFile() throws IOException {
            // Locale.US keeps the stamp in ASCII digits whatever the device language.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";
            File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            return File.createTempFile(
                    imageFileName,
                    ".jpg",
                    storageDir
            );
        }
    }
    /**
     * Older WebViews call these openFileChooser overloads; each ends in the two-argument form,
     * which stores the single-Uri callback directly.
     */
    private class ChromeClient10 extends WebChromeClient {
        // OS version < 3.0
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            openFileChooser(uploadMsg, null);
        }

        // 3.0 <= OS version < 4.1
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            mFileUriCallback = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            // With no accept type given, only images are offered.
            i.setType(acceptType == null ? "image/*" : acceptType);
            BrowserActivity.this.startActivityForResult(Intent.createChooser(i, "File Browser"), INPUT_FILE_REQUEST_CODE);
        }

        // 4.1 <= OS version
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            openFileChooser(uploadMsg, acceptType);
        }
    }

    /**
     * One request code serves both chrome clients, so onActivityResult cannot tell them apart and
     * does not need to.
     */
    public final static int INPUT_FILE_REQUEST_CODE = 1;
    public final static int REQUEST_SELECT_FILE = 100;
    private Uri  mCameraPhotoPath;
    /**
     * At most one pending upload callback, shared by both chrome clients and onActivityResult;
     * null when nothing waits.
     */
    public static ValueCallback<Uri> mFileUriCallback;

    // set when file was chosen
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other requests, or with no waiting callback, go to the superclass unchanged.
        if (requestCode == INPUT_FILE_REQUEST_CODE && mFileUriCallback != null) {
            // check whether gallery/camera wasn't canceled
            Uri uri = null;
            // A cancelled or failed pick leaves uri null, and null is still delivered so the
            // page's upload request ends.
            if (resultCode == Activity.RESULT_OK) {
                // A camera given EXTRA_OUTPUT writes to that file and may return no data, so the
                // saved photo path is used then.
                if (data == null) {
                    // If no data was returned, use the photo from the camera
                    if (mCameraPhotoPath != null)
                        uri = mCameraPhotoPath;
                } else {
                    String dataString = data.getDataString();
                    if (dataString != null)
                        uri = Uri.parse(dataString);
                }
            }
            // set result
            mFileUriCallback.onReceiveValue(uri);
            // Cleared so the next chooser starts with no pending callback.
            mFileUriCallback = null;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Keeps the text after the last '/' or '\', e.g. "a/b\c.txt" gives "c.txt"; "." and ".."
     * become "" so the caller falls back to the URL, and null stays null.
     */
    private static String getFileNameOnly(String name) {
        if (name == null) {
            return null;
        }
        String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        if (base.equals(".") || base.equals("..")) {
            return "";
        }
        return base;
    }

    protected static String getLastBaseUrl() {
        // Private preferences file named after this activity, shared by getLastBaseUrl and
        // setLastBaseUrl.
        SharedPreferences prefs = SoftphoneApplication.sInstance.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return prefs.getString(LAST_BASE_URL, null);
    }

    protected static void setLastBaseUrl(String url) {
        SharedPreferences prefs = SoftphoneApplication.sInstance.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(LAST_BASE_URL, url);
        // commit writes before returning, so a following onResume reads the new value.
        editor.commit();
    }

    protected static final String PREFERENCES_NAME = "BrowserActivity";
    protected static final String LAST_BASE_URL = "LAST_BASE_URL";

    /** Returns the base url with the default account's parameters filled in */
    public static String getBaseUrl() {
        // Without a default account the URL is returned with its parameters unfilled.
        String url = SoftphoneApplication.sAppContext.customTabUrl.get();
        if (Instance.Registration.getDefaultAccount() != null) {
            url = AppContext.replaceUrlParameters(url, Instance.Registration.findAccount(Instance.Registration.getDefaultAccount()));
        }
        return url;
    }

    protected void loadBaseURL() {
        String url = getBaseUrl();
        // Saved before the empty check, so onResume compares against the last computed URL even
        // when nothing was loaded.
        setLastBaseUrl(url);
        // A null or empty URL is not loaded, leaving the current page shown.
        if(!TextUtils.isEmpty(url)) {
            mWebView.loadUrl(url);
        }
    }

    @Override
    public String getName() {
        return "Browser - Activity";
    }

    @Override
    public void onSettingsChanged() {
        loadBaseURL();
    }

    //*********** Button actions **********
    @Override
    public void onBackPressed() {
        // Back first walks the WebView's history; only at its start does it go to the home tab.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            /* 
             * Because of activity tab-select behaviour, we have to check where we are 
             * and how "deep in tab we go" before exiting
             * */
            if(getParent().getClass().equals(Settings.getMainTabActivity())){
                ((MainTabActivity) getParent()).setTabHome();
            }
        }
    }

    /** Called, when there is a network state changing.
     * In this case, BrowserActivity tries to load (default) URL.
     */
    @Override
    public void onNetworkStateChanged(Network newNetwork) {
        loadBaseURL();
    }

    /** Invoked, when options menu Home item is clicked.
     * In this case, we try to load base URL again.
     */
    protected void onMenuHome() {
        loadBaseURL();
    }

    // ****************** Menu ***************************/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.browser_menu, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        // Home reloads the base URL; other items go to the superclass.
        if (item.getItemId() == R.id.menu_browser_home) {
            onMenuHome();
            consumed = true;
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    /**
     * when user has already opened the browser activity and during that time changed URL in the settings
     * than a new page has to be loaded
     */
    @Override
    protected void onResume() {
        super.onResume();

        // TextUtils.equals treats two nulls as equal, so a missing URL that is still missing
        // causes no reload.
        if(!TextUtils.equals(getBaseUrl(), getLastBaseUrl())) {
            loadBaseURL();
        }
    }
}
