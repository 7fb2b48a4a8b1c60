/*
 * Shows all photos as a history timeline of Stream items, with a calendar for jumping to a date.
 * onActivityCreated installs an empty AllPhotoHistoryAdapter, turns the stored photos into streams
 * in the background with StreamHelper, then calls refresh. refresh asks the server for streams and
 * rebuilds from the database when the reply is non-empty. The same refresh runs at once, with no
 * delay, when either broadcast receiver fires while the fragment is resumed, and after the photo
 * detail screen returns. The calendar dialog picks a past day and scrolls the list to the first
 * stream dated before that day ends.
 */
package jp.garrator.couples.ui.album;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.album.AllPhotoHistoryAdapter;
import jp.garrator.couples.helper.StreamHelper;
import jp.garrator.couples.item.TargetItem;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Photo;
import jp.garrator.couples.model.Stream;
import jp.garrator.couples.receiver.CompleteReceiver;
import jp.garrator.couples.receiver.GcmUpdateReceiver;
import jp.garrator.couples.ui.BaseFragment;
import jp.garrator.couples.ui.history.HistoryCalendarFragment;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.LogUtils;
import jp.garrator.couples.util.Utils;
import jp.garrator.couples.view.ExtendListView;

public class AllPhotoHistoryFragment extends BaseFragment {

    /**
     * Request code answered in onActivityResult by refreshFragments.
     */
    public static final int REQUEST_PHOTO_DETAIL = 1003;
    private static final int REQUEST_MEDIA = 1009;

    private ExtendListView mExtendListView;
    private AllPhotoHistoryAdapter mHistoryAdapter;
    private View mNoPhotoView;

