/*
 * Event object holding a single public isCreated flag, set by its constructor.
 */
package jp.garrator.couples.observer;

public class PostCardEvent {
    public boolean isCreated;

    public PostCardEvent(boolean isCreated) {
        this.isCreated = isCreated;
    }
}
