/*
 * Lays the Fz layer over the game and owns everything it needs. The constructor inflates the
 * layout, creates the FzController, then one controller per web view, each wired to its page by
 * join. It then starts and binds FzService through the application context. The service arrives
 * asynchronously in fzService and is read by showFunzay and by the controllers through
 * getFzService. The controllers reach one another only through this view's getters, and
 * runOnUiThread is the path by which work from any thread reaches the web views.
 */
package com.elravo.fzmobile.fzview;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.exceptions.FzNotReadyException;
import com.elravo.fzmobile.fzview.observer.FzObservableImpl;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.service.FzServiceInterface;
import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.webview.JSWebViewListener;
import com.elravo.myrailway.R;

/**
 * The Fz layer's view, laid over the game: the web views of res/layout/fzview.xml, each driven by
 * its controller, and the FzService they need, started and bound here.
 */
public class FzView extends FrameLayout {
    /** The name under which each page reaches its controller's JavaScript interface. */
    private static final String JS_INTERFACE_NAME = "fz";

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final FzController controller;
    private final FzObservableImpl observable;
    private final HiddenFzViewController controllerHidden;
    private final MainFzViewController controllerMain;
    private final EventViewController controllerEvent;
    private final LoadingFzViewController controllerLoading;
    private final NotificationFzViewController controllerNotification;
    /**
     * Written by the connection callbacks on the main thread and read from any thread, hence
     * volatile; null before connection and after disconnection.
     */
    private volatile FzServiceInterface fzService;
    /**
     * Holds what bindService returned, so that onDetachedFromWindow unbinds only a connection that
     * was actually made, and does so at most once.
     */
    private boolean serviceBound;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            fzService = (FzServiceInterface) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            fzService = null;
        }
    };

    public FzView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.fzview, this, true);

        // Must be created before the view controllers: HiddenFzViewController's constructor calls
        // getController() to queue its page load for after login.
        controller = new FzController(this);
        observable = new FzObservableImpl();
        controllerHidden = join(new HiddenFzViewController(this));
        controllerMain = join(new MainFzViewController(this));
        controllerEvent = join(new EventViewController(this));
        controllerLoading = join(new LoadingFzViewController(this));
        controllerNotification = join(new NotificationFzViewController(this));
        // Queued on the controller's after-login executor, so the welcome notification waits for
        // the service's login.
        controller.submitToAfterLoginExecutor(controllerNotification::showWelcome);

        Context app = context.getApplicationContext();
        Intent serviceIntent = new Intent(app, FzService.class);
        // The service is started as well as bound, so it keeps running after the unbind in
        // onDetachedFromWindow and logs in on each start.
        app.startService(serviceIntent);
        serviceBound = app.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Makes the controller both the listener of its own web view and the object the page's
     * JavaScript reaches under JS_INTERFACE_NAME; it returns the controller so the constructor can
     * assign and wire it in one step.
     */
    private <T extends BaseFzViewController & JSWebViewListener> T join(T viewController) {
        JSWebView webView = viewController.getWebView();
        webView.setJSWebViewListener(viewController);
        webView.addJavascriptInterface(viewController, JS_INTERFACE_NAME);
        return viewController;
    }

    public FzController getController() {
        return controller;
    }

    MainFzViewController getControllerMain() {
        return controllerMain;
    }

    HiddenFzViewController getControllerHidden() {
        return controllerHidden;
    }

    EventViewController getControllerEvent() {
        return controllerEvent;
    }

    LoadingFzViewController getControllerLoading() {
        return controllerLoading;
    }

    NotificationFzViewController getControllerNotification() {
        return controllerNotification;
    }

    /** Where the game adds its FzObservers. */
    public FzObservableImpl getObservable() {
        return observable;
    }

    /** The bound service, or null until it is connected. */
    FzServiceInterface getFzService() {
        return fzService;
    }

    JSWebView getWebViewMain() {
        return findViewById(R.id.jSWebViewMain);
    }

    JSWebView getWebViewEvent() {
        return findViewById(R.id.jSWebViewEvent);
    }

    int getWidthMeasured() {
        return getMeasuredWidth();
    }

    int getHeightMeasured() {
        return getMeasuredHeight();
    }

    /** Runs now on the UI thread, or posts to it from another. */
    void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            uiHandler.post(runnable);
        }
    }

    void showMessage(final String message) {
        runOnUiThread(() -> Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show());
    }

    void showFunzay(Constants.Location location) throws FzNotReadyException {
        showFunzay(location, null);
    }

    /**
     * Shows the loading view (with htmlLoading when given) and opens the main view at location.
     */
    void showFunzay(final Constants.Location location, final String htmlLoading) throws FzNotReadyException {
        // The volatile field is copied to a local once, because it can turn null between the check
        // and the call if the service disconnects.
        FzServiceInterface service = fzService;
        boolean alive = false;
        try {
            alive = service != null && service.isAlive();
        } catch (RemoteException e) {
            // not alive
        }
        // Throws before any view changes, so a caller that catches FzNotReadyException finds the
        // layer exactly as it was.
        if (!alive) {
            throw new FzNotReadyException("The Fz service is not connected");
        }
        // The check runs on the caller's thread, but the views are only touched on the UI thread:
        // the loading view comes first, then the main page, then observers hear onShow.
        runOnUiThread(() -> {
            controllerLoading.show(htmlLoading);
            controllerMain.showFunzai(location, null);
            observable.onShow();
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        controllerMain.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // the notification slides in and out by its top margin, which layout() sets
        if (changed || findViewById(R.id.jSWebViewNotification).getVisibility() == View.VISIBLE) {
            // Runs on every size change, and on any layout pass while the notification is visible,
            // before super positions the children.
            controllerNotification.layout();
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        controllerNotification.onDetachedFromWindow();
        // Clearing the flag first makes a second detach skip unbindService, which throws for a
        // connection that is no longer bound.
        if (serviceBound) {
            serviceBound = false;
            getContext().getApplicationContext().unbindService(serviceConnection);
        }
    }
}
