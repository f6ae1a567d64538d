package com.elravo.fzmobile.fzview;

import android.os.RemoteException;
import android.view.View;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.exceptions.FzNotReadyException;
import com.elravo.fzmobile.exceptions.ServiceStoppedException;
import com.elravo.fzmobile.fzview.observer.BaseObservable;
import com.elravo.fzmobile.fzview.observer.PrivateEventsObserver;
import com.elravo.fzmobile.helpers.IoHelper;
import com.elravo.fzmobile.service.FzServiceInterface;

import java.text.MessageFormat;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FzController {
    // constants

    public static final String SUPPORT_ID_KEY = "inGamePlayerId";


    // fields

    private final Logger logger = Logger.getLogger(getClass().getName());
    private final FzView fzView;

    private volatile boolean pushesAllowed = false;
    private volatile ExecutorService afterLoginExecutor;
    private volatile boolean loggedIn = false;
    private final ConcurrentLinkedQueue<Runnable> tasksForExecutor = new ConcurrentLinkedQueue<Runnable>();
    private final Object tasksExecutorLock = new Object();
    private BaseObservable<PrivateEventsObserver> privateEventsObservable = new BaseObservable<PrivateEventsObserver>();


    // constructor

    public FzController(FzView fzView) {
        if (fzView == null) {
            throw new NullPointerException("fzView must not be null");
        }

        this.fzView = fzView;
        afterLoginExecutor = Executors.newCachedThreadPool();

        new Thread() {
            public void run() {
                try {
                    waitForServiceLogin();

                    loggedIn = true;
                    synchronized (tasksExecutorLock) {
                        for (Runnable runnable : tasksForExecutor) {
                            afterLoginExecutor.submit(runnable);
                        }
                        tasksForExecutor.clear();
                    }

                } catch (InterruptedException e) {
                    afterLoginExecutor.shutdown();
                } catch (ServiceStoppedException e) {
                    afterLoginExecutor.shutdown();
                }
            }
        }.start();
    }


    // methods

    private void waitForServiceLogin() throws InterruptedException, ServiceStoppedException {
        while (fzView.getFzService() == null) {
            Thread.sleep(50);
        }
        FzServiceInterface service = fzView.getFzService();
        try {
            while (service.isAlive() && !service.isLoggedIn()) {
                Thread.sleep(50);
            }
            if (!service.isAlive()) {
                throw new ServiceStoppedException("The service has been stopped before logged in");
            }
        } catch (RemoteException e) {
            logger.log(Level.SEVERE, "Unexpected exception occured at waitForServiceReadiness", e);
            throw new ServiceStoppedException("The service could not be reached before logged in");
        }
    }

    /**
     * Adds observer to get private events (jsMessage)
     */
    void addObserver(PrivateEventsObserver observer) {
        privateEventsObservable.addObserver(observer);
    }

    /**
     * Returns number of events
     * @return number of events
     */
    public int getNumberOfEvents() {
        return Integer.parseInt(IoHelper.getProperty(fzView.getContext(), Constants.EVENTS_NUMBER, "0"));
    }

    /**
     * This method should be called in <b>android.app.Activity.onBackPressed()</b> method. If it's result is <b>true</b> then your activity should skip this event.
     * <pre>
     *  <code>
     *  {@literal @}Override
     *  public void onBackPressed() {
     *      if (!fzController.onBackPressed()) {
     *         super.onBackPressed();
     *      }
     *  }
     * </code>
     * </pre>
     * @return <b>true</b> if back button pushed should be ignored, <b>false</b> otherwise
     */
    public boolean onBackPressed() {
        boolean onBackPressed = true;
        if (fzView.getControllerLoading().getWrapper().getVisibility() == View.VISIBLE) {
            onBackPressed = fzView.getControllerLoading().onBackPressed();
        } else if (fzView.getWebViewEvent().getVisibility() == View.VISIBLE) {
            fzView.getControllerEvent().closeEvent();
        } else if (fzView.getWebViewMain().getVisibility() == View.VISIBLE) {
            fzView.getControllerMain().closeFunzay();
        } else {
            onBackPressed = false;
        }

        return onBackPressed;
    }

    /**
     * Called when jsMessage arises in FzView
     */
    void onJsMessage(String viewClassName, String jsMessage) {
        for (PrivateEventsObserver observer : privateEventsObservable.getObservers()) {
            observer.onJsMessage(viewClassName, jsMessage);
        }
    }

    /**
     * Removes observer to get private events (jsMessage)
     */
    void removeObserver(PrivateEventsObserver observer) {
        privateEventsObservable.removeObserver(observer);
    }

    /**
     * Method for saving information about payments made by user. This method should be called if in-app purchase was performed successfully.
     * @param productId <code>NotNull</code> productId of the item user has bought
     * @param orderId orderId of the purchase
     * @param price price of the in-app purchase
     * @param currency in-app purchase currency
     * @param bonusAmount optional argument, set to <code>null</code> if was not provided.
     */
    public void savePayment(String productId, String orderId, Double price, String currency, Double bonusAmount) {
        if (productId == null) {
            throw new NullPointerException("productId must not be null");
        }

        String orderIdText = (orderId == null ? null : MessageFormat.format("''{0}''", orderId));
        String currencyText = (currency == null ? null : MessageFormat.format("''{0}''", currency));
        String request = MessageFormat.format("jsBridge.savePayment(''{0}'',{1},{2},{3},{4});", productId, orderIdText, String.valueOf(price), currencyText, String.valueOf(bonusAmount));
        fzView.getControllerHidden().executeJsSafely(request);
    }

    /**
     * Sets whether status bar notifications are allowed or not
     * @param allowed <code>true</code> if notifications should be shown, <code>false</code> otherwise
     */
    public void setNotificationsAllowed(boolean allowed) {
        fzView.getControllerNotification().setNotificationsAllowed(allowed);
    }

    /**
     * Method to notify Fz about a player's level changes
     * @param level the level that was reached
     */
    public void setPlayerLevel(int level) {
        String request = MessageFormat.format("jsBridge.setPlayerLevel({0});", String.valueOf(level));
        fzView.getControllerHidden().executeJsSafely(request);
    }

    /**
     * Allows fz to show events
     * @param allow True if fz should be able to show events. If parameter is false fz will not show events
     */
    public void setPushesAllowed(boolean allow) {
        if (allow && !pushesAllowed) {
            fzView.getControllerEvent().unlockPushes();
            pushesAllowed = true;
        } else if ((!allow) && pushesAllowed) {
            fzView.getControllerEvent().lockPushes();
            pushesAllowed = false;
        }
    }

    public void setSupportId(String supportId) {
        IoHelper.setProperty(fzView.getContext(), SUPPORT_ID_KEY, supportId);
    }

    /**
     * Forces Fz lib to open its main view (e.g. Funzay)
     */
    public void showFunzay(final Constants.Location location) throws FzNotReadyException {
        if (fzView.getFzService() != null) {
            fzView.showFunzay(location, null);
        } else {
            submitToAfterLoginExecutor(new Runnable() {
                @Override
                public void run() {
                    try {
                        fzView.showFunzay(location, null);
                    } catch (FzNotReadyException e) {
                        logger.log(Level.SEVERE, "Unexpected exception", e);
                    }
                }
            });
        }
    }

    public void shutdown() {
        afterLoginExecutor.shutdown();
    }

    void submitToAfterLoginExecutor(Runnable runnable) {
        if (runnable == null) {
            throw new NullPointerException("runnable must not be null");
        }

        synchronized (tasksExecutorLock) {
            if (loggedIn) {
                afterLoginExecutor.submit(runnable);
            } else {
                tasksForExecutor.add(runnable);
            }
        }
    }

    /**
     * Sends new GCM(push) token to FZ.
     * @param newToken <code>NotNull</code> new token for GCM(push) notification.
     */
    public void updatePushToken(String newToken) {
        if (newToken == null) {
            throw new NullPointerException("token must not be null");
        }

        final String request = MessageFormat.format("jsBridge.updatePushToken(''{0}'');", newToken);
        fzView.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fzView.getControllerHidden().executeJsSafely(request);
            }
        });
    }
}
