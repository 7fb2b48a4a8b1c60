/*
 * Wraps a request outcome so view updates run only while the owning activity or fragment is still
 * showing. success and failure first run a hook that is always called, then check isDisplayed; on
 * success an optional database read runs on AsyncTask's thread pool and its result reaches
 * updateViewOnSuccess only if the host is still showing afterwards. Weak references keep this
 * callback from holding the host alive.
 */
package jp.garrator.couples.listener;

import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.lang.ref.WeakReference;

import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.util.CouplesError;

public abstract class RequestResult<T> {
    private final WeakReference<FragmentActivity> mRefActivity;
    private final WeakReference<Fragment> mRefFragment;

    /**
     * Throws if reached, so every instance must be built with an activity or a fragment.
     */
    @SuppressWarnings("unused")
    private RequestResult() {
        throw new RuntimeException("ダメです。この使い方は許しません。");
    }

    public RequestResult(@NonNull FragmentActivity activity) {
        mRefActivity = new WeakReference<FragmentActivity>(activity);
        mRefFragment = null;
    }

    /**
     * The activity is read from the fragment now; if the fragment is not yet attached the
     * reference holds null and isUndisplayed then reports true on every call.
     */
    public RequestResult(@NonNull Fragment fragment) {
        mRefActivity = new WeakReference<FragmentActivity>(fragment.getActivity());
        mRefFragment = new WeakReference<Fragment>(fragment);
    }

    public final void success(T response) {
        connectedSuccess(response);
        if (isDisplayed()) {
            new AsyncTask<Void, Void, T>() {
                @Override
                protected T doInBackground(Void... params) {
                    return findDBInBackground();
                }

                @Override
                protected void onPostExecute(T dbData) {
                    super.onPostExecute(dbData);
                    // Checked again because the host may have gone away while the database read
                    // ran.
                    if (isDisplayed()) {
                        updateViewOnSuccess(dbData);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Runs before the display check, so it sees every response even after the host is gone; empty
     * by default.
     */
    public void connectedSuccess(T response) {
    }

    public T findDBInBackground() {
        return null;
    }

    public abstract void updateViewOnSuccess(T result);

    public final void failure(CouplesError error) {
        connectedFailure(error);
        if (isDisplayed()) {
            updateViewOnFailure(error.getErrorCode(), error.getMessage(mRefActivity.get()));
        }
    }

    /**
     * Default shows an error toast with the application context, skipped when the activity has
     * already been collected.
     */
    public void connectedFailure(CouplesError error) {
        FragmentActivity activity = mRefActivity.get();
        if (activity != null) {
            ToastHelper.error(activity.getApplicationContext(), error.getErrorCode(),
                    error.getMessage(mRefActivity.get()));
        }
    }

    public abstract void updateViewOnFailure(int errorCode, String message);

    public boolean isDisplayed() {
        return !isUndisplayed();
    }

    /**
     * Undisplayed when the activity is gone; for an activity-only owner, when it is finishing or,
     * from API 17, destroyed; for a fragment owner, when the fragment is gone, has no activity or
     * view, or is detached.
     */
    public boolean isUndisplayed() {
        boolean result = false;
        FragmentActivity activity = mRefActivity.get();
        if (activity == null) {
            result = true;
        } else {
            if (mRefFragment == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (activity.isDestroyed() || activity.isFinishing()) {
                        result = true;
                    }
                } else {
                    result = activity.isFinishing();
                }
            } else {
                Fragment fragment = mRefFragment.get();
                if (fragment == null || fragment.getActivity() == null || fragment.getView() == null
                        || fragment.isDetached()) {
                    result = true;
                }
            }
        }
        return result;
    }
}
