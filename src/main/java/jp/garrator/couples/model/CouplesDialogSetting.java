/*
 * Fluent holder for a dialog's configuration: each setter stores one value and returns this so
 * calls chain, and the getters read the values back. Fields never set keep Java defaults: null for
 * the button pairs, sub text and listener, false for the flags, and 0 for resource ids.
 */
package jp.garrator.couples.model;

import android.util.Pair;

import jp.garrator.couples.dialog.CouplesDialog;

public class CouplesDialogSetting {
    /**
     * Pair.first is the enabled flag and Pair.second is the button label. Both button pairs stay
     * null until their setter runs, so readers must check for null.
     */
    private Pair<Boolean, String> submit;
    private Pair<Boolean, String> cancel;
    private boolean close;
    /**
     * Resource ids default to 0 when no setter was called.
     */
    private int backgroundRes;
    private int cornerLabelRes;
    private int titleRes;
    private String subText;
    private boolean isCheckEnable;
    /**
     * Stored only; this class never calls it.
     */
    private CouplesDialog.OnButtonListener listener;
    private boolean isDividerEnable;

    public CouplesDialogSetting setListener(CouplesDialog.OnButtonListener listener) {
        this.listener = listener;
        return this;
    }

    public CouplesDialogSetting setSubmitButton(boolean enable, String name) {
        submit = Pair.create(enable, name);
        return this;
    }

    public CouplesDialogSetting setCancelButton(boolean enable, String name) {
        cancel = Pair.create(enable, name);
        return this;
    }

    public CouplesDialogSetting setCloseButton(boolean enable) {
        close = enable;
        return this;
    }

    public CouplesDialogSetting setBackGroundRes(int backgroundRes) {
        this.backgroundRes = backgroundRes;
        return this;
    }

    public CouplesDialogSetting setCornerLabelRes(int resId) {
        this.cornerLabelRes = resId;
        return this;
    }

    /**
     * Takes a resource id, not text, and getTitle returns that same id.
     */
    public CouplesDialogSetting setTitle(int titleRes) {
        this.titleRes = titleRes;
        return this;
    }

    public CouplesDialogSetting setSubText(String subText) {
        this.subText = subText;
        return this;
    }

    public CouplesDialogSetting setCheckEnable(boolean isEnable) {
        this.isCheckEnable = isEnable;
        return this;
    }

    public CouplesDialogSetting setDividerEnable(boolean isDividerEnable) {
        this.isDividerEnable = isDividerEnable;
        return this;
    }

    public Pair<Boolean, String> getSubmit() {
        return submit;
    }

    public Pair<Boolean, String> getCancel() {
        return cancel;
    }

    public boolean getClose() {
        return close;
    }

    public int getBackgroundRes() {
        return backgroundRes;
    }

    public int getCornerLabelRes() {
        return cornerLabelRes;
    }

    public int getTitle() {
        return titleRes;
    }

    public String getSubText() {
        return subText;
    }

    public boolean isCheckEnable() {
        return isCheckEnable;
    }

    public boolean isDividerEnable() {
        return isDividerEnable;
    }

    public CouplesDialog.OnButtonListener getListener() {
        return listener;
    }
}
