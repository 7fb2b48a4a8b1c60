/*
 * Shows the album screen: a two-column grid whose header holds up to four photo thumbnails, the
 * album count and a photo book button, followed by user albums read from SQLite plus a sample
 * album, an add-album tile and a filler tile. refresh() first draws from the local database, then
 * requests the photo list, then the album list, then each album's photos from the server. When the
 * last pending album photo list answers, the photos are saved and the grid is rebuilt from the
 * database. Two broadcast receivers, registered only between onResume and onPause, restart that
 * fetch chain, and returning from the detail, media or all-photo screens calls refresh() again.
 */
package jp.garrator.couples.ui.album;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.album.AllAlbumAdapter;
import jp.garrator.couples.dialog.PhotoBookNoContentsDialog;
import jp.garrator.couples.helper.I18nHelper;
import jp.garrator.couples.helper.PartnerInvitationHelper;
import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.item.TargetItem;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.listener.RequestResult;
import jp.garrator.couples.model.Album;
import jp.garrator.couples.model.Photo;
import jp.garrator.couples.parser.AlbumParser;
import jp.garrator.couples.parser.PhotoParser;
import jp.garrator.couples.receiver.CompleteReceiver;
import jp.garrator.couples.receiver.GcmUpdateReceiver;
import jp.garrator.couples.request.AlbumRequest;
import jp.garrator.couples.request.FeatureRequest;
import jp.garrator.couples.request.PhotoRequest;
import jp.garrator.couples.ui.BaseFragment;
import jp.garrator.couples.ui.WebActivity;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.Utils;
import jp.garrator.couples.view.HeaderGridView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * アルバム表示画面
 */
public class AlbumFragment extends BaseFragment implements View.OnClickListener, PhotoBookNoContentsDialog.PhotoBookNoContentsDialogListener {
    /**
     * Set once in onCreate from the host activity; the async callbacks use it for strings and
     * preferences.
     */
    private Context mContext;

    //タイプ
    public static final int SAMPLE_ALBUM_TYPE = 10000; // サンプルアルバム
    /**
     * Synthetic album types for grid entries that are not server albums; the item click handler
     * and setAlbumFromDB branch on them, so they must not equal any real album type.
     */
    public static final int ADD_ALBUM_EMPTY = 10001;   // アルバム追加ボタン表示用
    public static final int ALBUM_EMPTY = 10002;       // アルバム空表示用
    /**
     * Preference key; while its boolean is false, a sample album tile is added and counted in the
     * album total.
     */
    public static final String SAMPLE_ALBUM_DELETED = "SampleAlbumIsDeleted"; // サンプルアルバム削除済判定用

    /**
     * Built in code in onCreateView and returned as the fragment's whole view.
     */
    private HeaderGridView mAlbumGridView;
    private AllAlbumAdapter mAlbumAdapter;

    // ヘッダーのアイテムID
    private static final int HEADER_ID = -1;
    /**
     * Kept across view recreation so that the same header instance is re-added to each new grid.
     */
    private View mHeaderView;

    //全写真とアルバムリスト共通項目
    private ProgressBar progressBar;

    //すべての写真項目
    private TextView mAllPhotoCount;
    /**
     * Shown when photos or user albums exist and hidden when the database has no photos.
     */
    private LinearLayout mAllPhotoContainer;
    private View mAllPhotoBorder;
    /**
     * Four thumbnails filled in order by setPhotoFromDB; index i shows the i-th photo from the
     * database.
     */
    private ImageView[] mHeaderImageViews;

    //アルバムリスト項目
    private TextView mAllAlbumCount;

    //フォトブック項目
    private View mPhotoBookButton;

    /**
     * Set at the end of the first onActivityCreated and never cleared, so only that first
     * refresh() shows the progress bar.
     */
    private boolean isViewCreated = false;

    //列の数
    private static final int GRIDVIEW_NUM_COLUMNS = 2;

    //ユーザー作成アルバム数
    private int mPureAlbumSize = 0;

    //Receiver
    private CompleteReceiver completeReceiver;
    /**
     * Both receivers are created once in onCreate and must stay the same instances, because
     * onPause unregisters exactly the objects that onResume registered.
     */
    private GcmUpdateReceiver gcmUpdateReceiver;

