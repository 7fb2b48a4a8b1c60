/*
 * Pack is a locally stored record for a downloadable pack, mapped to the Packs table, covering
 * purchase state, download and usage expiry, and incentive links. The static finders read local
 * rows and, apart from findAllByIdentity, skip soft-deleted ones. The static network methods call
 * PackRequest and parse the JSON reply off the main thread, using either an AsyncTask or
 * ThreadHelper. They then pass the result to the caller's success listener; a request failure goes
 * straight to the failure listener. The fields temporaryPrice and isDeleteChecked have no @Column,
 * so they live only in memory and are lost when a row is reloaded.
 */
package jp.garrator.couples.model;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;
import com.garrator.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.Config;
import jp.garrator.couples.helper.ThreadHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.parser.PackParser;
import jp.garrator.couples.request.PackRequest;
import jp.garrator.couples.ui.talk.IncentiveItem;
import jp.garrator.couples.util.CouplesError;

import org.json.JSONObject;

/**
 * The queries below use the columns Identity, IsDeleted and UpdatedAt, which this class does not
 * declare, and getIdentity() is inherited from Base.
 */
@Table(name = Pack.TABLE_NAME)
public class Pack extends Base {

    public final static String TABLE_NAME = "Packs";

    /**
     * Listing requests that take no paging arguments fetch page 1 with up to 500 items in a single
     * call.
     */
    private final static int PACKS_DEFAULT_PAGE = 1;
    private final static int PACKS_DEFAULT_LIMIT = 500;

    @Column(name = "Title")
    private String title;

    @Column(name = "ImageUrl")
    private String imageUrl;

    @Column(name = "PackageDescription")
    private String packageDescription;

    @Column(name = "Author")
    private String author;

    @Column(name = "IncentiveTo")
    private String incentiveTo;

    @Column(name = "IsDefault")
    private boolean isDefault;

    @Column(name = "ZipUrl")
    private String zipUrl;

    @Column(name = "IconImageUrl")
    private String iconImageUrl;

    @Column(name = "thumbnailImageUrl")
    private String thumbnailImageUrl;

    @Column(name = "thumbnailImageWidth")
    private int thumbnailImageWidth;

    @Column(name = "thumbnailImageHeight")
    private int thumbnailImageHeight;

    /**
     * findExistMyStamp filters on this column as 1 alongside IsDownloaded and IsDeleted.
     */
    @Column(name = "isPurchased")
    private boolean isPurchased;

    @Column(name = "TabIndex")
    private int tabIndex;

    @Column(name = "ProductId")
    private String productId;

    /**
     * The field is named downloadExpiredAt, but the stored column is ExpiredAt, so raw queries
     * must use ExpiredAt.
     */
    @Column(name = "ExpiredAt")
    private Date downloadExpiredAt;

    @Column(name = "UsageExpiredAt")
    private Date usageExpiredAt;

    @Column(name = "IncentiveDescription")
    private String incentiveDescription;

    @Column(name = "IncentiveButtonText")
    private String incentiveButtonText;

    @Column(name = "IncentiveLinkUrl")
    private String incentiveLinkUrl;

    @Column(name = "IncentiveAppId")
    private String incentiveAppId;

    @Column(name = "IncentiveAppUrlScheme")
    private String incentiveAppUrlScheme;

    /**
     * Defaults to 1 and is the first sort key in findAll and findExistMyStamp, so lower values
     * list first.
     */
    @Column(name = "OrderIndex")
    private int orderIndex = 1;

    /**
     * Defaults to true, so a newly built Pack counts as downloaded until setDownloaded(false) is
     * called.
     */
    @Column(name = "isDownloaded")
    private boolean isDownloaded = true;

    @Column(name = "HasLocalZipFile")
    private boolean hasLocalZipFile = false;

    /**
     * Still mapped so that the column stays in the table schema, even though nothing in this class
     * reads it.
     */
    @Column(name = "Price")
    @Deprecated
    private String price;

    @Column(name = "ShopIndex")
    @Deprecated
    private int shopIndex;

