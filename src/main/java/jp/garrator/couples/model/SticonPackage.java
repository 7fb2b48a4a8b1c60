/*
 * Local table of sticon packages, each holding its zip URL, tab order, tab image paths and
 * download/update flags. setResponse applies a server JSON object only when the base class reports
 * a change, which marks the package as updated and not deleted so findUpdated picks it up for
 * reprocessing. findSticons links a package to its Sticon rows, and getSticonPackageRoot gives the
 * directory those paths live under.
 */
package jp.garrator.couples.model;

import android.content.Context;

import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;
import com.garrator.activeandroid.query.Select;

import java.io.File;
import java.util.List;

import jp.garrator.couples.listener.RequestResult;
import jp.garrator.couples.request.SticonPackageRequest;
import jp.garrator.couples.util.JsonUtil;

import org.json.JSONObject;

@Table(name = "SticonPackages")
public class SticonPackage extends Base {

    /**
     * File-name suffixes with a leading slash, meant to be appended to a package directory path.
     */
    public static final String TAB_IMAGE_SELECTED = "/tab_image_selected.png";

    public static final String TAB_IMAGE_NORMAL = "/tab_image_normal.png";

    @Column(name = "SelectedImagePath")
    private String selectedImagePath;

    @Column(name = "NormalImagePath")
    private String normalImagePath;

    @Column(name = "ZipUrl")
    private String zipUrl;

    @Column(name = "IsDownloaded")
    private boolean isDownloaded;

    /**
     * Set true by setResponse whenever new server data is applied; setIsUpdated lets a caller
     * clear it once the package has been processed.
     */
    @Column(name = "IsUpdated")
    private boolean isUpdated;

    @Column(name = "TabOrder")
    private int tabOrder;

    /**
     * When the base class returns false nothing here changes, so identity, zip URL and tab order
     * keep their stored values.
     */
    @Override
    public boolean setResponse(JSONObject obj) {
        boolean isUpdate = super.setResponse(obj);
        if (isUpdate) {
            // The server's package_id becomes this row's identity, which findByIdentity matches
            // against.
            this.identity = JsonUtil.getLong(obj, ParamKeys.PACKAGE_ID);
            this.zipUrl = JsonUtil.getString(obj, ParamKeys.ZIP_URL);
            this.tabOrder = JsonUtil.getInt(obj, ParamKeys.TAB_ORDER);
            this.isUpdated = true;
            // A package that comes back from the server is revived even if it was soft-deleted
            // earlier.
            this.isDeleted = false;
        }
        return isUpdate;
    }

    public String getNormalImagePath() {
        return normalImagePath;
    }

    public void setNormalImagePath(String normalImagePath) {
        this.normalImagePath = normalImagePath;
    }

    public String getSelectedImagePath() {
        return selectedImagePath;
    }

    public void setSelectedImagePath(String selectedImagePath) {
        this.selectedImagePath = selectedImagePath;
    }

    public String getZipUrl() {
        return zipUrl;
    }

    public void setZipUrl(String zipUrl) {
        this.zipUrl = zipUrl;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    public void setDownloaded(boolean isDownloaded) {
        this.isDownloaded = isDownloaded;
    }

    public boolean isUpdated() {
        return isUpdated;
    }

    public void setIsUpdated(boolean isUpdated) {
        this.isUpdated = isUpdated;
    }

    public int getTabOrder() {
        return tabOrder;
    }

    public void setTabOrder(int tabOrder) {
        this.tabOrder = tabOrder;
    }

    /**
     * Matches on getId(), the local row id held in the SticonPackage foreign key, not on the
     * server identity.
     */
    public List<Sticon> findSticons() {
        return new Select().from(Sticon.class).where("SticonPackage = ?", getId()).where("IsDeleted = ?", 0).orderBy("OrderIndex ASC").execute();
    }

    /**
     * Built from the app's internal files directory plus "/SticonPackage"; this only forms the
     * path and does not create the directory.
     */
    public static File getSticonPackageRoot(Context context) {
        return new File(context.getFilesDir().getAbsolutePath() + "/SticonPackage");
    }

    public static SticonPackage findByIdentity(long identity) {
        return new Select().from(SticonPackage.class).where("Identity = ?", identity).executeSingle();
    }

    public static List<SticonPackage> findAll() {
        // Non-deleted packages in tab order, lowest TabOrder first.
        return new Select().from(SticonPackage.class).where("IsDeleted = ?", 0).orderBy("TabOrder ASC").execute();
    }

    /**
     * Packages flagged by setResponse and not yet cleared; deleted packages are excluded.
     */
    public static List<SticonPackage> findUpdated() {
        return new Select().from(SticonPackage.class).where("IsUpdated = ?", 1).and("IsDeleted = ?", 0).execute();
    }

    /**
     * Results are delivered through the given RequestResult; nothing is stored by this method
     * itself.
     */
    public static void fetchSticonPackages(Context context, RequestResult requestResult) {
        SticonPackageRequest.getInstance(context).getList(requestResult);
    }

    public static class ParamKeys {
        public static final String PACKAGE_ID = "package_id";
        public static final String ZIP_URL = "zip_url";
        public static final String TAB_ORDER = "tab_order";
    }
}
