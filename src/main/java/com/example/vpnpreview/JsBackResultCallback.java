/*
 * Standalone form of the kind-0 back handling: it keeps the resume generation and launcher page
 * captured when the back script was sent, and on the script's result finishes the activity only if
 * the page declined back and that captured state is still current.
 */
package com.example.vpnpreview;

import android.webkit.ValueCallback;

public final class JsBackResultCallback implements ValueCallback {
    public final MainActivity activity;
    public final int resumeGeneration;
    public final int launcherPage;

    public JsBackResultCallback(MainActivity activity, int resumeGeneration, int launcherPage) {
        this.activity = activity;
        this.resumeGeneration = resumeGeneration;
        this.launcherPage = launcherPage;
    }

    @Override
    public final void onReceiveValue(Object value) {
        String result = (String) value;
        if (!"true".equals(result) && activity.hostResumed
                && resumeGeneration == activity.resumeGeneration
                && launcherPage == activity.launcherPage
                && !activity.isFinishing() && !activity.isDestroyed()
                && !activity.returnToControlledBrowser()) {
            // Task-root status is read before finish, and backFromRoot is set under the
            // launcherExit lock only if finishing actually began.
            boolean rootTransition = activity.isTaskRoot();
            activity.finish();
            synchronized (activity.launcherExit) {
                activity.launcherExit.backFromRoot = rootTransition && activity.isFinishing();
            }
        }
    }
}
