/*
 * Takes a shared or opened plain-text chat history, resolves it to a local file, uploads it for
 * import, then shows the server's HTML result in TalkImportWebActivity. onCreate calls
 * importHistory, which sets mImportFIle only when it finds a path outside the app's data
 * directory, and then calls importFile. If the field is still null afterwards, the activity toasts
 * and finishes. importFile sends the request and, without waiting for it, starts
 * ChatImportHandler, which polls the import status and writes the processed and total counts into
 * the two text views.
 */
package jp.garrator.couples.ui.talk;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.ThreadHelper;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.ImportStatus;
import jp.garrator.couples.model.TalkMessage;
import jp.garrator.couples.request.TalkMessageRequest;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.LogUtils;

public class TalkImportActivity extends BaseActivity {
	private File mImportFIle;
	private TextView mProgressText;
	private TextView mTotalText;
	public static final String CONTENT = "content";
	public static final String FILE = "file";
	public static final String TEXT_PLAIN = "text/plain";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_import);
		setTitle(getString(R.string.chat_import_get_talk));

		mProgressText = (TextView) findViewById(R.id.writing_message_progress);
		mTotalText = (TextView) findViewById(R.id.writing_message_total);

		importHistory();
		if (mImportFIle == null) {
			showFailedMessageThenFinish();
		}

	}

	private void importHistory() {
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		// Only the first stream of a SEND_MULTIPLE is used, and only when the MIME type is exactly
		// text/plain.
		if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
			if (TEXT_PLAIN.equals(type)) {
				ArrayList<Uri> imageUris = intent
						.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				LogUtils.LOGE("url chatImport:", String.valueOf(imageUris));
				if (imageUris != null && !imageUris.isEmpty()) {
					String url = imageUris.get(0).getPath();
					// A content URI's path names no file: its content is copied to external cache
					// first, as for ACTION_VIEW.
					if (CONTENT.equals(imageUris.get(0).getScheme())) {
						try {
							url = downloadAttachment(imageUris.get(0));
						} catch (IOException e) {
							url = null;
						}
					}
					LogUtils.LOGE("url chatImport:", imageUris.toString());
					File candidate = url == null ? null : new File(url);
					// Paths that resolve inside the app's own data directory are rejected, which
					// leaves mImportFIle null so onCreate reports failure.
					if (candidate != null && !isInsideDataDir(candidate)) {
						mImportFIle = candidate;
						LogUtils.LOGE("importFile : ", mImportFIle.toString());
						importFile();
					}
				}
			}
		} else if (intent.getAction().equals(Intent.ACTION_VIEW)) {
			Uri url = intent.getData();

			String realPath = null;

			// For text/plain, content URIs are copied to cache and file URIs are used by their
			// path. Other schemes, or canStorage() returning false, leave realPath null. Any other
			// type uses the URI path directly.
			if (TEXT_PLAIN.equals(type)) {
				url = intent.getData();
				if (canStorage()) {
					if (url.getScheme().equals(CONTENT)) {
						try {
							realPath = downloadAttachment(url);
						} catch (IOException e) {
						}
					} else if (url.getScheme().equals(FILE)) {
						realPath = url.getPath();
					}
				}
			} else {
				realPath = url.getPath();
			}
			LogUtils.LOGE("url chatImport:", url.toString());
			if (realPath != null && !isInsideDataDir(new File(realPath))) {
				mImportFIle = new File(realPath);
				importFile();
			} else {
				showFailedMessageThenFinish();
			}

		}

	}

	private void importFile() {
		LogUtils.LOGE("chatImport ", "start");
		TalkMessageRequest
				.getInstance(this)
				.importChat(mImportFIle,
						new RequestListener.SuccessListener<String>() {
							@Override
							public void onResponse(String data) {
								LogUtils.LOGE("chatImport data:", data);
								Intent intent = new Intent(
										TalkImportActivity.this,
										TalkImportWebActivity.class);
								// The response string reaches the web activity as the html_data
								// extra. This activity then finishes, so Back does not return to
								// it.
								intent.putExtra("html_data", data);
								startActivity(intent);
								finish();
							}

						}, new RequestListener.FailureListener() {

							@Override
							public void onErrorResponse(CouplesError error) {
								LogUtils.LOGE("chatImport response:", error.toString());
								showFailedMessageThenFinish();
							}
						});
		// Polling starts at once, alongside the upload, rather than after its success callback.
		new ChatImportHandler().run();
	}

	/**
	 * Posts itself as its own Runnable. Each incomplete status response reposts it 500 ms later
	 * and a completed one removes pending posts. A failed request posts nothing, so polling stops
	 * there.
	 */
	public class ChatImportHandler extends Handler implements Runnable {
		@Override
		public void run() {
			TalkMessage.getImportStatus(
					getApplicationContext(),
					new RequestListener.SuccessListener<ImportStatus>() {

						@Override
						public void onResponse(ImportStatus importStatus) {
							notifyProgress(importStatus.getProcessedCount());
							notifyTotal(importStatus.getTotalCount());
							if (importStatus.isCompleted()) {
								removeCallbacks(ChatImportHandler.this);

							} else {
								postDelayed(ChatImportHandler.this, 500);

							}

						}
					},
					new RequestListener.FailureListener() {

						@Override
						public void onErrorResponse(CouplesError error) {
						}
					});

		}
	}

	private void notifyProgress(final int now) {
		ThreadHelper.runOnUi(new Runnable() {

			@Override
			public void run() {
				// A count of 0 leaves the previous text in place. With 42 processed and 120 total,
				// the two views read "42" and "/120".
				if (now != 0)
					mProgressText.setText("" + now);
			}
		});

	}

	private void notifyTotal(final int total) {
		ThreadHelper.runOnUi(new Runnable() {

			@Override
			public void run() {
				if (total != 0)
					mTotalText.setText("/" + total);

			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private String downloadAttachment(Uri uri) throws IOException {

		// Copies the resolver's stream in 1024-byte chunks into external cache under Attachment,
		// in a file named with the current date text, and returns the copy's absolute path. A null
		// stream returns null before any directory or file is created.
		InputStream fin = getContentResolver().openInputStream(uri);

		if (fin == null) {
			Log.e("couples", "onStart - cannot access mail attachment");
			return null;
		}

		File dir = new File(getExternalCacheDir() + "/Attachment");
		if (!dir.exists())
			dir.mkdir();
		File file = new File(getExternalCacheDir() + "/Attachment/",
				"Attachment_" + Calendar.getInstance().getTime().toString()
						+ ".txt");
		FileOutputStream fos = null;
		fos = new FileOutputStream(file);
		FileOutputStream out = new FileOutputStream(file);

		byte[] buffer = new byte[1024];
		int ch;
		// read returns -1 at end of stream; the loop also ends on 0.
		while ((ch = fin.read(buffer)) > 0) {
			out.write(buffer, 0, ch);
		}
		out.close();
		fin.close();
		return file.getAbsolutePath();

	}

	private boolean isInsideDataDir(File file) {
		try {
			// Canonical paths resolve .. and symlinks before comparing. Requiring the directory
			// itself, or a prefix that ends in the separator, keeps /d/app2 from counting as
			// inside /d/app. An IOException returns true, so a path that cannot be resolved is
			// rejected.
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * Toasts the import failure and closes the activity.
	 */
	private void showFailedMessageThenFinish() {
		ToastHelper.shortMessage(getApplicationContext(),
				getString(R.string.chat_import_get_talk_failed));
		finish();
	}

	@Override
	protected String getGAScreenName() {
		return "トークインポート";
	}

}
