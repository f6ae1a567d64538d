/*
 * Shows a web page in a full-screen translucent dialog, inside a centered box with a close image
 * at its top right. onCreate builds a spinner, the close image and the web view, then sizes the
 * box from the screen. The box is 70% of the screen width, or 90% on screens up to 854 pixels
 * wide, and 80% of the height. The web client shows the spinner when a page starts and hides it
 * when the page finishes. Any load error dismisses the dialog.
 */
package com.unity3d.Plugin;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elravo.myrailway.ESLog;
import com.elravo.myrailway.R;

public class BlogDialog extends Dialog
{
    static final float[] DIMENSIONS_DIFF_LANDSCAPE = {20, 60};
    static final float[] DIMENSIONS_DIFF_PORTRAIT = {40, 60};
    static final FrameLayout.LayoutParams FILL =
            new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
    static final int MARGIN = 4;
    static final int PADDING = 2;
    static final int TW_BLUE = 0xFF6D84B4;
    static final LinearLayout.LayoutParams MATCH = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
    private FrameLayout mContent;
    private LinearLayout mainContent;
    private ImageView mCrossImage;
    private String mUrl;
    private WebView mWebView;
    private ProgressDialog mSpinner;

    public BlogDialog(Context context, String url) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        mUrl = url;
    }

    private void createCrossImage()
    {
        mCrossImage = new ImageView(getContext());
        mCrossImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                BlogDialog.this.dismiss();
            }
        });
        // The image's intrinsic width drives the paddings in setUpWebView and the image's own
        // offset, so this must run before setUpWebView.
        Drawable crossDrawable = getContext().getResources().getDrawable(R.drawable.close);
        mCrossImage.setImageDrawable(crossDrawable);
    }

    private void setUpTitle() {
        // Window features must be requested before content is added, which happens later in
        // onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    private void setUpWebView() {
        LinearLayout webViewContainer = new LinearLayout(getContext());
        LinearLayout webViewWrapper = new LinearLayout(getContext());
        mWebView = new WebView(getContext());
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new BlogWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Loading begins here, so onPageStarted can fire right away; mSpinner must already exist
        // by this point.
        mWebView.loadUrl(mUrl);
        mWebView.setLayoutParams(MATCH);
        int crossImageWidth = mCrossImage.getDrawable().getIntrinsicWidth();
        // Integer division: for a 64 px image, 64 / 8 * 3 = 24 px of outer padding and 8 px of
        // inner padding; for 60 px it is 21 and 7.
        webViewContainer.setPadding(crossImageWidth / 8 * 3, crossImageWidth / 8 * 3, crossImageWidth / 8 * 3, crossImageWidth / 8 * 3);
        webViewContainer.addView(webViewWrapper);
        webViewWrapper.setPadding(crossImageWidth / 8, crossImageWidth / 8, crossImageWidth / 8, crossImageWidth / 8);
        // The background sits in the inner padding band and frames the web view.
        webViewWrapper.setBackgroundDrawable(getContext().getResources().getDrawable(R.layout.web_view_background));
        webViewWrapper.setLayoutParams(MATCH);
        webViewWrapper.addView(mWebView);
        mContent.addView(webViewContainer);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Created before setUpWebView so that the page callbacks can show and dismiss it.
        mSpinner = new ProgressDialog(getContext());
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage("Loading...");
        mContent = new FrameLayout(getContext());
        mainContent = new LinearLayout(getContext());

        createCrossImage();

        Display display = getWindow().getWindowManager().getDefaultDisplay();
        float dimensionPercent = 0.7f;
        int screenWidth = display.getWidth();
        // Example: 800 px wide gives 0.9, a 720 px box; 1280 px gives 0.7, an 896 px box.
        if (screenWidth <= 854) {
            dimensionPercent = 0.9f;
        }

        setUpTitle();
        setUpWebView();

        // Left padding pushes the image to the box's right edge: a 720 px box with a 64 px image
        // gives 656 px.
        int crossImagePaddingLeft = ((int)(display.getWidth()*dimensionPercent)) - mCrossImage.getDrawable().getIntrinsicWidth();
        mCrossImage.setPadding(crossImagePaddingLeft, 0, 0, 0);

        // Added after the web view container, so the FrameLayout draws the image above it.
        mContent.addView(mCrossImage, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(((int)(display.getWidth()*dimensionPercent)), ((int)(display.getHeight()*0.8f)));
        mainContent.addView(mContent, layoutParams);
        mainContent.setGravity(Gravity.CENTER);
           addContentView(mainContent, FILL);
    }

    private class BlogWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            ESLog.d("RailroadJava", "Redirect URL: " + url);
            // Returning false lets the WebView load the new URL itself instead of passing it to
            // another app.
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            mSpinner.dismiss();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            ESLog.d("RailroadJava", "Webview loading URL: " + url);
            super.onPageStarted(view, url, favicon);
            mSpinner.show();
        }
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            super.onReceivedError(view, errorCode, description, failingUrl);
            ESLog.e("RailroadJava", "Some error occured that wasn't supposed to");
            // Any load error closes the whole dialog, not just the page.
            BlogDialog.this.dismiss();
        }
    }
}
