/*
 * Shows the server's progress on a chat import and tells a listener when it is done. An
 * ImportStatusHandler is created in onCreate, queues a status request 10 seconds after each
 * onResume, drops the queued request in onPause, and is cleared in onDetach. Each handled message
 * fetches the status, and updateView moves the bar and the count text. setListener must be called
 * for the completion toast and onFilledProgress to fire.
 */
package jp.garrator.couples.ui.talk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.ImportStatus;
import jp.garrator.couples.model.TalkMessage;
import jp.garrator.couples.ui.BaseFragment;
import jp.garrator.couples.util.CouplesError;

/**
 * チャットのインポート(取り込み)をサーバーが完了したかを判断する Fragment
 *
 */
public class TalkImportProgressFragment extends BaseFragment {
	/**
	 * チャットのインポート(取り込み)をサーバーが完了したかを判断する Fragment へのリスナー
	 */
	private OnProgressListener mListener;
	private ProgressBar mProgressBar;
	private TextView mProgressCount;
	private ImportStatusHandler mHandler;


	public TalkImportProgressFragment() {
		// Required empty public constructor
	}
	public void setListener(OnProgressListener listener) {
		mListener = listener;
	}
	public static TalkImportProgressFragment newInstance() {
		return new TalkImportProgressFragment();
	}
	/**
	 * Sets empty arguments and makes the given fragment the target with request code 0.
	 */
	public static TalkImportProgressFragment newInstance(Fragment fragment) {
		TalkImportProgressFragment chatImportProgressFragment = 
				new TalkImportProgressFragment();
		Bundle args = new Bundle();
		chatImportProgressFragment.setArguments(args);
		chatImportProgressFragment.setTargetFragment(fragment, 0);
		return chatImportProgressFragment;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new ImportStatusHandler();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_chat_import_progress, null);
		mProgressBar = getPb(view , R.id.fragment_chat_import_progress_bar);
		mProgressCount = getTv(view , R.id.fragment_chat_import_progress_count);
		return view;
	}
	@Override
	public void onResume() {
		super.onResume();
		if(mHandler != null){
			mHandler.onResume();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(mHandler != null){
			mHandler.onPause();
		}
	}
	
	@Override
	public void onDetach() {
		mHandler = null;
		super.onDetach();
	}
	
	/**
	 * チャットをサーバーでインポート(取り込み)進捗を表すインターフェイス
	 *
	 */
	public interface OnProgressListener {

		public void onFilledProgress();
	}
	private class ImportStatusHandler extends Handler {
		/** 次回リクエスト間隔(単位: ミリ秒) */
		private static final int AUTO_REQUEST_INTERVAL_MS = 10 * 1000;
		/** 次回リクエストメッセージ識別用 */
		private static final int AUTO_REQUEST_MESSAGE = 1;
		private boolean mIsCompleted = false;
		@Override
		public void handleMessage(Message msg) {
			// Completion is recorded even when the response arrives after the activity is gone or
			// the fragment is detached; only the view update is skipped then.
			TalkMessage.getImportStatus(getFragmentActivity(), new RequestListener.SuccessListener<ImportStatus>() {
				@Override
				public void onResponse(ImportStatus response) {
					mIsCompleted = response.isCompleted();
					if (getFragmentActivity() == null || isDetached()) {
						return;
					}
					updateView(response);
				}
			}, new RequestListener.FailureListener() {
				@Override
				public void onErrorResponse(CouplesError error) {
					error.printStackTrace();
				}
			});
			// Rescheduling reads mIsCompleted as last set by a response callback and stops once
			// onDetach has cleared mHandler. Each round waits 10 seconds.
			if (!mIsCompleted && mHandler != null) {
				sendEmptyMessageDelayed(AUTO_REQUEST_MESSAGE, AUTO_REQUEST_INTERVAL_MS);
			}
		}
		public void onResume() {
			// The first request after resuming also waits the full interval instead of running at
			// once.
			sendEmptyMessageDelayed(AUTO_REQUEST_MESSAGE, AUTO_REQUEST_INTERVAL_MS);
		}
		public void onPause() {
			removeMessages(AUTO_REQUEST_MESSAGE);
		}
	}
	
	private void updateView(ImportStatus importStatus) {
		int totalCount = importStatus.getTotalCount();
		int processedCount = importStatus.getProcessedCount();

		// A total of 0 keeps the previous max. With total 250 and processed 100, the bar shows 100
		// of 250 and the text reads 100/250 plus the status_count suffix.
		if (totalCount != 0) {
			mProgressBar.setMax(totalCount);
		}
		if (importStatus.isCompleted()) {
			// On completion both numbers show the max, whatever processedCount says.
			mProgressBar.setProgress(mProgressBar.getMax());
			mProgressCount.setText(mProgressBar.getMax() + "/" + mProgressBar.getMax() + getString(R.string.status_count));
			// Without a listener, completion updates the view but shows no toast.
			if (mListener != null) {
				ToastHelper.shortMessage(getFragmentActivity(), R.string.chat_import_complete);
				mListener.onFilledProgress();
			}
		} else {
			mProgressBar.setProgress(processedCount);
			mProgressCount.setText(processedCount + "/" + totalCount + getString(R.string.status_count));
		}
	}
	@Override
	protected String getGAScreenName() {
		return "トークインポート";
	}
}
