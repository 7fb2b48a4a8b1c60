/*
 * Maps each target to a string key and derives an action name by putting the app's package prefix
 * in front of that key.
 */
package jp.garrator.couples.item;

public enum TargetItem {

    /**
     * Most keys repeat the lowercase constant name, but PROFILES uses "profile" and NOTE uses
     * "notes", so code must read target, not name().
     */
    INVITES("invites"), COUPLES("couples"), CHATS("chats"), ALBUMS("albums"), PHOTOS("photos"),
    EVENTS("events"), PROFILES("profile"), QUESTIONS("questions"), SETTINGS("settings"), NOTE("notes"),
    HOME("home"), NEWS("news"), MODAL("modal"), ARTICLES("articles"), LINKS("links"), BROWSER("browser"),
    CALENDAR("calendar");

    public String target;
    private TargetItem(String target){
        this.target = target;
    }

    /**
     * For example, CHATS gives "jp.garrator.couples.chats".
     */
    public String getAction(){
        StringBuilder sb = new StringBuilder();
        sb.append("jp.garrator.couples.").append(target);
        return sb.toString();
    }
}
