/*
 * Lists the locally stored notes, opening a detail screen when a note is tapped and a
 * note-creation screen from the footer button, the menu or the empty-state button. Each refresh
 * reads the last update time on a background thread, passes it to Note.getNotes, and on success or
 * failure reloads all stored notes into the adapter. After the first successful refresh of a
 * fragment instance, dataCheck fetches the server's note set and re-parses it when its size
 * differs from the local count. A receiver registered between onResume and onPause, and any return
 * from a started activity, each trigger another refresh.
 */
package jp.garrator.couples.ui.note;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.note.NoteAdapter;
import jp.garrator.couples.item.TargetItem;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.App;
import jp.garrator.couples.model.Note;
import jp.garrator.couples.parser.NoteParser;
import jp.garrator.couples.receiver.GcmUpdateReceiver;
import jp.garrator.couples.request.NoteRequest;
import jp.garrator.couples.ui.BaseFragment;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteListFragment extends BaseFragment {
	/**
	 * Request codes for the two started screens; onActivityResult never checks them, so both lead
	 * to the same refresh.
	 */
	private static final int REQUEST_EDIT_POST = 1024;
	private static final int REQUEST_NOTE_DETAIL = 2048;

	private ListView mListView;
	private NoteAdapter mNoteAdapter;
	private View footer;
	private View mEmptyInclude;
	/**
	 * Set once the count comparison has been started, so dataCheck runs at most once per fragment
	 * instance.
	 */
	private boolean mIsDataChecked;
	/**
	 * Created in onCreate so it already exists when onResume registers it.
	 */
	private GcmUpdateReceiver reciever;

	public static Fragment newInstance() {
		return new NoteListFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initReciever();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the inflater does not apply the root element's layout
		// parameters.
		View view = inflater.inflate(R.layout.fragment_note_list, null, false);

		mListView = getLv(view, R.id.fragment_note_list_list_view);
		mEmptyInclude = view.findViewById(R.id.include_no_note);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setTitle(R.string.note_fragment_title);
		setHasOptionsMenu(true);
		mNoteAdapter = new NoteAdapter(getFragmentActivity());

		LayoutInflater inflater = (LayoutInflater)
				getFragmentActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The footer is added before the adapter is set, which ListView requires on older platform
		// versions.
		footer = inflater.inflate(R.layout.footer_note_list, null, false);
		footer.findViewById(R.id.footer_note_list_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// The launch is skipped whenever Utils.isDoubleClickEvent() returns true.
				if (!Utils.isDoubleClickEvent()) {
					launchCreateNote();
				}
			}
		});

		mListView.addFooterView(footer);
		mListView.setAdapter(mNoteAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> adapterView, final View view, final int i, final long l) {
				// The footer also produces item clicks, at position getCount(): with 3 notes,
				// positions 0 to 2 open details and position 3 is ignored.
				if (i < mNoteAdapter.getCount()) {
					Intent intent = new Intent(getFragmentActivity(), NoteDetailActivity.class);
					intent.putExtra("jp.garrator.couples.NOTE_ID", mNoteAdapter.getItem(i).getIdentity());
					startActivityForResult(intent, REQUEST_NOTE_DETAIL);
				}
			}
		});
		// Runs on the serial executor, while refresh and its follow-up tasks use the thread pool,
		// so these may overlap.
		checkedNoteScreen();
		refresh();
	}

	private void checkedNoteScreen() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(final Void... voids) {
				App app = App.find();
				if (app != null) {
					// Clears the note-updated flag because the list is now on screen; nothing
					// happens when no App record exists.
					app.setNoteLastUpdated(false);
					app.save();
				}
				return null;
			}
		}.execute();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Removes items added by the activity or other fragments before this fragment's own menu
		// is inflated.
		menu.clear();
		inflater.inflate(R.menu.note_list_fragment_bar, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case R.id.action_add_note:
			if (Utils.isDoubleClickEvent()) {
				// Reports the item as unhandled so the repeated tap opens no second screen.
				result = false;
				break;
			} else {
				launchCreateNote();
				result = true;
				break;
			}
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registration is paired with onPause, so broadcasts cause refreshes only while the
		// fragment is resumed.
		registerReciever();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Must follow a matching registration, since unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		unRegisterReciever();
	}

	private void launchCreateNote() {
		Intent intent = CreatePostActivity.createIntent(getFragmentActivity(), 0L, 1, 0L);
		startActivityForResult(intent, REQUEST_EDIT_POST);
	}

	private void refresh() {
		new AsyncTask<Void, Void, Long>() {
			@Override
			protected Long doInBackground(final Void... voids) {
				// The timestamp is read off the main thread and handed to Note.getNotes, which is
				// called from onPostExecute on the main thread.
				return Note.getLastUpdatedAt();
			}

			@Override
			protected void onPostExecute(final Long aLong) {
				super.onPostExecute(aLong);
				// Both callbacks ignore the request's own result and redisplay what is stored;
				// only success passes true and may start the one-time check.
				Note.getNotes(getFragmentActivity(), aLong,
					new RequestListener.SuccessListener<List<Note>>() {
						@Override
						public void onResponse(final List<Note> response) {
							//空チェックAsyncTask
							showStoredNotes(true);
						}
					}, new RequestListener.FailureListener() {
						@Override
						public void onErrorResponse(final CouplesError error) {
							showStoredNotes(false);
						}
					});
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Shows the stored notes. After a successful refresh, the full comparison runs only on the first
	 * one of this fragment instance.
	 */
	private void showStoredNotes(final boolean refreshed) {
		new AsyncTask<Void, Void, List<Note>>() {
			@Override
			protected List<Note> doInBackground(final Void... voids) {
				return Note.findAll();
			}

			@Override
			protected void onPostExecute(final List<Note> notes) {
				super.onPostExecute(notes);
				showNotes(notes);
				if (refreshed && !mIsDataChecked) {
					//リロード時に一度だけ差分チェック
					dataCheck();
					mIsDataChecked = true;
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void dataCheck() {
		NoteRequest request = NoteRequest.getInstance(getFragmentActivity());
		request.getNotes(0L, new RequestListener.SuccessListener<JSONObject>() {
			@Override
			public void onResponse(final JSONObject jsonObject) {
				try {
					final JSONArray data = jsonObject.getJSONArray("data");
					// A size mismatch, such as 5 remote and 4 stored, parses the array into
					// storage and redraws the list; equal sizes leave the list unchanged even when
					// contents differ.
					if (Note.getAllNoteCount() != data.length()) {
						new AsyncTask<Void, Void, List<Note>>() {
							@Override
							protected List<Note> doInBackground(final Void... voids) {
								NoteParser.parse(data);
								return Note.findAll();
							}

							@Override
							protected void onPostExecute(final List<Note> notes) {
								super.onPostExecute(notes);
								showNotes(notes);
							}
						}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				} catch (JSONException e) {
					// A malformed response is only logged, and the list keeps what it already
					// shows.
					e.printStackTrace();
				}
			}
		}, new RequestListener.FailureListener() {
			@Override
			public void onErrorResponse(final CouplesError error) {
			}
		});
	}

	private void showNotes(final List<Note> notes) {
		// The empty-state view is updated before the adapter is refilled.
		confirmNotesEmpty(notes);
		mNoteAdapter.clear();
		mNoteAdapter.addAll(notes);
		mNoteAdapter.notifyDataSetChanged();
	}

	private void confirmNotesEmpty(final List<Note> notes) {
		if (notes.isEmpty()) {
			mEmptyInclude.setVisibility(View.VISIBLE);
			// The listener is set again each time the list is empty, replacing the earlier one.
			setCreateButton();
		} else {
			mEmptyInclude.setVisibility(View.GONE);
		}
	}

	private void setCreateButton() {
		Button button = (Button) mEmptyInclude.findViewById(R.id.include_no_note_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (!Utils.isDoubleClickEvent()) {
					launchCreateNote();
				}
			}
		});
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Refreshes for every request code and result, including a cancelled screen.
		refresh();
	}

	private void initReciever() {
		// The Handler binds to the main thread's looper because onCreate runs there.
		reciever = new GcmUpdateReceiver(new Handler(), new GcmUpdateReceiver.Receive() {
			@Override
			public void onReceive() {
				refresh();
			}
		});
	}

	private void registerReciever() {
		IntentFilter intentFilter = new IntentFilter();
		// Only broadcasts carrying the note action and the default category reach this receiver.
		intentFilter.addAction(TargetItem.NOTE.getAction());
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		getFragmentActivity().registerReceiver(reciever, intentFilter);
	}

	private void unRegisterReciever() {
		getFragmentActivity().unregisterReceiver(reciever);
	}
	@Override
	protected String getGAScreenName() {
		return "ノート一覧";
	}
}
