package com.altario.p2g.misc;

import android.util.Log;

import com.altario.util.ActivityUtil;

/**
 * Posted by the timeout task so that the progress and listener calls happen on the UI thread.
 */
class GoogleLocationModule$2$1
implements Runnable
{

    final GoogleLocationModule$2 timeoutTask;

    public void run()
    {
        Log.d("Location Updates", "Location retrieval timeout!");
        // module.m() was non-null when this was posted.
        ActivityUtil.dismissProgressDialog(timeoutTask.module.getActivity());
        timeoutTask.module.notifyLocationFailed();
    }

    GoogleLocationModule$2$1(GoogleLocationModule$2 task)
    {
        timeoutTask = task;
    }
}