    /**
     * Written on a worker thread in fetchAlbums from the response's "responded_at" field, then
     * copied by fetchAlbumPhotoList for the batch it starts.
     */
    private long mAlbumApiResponseAt;

    //RequestCode
    private static final int REQUEST_DETAIL = 0;
    /**
     * Request codes that onActivityResult branches on; every result code leads to a refresh.
     */
    private static final int REQUEST_MEDIA = 1;
    private static final int REQUEST_ALL_PHOTO = 2;

    public static AlbumFragment newInstance() {
        return new AlbumFragment();
    }

    /**
     * Clears any items already in the menu before inflating, so only this fragment's bar menu is
     * shown.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.album_fragment_bar, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add_album:
                // A rapid second tap returns false without opening the media list.
                if (Utils.isDoubleClickEvent()) {
                    return false;
                }
                openMediaList();
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getFragmentActivity();
        setHasOptionsMenu(true);

        // Both receivers simply rerun fetchPhotos, which chains into the full album fetch.
        this.completeReceiver = new CompleteReceiver(new Handler(), new CompleteReceiver.Receive() {
            @Override
            public void onReceive() {
                fetchPhotos();
            }
        });
        this.gcmUpdateReceiver = new GcmUpdateReceiver(new Handler(), new GcmUpdateReceiver.Receive() {
            @Override
            public void onReceive() {
                fetchPhotos();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // 完了通知を受けたら写真を再取得
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("jp.garrator.couples.RESPONSE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Registered in onResume and unregistered in onPause, so broadcasts only refresh the
            // list while the fragment is in the foreground.
            getFragmentActivity().registerReceiver(this.completeReceiver, intentFilter);
        }

        // アルバム更新通知を受けたら写真を再取得
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(TargetItem.ALBUMS.getAction());
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            getFragmentActivity().registerReceiver(this.gcmUpdateReceiver, intentFilter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // 完了通知の受信を解除
        getFragmentActivity().unregisterReceiver(this.completeReceiver);
        // アルバム更新通知の受信を解除
        getFragmentActivity().unregisterReceiver(this.gcmUpdateReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The grid is created in code; setClipToPadding(false) lets items scroll through the 25dp
        // bottom padding instead of being clipped at it.
        mAlbumGridView = new HeaderGridView(getFragmentActivity());
        mAlbumGridView.setNumColumns(GRIDVIEW_NUM_COLUMNS);
        mAlbumGridView.setVerticalSpacing(Utils.dp2px(getFragmentActivity(), 12.0F));
        mAlbumGridView.setPadding(0, 0, 0, Utils.dp2px(getFragmentActivity(), 25.0F));
        mAlbumGridView.setClipToPadding(false);
        mAlbumGridView.setBackgroundResource(R.drawable.repeat_bg_album_pattern);
        return mAlbumGridView;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // On view recreation the old header may still be attached to the previous grid; Android
        // views can have only one parent, so it is detached before addHeaderView.
        if (mHeaderView == null) {
            mHeaderView = createHeader();
        } else {
            ViewGroup parentViewGroup = (ViewGroup) mHeaderView.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeView(mHeaderView);
            }
        }

        mAlbumGridView.addHeaderView(mHeaderView);

        // The adapter survives view recreation; loading from the database here happens only while
        // it is empty, and refresh() below loads again either way.
        if (mAlbumAdapter == null) {
            mAlbumAdapter = new AllAlbumAdapter(getFragmentActivity(), 0);
        }

        //列の数
        mAlbumAdapter.setNumColumns(GRIDVIEW_NUM_COLUMNS);
        //アルバムADAPTOR
        mAlbumGridView.setAdapter(mAlbumAdapter);

        //フラグメント立ち上げ時DBデータ取得
        if ((mAlbumAdapter.getCount() == 0)) {
            setAlbumFromDB();
        }

        mAlbumGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, final long id) {
                // Header clicks are ignored; grid positions are shifted by 2 before indexing the
                // adapter, so grid position 2 maps to the adapter's first album.
                if (id != HEADER_ID) {
                    final Album album = mAlbumAdapter.getItem(position - 2);
                    // Filler tiles do nothing, the add tile opens the upload screen, the sample
                    // album opens the detail screen with base_type, and any other album opens it
                    // with its identity.
                    if (album.getType() != ALBUM_EMPTY) {
                        if (album.getType() == ADD_ALBUM_EMPTY) {
                            // アップロード画面を開く
                            openMediaList();
                        } else {
                            Intent intent = new Intent(getFragmentActivity(), DetailAlbumActivity.class);
                            if (album.getType() == SAMPLE_ALBUM_TYPE) {
                                intent.putExtra("base_type", SAMPLE_ALBUM_TYPE);
                            } else {
                                intent.putExtra("album_identity", album.getIdentity());
                            }
                            startActivityForResult(intent, REQUEST_DETAIL);
                        }
                    }
                }
            }
        });

        // Only a successful features response, arriving while the fragment is still attached,
        // updates the photo book button; a failure leaves it unchanged.
        FeatureRequest.getInstance(getFragmentActivity()).getFeatures(
                new RequestListener.SuccessListener() {
                    @Override
                    public void onResponse(Object response) {
                        if (getActivity() != null && !isDetached()) {
                            setPhotoBookVisibility();
                        }
                    }
                },
                new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {

                    }
                }
        );

        refresh();

        this.isViewCreated = true;
    }

    /**
     * Inflates the header, caches its views in fields and starts an async load of the thumbnails;
     * the fields must be set before any fetch callback touches them.
     */
    private View createHeader() {
        LayoutInflater inflater = (LayoutInflater) getFragmentActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View headerView = inflater.inflate(R.layout.include_album_fragment_header, null);

        //写真フォルダ

        mAllPhotoContainer = (LinearLayout) headerView.findViewById(R.id.fragment_album_allphoto_container);
        mAllPhotoContainer.setOnClickListener(this);
        //すべての写真（文字）
        mAllPhotoCount = getTv(headerView, R.id.fragment_album_allphoto_count);

        ImageView category1 = getIv(headerView, R.id.fragment_album_allphoto_photo_1);
        ImageView category2 = getIv(headerView, R.id.fragment_album_allphoto_photo_2);
        ImageView category3 = getIv(headerView, R.id.fragment_album_allphoto_photo_3);
        ImageView category4 = getIv(headerView, R.id.fragment_album_allphoto_photo_4);
        category1.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        category2.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        category3.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        category4.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        mHeaderImageViews = new ImageView[]{category1, category2, category3, category4};

        //すべての写真とアルバムリストボーダー
        mAllPhotoBorder = getV(headerView, R.id.fragment_album_allphoto_border);
        //アルバムリスト数（数字）
        mAllAlbumCount = getTv(headerView, R.id.fragment_album_allalbum_count);

        //フォトブックボタン
        mPhotoBookButton = getV(headerView, R.id.fragment_album_photo_book_button);

        //プログレスバー
        progressBar = getPb(headerView, R.id.progress_bar);
        // Starts hidden; refresh() shows it only on the first view creation.
        progressBar.setVisibility(View.GONE);
        //フォトブック
        getV(headerView, R.id.fragment_album_photo_book_button).setOnClickListener(this);

        //SQLITEからダウンロード済み写真データ取得
        setPhotoFromDB();

        return headerView;
    }

