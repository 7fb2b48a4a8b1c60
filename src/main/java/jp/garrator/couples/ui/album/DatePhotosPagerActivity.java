/*
 * Full-screen pager over every stored photo, regrouped so that photos from the same calendar day
 * sit next to each other. onCreate builds the list and opens the pager at the requested or saved
 * position, and onSaveInstanceState keeps that position across recreation. Leaving by the back key
 * or the home button goes through finishWithResult. It returns the current page and the adapter's
 * selected and unselected positions as int arrays.
 */
package jp.garrator.couples.ui.album;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.adapter.album.DatePhotosPagerAdapter;
import jp.garrator.couples.model.Photo;
import jp.garrator.couples.ui.BaseActivity;
import jp.garrator.couples.util.DateUtils;
import jp.garrator.couples.view.HackedViewPager;

public class DatePhotosPagerActivity extends BaseActivity {
    private static final String STATE_POSITION = "STATE_POSITION";
    public static final String SELECT_POSITION = "select_position";
    public static final String UN_SELECT_POSITION = "un_select_position";
    private HackedViewPager pager;
    private DatePhotosPagerAdapter adapter;
    private String mPhotoSelectedDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_upload_pager);
        setEmptyTitle();

        // The caller's start position is used on first launch; a saved state from recreation
        // overrides it.
        int position = getIntent().getIntExtra("jp.garrator.couples.IMAGE_POSITION", 0);
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt(STATE_POSITION);
        }


        // Photos ordered by the date they were taken
        List<Photo> photoList = getPhotoList(getIntent());

        adapter = new DatePhotosPagerAdapter(this, photoList);

        pager = (HackedViewPager) findViewById(R.id.activity_image_pager);
        pager.setAdapter(adapter);

        pager.setCurrentItem(position);

        pager.setPageTransformer(true, new DepthPageTransformer());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_POSITION, pager.getCurrentItem());
    }

    /**
     * Intent extras take primitive int arrays, so each Integer list is copied element by element;
     * an empty list gives an empty array.
     */
    private void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("jp.garrator.couples.IMAGE_POSITION", pager.getCurrentItem());
        ArrayList<Integer> selectedArray = adapter.getSelectedPosition();
        int[] selectedArr = new int[selectedArray.size()];
        for (int i = 0; i < selectedArray.size(); i++) {
            selectedArr[i] = selectedArray.get(i);
        }


        ArrayList<Integer> unSelectedArray = adapter.getUnSelectedPosition();
        int[] unSelectedArr = new int[unSelectedArray.size()];
        for (int i = 0; i < unSelectedArray.size(); i++) {
            unSelectedArr[i] = unSelectedArray.get(i);
        }

        intent.putExtra(SELECT_POSITION, selectedArr);
        intent.putExtra(UN_SELECT_POSITION, unSelectedArr);

        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // finishWithResult sets the result and finishes, and super is still called
                // afterwards.
                finishWithResult();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, because finishWithResult already sets RESULT_OK and
        // finishes the activity.
        finishWithResult();
    }

    /**
     * Groups photos by their year-month-day string, keeping days in the order each first appears,
     * then joins the groups. For example, photos A (1 May), B (2 May) and C (1 May) come out as A,
     * C, B. A null result from findPhotos gives an empty list.
     */
    private List<Photo> getPhotoList(Intent intent) {
        List<Photo> result = new ArrayList<Photo>();
        List<Photo> list = Photo.findPhotos();

        if (list == null) {
            list = new ArrayList<Photo>();
        }

        HashMap<String, List<Photo>> resultList = new HashMap<String, List<Photo>>();

        ArrayList<String> dateList = new ArrayList<String>();
        for (Photo photo : list) {
            String date = DateUtils.getYearMonthDay(photo.getTakenAt().getTime());
            // The new list is kept only for a date not seen before; for a known date it is swapped
            // for the stored list, and the put writes that same list back.
            ArrayList<Photo> tmpPhotoList = new ArrayList<Photo>();
            if (resultList.containsKey(date)) {
                tmpPhotoList = (ArrayList<Photo>) resultList.get(date);
            } else {
                dateList.add(date);
            }

            tmpPhotoList.add(photo);
            resultList.put(date, tmpPhotoList);
        }

        for (String date : dateList) {
            ArrayList<Photo> photoList = (ArrayList<Photo>) resultList.get(date);
            result.addAll(photoList);
        }

        return result;
    }

    @Override
    protected String getGAScreenName() {
        return "全写真一覧編集ページャー";
    }
}
