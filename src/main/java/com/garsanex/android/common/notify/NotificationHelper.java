/*
 * Client side of a bound notification service. An activity binds through a Messenger, builds
 * Notification objects and sends them, with their scheduling values, as messages for the service
 * to show or store. bind() starts and binds the service. The connection callback stores the
 * service Messenger in mService and at once asks the service to cancel everything it holds. Each
 * public scheduling method does nothing while mService is null, so calls made before the
 * connection arrives are dropped rather than queued. Each sent notification takes the current
 * value of mNotifyId as its key on the service side.
 */
package com.garsanex.android.common.notify;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.RemoteViews;

import com.elravo.myrailway.ESLog;

public class NotificationHelper implements Handler.Callback {

    private Activity mActivity;
    /**
     * Counter that tags each notification sent. It starts at 0 for each helper instance and
     * increments after each send, so the first notification gets 0, the next 1, and so on. The
     * service uses this value both as its map key and as the system notification id.
     */
    private int mNotifyId = 0;
    /**
     * Service-side Messenger. It is null until the service connects, and null again after a
     * disconnect or unbind; each send path checks it.
     */
    Messenger mService;

    /**
     * Receives any replies on the reply Messenger set in sendNotification; returning false leaves
     * each message unhandled by this callback.
     */
    public boolean handleMessage(Message msg){
        return false;
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = new Messenger(service);

            // Clearing here drops any notifications and scheduled entries the service already held
            // whenever this helper connects, so each binding starts from an empty service.
            cancelAll();
        }

