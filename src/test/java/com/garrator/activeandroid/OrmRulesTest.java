package com.garrator.activeandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;

import com.garrator.activeandroid.annotation.Column;
import com.garrator.activeandroid.annotation.Table;
import com.garrator.activeandroid.query.Delete;
import com.garrator.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The ORM rules the models rest on, on the host's SQLite, with small models of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OrmRulesTest {

    public enum Kind { TEXT, IMAGE }

    public static class Common extends Model {
        @Column(name = "Identity")
        protected long identity;
        @Column(name = "UpdatedAt")
        protected Date updatedAt;
    }

    @Table(name = "Parents")
    public static class Parent extends Common {
        @Column(name = "Name")
        String name;
    }

    @Table(name = "Children")
    public static class Child extends Common {
        @Column(name = "Parent", onDelete = Column.ForeignKeyAction.CASCADE)
        Parent parent;
        @Column(name = "Kind", index = true)
        Kind kind;
        @Column(name = "Flag")
        boolean flag;
        @Column(name = "Text")
        String text = "default";
    }

    /** No @Table: the table is named after the class. Its reference has no ON DELETE action. */
    public static class Pin extends Model {
        @Column(name = "Parent")
        Parent parent;
    }

    @Before
    public void setUp() {
        ActiveAndroid.initialize(new Configuration.Builder(RuntimeEnvironment.getApplication())
                .setModelClasses(Pin.class, Child.class, Parent.class).create());
    }

    private static Parent parent(long identity, String name) {
        Parent p = new Parent();
        p.identity = identity;
        p.name = name;
        p.save();
        return p;
    }

    private static Child child(Parent parent, long identity, Kind kind, Date updatedAt) {
        Child c = new Child();
        c.parent = parent;
        c.identity = identity;
        c.kind = kind;
        c.updatedAt = updatedAt;
        c.text = null;
        c.flag = kind == Kind.IMAGE;
        c.save();
        return c;
    }

    @Test
    public void savedRowsLoadBackAsOneEntityPerRow() {
        Parent p = parent(7, "A");
        Child saved = child(p, 70, Kind.IMAGE, new Date(1500000000123L));
        ActiveAndroid.clearCache();

        Child c = new Select().from(Child.class).where("Kind = ?", Kind.IMAGE).and("Flag = ?", true).executeSingle();
        assertNotSame(saved, c);
        assertEquals(saved.getId(), c.getId());
        assertEquals(70, c.identity);
        assertEquals(1500000000123L, c.updatedAt.getTime());
        assertEquals(Kind.IMAGE, c.kind);
        assertTrue(c.flag);
        assertEquals("a NULL column leaves the field as it is", "default", c.text);
        assertEquals("A", c.parent.name);

        assertSame(c, new Select().from(Child.class).where("Identity = ?", 70).executeSingle());
        assertSame(c.parent, new Select().from(Parent.class).executeSingle());
        c.text = "changed";
        c.save();
        assertEquals(1, new Select().from(Child.class).count());
        ActiveAndroid.clearCache();
        Child again = new Select().from(Child.class).executeSingle();
        assertNotSame(c, again);
        assertEquals(c, again);
        assertEquals("changed", again.text);
    }

    @Test
    public void clausesJoinByAndAndBindTheirArguments() {
        Parent p = parent(1, "P");
        Parent other = parent(2, "Q");
        for (int i = 1; i <= 5; i++) {
            child(p, i, i % 2 == 0 ? Kind.IMAGE : Kind.TEXT, new Date(i * 1000L));
        }
        child(other, 6, Kind.TEXT, null);

        List<Child> page = new Select().from(Child.class).and("Identity > ?", 1).where("Identity < ?", 6)
                .orderBy("Identity DESC").offset(1).limit(2).execute();
        assertEquals(ids(page), "[4, 3]");
        assertEquals(3, new Select().from(Child.class).where("Kind = ?", Kind.TEXT).and("UpdatedAt >= ?", new Date(1000)).count());
        assertEquals("[6]", ids(new Select().from(Child.class).where("UpdatedAt isnull").execute()));
        assertEquals("[3, 4]", ids(new Select().from(Child.class).where("Identity IN (?, ?)", new Object[]{3, "4"}).execute()));

        List<Parent> joined = new Select().from(Parent.class).innerJoin(Child.class).on("Parents.Id = Children.Parent")
                .where("Children.Identity = ?", 6).execute();
        assertEquals(1, joined.size());
        assertSame(other, joined.get(0));
        assertEquals(2, joined.get(0).identity);

        new Delete().from(Child.class).where("Kind = ?", Kind.IMAGE).execute();
        assertEquals("[1, 3, 5, 6]", ids(new Select().from(Child.class).orderBy("Identity").execute()));
    }

    private static String ids(List<Child> children) {
        List<Long> ids = new ArrayList<>();
        for (Child c : children) {
            ids.add(c.identity);
        }
        return ids.toString();
    }

    @Test
    public void foreignKeysCascadeOrBlock() {
        Parent p = parent(1, "P");
        child(p, 1, Kind.TEXT, null);
        child(p, 2, Kind.TEXT, null);
        Parent pinned = parent(2, "Q");
        Pin pin = new Pin();
        pin.parent = pinned;
        pin.save();

        p.delete();
        assertEquals(0, new Select().from(Child.class).count());
        try {
            new Delete().from(Parent.class).execute();
            fail("a row that a NO ACTION key references must not go");
        } catch (SQLiteConstraintException expected) {
        }
        pin.delete();
        new Delete().from(Parent.class).execute();
        assertEquals(0, new Select().from(Parent.class).count());
    }

    @Test
    public void schemaFollowsTheRegisteredModels() {
        List<String> names = new ArrayList<>();
        for (TableInfo info : Cache.getTableInfos()) {
            names.add(info.getTableName());
        }
        assertEquals("[Pin, Children, Parents]", names.toString());
        Cursor cursor = Cache.openDatabase().rawQuery(
                "SELECT name FROM sqlite_master WHERE type = 'index' AND tbl_name = ?", new String[]{"Children"});
        assertTrue(cursor.moveToFirst());
        assertEquals("index_Children_Kind", cursor.getString(0));
        cursor.close();
    }
}
