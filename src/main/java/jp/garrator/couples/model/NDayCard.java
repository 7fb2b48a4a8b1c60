/*
 * Maps rows of the NDay table to cards keyed by the number of days passed. getTodayCard reads the
 * current user's associated date minus one day and the user's one-based flag, turns them into a
 * day count, and looks up the card for that count.
 */
package jp.garrator.couples.model;

import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;
import com.garrator.activeandroid.query.Select;

import java.util.Date;

import jp.garrator.couples.helper.TimeHelper;

@Table(name = "NDay")
public class NDayCard extends Card {
    @Column(name = "Title")
    private String title;

    @Column(name = "Passed")
    private int passedDays;

    public NDayCard(int passed) {
        this.passedDays = passed;
    }

    public NDayCard() {
    }

    public int getPassedDays() {
        return passedDays;
    }

    public static NDayCard findByPassedDays(int passedDays) {
        // Returns null when no card has exactly this day count.
        NDayCard card = new Select().from(NDayCard.class)
                .where("Passed == ?", passedDays)
                .executeSingle();

        return card;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public static NDayCard getTodayCard() {
        // Requires a stored Myself. find serves both calls from its cache.
        Date minusAssoc = Myself.find().getAssociatedDateMinusOne();
        int passedDays = TimeHelper.getPassedDays(minusAssoc, Myself.find().isOneBase());
        return NDayCard.findByPassedDays(passedDays);
    }

}
