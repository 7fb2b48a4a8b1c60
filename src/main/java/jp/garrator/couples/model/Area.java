/*
 * Maps rows of the Areas table to objects, binding each annotated column to a private field that
 * has a plain getter and setter. Static helpers build Select queries over the same table: one
 * lookup by area id, one that returns a single row per prefecture, and one that returns all rows
 * sharing a prefecture code.
 */
package jp.garrator.couples.model;

import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;
import com.garrator.activeandroid.query.Select;

import java.util.List;

@Table(name = "Areas")
public class Area extends Base {
    @Column(name = "AreaId")
    private String areaId;

    @Column(name = "PrefectureCode")
    private int prefectureCode;

    @Column(name = "PrefectureName")
    private String prefectureName;

    @Column(name = "AreaName")
    private String areaName;

    @Column(name = "MunicipalityName")
    private String municipalityName;

    public String getAreaId() {
        return areaId;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    public int getPrefectureCode() {
        return prefectureCode;
    }

    public void setPrefectureCode(int prefectureCode) {
        this.prefectureCode = prefectureCode;
    }

    public String getPrefectureName() {
        return prefectureName;
    }

    public void setPrefectureName(String prefectureName) {
        this.prefectureName = prefectureName;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public String getMunicipalityName() {
        return municipalityName;
    }

    public void setMunicipalityName(String municipalityName) {
        this.municipalityName = municipalityName;
    }

    public static Area findByAreaId(final String areaId) {
        // The id is bound as a query parameter rather than spliced into the SQL text.
        return new Select().from(Area.class).where("AreaId = ?", areaId).executeSingle();
    }

    public static List<Area> findAllPrefectures() {
        // Grouping by name collapses each prefecture's rows into one representative Area, so its
        // area and municipality fields come from whichever row the database keeps.
        return new Select().from(Area.class)
                .groupBy("PrefectureName")
                .orderBy("PrefectureCode ASC")
                .execute();
    }

    public static List<Area> findAllMunicipalitiesInArea(final Area area) {
        return new Select().from(Area.class)
                .where("PrefectureCode = ?", area.getPrefectureCode())
                .execute();
    }
}
