/*
 * Syncs paged server data by update time. getContents asks for everything updated since the saved
 * mark, up to LIMIT items, and moves the mark to the newest item returned. When a reply is full,
 * it records a MissingBlock for the gap it may have skipped. getBetweenContents then pages through
 * each known block, calling itself again while pages come back full. Parsing and saving happen in
 * parseResponseDataInBackground, while results reach the OnFinishListener in finish.
 */
package jp.garrator.couples.helper;

import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.garrator.couples.listener.ParseWorker;
import jp.garrator.couples.model.Base;
import jp.garrator.couples.model.MissingBlock;
import jp.garrator.couples.model.PagingRequest;
import jp.garrator.couples.model.response.AbstractResponseDataList;
import jp.garrator.couples.request.BaseRequest;
import jp.garrator.couples.util.CouplesError;

import org.json.JSONObject;

public class RequestHelper {

    public static final String PARAM_SINCE_UPDATED_AT = "since_updated_at";
    public static final String PARAM_MAX_UPDATED_AT = "max_updated_at";
    public static final String PARAM_PAGE = "page";
    public static final String PARAM_LIMIT = "limit";

    /**
     * Page size; a page reaching it is taken to mean more items may remain beyond it.
     */
    public static final int LIMIT = 300;

    /**
     * Supplies the persisted PagingRequest and turns each raw JSON reply into a data list in the
     * background.
     */
    public interface PagingRequestListener<T extends AbstractResponseDataList> {
        PagingRequest getPagingRequest();

        T parseInBackground(JSONObject response);
    }

    /**
     * onFinishPart gets each non-empty page; with several missing blocks, onFinish is called once
     * per block's chain.
     */
    public interface OnFinishListener<T> {
        void onFinishPart(T data);

        void onFinish();

        void error(CouplesError couplesError);
    }

    public static void getContents(final PagingRequestListener content, final OnFinishListener onFinishListener) {
        final PagingRequest pagingRequest = content.getPagingRequest();

        // Captured before the reply moves the mark, so a new missing block starts at the old
        // value.
        final Date sinceUpdatedAt = pagingRequest.getSinceUpdatedAt();

        Map<String, String> latestParameters = pagingRequest.getBaseParameter();
        latestParameters.put(PARAM_SINCE_UPDATED_AT, String.valueOf(Base.dateToUnixTime(pagingRequest.getSinceUpdatedAt())));
        latestParameters.put(PARAM_LIMIT, String.valueOf(LIMIT));

        BaseRequest.connect(pagingRequest.getUrl(), latestParameters, new ParseWorker<AbstractResponseDataList>() {

            // Assigned only when the reply has data, which is also the only branch where finish
            // reads it.
            List<MissingBlock> missingBlockList;

            @Override
            public AbstractResponseDataList parseResponseDataInBackground(JSONObject response) {
                AbstractResponseDataList responseDataList = content.parseInBackground(response);

                List<Base> parsedResponse = responseDataList.getData();

                if (parsedResponse != null && !parsedResponse.isEmpty()) {
                    // The list is taken as newest first. With a mark of T0 and 300 items from T500
                    // down to T201, the mark moves to T500 and a block from T0 to T201 is saved.
                    Date latestUpdatedAt = parsedResponse.get(0).getUpdatedAt();
                    Date oldestUpdatedAt = parsedResponse.get(parsedResponse.size() - 1).getUpdatedAt();

                    pagingRequest.setSinceUpdatedAt(latestUpdatedAt);
                    pagingRequest.save();

                    // Includes blocks saved by earlier runs, so gaps left unfinished before are
                    // paged through again now.
                    missingBlockList = pagingRequest.getMissingBlockList();

                    boolean isMissingMessage = parsedResponse.size() >= LIMIT;

                    if (isMissingMessage) {
                        MissingBlock missingBlock = new MissingBlock(pagingRequest, sinceUpdatedAt, oldestUpdatedAt);
                        missingBlock.save();

                        missingBlockList.add(missingBlock);
                    }
                }

                return responseDataList;
            }

            @Override
            public void finish(AbstractResponseDataList result) {
                List<Base> parsedResponse = result.getData();

                if (parsedResponse != null && !parsedResponse.isEmpty()) {
                    onFinishListener.onFinishPart(parsedResponse);

                    // Each block starts its own request chain.
                    if (missingBlockList.isEmpty()) {
                        onFinishListener.onFinish();
                    } else {
                        for (MissingBlock missingBlock : missingBlockList) {
                            getBetweenContents(content, missingBlock, onFinishListener);
                        }
                    }
                } else {
                    onFinishListener.onFinish();
                }
            }

            @Override
            public void error(CouplesError couplesError) {
                onFinishListener.error(couplesError);
            }
        });
    }

    private static void getBetweenContents(final PagingRequestListener content, final MissingBlock missingBlock, final OnFinishListener onFinishListener) {
        final PagingRequest pagingRequest = content.getPagingRequest();

        Map<String, String> betweenParameters = pagingRequest.getBaseParameter();
        // A block's range and page number come from the block itself, so each call resumes the
        // block where it last stopped.
        betweenParameters.put(PARAM_SINCE_UPDATED_AT, String.valueOf(Base.dateToUnixTime(missingBlock.sinceUpdatedAt)));
        betweenParameters.put(PARAM_MAX_UPDATED_AT, String.valueOf(Base.dateToUnixTime(missingBlock.maxUpdatedAt)));
        betweenParameters.put(PARAM_PAGE, String.valueOf(missingBlock.page));
        betweenParameters.put(PARAM_LIMIT, String.valueOf(LIMIT));

        BaseRequest.connect(pagingRequest.getUrl(), betweenParameters, new ParseWorker<AbstractResponseDataList>() {
            @Override
            public AbstractResponseDataList parseResponseDataInBackground(JSONObject response) {
                AbstractResponseDataList responseDataList = content.parseInBackground(response);

                List<Base> parsedResponse = responseDataList.getData();

                if (parsedResponse != null && !parsedResponse.isEmpty()) {
                    // Only a page of exactly LIMIT advances and saves the block: 300 items means
                    // page 2 is fetched next, while 120 items deletes the block as filled. An
                    // empty reply leaves the block as it was.
                    if (parsedResponse.size() == LIMIT) {
                        missingBlock.page++;
                        missingBlock.save();
                    } else {
                        missingBlock.delete();
                    }
                }

                return responseDataList;
            }

            @Override
            public void finish(AbstractResponseDataList result) {
                List<Base> parsedResponse = result.getData();

                if (parsedResponse != null && !parsedResponse.isEmpty()) {
                    onFinishListener.onFinishPart(parsedResponse);

                    if (parsedResponse.size() == LIMIT) {
                        // Repeats with the same block, whose page was already advanced in the
                        // background step.
                        getBetweenContents(content, missingBlock, onFinishListener);
                    } else {
                        onFinishListener.onFinish();
                    }
                } else {
                    onFinishListener.onFinish();
                }
            }

            @Override
            public void error(CouplesError couplesError) {
                // An error ends this chain without onFinish, and the block keeps the page it had
                // reached for a later run.
                onFinishListener.error(couplesError);
            }
        });
    }
}
