/*
 * Tests for ORM rules, run under Robolectric. Each test saves model rows and reads them back
 * through the models' own finders. They check that a row loads as a fresh entity that later
 * queries then reuse, that finder clauses must all match their bound values, and that deletes
 * cascade or are refused by foreign keys. The small helpers save one row each or map Links to
 * their identities, so result orders can be compared as strings. The schema test also asserts that
 * every table is empty, so each test starts with no rows left by another.
 */
package com.garrator.activeandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;

import com.garrator.activeandroid.query.Delete;
import com.garrator.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.garrator.couples.application.ActiveAndroidConfiguration;
import jp.garrator.couples.model.Album;
import jp.garrator.couples.model.Event;
import jp.garrator.couples.model.Fortune;
import jp.garrator.couples.model.Holiday;
import jp.garrator.couples.model.Link;
import jp.garrator.couples.model.Photo;
import jp.garrator.couples.model.Sticon;
import jp.garrator.couples.model.SticonPackage;
import jp.garrator.couples.model.Stream;
import jp.garrator.couples.model.TalkMessage;
import jp.garrator.couples.model.TalkMessageGroup;
import jp.garrator.couples.model.TalkMessageLink;

/**
 * The ORM rules the models rest on, through the models' own queries, on the schema that
 * Couples.onCreate creates.
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class OrmRulesTest {

    @Test
    public void savedRowsLoadBackAsOneEntityPerRow() {
        TalkMessageGroup group = new TalkMessageGroup();
        group.setDate(new Date(1500000000000L));
        group.save();
        TalkMessage saved = new TalkMessage();
        saved.setKind(TalkMessage.Kind.IMAGE);
        saved.setDisplayAt(new Date(1500000000123L));
        saved.setUpdatedByTalk(true);
        saved.setTalkMessageGroup(group);
        saved.save();
        // Emptying the cache forces the finder below to build a new object from the stored row,
        // which the assertNotSame proves.
        ActiveAndroid.clearCache();

        TalkMessage loaded = TalkMessage.findLatestValidMedia().get(0);
        assertNotSame(saved, loaded);
        // The two objects are equal but distinct, so equality here does not rest on object
        // identity.
        assertEquals(saved, loaded);
        assertEquals(1500000000123L, loaded.getDisplayAt().getTime());
        assertEquals(TalkMessage.Kind.IMAGE, loaded.getKind());
        assertEquals(group.getId(), loaded.getTalkMessageGroup().getId());
        // A second query for the same row returns the very instance loaded above, so loaded
        // entities are reused per row once in the cache.
        assertSame(loaded, TalkMessage.findByDisplayAt(new Date(1500000000123L)));
        // The group reached through the message's foreign key is the same object that a plain
        // select of the table returns.
        assertSame(loaded.getTalkMessageGroup(), new Select().from(TalkMessageGroup.class).executeSingle());
    }

    private static Event event(boolean instance) {
        Event event = new Event();
        event.setIsInstanceEvent(instance);
        event.save();
        return event;
    }

    /**
     * Both timestamps are identity seconds in milliseconds, so identity 3 gets 3000 ms and time
     * order follows identity order.
     */
    private static Link link(long identity, boolean favorite) {
        Link link = new Link();
        link.setIdentity(identity);
        link.setIsFavorite(favorite);
        link.setFavoriteUpdatedAt(new Date(identity * 1000));
        link.setCreatedAt(new Date(identity * 1000));
        link.save();
        return link;
    }

    /**
     * Keeps the list's order, so a toString such as "[4, 2]" checks both content and order.
     */
    private static List<Long> identities(List<Link> links) {
        List<Long> identities = new ArrayList<>();
        for (Link link : links) {
            identities.add(link.getIdentity());
        }
        return identities;
    }

    @Test
    public void clausesJoinByAndAndBindTheirArguments() {
        event(false);
        Event instance = event(true);
        // Only the row saved with true comes back, so the flag is a real filter.
        assertEquals(1, Event.findAllInstanceEvents().size());
        assertSame(instance, Event.findAllInstanceEvents().get(0));

        Stream stream = new Stream();
        stream.setStreamType("events");
        stream.setIdentity(5);
        stream.save();
        assertSame(stream, Stream.findByIdentity(5, "events"));
        // The identity alone matches, but the stream type does not, so both clauses must hold.
        assertNull(Stream.findByIdentity(5, "photos"));

        Fortune mine = new Fortune();
        mine.setFromMe(true);
        mine.save();
        new Fortune().save();
        // The second Fortune is saved without setFromMe and is not returned.
        assertSame(mine, Fortune.findByFromMe(true));

        Holiday holiday = new Holiday();
        holiday.setStartAt(100);
        holiday.setRegion(Holiday.Region.values()[1]);
        holiday.save();
        // The same start with the other region finds nothing.
        assertNull(Holiday.findByStartAtAndRegion(holiday.getStartAt().getTime(), Holiday.Region.values()[0]));
        assertSame(holiday, Holiday.findByStartAtAndRegion(holiday.getStartAt().getTime(), Holiday.Region.values()[1]));

        for (long i = 1; i <= 5; i++) {
            // Identities 1 to 5, all favorite except 3, so the favorites are 5, 4, 2 and 1.
            link(i, i != 3);
        }
        assertEquals(4, Link.getFavoriteLinkCount());
        // Newest first gives 5, 4, 2, 1; offset 1 skips 5 and limit 2 keeps 4 and 2.
        assertEquals("[4, 2]", identities(Link.findFavoriteLinkWithLimitAndOffset(2, 1)).toString());

        // The join gives the Links' own rows (their Ids), not the joined table's.
        Date at = new Date(1500000000000L);
        TalkMessage message = new TalkMessage();
        message.setDisplayAt(at);
        message.save();
        // Links 4 and 5 were saved by the loop above; these rows tie them to the message's display
        // time.
        for (long identity : new long[]{4, 5}) {
            TalkMessageLink row = new TalkMessageLink();
            row.setTalkMessageDisplayAt(at);
            row.setLinkIdentity(identity);
            row.save();
        }
        List<Link> joined = TalkMessageLink.findLinkByTalkMessageDisplayAt(at);
        // Newest first, as in the favorites query.
        assertEquals("[5, 4]", identities(joined).toString());
        // The joined result is the cached Link entity itself, not a copy.
        assertSame(Link.findByIdentity(4), joined.get(1));
        TalkMessageLink.deleteByTalkMessageAndLinkIdentity(at, 4);
        assertEquals("[5]", identities(TalkMessageLink.findLinkByTalkMessageDisplayAt(at)).toString());
    }

    @Test
    public void foreignKeysCascadeOrBlock() {
        Album album = new Album();
        album.save();
        Photo photo = new Photo();
        photo.setAlbum(album);
        photo.save();
        // Deleting the album removes its photo as well.
        album.delete();
        assertEquals(0, new Select().from(Photo.class).count());

        SticonPackage sticonPackage = new SticonPackage();
        sticonPackage.save();
        Sticon sticon = new Sticon();
        sticon.setSticonPackage(sticonPackage);
        sticon.save();
        // With a sticon still pointing at the package, deleting the package throws the constraint
        // error.
        try {
            new Delete().from(SticonPackage.class).execute();
            fail("a package that a sticon references must not go");
        } catch (SQLiteConstraintException expected) {
        }
        // Removing the children first lets the package delete succeed.
        new Delete().from(Sticon.class).execute();
        new Delete().from(SticonPackage.class).execute();
        assertEquals(0, new Select().from(SticonPackage.class).count());
    }

    @Test
    public void schemaHasEveryRegisteredModelInItsOrder() {
        List<String> registered = new ArrayList<>();
        for (Class<?> model : ActiveAndroidConfiguration.MODELS) {
            registered.add(Cache.getTableName(model.asSubclass(Model.class)));
        }
        List<String> tables = new ArrayList<>();
        for (TableInfo info : Cache.getTableInfos()) {
            tables.add(info.getTableName());
            // Every table starts empty in this test.
            assertEquals(0, new Select().from(info.getType()).count());
        }
        // The tables come in the same order as ActiveAndroidConfiguration.MODELS.
        assertEquals(registered, tables);
        // Reads index names straight from SQLite's catalog, because the table infos do not expose
        // indexes.
        Cursor cursor = Cache.openDatabase().rawQuery(
                "SELECT name FROM sqlite_master WHERE type = 'index' AND tbl_name = ?", new String[]{"TalkMessages"});
        List<String> indexes = new ArrayList<>();
        while (cursor.moveToNext()) {
            indexes.add(cursor.getString(0));
        }
        cursor.close();
        // The list of found indexes is the failure message.
        assertTrue(indexes.toString(), indexes.contains("index_TalkMessages_DisplayAt"));
    }
}
