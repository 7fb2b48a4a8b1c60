/*
 * Adds the note detail fragment once on a fresh start, with the note id read from the launching
 * intent; after recreation the restored fragment is kept.
 */
package jp.garrator.couples.ui.note;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import jp.garrator.couples.R;
import jp.garrator.couples.ui.BaseActivity;

/**
 * ノート詳細 (NoteDetailFragment) の Activity.
 * ノート一覧からは extra "jp.garrator.couples.NOTE_ID"、プッシュからは VIEW の URI のクエリ "note_id" で開く。
 */
public class NoteDetailActivity extends BaseActivity {

    private static final String QUERY_NOTE_ID = "note_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_host_container, NoteDetailFragment.newInstance(getNoteId(getIntent())))
                    .commit();
        }
    }

    private static long getNoteId(Intent intent) {
        Uri uri = intent.getData();
        // A VIEW intent with a note_id query takes priority over the extra; for example, a URI
        // ending in ?note_id=42 yields 42.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && uri != null && uri.getQueryParameter(QUERY_NOTE_ID) != null) {
            return Long.parseLong(uri.getQueryParameter(QUERY_NOTE_ID));
        }
        // Otherwise the long extra is used, and it defaults to 0 when absent.
        return intent.getLongExtra("jp.garrator.couples.NOTE_ID", 0);
    }
}