        public void onServiceDisconnected(ComponentName className) {
            // From here on, scheduling calls are ignored and unbind() skips unbindService until
            // the connection is made again.
            mService = null;
            ESLog.v("NotificationHelper", "Service disconnected!");
        }
    };

    /**
     * Packs the notification and its timing into a Bundle under the keys the service's
     * addNotification reads: delay and removeDelay in milliseconds from receipt, period in
     * milliseconds between repeats (0 for a one-shot), notifyId and type.
     */
    private void sendNotification(Notification notification, int type, long delay, long period, long removeDelay){
        Message msg = Message.obtain(null, NotificationService.MSG_ADD_NOTIFICATION, 0, 0);

        Bundle data = new Bundle();
        data.putParcelable("notification", notification);
        data.putLong("delay", delay);
        data.putLong("removeDelay", removeDelay);
        data.putLong("period", period);
        data.putInt("notifyId", mNotifyId);
        data.putInt("type", type);
        msg.setData(data);
        // Incremented whether or not the send succeeds, so each send gets a new id.
        mNotifyId++;

        // The Handler is created on the calling thread, which must have a Looper.
        Handler handler = new Handler(this);
        msg.replyTo = new Messenger(handler);

        sendServiceMessage(msg);
    }

    /**
     * Drops the message silently when not connected. A RemoteException is logged and swallowed, so
     * callers never learn that the send failed.
     */
    private void sendServiceMessage(Message msg){
        if(mService != null){
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                ESLog.e("NotificationHelper", "Failed to send message to the service!");
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when there is no custom view and either text is null. Otherwise the
     * notification auto-cancels on tap, and its content intent relaunches the host activity's own
     * class.
     */
    private Notification makeNotification(String title, int iconId, RemoteViews contentView, String contentTitle, String contentText){

        Notification notification = new Notification(iconId, title, System.currentTimeMillis());
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // The PendingIntent to launch our activity if the user selects this notification
        Intent intent = new Intent(mActivity, mActivity.getClass());
        PendingIntent contentIntent = PendingIntent.getActivity(mActivity, 0, intent, 0);


        // A custom RemoteViews takes precedence; contentTitle and contentText are then ignored.
        if(contentView == null){
            if(contentTitle == null || contentText == null){
                // Error content is empty or bad
                notification = null;
            } else {
                notification.setLatestEventInfo(mActivity.getApplicationContext(), contentTitle, contentText, contentIntent);
            }
        } else {
            notification.contentView = contentView;
            notification.contentIntent = contentIntent;
        }

        return notification;
    }

    public NotificationHelper(Activity activity) {
        mActivity = activity;
    }

    /**
     * Unlike the scheduling methods, this does not check mService first, though sendServiceMessage
     * still drops the message when disconnected.
     */
    public void enablePush(boolean enable){
        Message msg = Message.obtain(null, NotificationService.MSG_ENABLE_PUSH, 0, 0);

        Bundle data = new Bundle();
        data.putBoolean("enable", enable);

        msg.setData(data);

        sendServiceMessage(msg);
    }

    public void cancelAll(){
        ESLog.e("NotificationHelper", "cancelAll");
        if(mService != null){
            Message msg = Message.obtain(null, NotificationService.MSG_CANCEL_ALL_NOTIFICATIONS, 0, 0);
            sendServiceMessage(msg);
        }
    }

    /**
     * Only unbinds while connected. After an onServiceDisconnected callback mService is already
     * null, so this call does nothing.
     */
    public void unbind(){
        if(mService != null){
            mActivity.unbindService(mConnection);
            mService = null;
        }
    }

    /**
     * The startService call keeps the service running after unbind. With bind flags of 0,
     * bindService does not create the service itself, so the start call is what brings it up.
     */
    public void bind(){
        Intent intent = new Intent(mActivity, NotificationService.class);
        mActivity.startService(intent);
        mActivity.bindService(intent, mConnection, 0);
    }

    /**
     * Needs a non-null contentView. Because null titles are passed, a null view makes
     * makeNotification return null and nothing is sent.
     */
    public void scheduleCustomLocalNotification(String title, int iconId, RemoteViews contentView, long delay){
        if(mService != null){
            Notification n = makeNotification(title, iconId, contentView, null, null);
            if(n != null){
                sendNotification(n, NotificationService.NOTIFY_TYPE_LOCAL, delay, 0, 0);
            }
        }
	}

    public void scheduleLocalNotification(String title, int iconId, String contentTitle, String contentText, long delay){
        if(mService != null){
            Notification n = makeNotification(title, iconId, null, contentTitle, contentText);
            if(n != null){
                sendNotification(n, NotificationService.NOTIFY_TYPE_LOCAL, delay, 0, 0);
            }
        }
    }
	
	/**
	 * Same as the five-argument overload, but the service cancels the shown notification
	 * removeDelay ms after receipt. The service rejects the request unless removeDelay is greater
	 * than delay.
	 */
	public void scheduleLocalNotification(String title, int iconId, String contentTitle, String contentText, long delay, long removeDelay) {
	    if (mService != null){
	        Notification n = makeNotification(title, iconId, null, contentTitle, contentText);
            if(n != null){
                sendNotification(n, NotificationService.NOTIFY_TYPE_LOCAL, delay, 0, removeDelay);
            }
	    }
	}
	
	/**
	 * Repeats every period ms after delay until removeDelay from receipt. For example, delay 0,
	 * period 60000 and removeDelay 180000 show it at about 0, 60 and 120 s; the run due at about
	 * 180 s finds the remove date reached and cancels it instead.
	 */
	public void scheduleLocalNotification(String title, int iconId, String contentTitle, String contentText, long delay, long period, long removeDelay){
	    if(mService != null){
            Notification n = makeNotification(title, iconId, null, contentTitle, contentText);
            if(n != null){
                sendNotification(n, NotificationService.NOTIFY_TYPE_LOCAL, delay, period, removeDelay);
            }
        }
	}
	
	/**
	 * Repeats with no remove date, so the service keeps reshowing it until cancelAll or a service
	 * stop.
	 */
	public void scheduleLocalNotificationPeriod(String title, int iconId, String contentTitle, String contentText, long delay, long period){
        if(mService != null){
            Notification n = makeNotification(title, iconId, null, contentTitle, contentText);
            if(n != null){
                sendNotification(n, NotificationService.NOTIFY_TYPE_LOCAL, delay, period, 0);
            }
        }
    }

    /**
     * Registered as the event template: the service never shows it on its own timer, only when
     * checkForEvents finds a new event. A later call replaces the earlier template.
     */
    public void setEventNotification(String title, int iconId, String contentTitle, String contentText){
        if(mService != null){
            Notification n = makeNotification(title, iconId, null, contentTitle, contentText);
            if(n != null){
                sendNotification(n, NotificationService.NOTIFY_TYPE_PUSH_EVENT, 0, 0, 0);
            }
        }
    }
	
	/**
	 * Builds its own notification instead of calling makeNotification, so that a tap opens a
	 * market details URI for this app's package. The service shows it only from its version check,
	 * when a newer build is reported.
	 */
	public void setNewVerNotification(String title, int iconId, String contentTitle, String contentText){
        if(mService != null && contentTitle != null && contentText != null){

            Notification notification = new Notification(iconId, title, System.currentTimeMillis());
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mActivity.getPackageName()));
            PendingIntent contentIntent = PendingIntent.getActivity(mActivity, 0, intent, 0);
            notification.setLatestEventInfo(mActivity.getApplicationContext(), contentTitle, contentText, contentIntent);
            sendNotification(notification, NotificationService.NOTIFY_TYPE_PUSH_VERCHECK, 0, 0, 0);

        }
	}
	
	/**
	 * Template for server-driven custom messages; checkForCustomNotify overwrites its title and
	 * text before showing it.
	 */
	public void setCustomNotification(String title, int iconId, String contentTitle, String contentText){
	    if(mService != null){
	        Notification n = makeNotification(title, iconId, null, contentTitle, contentText);
            if(n != null){
                sendNotification(n, NotificationService.NOTIFY_TYPE_PUSH_CUSTOM, 0, 0, 0);
            }
	    }
	}
	
	public void stopService(){
	    // Sent before unbind, because unbind clears mService and sendServiceMessage would then
	    // drop the stop message.
	    sendServiceMessage(Message.obtain(null, NotificationService.MSG_STOP_SERVICE, 0, 0));
	    unbind();
	}
	
	public boolean serviceConnected(){
		return mService != null;
	}
}
