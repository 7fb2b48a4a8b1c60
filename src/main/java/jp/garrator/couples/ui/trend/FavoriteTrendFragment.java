/*
 * Shows the user's favorite links in the list screen built by AbstractFavoriteTrendFragment. It
 * supplies the empty-state image, the first database load, the paged server request and the bulk
 * removal of favorites. apiCall wraps the listener from the base class, forwards every callback to
 * it, and after a successful view update also refreshes the header and the empty-record view.
 * destroyLinkAction asks for confirmation, then hides the list, sends the unfavorite request and
 * clears the flag in the database. It then reloads and shows the list again.
 */
package jp.garrator.couples.ui.trend;

import android.support.v4.app.Fragment;
import android.view.View;

import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.dialog.TextAlertDialog;
import jp.garrator.couples.listener.RequestResult;
import jp.garrator.couples.model.Link;
import jp.garrator.couples.model.response.NoDataResponseData;
import jp.garrator.couples.request.LinkRequest;
import jp.garrator.couples.util.CouplesError;

public class FavoriteTrendFragment extends AbstractFavoriteTrendFragment {

    /**
     * Create a new instance of FavoriteTrendFragment.
     *
     * @return FavoriteTrendFragment
     */
    public static Fragment newInstance() {
        return new FavoriteTrendFragment();
    }

    @Override
    protected void setNoDataImage(View layout) {
        getIv(layout, R.id.fragment_favorite_date_no_record_image).setImageResource(R.drawable.image_no_fav_articles);
    }

    @Override
    protected List<Link> initialFindDbInBackground() {
        // The first load reads at most 50 favorite links from the local database; later pages come
        // through apiCall.
        return Link.findFavoriteLinkWithLimit(50);
    }

    @Override
    protected void apiCall(int page, int limit, final RequestResult<List<Link>> listener) {
        // Page and limit are passed through as given by the base class; the wrapper only adds the
        // header and empty-view refresh on success.
        Link.getFavoriteLists(null, null, limit, page, new RequestResult<List<Link>>(this) {
            @Override
            public void connectedSuccess(List<Link> response) {
                listener.connectedSuccess(response);
            }

            @Override
            public void updateViewOnSuccess(List<Link> dbData) {
                listener.updateViewOnSuccess(dbData);
                // These run after the forwarded update, so the header and the no-record view are
                // refreshed only once the listener has handled the new data.
                setHeaderView();
                setNoRecordView();
            }

            @Override
            public void updateViewOnFailure(int errorCode, String message) {
                listener.updateViewOnFailure(errorCode, message);
            }

            @Override
            public void connectedFailure(CouplesError e) {
                listener.connectedFailure(e);
            }
        });
    }

    @Override
    protected LinkRequest.ActionFrom getActionFrom() {
        return LinkRequest.ActionFrom.FAVORITE;
    }

    @Override
    protected void destroyLinkAction() {
        // Held in a final local so the dialog and request callbacks below act on the selection
        // taken when deletion was requested.
        final List<Link> selectedLinkList = getSelectedLinkList();
        TextAlertDialog textDialog = TextAlertDialog.newInstance(
                getString(R.string.actionbar_favorite_date_delete_question),
                null,
                0,
                getString(R.string.actionbar_favorite_date_delete),
                getString(R.string.no_label)
        );
        textDialog.setListener(new TextAlertDialog.TextDialogListener() {
            @Override
            public void onTextPositiveButtonClicked(int dialogId) {
                // The list stays hidden while the request runs; both the success and failure
                // callbacks below show it again.
                setListShown(false);

                Link.unFavorite(selectedLinkList, new RequestResult<NoDataResponseData>(getFragmentActivity()) {
                    @Override
                    public NoDataResponseData findDBInBackground() {
                        // Clears the favorite flag on each selected link and saves it, keeping the
                        // database in step with the server; null is returned because this request
                        // carries no data.
                        for (Link link : selectedLinkList) {
                            link.setIsFavorite(false);
                            link.save();
                        }
                        return null;
                    }

                    @Override
                    public void updateViewOnSuccess(NoDataResponseData dbData) {
                        // 更新時にヘッダー更新
                        FavoriteTrendFragment.this.onRefresh();
                        setListShown(true);
                    }

                    @Override
                    public void updateViewOnFailure(int errorCode, String message) {
                        // On failure the list is shown again without reloading, so the selected
                        // links remain listed as favorites.
                        setListShown(true);
                    }
                });
            }

            // Cancelling does nothing, so the list and the selection stay as they were.
            @Override
            public void onTextNegativeButtonClicked(int dialogId) {

            }
        });
        textDialog.show(getFragmentManager(), "text_alert_dialog");
    }
}
