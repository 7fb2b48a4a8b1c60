/*
 * Reads four question counters from a server response into final fields and can copy them into
 * shared preferences. The constructor reads each integer with JsonUtil; savePreferences writes
 * them under the same key strings used in the JSON. The inherited save is empty, so nothing is
 * stored unless savePreferences is called.
 */
package jp.garrator.couples.model.response;

import android.content.Context;
import android.support.annotation.NonNull;

import jp.garrator.couples.helper.SharedPreferencesHelper;
import jp.garrator.couples.util.JsonUtil;

import org.json.JSONObject;

public class QuestionStatusResponse extends AbstractServerResponse {

    /**
     * The values are stored as received, with no check relating the partial counts to the total.
     */
    private final int totalQuestionsCount;
    private final int answeredQuestionsCount;
    private final int onlyPartnerAnsweredQuestionsCount;
    private final int bothAnsweredQuestionsCount;

    public QuestionStatusResponse(JSONObject jo) {
        super(jo);

        totalQuestionsCount = JsonUtil.getInt(jo, ParamKeys.TOTAL_QUESTIONS_COUNT);
        answeredQuestionsCount = JsonUtil.getInt(jo, ParamKeys.ANSWERED_QUESTIONS_COUNT);
        onlyPartnerAnsweredQuestionsCount = JsonUtil.getInt(jo, ParamKeys.ONLY_PARTNER_ANSWERED_QUESTIONS_COUNT);
        bothAnsweredQuestionsCount = JsonUtil.getInt(jo, ParamKeys.BOTH_ANSWERED_QUESTIONS_COUNT);
    }

    public int getTotalQuestionsCount() {
        return totalQuestionsCount;
    }

    public int getAnsweredQuestionsCount() {
        return answeredQuestionsCount;
    }

    public int getOnlyPartnerAnsweredQuestionsCount() {
        return onlyPartnerAnsweredQuestionsCount;
    }

    public int getBothAnsweredQuestionsCount() {
        return bothAnsweredQuestionsCount;
    }

    /**
     * Requires a non-null Context; the four values are saved by four separate calls.
     */
    public void savePreferences(@NonNull Context context) {
        SharedPreferencesHelper.save(context, ParamKeys.TOTAL_QUESTIONS_COUNT, totalQuestionsCount);
        SharedPreferencesHelper.save(context, ParamKeys.ANSWERED_QUESTIONS_COUNT, answeredQuestionsCount);
        SharedPreferencesHelper.save(context, ParamKeys.ONLY_PARTNER_ANSWERED_QUESTIONS_COUNT, onlyPartnerAnsweredQuestionsCount);
        SharedPreferencesHelper.save(context, ParamKeys.BOTH_ANSWERED_QUESTIONS_COUNT, bothAnsweredQuestionsCount);
    }

    @Override
    public void save() {
    }

    /**
     * Public, and each key serves both as the JSON field read by the constructor and as the
     * preference key written by savePreferences.
     */
    public static class ParamKeys {
        public static final String TOTAL_QUESTIONS_COUNT = "total_questions_count";
        public static final String ANSWERED_QUESTIONS_COUNT = "answered_questions_count";
        public static final String ONLY_PARTNER_ANSWERED_QUESTIONS_COUNT = "only_partner_answered_questions_count";
        public static final String BOTH_ANSWERED_QUESTIONS_COUNT = "both_answered_questions_count";
    }
}