    /**
     * Reads stored photos off the main thread and, if the view still exists, sets the "all photos
     * (n)" label and up to four thumbnails.
     */
    private void setPhotoFromDB() {
        new AsyncTask<Void, Void, List<Photo>>() {
            @Override
            protected List<Photo> doInBackground(Void... voids) {
                return Photo.findPhotos();
            }

            @Override
            protected void onPostExecute(List<Photo> photoList) {
                super.onPostExecute(photoList);
                if (getView() != null) {
                    String mAllPhotoCountText = mContext.getString(R.string.all_photo_list);
                    int photosCount = photoList.size();
                    mAllPhotoCount.setText(mAllPhotoCountText + "(" + photosCount + ")");
                    // With photos, the first min(count, 4) thumbnails are loaded and the rest
                    // hidden; for example 2 photos make views 0 and 1 visible and views 2 and 3
                    // GONE.
                    if (photoList != null && photoList.size() > 0) {
                        mAllPhotoContainer.setVisibility(View.VISIBLE);
                        mAllPhotoBorder.setVisibility(View.VISIBLE);
                        int maxCnt = 4;
                        for (int i = 0; i < maxCnt; i++) {
                            if (i < photoList.size()) {
                                mHeaderImageViews[i].setVisibility(View.VISIBLE);
                                try {
                                    Glide.with(getFragmentActivity())
                                            .load(photoList.get(i).getImageUrl())
                                            .placeholder(R.color.image_placeholder)
                                            .error(R.drawable.image_placeholder)
                                            .centerCrop()
                                            .into(mHeaderImageViews[i]);
                                } catch (IllegalArgumentException e) {
                                    // A load that Glide rejects with IllegalArgumentException is
                                    // only logged, and that thumbnail is left as it was.
                                    e.printStackTrace();
                                }
                            } else {
                                mHeaderImageViews[i].setVisibility(View.GONE);
                            }
                        }
                    } else {
                        mAllPhotoContainer.setVisibility(View.GONE);
                        mAllPhotoBorder.setVisibility(View.GONE);
                    }
                    mAlbumAdapter.notifyDataSetChanged();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Result is handled in onActivityResult under REQUEST_MEDIA, which may show the partner
     * invitation and then refreshes.
     */
    private void openMediaList() {
        Intent intent = new Intent(getFragmentActivity(), MediaImageListActivity.class);
        startActivityForResult(intent, REQUEST_MEDIA);
    }

    // アルバムが無いConfirmationダイアログ 「OK」
    @Override
    public void onAlbumCreateClick() {
        // Called by PhotoBookNoContentsDialog when the user confirms, leading to the same upload
        // screen as the add tile.
        openMediaList();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fragment_album_allphoto_container:
                if (Utils.isDoubleClickEvent()) {
                    return;
                }
                Intent intent = AllPhotoActivity.createIntent(getFragmentActivity());
                startActivityForResult(intent, REQUEST_ALL_PHOTO);
                break;
            case R.id.fragment_album_photo_book_button:
                // mPureAlbumSize is the count of user-created albums from the last setAlbumFromDB
                // run; with none, the no-contents dialog is shown instead of the photo book page.
                if (mPureAlbumSize > 0) {
                    startActivity(WebActivity.createIntent(getFragmentActivity(), WebActivity.Urls.PHOTO_BOOK, true));
                } else {
                    // commitAllowingStateLoss lets the dialog be added even if the fragment's
                    // state has already been saved.
                    getChildFragmentManager().beginTransaction().add(PhotoBookNoContentsDialog.newInstance(), null).commitAllowingStateLoss();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // requestCode alone decides the action; resultCode and data are not examined.
            case REQUEST_DETAIL:
                refresh();
                break;
            // After returning from the media screen the invitation helper is called, then control
            // falls through to refresh.
            case REQUEST_MEDIA:
                // 写真追加後、必要に応じてパートナー招待画面を表示
                PartnerInvitationHelper.newInstance().showPartnerInvitationActivity(
                        getContext(),
                        PartnerInvitationHelper.CoupleInvitationKey.SP_KEY_ALBUM_CREATE_INVITATION,
                        null,
                        0L
                );
                // fall through
            case REQUEST_ALL_PHOTO:
                refresh();
                break;
            default:
                break;
        }
    }

    @Override
    protected String getGAScreenName() {
        return "アルバム";
    }

    /**
     * Does nothing unless photo books are enabled for the locale; otherwise reads the
     * "is_show_photobook" flag off the main thread and applies it only if the fragment is still
     * attached.
     */
    private void setPhotoBookVisibility() {
        if (I18nHelper.isPhotoBookEnabled(getFragmentActivity())) {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    return SharedPreferencesHelper.getBoolean(getFragmentActivity(), "is_show_photobook");
                }

                @Override
                protected void onPostExecute(Boolean isVisible) {
                    super.onPostExecute(isVisible);

                    // フラグメントがまだアタッチされているか確認
                    if (getActivity() != null && !isDetached()) {
                        if (isVisible) {
                            mPhotoBookButton.setVisibility(View.VISIBLE);
                        } else {
                            mPhotoBookButton.setVisibility(View.GONE);
                        }
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    // アルバムのリストを更新
    private void refresh() {
        // Shows the progress bar only before the first view setup completes; the chains below hide
        // it on success or failure.
        if (!this.isViewCreated) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // Redraws from the database immediately, then starts the server fetch chain that ends in
        // another database redraw.
        setAlbumFromDB();
        fetchPhotos();
    }

    // サーバーから写真一覧を取得
    private void fetchPhotos() {
        // Success refreshes the header thumbnails and moves on to fetchAlbums; failure stops the
        // chain and restores the header views.
        PhotoRequest.getList(getFragmentActivity(),
                new RequestResult(this) {
                    @Override
                    public void updateViewOnSuccess(final Object obj) {
                        setPhotoFromDB();
                        fetchAlbums();
                    }

                    @Override
                    public void updateViewOnFailure(final int status, final String data) {
                        mAllPhotoContainer.setVisibility(View.VISIBLE);
                        mAllPhotoBorder.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        mAllAlbumCount.setVisibility(View.VISIBLE);
                        setPhotoBookVisibility();
                    }
                }
        );
    }

    // サーバーからアルバム一覧を取得
    private void fetchAlbums() {
        // Parses the album list on a worker thread; an empty or unparseable response ends the
        // chain without hiding the progress bar.
        AlbumRequest.getListHotfix(getFragmentActivity(),
                new RequestListener.SuccessListener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        new AsyncTask<Void, Void, List<Album>>() {
                            @Override
                            protected List<Album> doInBackground(Void... params) {
                                try {
                                    // Stored in the field before parsing so fetchAlbumPhotoList
                                    // can save it once every album's photos have arrived.
                                    mAlbumApiResponseAt = response.getLong("responded_at");
                                    JSONArray dataArray = response.getJSONArray("data");
                                    return AlbumParser.parse(dataArray);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(List<Album> albums) {
                                super.onPostExecute(albums);
                                if (albums != null && !albums.isEmpty()) {
                                    fetchAlbumPhotoList(albums);
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                },
                new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {
                        progressBar.setVisibility(View.GONE);
                        mAllAlbumCount.setVisibility(View.VISIBLE);
                        setPhotoBookVisibility();
                    }
                }
        );
    }

    /**
     * Issues one photo-list request per album and gathers the responses into pairs; the queue
     * holds one entry per album still pending.
     */
    private void fetchAlbumPhotoList(final List<Album> albums) {
        final List<Pair<Album, JSONObject>> pairs = new ArrayList<Pair<Album, JSONObject>>();

        final LinkedBlockingQueue<Long> queue = new LinkedBlockingQueue<Long>();
        // Copied into a local so a later fetchAlbums overwriting the field cannot change the
        // timestamp saved for this batch.
        final long responseAt = mAlbumApiResponseAt;
        for (final Album album : albums) {
            try {
                // The id is queued before its request is sent, so the queue length counts
                // outstanding requests.
                queue.put(new Long(album.getIdentity()));
            } catch (InterruptedException e) {
            }

            AlbumRequest.getPhotoList(getFragmentActivity(), album.getIdentity(), new RequestListener.SuccessListener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    pairs.add(new Pair(album, jsonObject));

                    // Each success removes one entry; with 3 albums the third success empties the
                    // queue, saves the timestamp and starts parsing all three pairs.
                    queue.poll();
                    if (queue.size() == 0) {
                        SharedPreferencesHelper.save(mContext, "album_list_response_at", responseAt);
                        parseAlbums(pairs);
                    }
                }
            }, new RequestListener.FailureListener() {
                @Override
                public void onErrorResponse(CouplesError error) {
                    // A failed album request restores the count, photo book button and progress
                    // bar, and removes no queue entry.
                    mAllAlbumCount.setVisibility(View.VISIBLE);
                    setPhotoBookVisibility();
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Saves each album's parsed photos with their album set, on a worker thread; a pair whose JSON
     * lacks "data" is logged and skipped while the rest are still saved.
     */
    private void parseAlbums(final List<Pair<Album, JSONObject>> pairs) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                for (Pair<Album, JSONObject> pair : pairs) {
                    try {
                        JSONArray dataArray = pair.second.getJSONArray("data");
                        List<Photo> photos = PhotoParser.parse(dataArray);
                        Album album = pair.first;
                        for (Photo photo : photos) {
                            photo.setAlbum(album);
                            photo.save();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                super.onPostExecute(v);
                // Rebuilds the grid from the database now that the new photos are stored.
                setAlbumFromDB();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //アルバムの数更新
    private void refreshAlbumListCount(int pureAlbumSize) {
        // The shown total includes the sample album unless it has been deleted; for example 3 user
        // albums with the sample present show 4 followed by ")".
        int albumCount = pureAlbumSize;
        if (!SharedPreferencesHelper.getBoolean(getFragmentActivity(), SAMPLE_ALBUM_DELETED)) {
            albumCount++;
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(mContext.getString(R.string.albums_list_and_round_brackets));
        stringBuilder.append(albumCount);
        stringBuilder.append(")");
        mAllAlbumCount.setText(new String(stringBuilder));
    }

    //SQLITEからダウンロード済みアルバムデータ取得
    private void setAlbumFromDB() {
        // Loads user-created albums with their photo counts and cover URLs off the main thread,
        // then rebuilds the adapter's list on the main thread.
        new AsyncTask<Void, Void, List<Album>>() {
            @Override
            protected List<Album> doInBackground(Void... voids) {
                List<Album> albums = Album.findUserCreatedAlbums();
                // Written on the worker thread; read in onPostExecute and by the photo book click
                // to decide between the web page and the dialog.
                mPureAlbumSize = albums.size();

                for (Album album : albums) {
                    album.setPhotosCount(album.photos().size());
                    Photo coverPhoto = album.getCoverPhoto();
                    if (coverPhoto != null) {
                        album.setCoverImageUrl(coverPhoto.getImageUrl());
                    }
                }
                return albums;
            }

            @Override
            protected void onPostExecute(List<Album> albums) {
                super.onPostExecute(albums);
                //アルバムの数とボーダーを訂正
                mAllAlbumCount.setVisibility(View.VISIBLE);
                setPhotoBookVisibility();
                refreshAlbumListCount(mPureAlbumSize);
                //アルバムがある場合は全ての写真項目を表示
                if (albums != null && mPureAlbumSize > 0) {
                    mAllPhotoContainer.setVisibility(View.VISIBLE);
                    mAllPhotoBorder.setVisibility(View.VISIBLE);
                } else {
                    albums = new ArrayList<>();
                }

                // サンプルアルバム表示
                if (!SharedPreferencesHelper.getBoolean(getFragmentActivity(), SAMPLE_ALBUM_DELETED)) {
                    // The sample tile carries only its type; the click handler sends base_type
                    // instead of an identity for it.
                    Album defalutShowSampleAlbum = new Album();
                    defalutShowSampleAlbum.setType(SAMPLE_ALBUM_TYPE);
                    albums.add(defalutShowSampleAlbum);
                }
                // アルバム追加ボタン表示用
                Album addAlbum = new Album();
                // The add tile is appended after the user albums and the sample tile, so it always
                // follows them.
                addAlbum.setType(ADD_ALBUM_EMPTY);
                albums.add(addAlbum);

                // 要素数が列数の倍数になるよう空アルバムで埋める
                int albumCount = albums.size();
                // Pads to a full last row: 3 user albums plus sample plus add make 5, so one
                // filler brings the count to 6; with two columns one filler is always enough.
                if (albumCount % GRIDVIEW_NUM_COLUMNS != 0) {
                    Album space = new Album();
                    space.setType(ALBUM_EMPTY);
                    albums.add(space);
                }

                //アルバムADAPTORにセット
                mAlbumAdapter.clear();
                mAlbumAdapter.addAll(albums);
                mAlbumAdapter.notifyDataSetChanged();
                progressBar.setVisibility(View.GONE);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
