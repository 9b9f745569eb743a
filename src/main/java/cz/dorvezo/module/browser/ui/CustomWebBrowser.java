package cz.dorvezo.module.browser.ui;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Network;

/**
 * this is a custom Web browser which handles load errors
 */

public class CustomWebBrowser extends WebViewClient{
    /** error page provided by SDK */
    public static final String sErrorLocalUrl = "file:///android_asset/defaults/errorPage.html";

    /** SSL error page provided by SDK */
    public static final String sSslErrorLocalUrl = "file:///android_asset/defaults/sslErrorPage.html";
    protected BrowserActivity mActivity;
    protected ProgressDialog mLoading;

    public CustomWebBrowser(BrowserActivity activity) {
        super();
        mActivity = activity;
    }

    /** Loading URL. When there is a network, the URL is loaded.
     * Otherwise, the errorPage.html is displayed.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // With no network, the error page replaces the requested page. The flag lets a long touch
        // reload the base URL later.
        if(Instance.System.getCurrentNetwork() == Network.None){
            view.loadUrl(sErrorLocalUrl);
            mActivity.mNoInternetConnection = true;
            // the case when another application should open mailto: and skype: links
        }else if(!url.startsWith("http") && !url.startsWith("https")){
            // Any URL not starting with http, such as mailto:, is handed to whichever app handles
            // it. A scheme that no app handles is ignored.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                mActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }else{
            view.loadUrl(url);
            mActivity.mNoInternetConnection = false;
        }
        // Always true: every URL is loaded or dispatched here, never by the WebView's default
        // handling.
        return true;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        super.onReceivedSslError(view, handler, error);
        // Shows the local SSL error page in place of the failing page.
        view.loadUrl(sSslErrorLocalUrl);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // One dialog at a time, reused until onPageFinished clears it or the user cancels it. None
        // is shown while the activity is finishing.
        if((mLoading == null || !mLoading.isShowing()) && !mActivity.isFinishing()) {
            mLoading = ProgressDialog.show(mActivity, null, mActivity.getString(R.string.loading), true, true);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Dismissing can throw once the activity's window is gone. The exception is only printed.
        try{
            if(mLoading != null && mLoading.isShowing()) {
                mLoading.dismiss();
                mLoading = null;
            }
        }catch (Exception exc) {
            exc.printStackTrace();
        }
    }
}
