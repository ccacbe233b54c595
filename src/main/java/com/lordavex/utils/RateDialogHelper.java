/*
 * Decides when to ask the user to rate the app, using counters and flags kept in a private
 * SharedPreferences file. recordEvent counts likes, follows and created posts.
 * shouldShowRateDialog shows the dialog fragment once a counter reaches its threshold or a
 * scheduled reminder falls due. scheduleRateReminder pushes that reminder further out, and
 * markDialogShown stops all later prompts. The single instance keeps the preferences from the
 * first context, but only a weak reference to the latest context, which showRateDialog uses.
 */
package com.lordavex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.lordavex.fragments.RateDialogFragment;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.GregorianCalendar;

//normal=== 1 day 3 day and 5 day
public class RateDialogHelper {
    private static RateDialogHelper instance;
    private SharedPreferences sharedPreferences;
    private WeakReference<Context> context;


    private RateDialogHelper(){}

    /**
     * The preferences are bound once, from the first context. The weak context reference is
     * replaced on every call, so call this from the current activity before shouldShowRateDialog.
     */
    public static RateDialogHelper getInstance(Context context){
        if (instance == null) {
            initInstance(context);
        }
        instance.context = new WeakReference<>(context);

        return instance;
    }

    private static void initInstance(Context context) {
        instance = new RateDialogHelper();
        instance.sharedPreferences = context.getSharedPreferences("RateDialogHelper",Context.MODE_PRIVATE);
    }


    /**
     * Each event reads its counter (0 if never written), adds one and writes it back
     * asynchronously with apply().
     */
    public void recordEvent(WatchedValue watchedValue) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        switch (watchedValue) {
            case LIKE:
                int likeCount = sharedPreferences.getInt("like",0);
                likeCount = likeCount + 1;

                editor.putInt("like", likeCount);
                editor.apply();
                break;
            case FOLLOW:
                int followCount = sharedPreferences.getInt("follow",0);
                followCount = followCount +1;

                editor.putInt("follow",followCount);
                editor.apply();
                break;
            case POST_CRATE:
                int postCreateCount = sharedPreferences.getInt("post_create",0);
                postCreateCount = postCreateCount + 1;

                editor.putInt("post_create",postCreateCount);
                editor.apply();
                break;
        }
    }



    /**
     * Once a reminder is scheduled, the counter rule no longer applies: like=5 does not trigger
     * while the reminder time is still ahead. Nothing here sets hasShowedDialogBefore, so the
     * dialog can appear on every call until markDialogShown runs.
     */
    public void shouldShowRateDialog() {
        boolean hasShowedDialogBefore = sharedPreferences.getBoolean("hasShowedDialogBefore",false);


        if (hasShowedDialogBefore) {
            return;
        }


        boolean markedForLater = sharedPreferences.getBoolean("markedForLater",false);
        if (markedForLater) {

            GregorianCalendar currentCalendar = new GregorianCalendar();

            // A missing timestamp reads as 0, which the current time always passes, so the dialog
            // shows at once.
            long markerTime = sharedPreferences.getLong("markedTimeMilis",0);

            if (currentCalendar.getTimeInMillis() >= markerTime) {
                showRateDialog();
            }

        } else {

            int like = sharedPreferences.getInt("like",0);
            int follow = sharedPreferences.getInt("follow",0);
            int create = sharedPreferences.getInt("post_create",0);


            if (like >= 2 || follow >= 20 || create >= 4) {
                showRateDialog();
            }

        }
    }

    private void showRateDialog(){

        // Requires the context last passed to getInstance to be an AppCompatActivity that is still
        // alive, because get() and the cast are used directly.
        FragmentManager fm = (((AppCompatActivity) context.get()).getSupportFragmentManager());
        RateDialogFragment fragment = RateDialogFragment.newInstance();

        fragment.show(fm,"rateDialogFragment");


    }

    public void markDialogShown() {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putBoolean("hasShowedDialogBefore", true);
        editor.apply();
    }

    /**
     * The delay grows 1, 3, then 5 days from now. A stored markedDay of 0 gives 1, 1 gives 3 and 3
     * gives 5. A value of 5 matches no branch and stays 5.
     */
    public void scheduleRateReminder() {

        int previousScheduledDay = sharedPreferences.getInt("markedDay",0);
        int addedDay = previousScheduledDay;


        if (previousScheduledDay == 0) {
            addedDay = 1;
        }
        else if (previousScheduledDay == 1) {
            addedDay = 3;
        }
        else if (previousScheduledDay == 3) {
            addedDay = 5;
        }


        GregorianCalendar calendar = new GregorianCalendar();
        calendar.add(Calendar.DATE,addedDay);


        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putBoolean("markedForLater",true);
        editor.putLong("markedTimeMilis",calendar.getTimeInMillis());
        editor.putInt("markedDay",addedDay);


        editor.apply();

    }

    public enum WatchedValue {
        LIKE,FOLLOW,POST_CRATE
    }

}
