package jp.garrator.couples.listener;

/**
 * Takes the target visibility, not a toggle; pass false to hide the menu.
 */
public interface ChatListener {
    /**
     * Change option menu visibility
     */
    void onOptionMenuChange(boolean isVisibleMenu);
}
