/*
 * Edits the user's own profile, loaded from Myself: profile and background images, the associated
 * date with its one-based count flag, the telephone number, list fields buffered in mBuffer, and
 * which anniversary events appear on the profile. Edits pile up in fields: image bitmaps with
 * their updated flags, the buffer map, deleted events and per-event flags. Nothing is sent until
 * save. Save copies the buffered values into mMyself, stores it locally, then runs a chain of
 * requests: profile update, profile image, background image, then anniversary events. Each step
 * starts from the previous step's success callback, and the activity finishes with RESULT_OK at
 * the end. Back and home ask for confirmation only when checkUpdatedProfile reports pending
 * changes.
 */
package jp.garrator.couples.ui.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.ProfileEditAdapter;
import jp.garrator.couples.dialog.AnniversaryEventDisableDialog;
import jp.garrator.couples.dialog.DateDialogFragment;
import jp.garrator.couples.dialog.ImageAlertDialog;
import jp.garrator.couples.dialog.ImageCropDialog;
import jp.garrator.couples.dialog.ListDialog;
import jp.garrator.couples.dialog.TextAlertDialog;
import jp.garrator.couples.dialog.TextOKAlertDialog;
import jp.garrator.couples.helper.ImageHelper;
import jp.garrator.couples.helper.RequestHelper;
import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.helper.TimeHelper;
import jp.garrator.couples.helper.ToastHelper;
import jp.garrator.couples.listener.OnBackPressedListener;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.listener.RequestStateListener;
import jp.garrator.couples.model.Event;
import jp.garrator.couples.model.Fortune;
import jp.garrator.couples.model.Myself;
import jp.garrator.couples.model.User;
import jp.garrator.couples.request.FeatureRequest;
import jp.garrator.couples.request.ProfileRequest;
import jp.garrator.couples.ui.BaseFragment;
import jp.garrator.couples.ui.album.MediaImageListActivity;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.DateUtils;
import jp.garrator.couples.util.LogUtils;
import jp.garrator.couples.util.MediaStoreUtils;
import jp.garrator.couples.util.Utils;
import jp.garrator.couples.util.cache.PastAnniversaryEventCache;
import jp.garrator.couples.view.LinearListView;

/**
 * Acts as its own listener for the media ListDialog, the ImageAlertDialog, the save action view
 * and the back key. Those callbacks land in returnPosition, onImagePositiveButtonClicked, onClick
 * and onBackPressed.
 */
public class EditProfileFragment extends BaseFragment implements ListDialog.ListDialogListener, ImageAlertDialog.ImageDialogListener, View.OnClickListener, OnBackPressedListener {

    /**
     * Request code for the gallery pick in MediaImageListActivity. It stays distinct from
     * REQUEST_CROP_IMAGE and from the literal 100 used for camera capture, so onActivityResult can
     * tell the three results apart.
     */
    private static final int REQUEST_IMAGE_SELECTION = 486;
    private ImageView mProfileImage;
    /**
     * Bitmap passed to the profile image upload on save when mProfileImageUpdated is set. The
     * "unselected" choice sets it to null, and it is passed on as is.
     */
    private Bitmap mProfileImageBitmap;
    private ImageView mProfileBackground;
    private Bitmap mBackgroundImageBitmap;

    private LinearListView mEditListView;

    /**
     * URI of the image most recently picked or captured. onCrop reuses it, and the crop-result
     * branch uses it to locate the cropped file through ImageHelper.getCropImagePath.
     */
    private Uri mUri;
    private TextView mAssociatedDateTextView;
    private EditText mTelNumberEditText;
    private MediaStoreUtils mMediaStoreUtils;
    /**
     * File path handed back by the camera capture call and later given to getCapturedPhotoUri. It
     * is written into the saved state so it survives the fragment being recreated while the camera
     * activity is in front.
     */
    private String mMediaFilePath;
    private Resources mResources;

    /**
     * returnPosition compares the tapped index of R.array.can_unselected_media_list against these
     * positions, so the values must follow that array's item order: camera, gallery, then the
     * "unselected" entry.
     */
    private enum EditMedia {
        CAMERA(0),
        GALLERY(1),
        UNSELECTED(2);

        public int position;

        EditMedia(int position) {
            this.position = position;
        }
    }

    private Myself mMyself;
    private static final int REQUEST_CROP_IMAGE = 386;

    /**
     * Set whenever a new image or a removal is chosen for either slot. They decide both whether
     * the upload requests run on save and whether leaving the screen asks for confirmation.
     */
    private boolean mProfileImageUpdated;
    private boolean mBackgroundImageUpdated;

    /**
     * Starts at the time the fragment was created. It is replaced by the stored associated date in
     * onActivityCreated or by a date picked in the dialog, and it is passed to mMyself.update on
     * save.
     */
    private Date mAssociatedDate = new Date();