    private CompleteReceiver completeReceiver;
    private GcmUpdateReceiver gcmUpdateReceiver;
    /**
     * Footer view inflated once by getFooter and cached here.
     */
    private View mFooter;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setHasOptionsMenu(true);
        // Both receivers call refresh directly, so every matching broadcast starts a server
        // request straight away.
        completeReceiver = new CompleteReceiver(new Handler(), new CompleteReceiver.Receive() {
            @Override
            public void onReceive() {
                refresh();
            }
        });
        gcmUpdateReceiver = new GcmUpdateReceiver(new Handler(), new GcmUpdateReceiver.Receive() {
            @Override
            public void onReceive() {
                refresh();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration is paired with unregisterReceiver in onPause, so broadcasts are only
        // handled between onResume and onPause.
        IntentFilter completeFilter = new IntentFilter();
        completeFilter.addAction("jp.garrator.couples.RESPONSE");
        completeFilter.addCategory(Intent.CATEGORY_DEFAULT);
        getFragmentActivity().registerReceiver(completeReceiver, completeFilter);

        IntentFilter gcmFilter = new IntentFilter();
        gcmFilter.addAction(TargetItem.PHOTOS.getAction());
        gcmFilter.addCategory(Intent.CATEGORY_DEFAULT);
        getFragmentActivity().registerReceiver(gcmUpdateReceiver, gcmFilter);

    }

    @Override
    public void onPause() {
        super.onPause();
        getFragmentActivity().unregisterReceiver(completeReceiver);
        getFragmentActivity().unregisterReceiver(gcmUpdateReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_all_photo_history, null);
        mExtendListView = (ExtendListView) v.findViewById(R.id.extend_list);
        mNoPhotoView = v.findViewById(R.id.no_all_photos);
        // The footer is attached here, before onActivityCreated sets the adapter in initList;
        // getFooter hands back the cached view if one already exists.
        mExtendListView.addFooterView(getFooter());


        mExtendListView = (ExtendListView) v.findViewById(R.id.extend_list);
        mNoPhotoView = v.findViewById(R.id.no_all_photos);
        progressBar = getPb(v, R.id.progress_bar);
        progressBar.setVisibility(View.GONE);

        // The upload button inside the empty-state view opens the media picker under
        // REQUEST_MEDIA.
        Button uploadBtn = (Button) mNoPhotoView.findViewById(R.id.no_all_photos_upload_btn);
        uploadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMediaList();
            }
        });
        return v;
    }

    /**
     * Activityが生成されたとき
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initList must run first: setStreamFromDB's onPostExecute writes into mHistoryAdapter,
        // and refresh may call setStreamFromDB again when the server reply arrives.
        initList();
        setStreamFromDB();
        refresh();
    }

    private void initList() {
        // Starts with an empty stream list, which setStreams fills once the background load ends.
        mHistoryAdapter = new AllPhotoHistoryAdapter(getFragmentActivity(), new ArrayList<Stream>(),this);
        mExtendListView.setAdapter(mHistoryAdapter);
    }

    /**
     * Load streams from db
     */
    private void setStreamFromDB() {
        AsyncTask<Void, Void, List<Stream>> async = new AsyncTask<Void, Void, List<Stream>>() {
            @Override
            protected void onPreExecute() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected List<Stream> doInBackground(Void... voids) {
                // Runs on a worker thread, so both the database read and the grouping of photos
                // into streams stay off the UI thread.
                List<Photo> photoList = Photo.findPhotos();
                return StreamHelper.getStreamsForAllPhotoHistoryAdapterFromPhotos(getFragmentActivity(), photoList);
            }

            @Override
            protected void onPostExecute(List<Stream> streamList) {
                super.onPostExecute(streamList);

                // Only an empty list shows the empty-state view; any other result hides it and is
                // passed to setStreams before the progress bar is hidden.
                if (streamList != null && streamList.size() == 0) {
                    mNoPhotoView.setVisibility(View.VISIBLE);
                } else {
                    mNoPhotoView.setVisibility(View.GONE);
                    mHistoryAdapter.setStreams(streamList);
                }
                progressBar.setVisibility(View.GONE);

            }
        };
        async.execute();
    }

    /**
     * 最新のStreamを取得する。
     */
    public void refresh() {
        // The reply's contents are not used here; a non-empty list only signals that the list
        // should be rebuilt from the database, and an error response changes nothing.
        Stream.getList(getFragmentActivity(), new RequestListener.SuccessListener<List<Stream>>() {
            @Override
            public void onResponse(List<Stream> response) {
                if (response != null && response.size() > 0) {
                    setStreamFromDB();
                }
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {

            }
        });

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.all_photo_fragment_calendar_bar, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.action_calendar:
                // A quick second tap is dropped and returns false without reaching super.
                // Otherwise the item is disabled until the dialog's dismiss listener enables it
                // again, so a second tap cannot open another calendar while one is shown.
                if (Utils.isDoubleClickEvent()) {
                    return result;
                } else {
                    item.setEnabled(false);
                    HistoryCalendarFragment h = new HistoryCalendarFragment();
                    h.setEventEnabled(false);
                    h.setPhotoEventEnabled(true);
                    h.setOnDateClickListener(new HistoryCalendarFragment.OnDateClickListener() {
                        @Override
                        public void onDateClick(Date date) {
                            // Days later than now are ignored. A past day is moved to 23:59:59,
                            // and the adapter is scanned from the top for the first stream dated
                            // strictly earlier. For example, picking 3 March with streams dated 5
                            // March, 4 March and 3 March at 10:00 selects index 2; if no stream is
                            // earlier, the list does not move.
                            Date now = new Date();
                            if (now.getTime() < date.getTime()) {
                                return;
                            }
                            date.setHours(23);
                            date.setMinutes(59);
                            date.setSeconds(59);
                            LogUtils.LOGE_MESSAGE(date.toString());

                            for (int i = 0; i < mHistoryAdapter.getCount(); i++) {
                                LogUtils.LOGE_MESSAGE(mHistoryAdapter.getItem(i).getDate().toString());
                                if (mHistoryAdapter.getItem(i).getDate().getTime() < date.getTime()) {
                                    mExtendListView.setSelection(i);
                                    break;
                                }
                            }
                        }
                    });
                    h.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            item.setEnabled(true);
                        }
                    });
                    Bundle b = new Bundle();

                    final Calendar cal = Calendar.getInstance();
                    // Calendar.MONTH is zero-based, so adding 1 passes a month from 1 to 12,
                    // together with the current year.
                    b.putInt("month", cal.get(Calendar.MONTH) + 1);
                    b.putInt("year", cal.get(Calendar.YEAR));
                    b.putBoolean("enableSwipe", true);
                    b.putBoolean("sixWeeksInCalendar", true);
                    h.setArguments(b);
                    Date date = new Date();
                    h.setMaxDate(date);
                    h.show(getFragmentManager(), HistoryCalendarFragment.class.getSimpleName());
                }
                break;
            default:
                break;
        }
        // Every path except the double-tap guard ends by returning the superclass result, so the
        // calendar case does not itself mark the item as handled.
        result = super.onOptionsItemSelected(item);
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 15:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // A missing DAY_KEY extra reads as 0, which leaves the list where it is.
                    long longDate = data.getLongExtra(DAY_KEY, 0);
                    if (longDate != 0) {
                        mExtendListView.smoothScrollToPosition(5);
                    }
                }
                break;
            case REQUEST_PHOTO_DETAIL:
                refreshFragments();
                break;
        }
    }

    /**
     * An AllPhotoActivity host refreshes all of its fragments together; any other host refreshes
     * only this fragment, with no delay.
     */
    private void refreshFragments() {
        FragmentActivity activity = getFragmentActivity();
        if (activity instanceof AllPhotoActivity) {
            AllPhotoActivity allPhotoActivity = (AllPhotoActivity) activity;
            allPhotoActivity.refreshFragments();
        } else {
            refresh();
        }
    }

    private static final String DAY_KEY = "day_key";

    private void openMediaList() {
        Intent intent = new Intent(getFragmentActivity(), MediaImageListActivity.class);
        intent.putExtra("from_id", MediaImageListActivity.FROM.ADD_PHOTO.getId());
        startActivityForResult(intent, REQUEST_MEDIA);
    }

    /**
     * Inflates the footer on the first call only and returns the same view after that. It uses
     * getActivity, so the fragment must be attached when it is called.
     */
    private View getFooter() {
        if (mFooter == null) {
            mFooter = getActivity().getLayoutInflater().inflate(R.layout.footer_history, null);
        }
        return mFooter;
    }


}
