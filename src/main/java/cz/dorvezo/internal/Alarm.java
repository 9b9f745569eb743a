/*
 * Schedules two independent wake-up alarms, KeepAlive and Reregistration, through AlarmManager and
 * routes their broadcasts back to native handlers. The first schedule call creates the
 * AlarmManager and both PendingIntents; each alarm is then set once from a native delay in
 * seconds, and a delay of zero leaves it unset. Each inner class keeps an sScheduled flag that
 * blocks double scheduling and lets onAlarm ignore broadcasts that arrive while nothing is
 * pending. KeepAlive re-arms itself after each handled alarm, while Reregistration fires once per
 * schedule call.
 */
package cz.dorvezo.internal;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.text.format.DateUtils;

import cz.dorvezo.ali.AndroidUtil;

public final class Alarm extends BroadcastReceiver
{
    /**
     * Shared by both inner classes; it stays null until create runs.
     */
    private static AlarmManager sAlarmManager;

    private static final class KeepAlive
    {
        private static final String ACTION = "KeepAlive";
        private static final int REQUEST_ID = 1097623926;

        public static PendingIntent sIntent;

        public static boolean sScheduled = false;

        /**
         * Picked when the class loads; from KitKat on, set() may be delivered inexactly, so
         * setExact is used there.
         */
        public static API18 sAPI = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? new API19() : new API18();

        private static class API18
        {
            public void scheduleAPI(long delay)
            {
                sAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, sIntent);
            }
        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        private static class API19 extends API18
        {
            @Override
            public void scheduleAPI(long delay)
            {
                sAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, sIntent);
            }
        }

        public static void schedule()
        {
            if(! sScheduled)
            {
                // getPeriod is in seconds; for example, 30 gives 30000 ms. A zero period disables
                // the alarm and leaves sScheduled false.
                long delay = getPeriod() * DateUtils.SECOND_IN_MILLIS;
                if(delay != 0)
                {
                    sAPI.scheduleAPI(delay);
                    sScheduled = true;
                }
            }
        }

        public static void cancel()
        {
            if(sScheduled)
            {
                sAlarmManager.cancel(sIntent);
                sScheduled = false;
            }
        }

        public static void onAlarm()
        {
            // A broadcast while the flag is false means this process expects no alarm, for example
            // because static state was reset; the pending intent is recreated if needed and the
            // system alarm is cancelled.
            if(! sScheduled)
            {
                if(sIntent == null)
                {
                    create();
                }
                sAlarmManager.cancel(sIntent);
            }
            else
            {
                handleAlarm();
                // The flag is cleared before schedule, because schedule does nothing while
                // sScheduled is still true.
                sScheduled = false;
                schedule();
            }
        }

        private static native void handleAlarm();
        private static native int getPeriod();

    }

    private static final class Reregistration
    {
        private static final String ACTION = "Reregistration";
        private static final int REQUEST_ID = 1383228775;

        public static PendingIntent sIntent;
        public static boolean sScheduled = false;

        public static API18 sAPI = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? new API19() : new API18();

        private static class API18
        {
            public void scheduleAPI(long delay)
            {
                sAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, sIntent);
            }
        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        private static class API19 extends API18
        {
            @Override
            public void scheduleAPI(long delay)
            {
                final long WINDOW_AFTER = 15 * DateUtils.SECOND_IN_MILLIS;

                // the window opens earlier before the due time for short delays
                long interval = 45 * DateUtils.SECOND_IN_MILLIS;
                if(delay > 300 * DateUtils.SECOND_IN_MILLIS)
                {
                    interval = 15 * DateUtils.SECOND_IN_MILLIS;
                }

                // With a 600 s delay the interval is 15 s, so the window opens at now+585 s and
                // lasts 30 s, closing at now+615 s. With a 60 s delay it opens at now+15 s and
                // lasts 60 s. Delays shorter than 45 s put the window start before now.
                sAlarmManager.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay - interval, interval + WINDOW_AFTER, sIntent);
            }
        }

        public static void schedule()
        {
            if(! sScheduled)
            {
                long delay = getDelay() * DateUtils.SECOND_IN_MILLIS;
                if(delay != 0)
                {
                    sAPI.scheduleAPI(delay);
                    sScheduled = true;
                }
            }
        }

        public static void cancel()
        {
            if(sScheduled)
            {
                sAlarmManager.cancel(sIntent);
                sScheduled = false;
            }
        }

        public static void onAlarm()
        {
            // Stale broadcasts are ignored; the flag is cleared before the handler runs and
            // nothing is re-armed here, so the next reregistration requires another schedule call.
            if(sScheduled)
            {
                sScheduled = false;
                handleAlarm();
            }
        }

        private static native void handleAlarm();
        private static native int getDelay();
    }

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        final String action = intent.getAction();
        // The intent action picks which inner class handles the broadcast; other actions are
        // ignored.
        if(KeepAlive.ACTION.equals(action))
        {
            KeepAlive.onAlarm();
        }
        else if(Reregistration.ACTION.equals(action))
        {
            Reregistration.onAlarm();
        }
    }

    public static void schedule()
    {
        // Lazily creates the manager and both intents, so the first schedule call must happen
        // before any alarm can fire with a valid intent.
        if(sAlarmManager == null)
        {
            create();
        }

        KeepAlive.schedule();
        Reregistration.schedule();
    }

    public static void cancel()
    {
        // Does nothing before the first schedule, since no intents exist yet to cancel.
        if(sAlarmManager != null)
        {
            KeepAlive.cancel();
            Reregistration.cancel();
        }
    }

    private static void create()
    {
        Context context = AndroidUtil.getApplicationContext();
        sAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Distinct request codes and actions keep the two PendingIntents apart; each intent names
        // Alarm.class explicitly, so its broadcast reaches this receiver.
        KeepAlive.sIntent = PendingIntent.getBroadcast(context, KeepAlive.REQUEST_ID, new Intent(KeepAlive.ACTION, null, context, Alarm.class), 0);
        Reregistration.sIntent = PendingIntent.getBroadcast(context, Reregistration.REQUEST_ID, new Intent(Reregistration.ACTION, null, context, Alarm.class), 0);
    }
}