    private CheckBox mOneBaseCheckBox;
    /**
     * Handed to ProfileEditAdapter at construction. save reads each entry by its item key, and a
     * non-empty map counts as pending edits in checkUpdatedProfile.
     */
    private Map<ProfileEditAdapter.Items, String> mBuffer = new HashMap<>();
    private ProfileEditAdapter mEditProfileAdapter;
    private LinearListView mLinearEventListView;

    /**
     * Tells the media dialog, crop dialog and image dialog callbacks which slot a chosen image
     * goes to: true for the profile image, false for the background.
     */
    private boolean selectedProfileImage = true;

    private ProfileEditEventAdapter mProfileEventAdapter;
    private TextView mProfileEventTitleView;
    /**
     * Events removed with the row delete button. The adapter has already set showInProfile to
     * false on them, and updateAnniversaryEvent sends them as updates on save.
     */
    private List<Event> mDeleteEventList = new ArrayList<>();
    /**
     * One-based count flag of each loaded event, keyed by event identity and captured right after
     * loading. Later comparisons against this map find the events whose flag the user toggled.
     */
    private Map<Long, Boolean> mInitEventOneBasedCountMap = new HashMap<>();

    public static Fragment newInstance() {
        return new EditProfileFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideProgressBar();
        setTitle(R.string.edit_profile_title);
        mResources = getResources();

        // Released in onDestroy.
        mMediaStoreUtils = new MediaStoreUtils(getFragmentActivity(), new Handler());
        // Restores the camera file path so a capture result arriving after recreation can still be
        // resolved.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("mMediaFilePath")) {
                mMediaFilePath = savedInstanceState.getString("mMediaFilePath");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Loads the model again each time the view is built. Every listener below writes into this
        // instance, and save persists it.
        mMyself = Myself.find();
        final View view = inflater.inflate(R.layout.fragment_edit_profile, container, false);
        mEditListView = (LinearListView) view.findViewById(R.id.fragment_edit_profile_linear_list_view);
        mProfileImage = getIv(view, R.id.fragment_edit_profile_image);
        mProfileBackground = getIv(view, R.id.fragment_edit_profile_background_image);
        mAssociatedDateTextView = getTv(view, R.id.fragment_edit_profile_associated_date_text_view);
        mTelNumberEditText = getEt(view, R.id.fragment_edit_profile_tel_number_edit_text);
        mOneBaseCheckBox = getCbx(view, R.id.fragment_edit_profile_associated_date_one_base_count_check_box);
        // The whole container toggles the checkbox, so a tap anywhere on the row flips the
        // one-based setting.
        getV(view, R.id.fragment_edit_profile_associated_date_one_base_count_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOneBaseCheckBox.setChecked(!mOneBaseCheckBox.isChecked());
            }
        });
        mAssociatedDateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no associated date stored, tapping the text does nothing, because the
                // dialog needs a starting date.
                if (mMyself.getAssociatedDate() != null) {
                    showDateDialog(mMyself.getAssociatedDate());
                }
            }
        });
        mTelNumberEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Writes each edit into the model at once. save also reads the field again before
                // storing.
                mMyself.setTelNumber(s.toString());
            }
        });

        view.findViewById(R.id.fragment_edit_profile_image_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // プロフィール画像です
                selectedProfileImage = true;
                showEditImageDialog();
            }
        });
        view.findViewById(R.id.fragment_edit_profile_background_image_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 背景画像です
                selectedProfileImage = false;
                showEditImageDialog();
            }
        });


        mProfileEventTitleView = (TextView) view.findViewById(R.id.edit_profile_anniversary_list_title);
        mLinearEventListView = (LinearListView) view.findViewById(R.id.fragment_edit_profile_event_linear_list_view);
        // Starts empty and is filled by fetchAnniversariesListFromDB once events have been loaded.
        mProfileEventAdapter = new ProfileEditEventAdapter(getFragmentActivity(), new ArrayList<Event>());
        mProfileEventAdapter.setListener(new OnEventChangeListener() {
            @Override
            public void onEventLabel() {
                // Ignores a second tap in quick succession, so only one explanation dialog is
                // added.
                if (Utils.isDoubleClickEvent() == false) {
                    AnniversaryEventDisableDialog dialog = AnniversaryEventDisableDialog.newInstance();
                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    ft.add(dialog, null);
                    ft.commitAllowingStateLoss();
                }
            }

            @Override
            public void onEventDelete(Event event) {
                // Records the event for the save step before removing it from the list. The
                // section title is hidden once the last row is gone.
                mDeleteEventList.add(event);
                mProfileEventAdapter.remove(event);
                if (mProfileEventAdapter.getCount() == 0) {
                    mProfileEventTitleView.setVisibility(View.GONE);
                }
            }
        });
        mLinearEventListView.setAdapter(mProfileEventAdapter);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only stored while a camera path exists; onCreate checks for the key before reading it.
        if (mMediaFilePath != null) {
            outState.putString("mMediaFilePath", mMediaFilePath);
        }
        super.onSaveInstanceState(outState);
    }

    private void startCamera() {
        if (canCamera()) {
            // Request code 100 matches the camera branch in onActivityResult. When no path comes
            // back, the only effect is a debug log line, and no result will be processed.
            mMediaFilePath = mMediaStoreUtils.invokeCameraCapture(this, 100);
            if (mMediaFilePath == null) {
                LogUtils.LOGD("dead", "camera dead");
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both images load from the current URLs, showing a colour placeholder while loading and a
        // drawable if loading fails, cropped to fill the view.
        Glide.with(getFragmentActivity())
                .load(mMyself.getImageUrl())
                .placeholder(R.color.image_placeholder)
                .error(R.drawable.image_placeholder)
                .centerCrop()
                .into(mProfileImage);
        Glide.with(getFragmentActivity())
                .load(mMyself.getBackgroundImageUrl())
                .placeholder(R.color.image_placeholder)
                .error(R.drawable.image_placeholder)
                .centerCrop()
                .into(mProfileBackground);
        mTelNumberEditText.setText(mMyself.getTelNumber());

        // When no date is stored, the text view stays as laid out and mAssociatedDate keeps its
        // creation-time value.
        if (mMyself.getAssociatedDate() != null) {
            mAssociatedDate = mMyself.getAssociatedDate();
            mAssociatedDateTextView.setText(DateUtils.getYearMonthDay(
                    mMyself.getAssociatedDate().getTime()));
        }
        mOneBaseCheckBox.setChecked(mMyself.isOneBase());
        // The adapter gets the same mBuffer map that save reads. It is built here because mMyself
        // is only loaded in onCreateView.
        mEditProfileAdapter = new ProfileEditAdapter(getFragmentActivity(), getFragmentManager(), mBuffer);
        mEditListView.setAdapter(mEditProfileAdapter);

        // Starts the refresh of anniversary events; the rows appear when
        // fetchAnniversariesListFromDB finishes.
        fetchAnniversariesList();
    }

    /**
     * Show date picker dialog fragment
     *
     * @param date the date when display initially
     */
    private void showDateDialog(Date date) {
        Calendar nowDate = Calendar.getInstance();
        nowDate.setTime(date);
        FragmentManager fm = getFragmentManager();
        // The picker opens at the given date with today as its maximum.
        DateDialogFragment dialog = DateDialogFragment.newInstanceWithMax(nowDate, Calendar.getInstance());
        dialog.setListener(new DateDialogFragment.DateDialogListener() {
            @Override
            public void updateChangedDate(int year, int monthOfYear, int dayOfMonth) {
                Date date = TimeHelper.getDateOf(year, monthOfYear, dayOfMonth);
                final Date now = new Date();
                // The date is checked again against the current instant. A date later than now,
                // such as one picked for next week, is replaced by now and a toast explains why.
                if (date.getTime() > now.getTime()) {
                    ToastHelper.shortMessage(getFragmentActivity(), R.string.invalidate_message_of_date);
                    date = now;
                }
                // Updates the label, the model and mAssociatedDate together, so the display and
                // the update request use the same date.
                mAssociatedDateTextView.setText(DateUtils.getYearMonthDay(date.getTime()));
                mMyself.setAssociatedDate(date);
                mAssociatedDate = date;
            }
        });
        dialog.show(fm, DateDialogFragment.class.getSimpleName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is handled like back, while the call still goes on to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                confirmNotSave();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        confirmNotSave();
    }

    private void confirmNotSave() {
        // With pending changes, a dialog asks before leaving: its positive button finishes the
        // activity and drops the edits, and its negative button keeps the screen open. Without
        // changes the activity finishes at once.
        final boolean updated = checkUpdatedProfile();
        if (updated) {
            final Resources resources = getResources();
            final String title = resources.getString(R.string.profile_not_save_confirmation);
            final String notSaveLabel = resources.getString(R.string.profile_not_save);
            final String cancelLabel = resources.getString(R.string.cancel_button_label);

            final TextAlertDialog dialog = TextAlertDialog.newInstance(
                    title, "", 0, notSaveLabel, cancelLabel);
            dialog.setListener(new TextAlertDialog.TextDialogListener() {
                @Override
                public void onTextPositiveButtonClicked(int selected) {
                    getFragmentActivity().finish();
                }

                @Override
                public void onTextNegativeButtonClicked(int selected) {

                }
            });
            dialog.show(getChildFragmentManager(), TextAlertDialog.class.getSimpleName());
        } else {
            getFragmentActivity().finish();
        }
    }

    /**
     * Applies every buffered edit to mMyself through the setter for its key, then stores the model
     * and starts the network update. An empty nickname stops the whole save before Myself.save and
     * updateProfile. Its dialog's button only calls onRequestFinished, so the save button is
     * enabled again. HashMap iteration order is unspecified, so entries visited before NICKNAME
     * may already be set on mMyself in memory when this happens.
     */
    public void save(final RequestStateListener listener) {
        for (Map.Entry<ProfileEditAdapter.Items, String> entry : mBuffer.entrySet()) {
            final ProfileEditAdapter.Items key = entry.getKey();
            switch (key) {
                case NICKNAME:
                    mMyself.setNickname(mBuffer.get(key));
                    if (mBuffer.get(key).length() == 0) {
                        String message = getString(R.string.activity_welcome_profile_alert_nickname);
                        TextOKAlertDialog textDialog = TextOKAlertDialog.newInstance(message, null, getString(R.string.yes_label));
                        textDialog.setListener(new TextOKAlertDialog.TextOKDialogListener() {
                            @Override
                            public void onTextPositiveButtonClicked() {
                                listener.onRequestFinished();
                            }
                        });
                        FragmentManager fm = getFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.add(textDialog, "text_ok_alert_dialog");
                        ft.commitAllowingStateLoss();
                        return;
                    }
                    break;
                case GENDER:
                    mMyself.setGender(mBuffer.get(key));
                    break;
                case BIRTHDAY:
                    // The buffer holds the birthday as epoch milliseconds in text form, so "0"
                    // becomes the epoch. A non-numeric value makes Long.valueOf throw
                    // NumberFormatException.
                    mMyself.setBirthday(new Date(Long.valueOf(mBuffer.get(key))));
                    break;
                case CONSTELLATION:
                    mMyself.setConstellation(mBuffer.get(key));
                    break;
                case BLOOD_TYPE:
                    // The blood type is buffered as a numeric string and stored as its integer id.
                    mMyself.setBloodTypeId(Integer.valueOf(mBuffer.get(key)));
                    break;
                case HOMETOWN:
                    // A boolean in shared preferences picks the mode. In free-input mode the text
                    // is stored as is. Otherwise the buffer holds a prefecture id: "13", for
                    // example, sets id 13, and the name comes from User.getPrefectureById.
                    if (SharedPreferencesHelper.getBoolean(getFragmentActivity(), FeatureRequest.getHometownFreeInputKey())) {
                        mMyself.setHometown(mBuffer.get(key));
                    } else {
                        int hometownId = Integer.parseInt(mBuffer.get(key));
                        mMyself.setHometownId(hometownId);
                        mMyself.setHometown(User.getPrefectureById(getFragmentActivity(), hometownId));
                    }
                    break;
                case RESIDENCE:
                    // Residence follows the same flag and the same two modes as hometown.
                    if (SharedPreferencesHelper.getBoolean(getFragmentActivity(), FeatureRequest.getHometownFreeInputKey())) {
                        mMyself.setResidence(mBuffer.get(key));
                    } else {
                        int residenceId = Integer.parseInt(mBuffer.get(key));
                        mMyself.setResidenceId(residenceId);
                        mMyself.setResidence(User.getPrefectureById(getFragmentActivity(), residenceId));
                    }
                    break;
                case OCCUPATION:
                    mMyself.setOccupation(mBuffer.get(key));
                    break;
                case HOLIDAY:
                    mMyself.setHoliday(mBuffer.get(key));
                    break;
                case HOBBY:
                    mMyself.setHobby(mBuffer.get(key));
                    break;
                case MY_FAD:
                    mMyself.setMyFad(mBuffer.get(key));
                    break;
                case LIKE_COLOR:
                    mMyself.setLikeColor(mBuffer.get(key));
                    break;
                case RING_SIZE:
                    mMyself.setRingSize(mBuffer.get(key));
                    break;
                case SHOES_SIZE:
                    mMyself.setShoesSize(mBuffer.get(key));
                    break;
                case CLOTHING_SIZE:
                    mMyself.setClothingSize(mBuffer.get(key));
                    break;
                default:
                    break;
            }
        }
        // The timestamp, one-base flag and phone number come from the current state rather than
        // from the buffer. The model is stored locally before any request is sent.
        mMyself.setUpdatedAt(Calendar.getInstance().getTime());
        mMyself.setIsOneBase(mOneBaseCheckBox.isChecked());
        mMyself.setTelNumber(mTelNumberEditText.getText().toString());
        Myself.save(mMyself);
        updateProfile(listener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the helper created in onCreate.
        mMediaStoreUtils.destroy();
    }

    private void showEditImageDialog() {
        FragmentManager fm = getFragmentManager();
        // The tapped index comes back through returnPosition, because this fragment is set as the
        // listener.
        ListDialog listDialogFragment = ListDialog.newInstance(getResources()
                .getStringArray(R.array.can_unselected_media_list));
        listDialogFragment.setListener(this);
        listDialogFragment.show(fm, "list_dialog");
    }

    /**
     * Only the position callback is used for the media choice.
     */
    @Override
    public void returnContent(String result) {
    }

    @Override
    public void returnPosition(int witch) {
        // Camera opens the capture flow, and gallery opens MediaImageListActivity tagged as coming
        // from profile edit. "Unselected" clears the chosen slot and marks it updated, so save
        // sends a null bitmap for it.
        if (witch == EditMedia.CAMERA.position) {
            startCamera();
        } else if (witch == EditMedia.GALLERY.position) {
            Intent intent = new Intent(getFragmentActivity(), MediaImageListActivity.class);
            intent.putExtra("from_id", MediaImageListActivity.FROM.EDIT_PROFILE.getId());
            startActivityForResult(intent, REQUEST_IMAGE_SELECTION);
        } else if (witch == EditMedia.UNSELECTED.position) {
            if (selectedProfileImage) {
                mProfileImageUpdated = true;
                mProfileImageBitmap = null;
                mProfileImage.setImageBitmap(null);
            } else {
                mBackgroundImageUpdated = true;
                mBackgroundImageBitmap = null;
                mProfileBackground.setImageBitmap(null);
            }
        }
    }

    /**
     * Puts the confirmed bitmap into whichever slot is selected; the url argument is not used.
     */
    @Override
    public void onImagePositiveButtonClicked(Bitmap bitmap, String url) {
        if (selectedProfileImage) {
            mProfileImageUpdated = true;
            mProfileImage.setImageBitmap(bitmap);
            mProfileImageBitmap = bitmap;
        } else {
            mBackgroundImageUpdated = true;
            mProfileBackground.setImageBitmap(bitmap);
            mBackgroundImageBitmap = bitmap;
        }
    }

    @Override
    public void onImageNegativeButtonClicked() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Crop result branch. It needs an intent with extras, and the result code is not checked.
        // A returned data URI is shown directly. Otherwise the cropped file found from mUri is
        // decoded off the main thread.
        if (requestCode == EditProfileFragment.REQUEST_CROP_IMAGE && data != null && data.getExtras() != null) {
            final Uri uri = data.getData();
            if (uri != null) {
                mUri = uri;
                showImageDialog(uri);
            } else {
                // Decoding runs on the thread pool. An IOException leaves the bitmap null, and
                // onPostExecute then quietly drops it.
                new AsyncTask<Void, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        Bitmap bitmap = null;
                        try {
                            InputStream stream = new FileInputStream(
                                    ImageHelper.getCropImagePath(mUri, getFragmentActivity()));
                            bitmap = BitmapFactory.decodeStream(stream);
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return bitmap;
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        if (bitmap == null) {
                            return;
                        }
                        // Shown with a null URI, so a further crop from this dialog falls back to
                        // mUri.
                        showImageDialog(bitmap, null);

                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            // Camera branch: the photo URI is resolved from the result intent or the saved file
            // path. A null URI shows nothing.
            final Uri retUri = mMediaStoreUtils.getCapturedPhotoUri(data, mMediaFilePath);
            if (retUri != null) {
                mUri = retUri;
                showImageDialog(retUri);
            }
        } else if (requestCode == REQUEST_IMAGE_SELECTION && resultCode == Activity.RESULT_OK) {
            // Gallery branch: the picker returns a local path in this extra, which is parsed into
            // a URI and previewed.
            final String localPath = data.getStringExtra("jp.garrator.couples.LOCAL_PATH");
            final Uri uri = Uri.parse(localPath);
            if (uri != null) {
                mUri = uri;
                showImageDialog(uri);
            }
        }
    }

    /**
     * Adds the preview and crop dialog for a bitmap. The commit allows state loss because this
     * runs from onActivityResult or onPostExecute, where a plain commit could throw after the
     * state is saved.
     */
    private void showImageDialog(final Bitmap bitmap, final Uri uri) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        final ImageCropDialog dialog = ImageCropDialog.newInstance(bitmap);
        dialog.setListener(new ImageCropDialog.ImageCropDialogListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
            }

            @Override
            public void onCrop() {
                // Cropping prefers the stored mUri and falls back to the argument only when no URI
                // was ever stored.
                if (mUri == null) {
                    ImageHelper.doCrop(EditProfileFragment.this, uri, REQUEST_CROP_IMAGE);
                } else {
                    ImageHelper.doCrop(EditProfileFragment.this, mUri, REQUEST_CROP_IMAGE);
                }
                dialog.dismiss();
            }

            @Override
            public void onSubmit() {
                // Submitting applies the previewed bitmap to the selected slot and marks that slot
                // for upload on save.
                if (selectedProfileImage) {
                    mProfileImageUpdated = true;
                    mProfileImageBitmap = bitmap;
                    mProfileImage.setImageBitmap(mProfileImageBitmap);
                } else {
                    mBackgroundImageUpdated = true;
                    mBackgroundImageBitmap = bitmap;
                    mProfileBackground.setImageBitmap(mBackgroundImageBitmap);
                }
                dialog.dismiss();
            }
        });
        ft.add(dialog, ImageCropDialog.class.getSimpleName());
        ft.commitAllowingStateLoss();
    }

    private void showImageDialog(final Uri uri) {
        // Decodes the image on the calling thread. Rotation by ImageHelper.rotateImage happens
        // only when a URI is given.
        Bitmap bitmap = ImageHelper.createBitmapFromUri(getFragmentActivity(), uri);
        if (uri != null) {
            bitmap = ImageHelper.rotateImage(bitmap, String.valueOf(uri));
        }
        showImageDialog(bitmap, uri);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.save_bar, menu);
        // The save button is a custom action view, so its clicks go through onClick rather than
        // onOptionsItemSelected.
        TextView doneText = (TextView) menu.findItem(R.id.badge).getActionView().findViewById(R.id.item_save);
        doneText.setOnClickListener(this);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.item_save:
                // The button is disabled when the request starts and enabled again when it
                // finishes or fails, so the same edits cannot be sent twice at once.
                save(new RequestStateListener() {
                    @Override
                    public void onRequestStarted() {
                        v.setEnabled(false);
                    }

                    @Override
                    public void onRequestFinished() {
                        v.setEnabled(true);
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Runs four steps in order: the profile update with mAssociatedDate, the profile image, the
     * background image, then anniversary events. Each step begins from the previous success. Full
     * success shows a toast, sets RESULT_OK, finishes the activity and refreshes Fortune. A
     * failure of the first or last step hides progress, shows a toast and re-enables the save
     * button. Image upload failures go to the handlers in the two image methods.
     */
    private void updateProfile(final RequestStateListener listener) {
        listener.onRequestStarted();
        // showProgressBar also removes the options menu, so the save button is hidden while the
        // requests run.
        showProgressBar();

        mMyself.update(getFragmentActivity(), mAssociatedDate,
                new RequestListener.SuccessListener<List<User>>() {
                    @Override
                    public void onResponse(List<User> response) {
                        updateProfileImage(new RequestListener.SuccessListener() {
                            @Override
                            public void onResponse(Object user) {
                                updateProfileBackgroundImage(new RequestListener.SuccessListener() {
                                    @Override
                                    public void onResponse(Object user) {
                                        updateAnniversaryEvent(new RequestListener.SuccessListener() {
                                            @Override
                                            public void onResponse(Object o) {
                                                hideProgressBar();
                                                ToastHelper.shortMessage(getFragmentActivity(), mResources.getString(R.string.profile_saved));
                                                getFragmentActivity().setResult(Activity.RESULT_OK);
                                                getFragmentActivity().finish();
                                                Fortune.update(getFragmentActivity());
                                                listener.onRequestFinished();
                                            }
                                        }, new RequestListener.FailureListener() {
                                            @Override
                                            public void onErrorResponse(CouplesError error) {
                                                hideProgressBar();
                                                ToastHelper.shortMessage(getFragmentActivity(), R.string.profile_can_not_save_date);
                                                listener.onRequestFinished();
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                },
                new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {
                        hideProgressBar();
                        ToastHelper.shortMessage(getFragmentActivity(), R.string.profile_can_not_save_date);
                        listener.onRequestFinished();
                    }
                });
    }

    /**
     * Without a new image, success is called straight away and the chain goes on with no request.
     * With one, the bitmap, possibly null, is uploaded, and success continues the chain.
     */
    private void updateProfileImage(final RequestListener.SuccessListener successListener) {
        if (mProfileImageUpdated) {
            ProfileRequest.getInstance(getFragmentActivity()).updateProfileImage(mProfileImageBitmap,
                    new RequestListener.SuccessListener<List<User>>() {
                        @Override
                        public void onResponse(List<User> response) {
                            successListener.onResponse(null);
                        }
                    },
                    new RequestListener.FailureListener() {
                        @Override
                        public void onErrorResponse(CouplesError error) {
                            hideProgressBar();
                            ToastHelper.shortMessage(getFragmentActivity(), R.string.profile_can_not_save_date);
                        }
                    });
        } else {
            successListener.onResponse(null);
        }
    }

    /**
     * Mirrors updateProfileImage for the background slot, using mBackgroundImageUpdated and
     * mBackgroundImageBitmap.
     */
    private void updateProfileBackgroundImage(final RequestListener.SuccessListener successListener) {
        if (mBackgroundImageUpdated) {
            ProfileRequest.getInstance(getFragmentActivity()).updateBackgroundImage(mBackgroundImageBitmap,
                    new RequestListener.SuccessListener<List<User>>() {
                        @Override
                        public void onResponse(List<User> response) {
                            successListener.onResponse(null);
                        }
                    },
                    new RequestListener.FailureListener() {
                        @Override
                        public void onErrorResponse(CouplesError error) {
                            hideProgressBar();
                            ToastHelper.shortMessage(getFragmentActivity(), R.string.profile_can_not_save_date);
                        }
                    });
        } else {
            successListener.onResponse(null);
        }
    }

    /**
     * Gathers the events whose one-based flag differs from the loaded value, adds the deleted
     * ones, and sends one update per event. The queue counts requests still outstanding, with one
     * entry put per event. Each success polls one entry, and success is reported when the queue
     * reaches size zero. With two events, for example, the first reply leaves one entry and the
     * second leaves none. Each failure calls failureListener.
     */
    private void updateAnniversaryEvent(final RequestListener.SuccessListener successListener,
                                        final RequestListener.FailureListener failureListener) {
        if (checkUpdatedAnniversaryEvent()) {
            List<Event> updateEvents = new ArrayList<>();
            if (mProfileEventAdapter != null) {
                for (int i = 0; i < mProfileEventAdapter.getCount(); i++) {
                    Event event = mProfileEventAdapter.getItem(i);
                    // Only events captured at load time are compared; an event missing from the
                    // map never counts as changed.
                    if (mInitEventOneBasedCountMap.containsKey(event.getIdentity())) {
                        if (event.isOneBasedCount() != mInitEventOneBasedCountMap.get(event.getIdentity())) {
                            updateEvents.add(event);
                        }
                    }
                }
            }
            // Deleted events go out through the same update call, carrying the showInProfile value
            // the row set when it was deleted.
            updateEvents.addAll(mDeleteEventList);
            if (updateEvents.size() > 0) {
                // success is reported once every pending event update has answered
                final LinkedBlockingQueue<Long> eventUpdateQueue = new LinkedBlockingQueue<Long>();
                for (Event event : updateEvents) {
                    try {
                        eventUpdateQueue.put(event.getIdentity());
                    } catch (InterruptedException e) {
                    }
                    event.update(getFragmentActivity(), null, new RequestListener.SuccessListener<List<Event>>() {
                        @Override
                        public void onResponse(List<Event> response) {
                            eventUpdateQueue.poll();
                            if (eventUpdateQueue.size() == 0) {
                                successListener.onResponse(null);
                            }
                        }
                    }, new RequestListener.FailureListener() {
                        @Override
                        public void onErrorResponse(CouplesError error) {
                            failureListener.onErrorResponse(null);
                        }
                    });
                }
            }
        } else {
            successListener.onResponse(null);
        }
    }

    private void showProgressBar() {
        // The menu is hidden together with showing the activity's indeterminate progress.
        // hideProgressBar restores both, and onCreate calls it so the menu is on from the start.
        setHasOptionsMenu(false);
        getFragmentActivity().setProgressBarIndeterminateVisibility(true);
    }

    private void hideProgressBar() {
        setHasOptionsMenu(true);
        getFragmentActivity().setProgressBarIndeterminateVisibility(false);
    }

    private boolean checkUpdatedProfile() {
        // Pending changes here mean images, buffered list fields or anniversary events. The
        // associated date, the one-base checkbox and the phone number are not part of this check.
        return mProfileImageUpdated || mBackgroundImageUpdated || !mBuffer.isEmpty() || checkUpdatedAnniversaryEvent();
    }

    private boolean checkUpdatedAnniversaryEvent() {
        // Any deletion counts as a change at once. Otherwise each loaded event's current flag is
        // compared with its value at load time.
        if (mDeleteEventList.size() > 0) {
            return true;
        } else {
            if (mProfileEventAdapter != null) {
                for (int i = 0; i < mProfileEventAdapter.getCount(); i++) {
                    Event event = mProfileEventAdapter.getItem(i);
                    if (mInitEventOneBasedCountMap.containsKey(event.getIdentity())) {
                        if (event.isOneBasedCount() != mInitEventOneBasedCountMap.get(event.getIdentity())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private void fetchAnniversariesList() {
        // Refreshes events through Event.getEvents and reads the local store only when the
        // fragment still has an activity and is not detached. An error does nothing.
        Event.getEvents(new RequestHelper.OnFinishListener() {
            @Override
            public void onFinishPart(Object o) {
                // unused
            }

            @Override
            public void onFinish() {
                if (EditProfileFragment.this.getActivity() != null && EditProfileFragment.this.isDetached() == false) {
                    fetchAnniversariesListFromDB();
                }
            }

            @Override
            public void error(CouplesError error) {
                if (EditProfileFragment.this.getActivity() != null && EditProfileFragment.this.isDetached()) {
                    // unused
                }
            }
        });
    }

    /**
     * Builds the row list in the background. Recurring events are kept when they have no end or
     * start before it, and when a memorial child event exists; the child's start becomes the
     * displayed date. Non-recurring events show their own start. A null query result gives an
     * empty list.
     */
    private void fetchAnniversariesListFromDB() {
        new AsyncTask<Void, Void, List<Event>>() {
            @Override
            protected List<Event> doInBackground(Void... param) {
                PastAnniversaryEventCache cache = new PastAnniversaryEventCache();
                cache.createCacheIn();
                List<Event> eventDBList = Event.findAnniversaryInProfileEvent();
                if (eventDBList == null) {
                    eventDBList = new ArrayList<>();
                }
                List<Event> eventList = new ArrayList<>();
                for (Event event : eventDBList) {
                    if (event.isRecurringEvent()) {
                        if (event.getRecurrenceUntil() == null || event.getStartAt().before(event.getRecurrenceUntil())) {
                            Event childEvent = Event.getMemorialChildEvent(event.getIdentity());
                            if (childEvent != null) {
                                event.setChildEventStartAt(childEvent.getStartAt());
                                eventList.add(event);
                            }
                        }
                    } else {
                        event.setChildEventStartAt(event.getStartAt());
                        eventList.add(event);
                    }
                }
                return eventList;
            }

            @Override
            protected void onPostExecute(List<Event> events) {
                super.onPostExecute(events);
                // Results that arrive after the view is gone are dropped.
                if (getView() == null) {
                    return;
                }

                // Replaces the rows and resets the deleted list and the initial flag map, so a
                // reload drops earlier deletions and sets a new baseline for change detection.
                mProfileEventAdapter.clear();
                mProfileEventAdapter.addAll(events);
                mProfileEventAdapter.notifyDataSetChanged();
                mDeleteEventList.clear();

                mInitEventOneBasedCountMap.clear();
                // An empty result hides the section title. Otherwise each event's flag is recorded
                // by identity for the later comparisons.
                if (mProfileEventAdapter.getCount() == 0) {
                    mProfileEventTitleView.setVisibility(View.GONE);
                } else {
                    for (Event event : events) {
                        mInitEventOneBasedCountMap.put(event.getIdentity(), event.isOneBasedCount());
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected String getGAScreenName() {
        // Screen name handed to BaseFragment through getGAScreenName.
        return "プロフィール編集";
    }

    /**
     * Shows a row per event with title, date, elapsed term, a one-based count checkbox and a
     * delete button. The fragment gets callbacks through OnEventChangeListener. Click listeners
     * are attached only when a row is inflated, and they act on the event at that position at
     * inflation time.
     */
    private static class ProfileEditEventAdapter extends ArrayAdapter<Event> {
        private LayoutInflater mInflater;
        private OnEventChangeListener mOnEventChangeListener;

        public void setListener(OnEventChangeListener onEventChangeListener) {
            mOnEventChangeListener = onEventChangeListener;
        }

        public ProfileEditEventAdapter(Context context, List<Event> eventList) {
            super(context, 0, eventList);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Event event = getItem(position);
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_edit_profile_event_row, parent, false);
                holder = new ViewHolder();
                holder.eventLabel = convertView.findViewById(R.id.item_profile_event_label);
                holder.eventLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Forwards the label tap without a null check, so setListener must be
                        // called before rows are shown.
                        mOnEventChangeListener.onEventLabel();
                    }
                });
                holder.eventTitle = (TextView) convertView.findViewById(R.id.item_profile_event_title);
                holder.eventDate = (TextView) convertView.findViewById(R.id.item_profile_event_date);
                holder.eventTerm = (TextView) convertView.findViewById(R.id.item_profile_event_term);
                holder.eventLayout = (LinearLayout) convertView.findViewById(R.id.item_edit_profile_event_date_one_base_count_check_box);
                final ViewHolder finalHolder = holder;
                holder.eventLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the container sets the event flag to the opposite of the
                        // checkbox, then flips the checkbox. The checkbox's own listener then
                        // writes the same value again.
                        event.setIsOneBasedCount(!finalHolder.oneBaseCheckBox.isChecked());
                        finalHolder.oneBaseCheckBox.setChecked(!finalHolder.oneBaseCheckBox.isChecked());
                    }
                });
                holder.oneBaseCheckBox = (CheckBox) convertView.findViewById(R.id.fragment_edit_profile_event_date_one_base_count_check_box);
                holder.oneBaseCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Keeps the event's flag in step with the checkbox, which is what the
                        // fragment later compares with the loaded values.
                        event.setIsOneBasedCount(isChecked);
                        finalHolder.oneBaseCheckBox.setChecked(isChecked);
                    }
                });
                holder.eventDelete = (TextView) convertView.findViewById(R.id.item_edit_profile_event_delete);
                holder.eventDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deleting hides the event from the profile and hands it to the fragment,
                        // which removes the row and queues the event for the save step.
                        if (mOnEventChangeListener != null) {
                            event.setShowInProfile(false);
                            mOnEventChangeListener.onEventDelete(event);
                        }
                    }
                });
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.eventTitle.setText(event.getEventTitle());
            // Uses the display date set while loading, which for recurring events is the memorial
            // child's start.
            holder.eventDate.setText(DateUtils.getYearMonthDay(event.getChildEventStartAt().getTime()));
            holder.eventTerm.setText(TimeHelper.getProfileElapsedTime(getContext(), event));
            // Each time a row is bound, its checkbox is set from the event's flag.
            holder.oneBaseCheckBox.setChecked(event.isOneBasedCount());

            return convertView;
        }

        private static class ViewHolder {
            public View eventLabel;
            public TextView eventTitle;
            public TextView eventDate;
            public TextView eventTerm;
            public LinearLayout eventLayout;
            public CheckBox oneBaseCheckBox;
            public TextView eventDelete;
        }
    }

    /**
     * Callbacks from rows to the fragment: a tap on the label opens the explanation dialog, and a
     * delete records the event for saving.
     */
    public interface OnEventChangeListener {
        void onEventLabel();

        void onEventDelete(Event event);
    }
}
