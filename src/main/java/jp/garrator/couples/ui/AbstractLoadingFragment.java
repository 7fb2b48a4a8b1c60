/*
 * Runs a one-time background load for a fragment and hands the result back on the main thread.
 * While mInitialLoad is set, onActivityCreated runs initialFindDbInBackground on the thread pool
 * and shows the progress bar until it returns. finishInitialFoundData then decides whether the
 * initial load counts as done. A subclass that returns false calls finishInitialLoad itself later.
 */
package jp.garrator.couples.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

abstract public class AbstractLoadingFragment<T> extends BaseFragment {

    /**
     * Stays true until finishInitialLoad, so each onActivityCreated before then starts the
     * background load again.
     */
    private boolean mInitialLoad = true;
    private ProgressBar mProgressBar;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (mInitialLoad) {
            new AsyncTask<Void, Void, T>() {

                @Override
                protected void onPreExecute() {
                    setDataShown(false);
                }

                @Override
                protected T doInBackground(Void... params) {
                    return initialFindDbInBackground();
                }

                @Override
                protected void onPostExecute(T dbData) {
                    setDataShown(true);
                    if (finishInitialFoundData(dbData)) {
                        finishInitialLoad();
                    }
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    abstract protected T initialFindDbInBackground();

    abstract protected boolean finishInitialFoundData(T result);

    protected void finishInitialLoad() {
        mInitialLoad = false;
    }

    protected void setProgressBar(ProgressBar progressBar) {
        mProgressBar = progressBar;
    }

    /**
     * Does nothing until setProgressBar has supplied a bar; false then shows it and true hides it.
     */
    public void setDataShown(boolean shown) {
        if (mProgressBar != null) {
            if (shown) {
                mProgressBar.setVisibility(View.GONE);
            } else {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }
    }
}
