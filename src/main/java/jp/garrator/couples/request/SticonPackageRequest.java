/*
 * Loads the list of sticon packages from the server and reconciles it with the packages stored on
 * the device. getList builds a ParseWorker that turns the reply into a
 * SticonPackageResponseDataList and hands it to BaseRequest.connect. When parsing finishes, each
 * stored package is flagged deleted or not, depending on whether the server still lists it. Only
 * after those saves does the listener receive the server's list.
 */
package jp.garrator.couples.request;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.garrator.couples.helper.UrlHelper;
import jp.garrator.couples.listener.ParseWorker;
import jp.garrator.couples.listener.RequestResult;
import jp.garrator.couples.model.SticonPackage;
import jp.garrator.couples.model.response.AbstractResponseDataList;
import jp.garrator.couples.model.response.SticonPackageResponseDataList;
import jp.garrator.couples.util.CouplesError;

import org.json.JSONObject;

public class SticonPackageRequest extends BaseRequest {

    private static SticonPackageRequest ourInstance = null;

    private SticonPackageRequest(final Context context) {
        super(context);
    }

    /**
     * Creates the shared instance on first use; later Context arguments are ignored.
     */
    public static SticonPackageRequest getInstance(final Context context) {
        if (ourInstance == null) {
            ourInstance = new SticonPackageRequest(context);
        }
        return ourInstance;
    }

    public void getList(final RequestResult listener) {
        final String url = UrlHelper.Sticon.getUrl(UrlHelper.Sticon.Type.STICON_PACKAGES_LIST);
        final Map<String, String> parameters = new HashMap<>();
        final ParseWorker<AbstractResponseDataList> parseWorker = new ParseWorker<AbstractResponseDataList>() {
            @Override
            public AbstractResponseDataList parseResponseDataInBackground(JSONObject response) {
                return new SticonPackageResponseDataList(response);
            }

            @Override
            public void finish(AbstractResponseDataList response) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // Each stored package is matched by identity. For example, stored packages
                        // 1, 2 and 3 against a server list of 2, 3 and 4 flag 1 as deleted and
                        // clear the flag on 2 and 3, even if it was set before; package 4 is not
                        // added here. An empty server list flags every stored package as deleted.
                        final List<SticonPackage> sticonPackages = SticonPackage.findAll();
                        for (SticonPackage sticonPackage: sticonPackages) {
                            boolean delete = true;
                            // Scans the whole server list for each stored package, so the cost
                            // grows with stored count times list size; each entry in the list is
                            // cast to SticonPackage.
                            for (Object responseData: response.getData()) {
                                if (sticonPackage.getIdentity() == ((SticonPackage) responseData).getIdentity()) {
                                    delete = false;
                                    break;
                                }
                            }
                            sticonPackage.setIsDeleted(delete);
                            sticonPackage.save();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        // The listener is optional; when it is null, the local deleted flags are
                        // still updated and saved.
                        if (listener != null) {
                            listener.success(response.getData());
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            @Override
            public void error(CouplesError error) {
                if (listener != null) {
                    listener.failure(error);
                }
            }
        };
        BaseRequest.connect(url, parameters, parseWorker);
    }
}