    /**
     * This price is not persisted and is exposed only through getDisplayPrice and setDisplayPrice;
     * it stays null until setDisplayPrice is called.
     */
    private String temporaryPrice;

    /**
     * Holds a list-selection flag for deletion and is not stored in the database.
     */
    private boolean isDeleteChecked;

    public String getTitle(){
        return title;
    }

    public String getImageUrl(){
        return imageUrl;
    }

    public String getPackageDescription(){
        return packageDescription;
    }

    public String getAuthor(){
        return author;
    }

    public String getIncentiveTo(){
        return incentiveTo;
    }

    public boolean isDefault() {
        return isDefault;
    }

    /**
     * Maps the raw incentiveTo string to an IncentiveItem through IncentiveItem.getIncentiveItem.
     */
    public IncentiveItem getIncentiveItem() {
        return IncentiveItem.getIncentiveItem(incentiveTo);
    }

    public String getZipUrl(){
        return zipUrl;
    }

    public String getIconImageUrl(){
        return iconImageUrl;
    }

    public String getThumbnailImageUrl(){
        return thumbnailImageUrl;
    }

    public int getThumbnailImageWidth(){
        return thumbnailImageWidth;
    }

    public int getThumbnailImageHeight(){
        return thumbnailImageHeight;
    }

    public boolean isPurchased(){
        return isPurchased;
    }

    public int getTabIndex(){
        return tabIndex;
    }

    public String getProductId(){
        return productId;
    }

    /**
     * A null expiry is returned as epoch 0 rather than null; isInExpiredAt reads 0 as "no download
     * limit".
     */
    public Date getDownloadExpiredAt() {
        return downloadExpiredAt != null ? downloadExpiredAt : new Date(0);
    }

    /**
     * As with the download expiry, a null value becomes epoch 0, which isInUsageAt reads as "no
     * usage limit".
     */
    public Date getUsageExpiredAt() {
        return usageExpiredAt != null ? usageExpiredAt : new Date(0);
    }

    public String getIncentiveDescription(){
        return incentiveDescription;
    }

    public String getIncentiveButtonText(){
        return incentiveButtonText;
    }

    public String getIncentiveLinkUrl(){
        return incentiveLinkUrl;
    }


    public String getIncentiveAppId(){
        return incentiveAppId;
    }

    public String getIncentiveAppUrlScheme() {
        return incentiveAppUrlScheme;
    }

