package jp.garrator.couples.model;

import com.garrator.activeandroid.Model;
import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;
import com.garrator.activeandroid.query.Select;

/**
 * A font of the memorial-card themes: its name and where its file is. DecorationTheme rows
 * reference it.
 */
@Table(name = "Fonts")
public class Font extends Model {

    @Column(name = "Name")
    private String name;

    @Column(name = "Url")
    private String url;

    public Font() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Null when no font of that name is stored.
     */
    public static Font findByFontName(String name) {
        return new Select().from(Font.class)
                .where("Name = ?", name)
                .executeSingle();
    }
}
