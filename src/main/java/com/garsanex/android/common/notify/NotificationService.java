/*
 * Background service that receives notification requests from bound clients through a Messenger,
 * and either shows them on a timer or keeps them as templates for server-driven alerts.
 * IncomingHandler dispatches each message. addNotification stores entries in mNotifications keyed
 * by the client's notifyId, and for non-local types it records in mPushNotifications which key
 * holds that type's current template. A single-thread executor runs checkNotifications every 5 s
 * to fire, repeat and remove local entries. The checkFor methods take a parsed response map and
 * show the matching template. The last seen event ids and custom notification id are saved to
 * shared preferences in onDestroy and read back in the next onCreate.
 */
package com.garsanex.android.common.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.elravo.myrailway.ESLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NotificationService extends Service {
    public static final String ServicePrefs = "NotifyServicePrefs";
    /**
     * Message codes carried in msg.what; the helper sends these same values.
     */
    public static final int MSG_ADD_NOTIFICATION = 0;
    public static final int MSG_CANCEL_ALL_NOTIFICATIONS = 1;
    public static final int MSG_STOP_SERVICE = 2;
    public static final int MSG_ENABLE_PUSH = 3;

    /**
     * Local entries are fired by the timer. The three push types are templates, at most one per
     * type, shown only by the checkFor methods.
     */
    public static final int NOTIFY_TYPE_LOCAL = 0;
    public static final int NOTIFY_TYPE_PUSH_VERCHECK = 1;
    public static final int NOTIFY_TYPE_PUSH_EVENT = 2;
    public static final int NOTIFY_TYPE_PUSH_CUSTOM = 3;

    private NotificationManager mNotificationManager;
    private static final int NOTIFICATION_CHECK_PERIOD = 5000;
    private static final int PUSH_NOTIFICATION_CHECK_PERIOD = 60 * 60 * 1000;

    private ScheduledThreadPoolExecutor mExecutor;

    /**
     * Written by the main-thread handler and read by the executor thread, hence the concurrent
     * maps.
     */
    private ConcurrentHashMap<Integer, NotificationInfo> mNotifications = new ConcurrentHashMap<Integer, NotificationInfo>();
    /**
     * Maps each push type to the mNotifications key of that type's current template.
     */
    private ConcurrentHashMap<Integer, Integer> mPushNotifications = new ConcurrentHashMap<Integer, Integer>();

    /**
     * Highest build number seen. It starts as the installed versionCode, so only a strictly newer
     * reported build triggers the version notification.
     */
    protected int mLastBuildVer;
    /**
     * Returns -1 when no template of the type has been added.
     */
    protected int infoIdByType(int type){
        Integer infoId = mPushNotifications.get(new Integer(type));
        return infoId != null ? infoId.intValue() : -1;
    }
    /**
     * Colon-joined ids from the last events list. It is null until a list is recorded or restored,
     * and while it is null checkForEvents records ids without showing anything.
     */
    protected String mLastEventString;
    /**
     * -1 means no custom id has been recorded yet; checkForCustomNotify then stores the first id
     * it sees without showing anything.
     */
    protected int mLastCustomNotifyId = -1;
    /**
     * Returns -1 if the package info cannot be read, since every exception is swallowed.
     */
    protected int getCurrentBuild(){
        int version = -1;
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pi.versionCode;
        } catch (Exception e) {
        }
        return version;
    }

    /**
     * Handler of incoming messages from clients.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if(msg != null){
                Bundle data = msg.getData();

                switch (msg.what) {
                    case MSG_ADD_NOTIFICATION:
                        if(data != null){
                            addNotification(data);
                        }
                        break;

                    case MSG_CANCEL_ALL_NOTIFICATIONS:
                        cancelAll();
                        break;

                    case MSG_STOP_SERVICE:
                        // Clearing first removes the shown notifications and stored entries before
                        // the service stops itself.
                        cancelAll();
                        stopSelf();
                        break;

                    case MSG_ENABLE_PUSH:
                        // ignored
                        break;

                    default:
                        super.handleMessage(msg);
                }
            }
        }
    }

    /**
     * Target we publish for clients to send messages to IncomingHandler.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    public NotificationService() {
        super();
        ESLog.i("NotificationService", "ctor");
    }

    @Override
    public void onCreate() {
        ESLog.i("NotificationService", "onCreate()");

        // Values are restored only when present, so on a first run the field defaults of null and
        // -1 stay in place.
        final SharedPreferences settings = getSharedPreferences(ServicePrefs, Context.MODE_PRIVATE);
        if(settings.contains("mLastEventString"))
            mLastEventString = settings.getString("mLastEventString", "");

        if(settings.contains("mLastCustomNotifyId"))
            mLastCustomNotifyId = settings.getInt("mLastCustomNotifyId", -1);

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mLastBuildVer = getCurrentBuild();

        // With a single thread, timer checks never overlap each other. They can still overlap with
        // a check started by addNotification on the handler thread.
        mExecutor = new ScheduledThreadPoolExecutor(1);

        // The first check runs 5 s after creation and then every 5 s. This sets the timing
        // granularity for delays, periods and remove delays.
        mExecutor.scheduleAtFixedRate(new Runnable() {
            public void run() {
                checkNotifications();
            }
        }, NOTIFICATION_CHECK_PERIOD, NOTIFICATION_CHECK_PERIOD, TimeUnit.MILLISECONDS);

        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ESLog.i("NotificationService", "onStartCommand()");

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        ESLog.i("NotificationService", "onDestroy()");
        final SharedPreferences settings = getSharedPreferences(ServicePrefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // A null string is not written, so any previously stored value is kept.
        if(mLastEventString != null)
            editor.putString("mLastEventString", mLastEventString);

        editor.putInt("mLastCustomNotifyId", mLastCustomNotifyId);
        if(!editor.commit()){
            ESLog.e("NotificationService", "failed to save prefs!");
        }

        // Interrupts the polling thread so that no check runs after the service is gone.
        mExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        ESLog.i("NotificationService", "onBind()");
        // Each client binding gets the same Messenger, so all clients share one handler and one
        // set of entries.
        return mMessenger.getBinder();
    }

    /**
     * Cancels all of this app's posted notifications, not only the ones added here, and forgets
     * every local entry and template.
     */
    protected void cancelAll(){
        mNotificationManager.cancelAll();
        mPushNotifications.clear();
        mNotifications.clear();
    }

    /**
     * Joins the String ids of the events with ':' in list order and skips ids of other types; for
     * example, ids a, 7 and b give a:b.
     */
    protected String getEventsString(ArrayList<HashMap<String, Object>> events){
        StringBuffer sb = new StringBuffer();

        // True until the first id is appended, so the separator goes only between ids.
        boolean firstDone = true;
        for(HashMap<String, Object> event : events){
            Object id = event.get("id");
            if(id instanceof String){
                if(firstDone){
                    firstDone = false;
                } else {
                    sb.append(":");
                }
                sb.append(id);
            }
        }

        return sb.toString();
    }

    /**
     * Bundle longs that are missing read as 0. An absent delay therefore means now, and an absent
     * period or removeDelay means none.
     */
    protected void addNotification(Bundle notificationBundle){
        Notification n = (Notification)notificationBundle.get("notification");
        if(n != null){
            long runAfter = notificationBundle.getLong("delay");
            long runDate = System.currentTimeMillis() + runAfter;
            long period = notificationBundle.getLong("period");
            long removeAfter = notificationBundle.getLong("removeDelay");
            // 0 means no remove date. Like runDate, removeDate is measured from receipt, not from
            // the fire time.
            long removeDate = 0;
            if(removeAfter > 0){
                removeDate = System.currentTimeMillis() + removeAfter;
            }
            int id = notificationBundle.getInt("notifyId");
            int type = notificationBundle.getInt("type");

            NotificationInfo info = new NotificationInfo(n, runDate, removeDate, period, id);
            info.setType(type);
            // Rejects negative delays and any remove delay that does not come after the run. For
            // example, delay 10000 with removeDelay 5000 or 10000 is dropped, while removeDelay
            // 15000 keeps the notification up for about 5 s.
            if(runAfter >= 0 && (removeAfter == 0 || removeAfter > runAfter)){
                Integer key = new Integer(id);
                // A new template of a push type replaces the previous one. The old entry is
                // removed, so lookups by type find only the newest.
                if(type != NOTIFY_TYPE_LOCAL){
                    Integer typeKey = new Integer(type);
                    Integer nId = mPushNotifications.get(typeKey);
                    if(nId != null)
                        mNotifications.remove(nId);

                    mPushNotifications.put(typeKey, key);
                }
                // Overwrites any existing entry with the same id.
                mNotifications.put(key, info);
                // Immediate local entries are shown now rather than waiting up to 5 s for the next
                // poll; this check runs on the handler thread.
                if(runAfter == 0 && info.getType() == NOTIFY_TYPE_LOCAL){
                    checkNotifications();
                }
            }
        }
    }
    
    /**
     * Scans the local entries, showing those that are due and collecting those to drop, then
     * removes the collected ids after the scan.
     */
    protected void checkNotifications() {
        long curDate = System.currentTimeMillis();
        ArrayList<Integer> removeList = new ArrayList<Integer>();
        for(Integer id: mNotifications.keySet()){
            NotificationInfo info = mNotifications.get(id);
            // Push templates are never fired by the timer; only the check* methods show them. An
            // entry removed by the handler since keySet() listed it is skipped.
            if(info == null || info.getType() != NOTIFY_TYPE_LOCAL){
                continue;
            }
            
            // A fired one-shot entry with no remove date is dropped on the next pass, and its
            // notification stays up. One with a remove date waits and is cancelled when that date
            // arrives.
            if(info.isFired()){
                if(info.getRemoveDate() > 0){
                    if(info.getRemoveDate() <= curDate)
                    {
                        // Cancelling by map key works because addNotification keys each entry by
                        // its notifyId, the same id used when it was shown.
                        mNotificationManager.cancel(id);
                        removeList.add(id);
                    }
                } else {
                    removeList.add(id);
                }
                continue;
            }
            if(info.getRunDate() <= curDate){

                // If the run date was reached only after the remove date had passed, the entry is
                // dropped without being shown, and what a periodic entry showed before is cancelled.
                if(info.getRemoveDate() > 0 && info.getRemoveDate() <= curDate){
                    mNotificationManager.cancel(id);
                    removeList.add(id);
                    continue;
                }
                                     
                Notification n = info.getNotification();
                // The same Notification object is reused for every repeat; only its timestamp
                // changes.
                n.when = curDate;
				mNotificationManager.notify(info.getNotifyId(), n);

                long period = info.getPeriod();
                // The next run is measured from the actual fire time, so the 5 s polling lag
                // accumulates. A periodic entry is never marked fired; it ends, and is cancelled,
                // only when a run finds its remove date reached.
                if(period > 0){
                    info.setRunDate(curDate + period);
                } else {
                    info.setFired(true);
                }
            }
        }
        
        for(Integer id: removeList)
        {
            mNotifications.remove(id);
        }
    }

    /**
     * Returns false after cancelling everything and stopping the service when the actions list
     * contains stop. Returns true otherwise, including when actions is missing, null or not a
     * list.
     */
    protected boolean checkForActions(HashMap<String, Object> responseCheck){
        if(responseCheck.containsKey("actions")){
            ArrayList<String> actions = null;
            try {
                if(responseCheck.get("actions") != null){
                    actions = (ArrayList<String>)responseCheck.get("actions");
                }
            }catch (ClassCastException e){}

            if(actions != null && actions.contains("stop")){
                cancelAll();
                stopSelf();
                return false;
            }
        }

        return true;
    }

    /**
     * Shows the version template only when the reported build is an Integer greater than
     * mLastBuildVer. Updating mLastBuildVer means each build is announced once per service
     * instance. For example, installed 40 and reported 41 shows it and stores 41; a second report
     * of 41 shows nothing.
     */
    protected void checkForNewVersion(HashMap<String, Object> responseCheck){
        int type = NOTIFY_TYPE_PUSH_VERCHECK;
        int infoId = infoIdByType(type);
        Integer id = new Integer(infoId);
        NotificationInfo info = mNotifications.get(id);
        if(info != null){
            Object build = responseCheck.get("build");
            if(build != null && (build instanceof Integer) && ((Integer)build).intValue() > mLastBuildVer){
                mLastBuildVer = ((Integer)build).intValue();
                Notification n = info.getNotification();
                n.when = System.currentTimeMillis();
                mNotificationManager.notify(id, n);
            }
        }
    }

    /**
     * Reads a notify map with String title, text and id. It shows the custom template with that
     * title and text only when a previous id is known and the new id is greater. For example,
     * stored 4 and id 5 shows it and stores 5, while stored -1 and id 7 only stores 7.
     */
    protected void checkForCustomNotify(HashMap<String, Object> responseCheck){
        int type = NOTIFY_TYPE_PUSH_CUSTOM;
        int infoId = infoIdByType(type);
        Integer id = new Integer(infoId);
        NotificationInfo info = mNotifications.get(id);
        if(info != null){
        if(responseCheck.containsKey("notify")){
            HashMap<String, String> notifyData;
            String nTitle = null;
            String nText = null;
            String nId = null;
            try{
                notifyData = (HashMap<String, String>)responseCheck.get("notify");
                try{
                    nTitle = notifyData.get("title");
                    nText = notifyData.get("text");
                    nId = notifyData.get("id");
                } catch(ClassCastException e){}

                if(nId != null && nTitle != null && nText != null){
                    int newNotifyId = -1;
                    try {
                        newNotifyId = Integer.parseInt(nId);
                    }catch (NumberFormatException nfe) {}
                    if(mLastCustomNotifyId != -1 && newNotifyId > mLastCustomNotifyId){
                        Notification n = info.getNotification();
                        // Rewrites the template itself, so the new content also appears in any
                        // later display of it.
                        n.setLatestEventInfo(this, nTitle, nText, n.contentIntent);
                        n.when = System.currentTimeMillis();
                        mNotificationManager.notify(id, n);
                    }
                    // Stored even when lower than before, so each comparison is against the most
                    // recent id.
                    mLastCustomNotifyId = newNotifyId;
                }

            }catch (ClassCastException e) {}
            }
        }
    }

    /**
     * Shows at most one notification per call: the last event in list order whose String id was
     * not in the saved string. It then saves the current ids. For example, saved a:b with events
     * a, b, c shows c and saves a:b:c.
     */
    protected void checkForEvents(HashMap<String, Object> responseCheck){
        if(responseCheck.containsKey("events")){
            ArrayList<HashMap<String, Object>> events = null;
            try{
                if(responseCheck.get("events") != null){
                    events = (ArrayList<HashMap<String, Object>>)responseCheck.get("events");
                }
            }catch (ClassCastException e){return;}

            if(events == null) return;

            // An empty list resets the saved string to empty rather than null. On the next
            // non-empty list, the last event with a String id is then treated as new.
            if(events.size() == 0){
                mLastEventString = "";
                return;
            }

            // With no saved string nothing is shown; the ids are only recorded.
            if(mLastEventString != null){
                StringTokenizer stk = new StringTokenizer(mLastEventString, ":");
                ArrayList<String> savedIds = new ArrayList<String>();

                while (stk.hasMoreElements())
                {
                    savedIds.add((String)stk.nextElement());
                }

                // Scanning from the end picks the latest new event. The break stops at the first
                // new one even when no template is registered.
                for(int i = events.size()-1; i >= 0; --i){
                    HashMap<String, Object> event = events.get(i);
                    Object eventId = event.get("id");
                    if(eventId instanceof String){
                        if(!savedIds.contains(eventId))
                        {
                            int type = NOTIFY_TYPE_PUSH_EVENT;
                            int infoId = infoIdByType(type);
                            Integer id = new Integer(infoId);
                            NotificationInfo info = mNotifications.get(id);
                            if(info != null){
                                Notification n = info.getNotification();
                                try{
                                    String text = (String)event.get("text");
                                    String title = (String)event.get("title");
                                    // The event's text replaces the template's only when both
                                    // title and text are non-empty Strings; otherwise the template
                                    // shows with its current content.
                                    if(text != null && title != null && title.length() > 0 && text.length() > 0)
                                        n.setLatestEventInfo(this, title, text, n.contentIntent);
                                }catch(ClassCastException e){}

                                n.when = System.currentTimeMillis();
                                mNotificationManager.notify(id, n);
                            }

                            break;
                        }
                    }
                }
            }

            mLastEventString = getEventsString(events);
        }
    }

    /**
     * Schedule state for one added notification. mRemoveDate of 0 means no removal, mPeriod of 0
     * means a one-shot, and mIsFired is set only for one-shot entries once they are shown. No
     * constructor sets mType; it must be set with setType, as addNotification does.
     */
    private class NotificationInfo{
        private Notification mNotification;
        private long mRunDate;//64 bit
        private long mRemoveDate;
        private long mPeriod;
        private int mNotifyId;
        private boolean mIsFired = false;
        private int mType;

        public NotificationInfo(Notification notification, long runDate, int notifyId){
            mNotification = notification;
            mRunDate = runDate;
            mNotifyId = notifyId;
        }

        public NotificationInfo(Notification notification, long runDate, long period, int notifyId){
            mNotification = notification;
            mRunDate = runDate;
            mNotifyId = notifyId;
            mPeriod = period;
        }
        public NotificationInfo(Notification notification, long runDate, long removeDate, long period, int notifyId){
            mNotification = notification;
            mRunDate = runDate;
            mNotifyId = notifyId;
            mPeriod = period;
            mRemoveDate = removeDate;
        }

        public Notification getNotification() {
            return mNotification;
        }

        public int getNotifyId() {
            return mNotifyId;
        }

        public long getPeriod() {
            return mPeriod;
        }

        public long getRemoveDate() {
            return mRemoveDate;
        }

        public long getRunDate() {
            return mRunDate;
        }

        public int getType() {
            return mType;
        }

        public boolean isFired() {
            return mIsFired;
        }

        public void setFired(boolean mIsFired) {
            this.mIsFired = mIsFired;
        }

        public void setRemoveDate(long removeDate) {
            mRemoveDate = removeDate;
        }

        public void setRunDate(long runDate) {
            mRunDate = runDate;
        }

        public void setType(int type) {
            this.mType = type;
        }
    }
}
