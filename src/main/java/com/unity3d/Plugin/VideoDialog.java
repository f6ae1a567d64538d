/*
 * Builds its VideoView in onCreate, so nothing plays until the dialog is first shown. The view is
 * the whole content, so its touch listener sees every tap.
 */
package com.unity3d.Plugin;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.VideoView;

import com.elravo.myrailway.R;

/**
 * Full-screen dialog playing the logo clip; it closes when the clip ends, fails or is touched.
 */
public class VideoDialog extends Dialog
{
    private VideoView mVideoView;

    public VideoDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mVideoView = new VideoView(getContext());
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                dismiss();
            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                dismiss();
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener as well.
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                dismiss();
                // Returning true consumes the touch, so the first touch event of any kind, even a
                // down, closes the dialog.
                return true;
            }
        });
        setContentView(mVideoView);
        // The android.resource URI names the clip by its raw resource id within this package.
        mVideoView.setVideoURI(Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.raw.logo_android));
        mVideoView.start();
    }
}