    public int getOrderIndex() {
        return orderIndex;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    public boolean hasLocalZipFile() {
        return hasLocalZipFile;
    }

    /**
     * Returns the in-memory price set through setDisplayPrice, not the deprecated persisted price
     * column.
     */
    public String getDisplayPrice() {
        return temporaryPrice;
    }

    public void setTitle(String title){
        this.title = title;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setPackageDescription(String packageDescription){
        this.packageDescription = packageDescription;
    }

    public void setAuthor(String author){
        this.author = author;
    }

    public void setIncentiveTo(String incentiveTo) {
        this.incentiveTo = incentiveTo;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public void setZipUrl(String zipUrl){
        this.zipUrl = zipUrl;
    }

    public void setIconImageUrl(String iconImageUrl){
        this.iconImageUrl = iconImageUrl;
    }

    public void setThumbnailImageUrl(String thumbnailImageUrl){
        this.thumbnailImageUrl = thumbnailImageUrl;
    }

    public void setThumbnailImageWidth(int tumbnailImageWidth){
        this.thumbnailImageWidth = tumbnailImageWidth;
    }

    public void setThumbnailImageHeight(int thumbnailImageHeight){
        this.thumbnailImageHeight = thumbnailImageHeight;
    }

    public void setPurchased(boolean isPurchased){
        this.isPurchased = isPurchased;
    }

    public void setTabIndex(int tabIndex){
        this.tabIndex = tabIndex;
    }

    public void setProductId(String productId){
        this.productId = productId;
    }

    public void setDownloadExpiredAt(Date expiredAt) {
        this.downloadExpiredAt = expiredAt;
    }

    public void setUsageExpiredAt(Date usageExpiredAt) {
        this.usageExpiredAt = usageExpiredAt;
    }

    public void setIncentiveDescription(String incentiveDescription){
        this.incentiveDescription = incentiveDescription;
    }

    public void setIncentiveButtonText(String incentiveButtonText){
        this.incentiveButtonText = incentiveButtonText;
    }

    public void setIncentiveLinkUrl(String incentiveLinkUrl){
        this.incentiveLinkUrl = incentiveLinkUrl;
    }

    public void setIncentiveAppId(String incentiveAppId){
        this.incentiveAppId = incentiveAppId;
    }

    public void setIncentiveAppUrlScheme(String incentiveAppUrlScheme) {
        this.incentiveAppUrlScheme = incentiveAppUrlScheme;
    }

    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    /**
     * The parameter name differs from the field, but this sets the download flag that
     * findExistMyStamp filters on.
     */
    public void setDownloaded(boolean existMyStamp) {
        this.isDownloaded = existMyStamp;
    }

    public void setHasLocalZipFile(boolean hasLocalZipFile) {
        this.hasLocalZipFile= hasLocalZipFile;
    }

    public void setDisplayPrice(String displayPrice) {
        this.temporaryPrice = displayPrice;
    }

    public void setIsDeleteChecked(boolean isDeleteChecked) {
        this.isDeleteChecked = isDeleteChecked;
    }

    public boolean isDeleteChecked() {
        return isDeleteChecked;
    }

    /**
     * Returns true only when Config.MARKET is AU; every other market falls through to the default
     * branch and returns false.
     */
    public boolean isUsedAllDisplayPrice() {
        boolean flag = false;
        switch (Config.MARKET) {
            case AU:
                flag = true;
                break;
            default:
                break;
        }
        return flag;
    }

    /**
     * Zero means no limit. Otherwise the pack is usable up to and including the expiry instant,
     * because the test uses >=. For example, an expiry of 5000 ms checked at 5000 ms returns true.
     */
    public boolean isInUsageAt() {
        return getUsageExpiredAt().getTime() == 0 || (getUsageExpiredAt().getTime() >= new Date().getTime());
    }

    /**
     * Zero means no limit. Unlike isInUsageAt, this test is strict (>), so a download expiry of
     * 5000 ms checked at exactly 5000 ms returns false.
     */
    public boolean isInExpiredAt() {
        return getDownloadExpiredAt().getTime() == 0 || (getDownloadExpiredAt().getTime() > new Date().getTime());
    }

    public int getCalendarId() {
        if(incentiveTo.contains("subscribe_calendar")) {
            return Integer.parseInt(Uri.parse(incentiveTo).getQueryParameter("calendar_id"));
        }
        return 0;
    }

    /**
     * Finds one row by server identity, excluding soft-deleted rows, and gives null when none
     * matches.
     */
    public static Pack findByIdentity(long identity){
        return new Select().from(Pack.class).where("Identity = ?", identity).and("IsDeleted = ?", 0).executeSingle();
    }

    /**
     * Unlike findByIdentity, this also returns a soft-deleted row, so it can find a pack that
     * findByIdentity would miss.
     */
    public static Pack findAllByIdentity(long identity){
        return new Select().from(Pack.class).where("Identity = ?", identity).executeSingle();
    }

    /**
     * Returns the non-deleted packs sorted by OrderIndex ascending. Ties go to the most recently
     * updated row first, then to TabIndex ascending.
     */
    public static List<Pack> findAll(){
        return new Select()
                .from(Pack.class)
                .where("IsDeleted = ?", 0)
                .orderBy("OrderIndex ASC, UpdatedAt DESC, TabIndex ASC")
                .execute();
    }

    /**
     * Keeps only packs that are purchased, downloaded and not deleted, in the same order as
     * findAll.
     */
    public static List<Pack> findExistMyStamp(){
        return new Select()
                .from(Pack.class)
                .where("isPurchased = ?", 1)
                .and("IsDownloaded = ? ", 1)
                .and("IsDeleted = ?", 0)
                .orderBy("OrderIndex ASC, UpdatedAt DESC, TabIndex ASC")
                .execute();
    }

    /**
     * Fetches one pack by id. The parser runs off the main thread and the listener is called from
     * onPostExecute on the main thread. A request error is forwarded unchanged, so exactly one of
     * the two listeners is called per request.
     */
    public static void getPack(Context context, Long packageId,
                               final RequestListener.SuccessListener<Pack> successListener,
                               final RequestListener.FailureListener failureListener){

        final PackRequest request = PackRequest.getInstance(context);
        request.getPackage(packageId, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                // doInBackground runs PackParser on a pool thread, so large replies do not block
                // the UI; onPostExecute then runs on the main thread.
                AsyncTask<Void, Void, Pack> task = new AsyncTask<Void, Void, Pack>() {
                    @Override
                    protected Pack doInBackground(Void... params) {
                        return PackParser.parsePackData(response);
                    }

                    @Override
                    protected void onPostExecute(Pack pack) {
                        super.onPostExecute(pack);
                        successListener.onResponse(pack);
                    }
                };
                // THREAD_POOL_EXECUTOR lets several parses run in parallel instead of queuing on
                // AsyncTask's default serial executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                failureListener.onErrorResponse(error);
            }
        });
    }

    /**
     * Fetches the general pack list in one page using the defaults (page 1, limit 500) and parses
     * it the same way as getPack.
     */
    public static void getPacks(Context context,
                                final RequestListener.SuccessListener<List<Pack>> success,
                                final RequestListener.FailureListener failure) {

        PackRequest request = PackRequest.getInstance(context);
        request.getPackages(PACKS_DEFAULT_PAGE,
                PACKS_DEFAULT_LIMIT,
                new RequestListener.SuccessListener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        AsyncTask<Void, Void, List<Pack>> task = new AsyncTask<Void, Void, List<Pack>>() {
                            @Override
                            protected List<Pack> doInBackground(Void... voids) {
                                return PackParser.parsePackList(response);
                            }

                            @Override
                            protected void onPostExecute(List<Pack> packs) {
                                super.onPostExecute(packs);
                                success.onResponse(packs);
                            }
                        };
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                },
                new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {
                        failure.onErrorResponse(error);
                    }
                });
    }

    /**
     * Fetches packs for one tag with caller-chosen page and limit. The parse and delivery steps
     * match the other list methods.
     */
    public static void getPacks(final Context context, int packageTagId,
                                final int page, final int limit,
                                final RequestListener.SuccessListener<List<Pack>> success,
                                final RequestListener.FailureListener failure){
        final PackRequest request = PackRequest.getInstance(context);
        request.getPackages(packageTagId, page, limit,
                new RequestListener.SuccessListener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {

                        AsyncTask<Void, Void, List<Pack>> task = new AsyncTask<Void, Void, List<Pack>>() {
                            @Override
                            protected List<Pack> doInBackground(Void... voids) {
                                return PackParser.parsePackList(response);
                            }

                            @Override
                            protected void onPostExecute(List<Pack> packs) {
                                super.onPostExecute(packs);
                                success.onResponse(packs);
                            }
                        };
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                },
                new RequestListener.FailureListener() {
                    @Override
                    public void onErrorResponse(CouplesError error) {
                        failure.onErrorResponse(error);
                    }
                });
    }

    /**
     * Fetches the current user's packs without paging arguments. The reply goes through the same
     * parseLastUpdatedAt-free list parser as the other list methods.
     */
    public static void getUserPacks(final Context context,
                                    final RequestListener.SuccessListener<List<Pack>> success,
                                    final RequestListener.FailureListener failure){
        final PackRequest request = PackRequest.getInstance(context);
        request.getUserPackages(new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                AsyncTask<Void, Void, List<Pack>> task = new AsyncTask<Void, Void, List<Pack>>() {
                    @Override
                    protected List<Pack> doInBackground(Void... voids) {
                        return PackParser.parsePackList(response);
                    }

                    @Override
                    protected void onPostExecute(List<Pack> packs) {
                        super.onPostExecute(packs);
                        success.onResponse(packs);
                    }
                };
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                failure.onErrorResponse(error);
            }
        });
    }

    /**
     * Requests only one item of the tag's first page, because the reply is needed only for its
     * update timestamp. The success list therefore holds exactly one Integer.
     */
    public static void getLastUpdatedAt(final Context context, int packageTagId,
                                    final RequestListener.SuccessListener<List<Integer>> success,
                                    final RequestListener.FailureListener failure){
        final PackRequest request = PackRequest.getInstance(context);
        request.getPackages(packageTagId, PACKS_DEFAULT_PAGE, 1, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                // A final list is used as a holder because the anonymous Runnables cannot assign a
                // local variable. The second Runnable reads what the first adds, so it must run
                // after the first finishes.
                final List<Integer> lastUpdatedAt = new ArrayList<>();
                ThreadHelper.runInBackgroundThenUi(new Runnable() {
                    @Override
                    public void run() {
                        lastUpdatedAt.add(PackParser.parseLastUpdatedAt(response));
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        success.onResponse(lastUpdatedAt);
                    }
                });
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                failure.onErrorResponse(error);
            }
        });
    }


    /**
     * Reads banner URLs from the tag's first page, limited to 500 items, and delivers them as a
     * list that the UI-side Runnable fills before passing on.
     */
    public static void getUrls(final Context context, int packageTagId,
                                        final RequestListener.SuccessListener<List<String>> success,
                                        final RequestListener.FailureListener failure){

        final PackRequest request = PackRequest.getInstance(context);
        request.getPackages(packageTagId, PACKS_DEFAULT_PAGE, PACKS_DEFAULT_LIMIT, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {

                // Same holder pattern as getLastUpdatedAt: the background step adds all parsed
                // URLs, then the UI step hands the list over.
                final List<String> urls = new ArrayList<>();
                ThreadHelper.runInBackgroundThenUi(new Runnable() {
                    @Override
                    public void run() {
                        urls.addAll(PackParser.parseBannerUrls(response));
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        success.onResponse(urls);
                    }
                });

            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                failure.onErrorResponse(error);
            }
        });
    }

    /**
     * Sends a share notification for a pack and ignores the result. Neither success nor failure is
     * reported back to the caller.
     */
    public static void notifyPackage(final Context context, long packageId, String sharedOn) {
        final PackRequest request = PackRequest.getInstance(context);
        request.notifyPackage(packageId, sharedOn, new RequestListener.SuccessListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // keep nothing to do.
            }
        }, new RequestListener.FailureListener() {
            @Override
            public void onErrorResponse(CouplesError error) {
                // keep nothing to do.
            }
        });
    }

    /**
     * The debug string lists most persisted fields but leaves out TabIndex, the incentive button,
     * link and app fields, IsDefault and HasLocalZipFile.
     */
    @Override
    public String toString() {
        return super.toString()
                + " packageId : " + getIdentity()
                + " title : " + getTitle()
                + " imageUri : " + getImageUrl()
                + " packageDescription : " + getPackageDescription()
                + " author : " + getAuthor()
                + " incentiveTo : " + getIncentiveTo()
                + " zipUrl : " + getZipUrl()
                + " iconImageUrl : " + getIconImageUrl()
                + " thumbnailImageUrl : " + getThumbnailImageUrl()
                + " thumbnailImageWidth : " + getThumbnailImageWidth()
                + " thumbnailImageHeight : " + getThumbnailImageHeight()
                + " isPurchased : " + isPurchased()
                + " ProductId : " + getProductId()
                + " DownloadExpiredAt : " + getDownloadExpiredAt()
                + " UsageExpiredAt : " + getUsageExpiredAt()
                + " IncentiveDescription : " + getIncentiveDescription()
                + " OrderIndex : " + getOrderIndex()
                + " isDownloaded : " + isDownloaded()
                + " temporaryPrice : " + getDisplayPrice();
    }
}
