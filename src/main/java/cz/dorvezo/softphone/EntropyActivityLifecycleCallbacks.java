/*
 * Feeds a short string for each activity lifecycle event to EntropyLogger, all under one type tag.
 * Each callback tags its event with one letter (C, S, R, P, T, A, D) and builds the string the
 * same way through getEntropyString.
 */
package cz.dorvezo.softphone;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import cz.dorvezo.ali.internal.EntropyLogger;

import java.util.Calendar;

/**
 * ActivityLifecycleCallbacks that provides entropy based on events related to Activity life cycle: create, resume, pause, ...
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class EntropyActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks
{
    /**
     * Sent as the type with every entry logged by this class.
     */
    protected static final int sType = 4;
    protected EntropyLogger mEntropyLogger = new EntropyLogger();

    /**
     * Joins the low 16 bits of the current time in ms (0 to 65535, written in decimal), the last
     * 16 characters of the class name, and the event letter. For example, time bits 1234 with
     * com.example.app.MainActivity and 'C' give "1234app.MainActivityC"; names of 16 characters or
     * fewer are kept whole.
     */
    protected String getEntropyString(char chWhat, Activity activity)
    {
        String className = activity.getClass().getName();
        if(className.length() > 16) // just the last 16 chars
            className = className.substring(className.length() - 16);
        Calendar cal = Calendar.getInstance();
        return (cal.getTimeInMillis() & 0xFFFF) + className + chWhat;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
        mEntropyLogger.log(sType, getEntropyString('C', activity));
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        mEntropyLogger.log(sType, getEntropyString('S', activity));
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        mEntropyLogger.log(sType, getEntropyString('R', activity));
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        mEntropyLogger.log(sType, getEntropyString('P', activity));
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        // 'T' marks stop because 'S' is already taken by start.
        mEntropyLogger.log(sType, getEntropyString('T', activity));
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
        // 'A' marks saving instance state.
        mEntropyLogger.log(sType, getEntropyString('A', activity));
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
        mEntropyLogger.log(sType, getEntropyString('D', activity));
    }
}
