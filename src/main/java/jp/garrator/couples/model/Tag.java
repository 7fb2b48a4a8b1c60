/*
 * Stores tags in the Tags table and loads the questions whose Tag column points at a tag.
 */
package jp.garrator.couples.model;

import com.garrator.activeandroid.annotation.Table;

import java.util.List;

@Table(name = "Tags")
public class Tag extends Base {

    private List<Question> questions() {
        return getMany(Question.class, "Tag");
    }
}
