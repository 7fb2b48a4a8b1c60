/*
 * Turns stored stream records into the lists an adapter shows: either favorites only, or a
 * timeline where photos and answered questions are merged into one stream per day and a "date"
 * header stream opens each month. getStreamsForAdapter first calls createTransientStreams, which
 * saves new event streams for recurrence dates of recurring events and appends them to the
 * caller's list. It then filters and groups the entries, sorts them newest first with
 * getStreamComparator and inserts the headers. Grouping uses the nested ItemHelper, which collects
 * the items of one day; the two static helpers are replaced at the start of each grouping call and
 * carry state only through that call.
 */
package jp.garrator.couples.helper;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import jp.garrator.couples.model.Base;
import jp.garrator.couples.model.Event;
import jp.garrator.couples.model.Link;
import jp.garrator.couples.model.Photo;
import jp.garrator.couples.model.Question;
import jp.garrator.couples.model.Stream;
import jp.garrator.couples.model.TalkMessage;
import jp.garrator.couples.model.TalkMessageLink;
import jp.garrator.couples.util.RRuleUtils;

import org.joda.time.DateTime;

public class StreamHelper {

    /**
     * Day-grouping buffer for photos, recreated at the start of getStreamsForAdapter and
     * getStreamsForAllPhotoHistoryAdapterFromPhotos, so its contents live only for one call.
     */
    private static ItemHelper sPhotoHelper;
    /**
     * Day-grouping buffer for questions, recreated at the start of getStreamsForAdapter.
     */
    private static ItemHelper sQuestionHelper;

    /**
     * Collects consecutive items that fall on the same calendar day. mStartAt and mEndAt hold the
     * bounds of the current day, and both are null until setToday is first called after
     * construction or reset.
     */
    private static class ItemHelper {
        private List<Base> mItems;
        private Date mStartAt;
        private Date mEndAt;

        public ItemHelper() {
            resetItems();
        }

        /**
         * True right after construction or resetItems and before any setToday call, meaning there
         * is no day yet to compare against.
         */
        public boolean isFirstItem() {
            return mStartAt == null && mEndAt == null;
        }

        /**
         * Sets the current day bounds in local time from the item's date; for example, an item at
         * 14:25:10 gives 00:00:00 to 23:59:59 of that day, with milliseconds left as they were.
         * getDate returns a fresh Date on each call, so these setters do not alter the item's own
         * date.
         */
        public void setToday(Base item) {
            mStartAt = getDate(item);
            mStartAt.setHours(0);
            mStartAt.setMinutes(0);
            mStartAt.setSeconds(0);

            mEndAt = getDate(item);
            mEndAt.setHours(23);
            mEndAt.setMinutes(59);
            mEndAt.setSeconds(59);
        }

        /**
         * Compares only against mStartAt, after CalendarHelper has removed the time of day from
         * both dates, so it must only run after setToday; the callers ensure this by checking
         * isFirstItem first.
         */
        public boolean isSameDay(Base item) {
            Date date = getDate(item);
            date = CalendarHelper.deleteTimeOfDay(date);
            Date startDate = CalendarHelper.deleteTimeOfDay(mStartAt);
            return date.equals(startDate);
        }

        public void addItem(Base item) {
            mItems.add(item);
        }

        public List<Base> getItems() {
            return mItems;
        }

        /**
         * Starts a new empty list rather than clearing the old one, and clears the day bounds so
         * isFirstItem is true again.
         */
        public void resetItems() {
            mItems = new ArrayList<Base>();
            mStartAt = null;
            mEndAt = null;
        }

        public boolean hasItems() {
            return mItems.size() > 0;
        }

        /**
         * Photos are dated by when they were taken and every other item by its last update. The
         * result is a new Date built from the millisecond value, so callers may mutate it.
         */
        public Date getDate(Base item) {
            Date date;
            if (item instanceof Photo) {
                long takenAt = ((Photo) item).getTakenAt().getTime();
                date = new Date(takenAt);
            } else {
                long updatedAt = item.getUpdatedAt().getTime();
                date = new Date(updatedAt);
            }
            return date;
        }
    }

    /**
     * Returns true when the two streams differ in year or month and false when both match; for
     * example, the same year with months 4 and 5 gives true. The timeline builders use it to
     * decide when a new month header is needed.
     */
    public static boolean compareYearMonth(Stream stream1, Stream stream2) {
        Integer year1 = stream1.getYearMonthPair().first;
        Integer year2 = stream2.getYearMonthPair().first;

        Integer month1 = stream1.getYearMonthPair().second;
        Integer month2 = stream2.getYearMonthPair().second;

        return !(year1.equals(year2) && month1.equals(month2));
    }

    public static List<Stream> getFavoriteStreams(List<Stream> streams) {
        return getFavoriteStreams(streams, false);
    }

    /**
     * Keeps only non-deleted favorites: photos are looked up by identity, while chats, events and
     * answers use the objects already attached to the stream. Chat, event and answer streams get
     * their date reset to the message display time, the event start or the question update time,
     * so the sort orders by those; photo streams keep their existing date. Any other stream type
     * is dropped because the switch has no default.
     */
    public static List<Stream> getFavoriteStreams(List<Stream> streams, boolean isOnlyTalk) {
        List<Stream> results = new ArrayList<Stream>();

        for (Stream stream : streams) {

            if (isOnlyTalk && stream.getStreamType() != Stream.Type.CHAT) {
                continue;
            }

            switch (stream.getStreamType()) {
                case PHOTO:
                    Photo photo = Photo.findByIdentity(stream.getIdentity());
                    if (isValidItem(photo) && photo.isFavorite()) {
                        results.add(stream);
                    }
                    break;
                case CHAT:
                    TalkMessage talk = stream.getTalkMessage();
                    if (isValidItem(talk)) {
                        // Text and link messages get their links looked up by display time and
                        // attached, whether or not the message turns out to be a favorite.
                        if (talk.isTextOrLink()) {
                            List<Link> linkList = TalkMessageLink.findLinkByTalkMessageDisplayAt(talk
                                    .getDisplayAt());
                            talk.setLinkList(linkList);
                            stream.setTalkMessage(talk);
                        }
                        if (talk.isFavorite()) {
                            stream.setDate(talk.getDisplayAt());
                            results.add(stream);
                        }
                    }
                    break;
                case EVENTS:
                    Event event = stream.getEvent();
                    if (isValidItem(event) && event.isFavorite()) {
                        stream.setDate(event.getStartAt());
                        results.add(stream);
                    }
                    break;
                case ANSWERS:
                    Question question = stream.getQuestion();
                    if (isValidItem(question) && question.isFavorite()) {
                        stream.setDate(question.getUpdatedAt());
                        results.add(stream);
                    }
                    break;
            }
        }
        // Newest first; see getStreamComparator for how ties are ordered.
        Collections.sort(results, getStreamComparator());
        return results;
    }

    public static List<Stream> getStreamsForAdapter(Context context, List<Stream> streams,
                                                    boolean isReload) {
        return getStreamsForAdapter(context, streams, isReload, false);
    }

    /**
     * Builds the timeline, extending the caller's streams list in place with the event streams
     * from createTransientStreams. Deleted streams are skipped, as are all non-chat streams when
     * isOnlyTalk is set, and chats appear only when they are favorites. Photos and questions are
     * grouped into one stream per day, and the result is sorted newest first, with a date header
     * stream inserted before the first stream of each month.
     */
    public static List<Stream> getStreamsForAdapter(Context context, List<Stream> streams,
                                                    boolean isReload, boolean isOnlyTalk) {
        List<Stream> photoStreams = new ArrayList<Stream>();
        sPhotoHelper = new ItemHelper();
        sQuestionHelper = new ItemHelper();

        int favoriteCount = 0;

        // Runs before the filter loop so newly created event streams go through the same
        // filtering; it saves them even when isOnlyTalk later discards them.
        List<Stream> recurrentingStreams = createTransientStreams(isReload);
        streams.addAll(recurrentingStreams);

        for (Stream stream : streams) {
            if (stream.isDeleted()) {
                continue;
            }

            if (isOnlyTalk && stream.getStreamType() != Stream.Type.CHAT) {
                continue;
            }

            switch (stream.getStreamType()) {
                case EVENTS:
                    Event event = stream.getEvent();
                    // A transient event whose recurrence end lies before its start is marked
                    // deleted and saved, and the break leaves it out of the result.
                    if (event != null && event.isTransientEvent()) {
                        if (event.getRecurrenceUntil() != null &&
                                event.getRecurrenceUntil().before(event.getStartAt())) {
                            stream.setIsDeleted(true);
                            stream.save();
                            break;
                        }
                    }

                    // Outside a reload, an event stream is kept only if it has no event or its
                    // event's calendar id is 0; on reload every remaining event stream is kept.
                    if (isReload || event == null || event.getCalendarId() == 0) {
                        photoStreams.add(stream);
                    }
                    break;
                case PHOTO:
                    // A photo joins the current group only if it is on the same day as the group's
                    // day, so same-day photos must be adjacent in the input to share one stream.
                    // For photos at 10:00 on day A, 08:00 on day A and 21:00 on day B, the first
                    // two form one group and the third flushes that group into a photo stream and
                    // starts a new one.
                    Photo photo = Photo.findByIdentity(stream.getIdentity());
                    if (photo != null) {

                        if (photo.isFavorite()) {
                            favoriteCount++;
                        }

                        if (sPhotoHelper.isFirstItem()) {
                            // Can not compare first item

                            sPhotoHelper.setToday(photo);
                            sPhotoHelper.addItem(photo);
                        } else if (sPhotoHelper.isSameDay(photo)) {
                            // If same date, add photo to items

                            sPhotoHelper.addItem(photo);
                        } else {
                            // Another date. Create Stream-object from photo items
                            // And reset photo items. Add photo item today.

                            Stream photoStream = new Stream();
                            photoStream.setStreamType(Stream.Type.PHOTO.name().toLowerCase());
                            List<Base> photoItems = sPhotoHelper.getItems();
                            List<Photo> photoList = new ArrayList<Photo>();
                            for (Base item : photoItems) {
                                photoList.add((Photo) item);
                            }
                            // Sorted newest first, so the stream's date, taken from element 0, is
                            // the latest photo of that day.
                            Collections.sort(photoList, getPhotoComparator());
                            photoStream.setPhotos(photoList);
                            photoStream.setDate(photoStream.getPhotos().get(0).getTakenAt());
                            sPhotoHelper.resetItems();

                            // Set to today and add to items
                            sPhotoHelper.addItem(photo);
                            sPhotoHelper.setToday(photo);
                            photoStreams.add(photoStream);
                        }
                    }
                    break;
                case CHAT:
                    TalkMessage talk = stream.getTalkMessage();
                    if (isValidItem(talk)) {
                        // As in getFavoriteStreams, links are attached to text and link messages
                        // before the favorite check.
                        if (talk.isTextOrLink()) {
                            List<Link> linkList = TalkMessageLink.findLinkByTalkMessageDisplayAt(talk
                                    .getDisplayAt());
                            talk.setLinkList(linkList);
                            stream.setTalkMessage(talk);
                        }
                        if (talk.isFavorite()) {
                            favoriteCount++;
                            photoStreams.add(stream);
                        }
                    }
                    break;
                case ANSWERS:
                    // The question is looked up again by identity, and that looked-up question,
                    // not the one attached to the stream, is what gets checked and grouped.
                    Question question = Question.findByIdentity(stream.getQuestion().getIdentity());
                    if (question != null && !question.isDeleted()) {

                        if (question.isFavorite()) {
                            favoriteCount++;
                        }

                        // Grouped by day like photos, but the list is not re-sorted, so the
                        // stream's date is the update time of the first question in encounter
                        // order.
                        if (sQuestionHelper.isFirstItem()) {
                            // Can not compare first item

                            sQuestionHelper.setToday(question);
                            sQuestionHelper.addItem(question);
                        } else if (sQuestionHelper.isSameDay(question)) {
                            // If same date, add question to items

                            sQuestionHelper.addItem(question);
                        } else {
                            // Another date. Create Stream-object from question items
                            // And reset question items. Add question item today.

                            Stream questionStream = new Stream();
                            questionStream.setStreamType(Stream.Type.ANSWERS.name().toLowerCase());
                            List<Base> questionItems = sQuestionHelper.getItems();
                            List<Question> questionList = new ArrayList<Question>();
                            for (Base item : questionItems) {
                                questionList.add((Question) item);
                            }
                            questionStream.setQuestions(questionList);
                            questionStream.setDate(questionStream.getQuestions().get(0)
                                    .getUpdatedAt());
                            sQuestionHelper.resetItems();

                            // Set to today and add to items
                            sQuestionHelper.addItem(question);
                            sQuestionHelper.setToday(question);
                            photoStreams.add(questionStream);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        // The loop emits a group only when a later item starts a new day, so the final open group
        // is flushed here; without this the last day's photos would be lost.
        if (sPhotoHelper.hasItems()) {
            // Create Stream-object from remaining items and list

            Stream photoStream = new Stream();
            photoStream.setStreamType(Stream.Type.PHOTO.name().toLowerCase());
            List<Base> photoItems = sPhotoHelper.getItems();
            List<Photo> photoList = new ArrayList<Photo>();
            for (Base item : photoItems) {
                photoList.add((Photo) item);
            }

            // The list is sorted newest first, so the date comes from the latest photo of that
            // day.
            Collections.sort(photoList, getPhotoComparator());
            photoStream.setPhotos(photoList);
            photoStream.setDate(photoStream.getPhotos().get(0).getTakenAt());
            photoStreams.add(photoStream);
        }

        // Same flush for the final question group; its date comes from the first question in
        // encounter order.
        if (sQuestionHelper.hasItems()) {
            // Create Stream-object from remaining items and list
            Stream questionStream = new Stream();
            questionStream.setStreamType(Stream.Type.ANSWERS.name().toLowerCase());
            List<Base> questionItems = sQuestionHelper.getItems();
            List<Question> questionList = new ArrayList<Question>();
            for (Base item : questionItems) {
                questionList.add((Question) item);
            }

            questionStream.setQuestions(questionList);
            questionStream.setDate(questionStream.getQuestions().get(0).getUpdatedAt());
            photoStreams.add(questionStream);
        }

        // Sorting after grouping puts event, chat, photo and answer streams into one newest-first
        // order, which the month header pass below relies on.
        Collections.sort(photoStreams, getStreamComparator());

        // Create date stream
        List<Stream> finalResults = new ArrayList<Stream>();
        Stream previousStream = null;
        for (int i = 0; i < photoStreams.size(); i++) {
            Stream stream = photoStreams.get(i);
            // With exactly one stream, a header is always added before it.
            if (photoStreams.size() == 1) {
                // Create stream date
                Calendar calendar = Calendar.getInstance();
                // The header's date is one millisecond after the stream's, so under the
                // newest-first comparator it is strictly newer than the stream it introduces.
                calendar.setTimeInMillis(stream.getDate().getTime() + 1);

                Stream dateStream = new Stream();
                dateStream.setStreamType("date");
                dateStream.setDate(calendar.getTime());
                finalResults.add(dateStream);
                finalResults.add(stream);
            } else {
                // previousStream advances only when a header is added, so each stream is compared
                // with the first stream of the current month group. For streams on day 20 and day
                // 3 of month 5 and day 28 of month 4 in one year, the output is header, day 20,
                // day 3, header, day 28.
                if (previousStream == null || compareYearMonth(previousStream, stream)) {

                    // Create stream date
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(stream.getDate().getTime() + 1);

                    Stream dateStream = new Stream();
                    dateStream.setStreamType("date");
                    dateStream.setDate(calendar.getTime());
                    finalResults.add(dateStream);
                    previousStream = stream;
                }
                finalResults.add(stream);
            }
        }
        return finalResults;
    }

    /**
     * For each recurring event, expands its recurrence rule into dates from the event start up to
     * now. It creates, saves and returns a stream for each matching instance or transient event
     * that has no stream yet; existing streams are left alone and not returned. On reload, only
     * favorite instance events get streams and transient events are never considered.
     */
    private static List<Stream> createTransientStreams(boolean isReload) {
        List<Stream> streams = new ArrayList<Stream>();

        List<Event> recurringEvents = Event.findAllRecurringEvents();
        List<Event> instanceEvents = Event.findAllInstanceEvents();
        List<Event> transientEvents = Event.findAllTransientEvents();
        DateTime to = new DateTime();
        for (Event event : recurringEvents) {
            // until is the earlier of now and the event's recurrence end; it only limits transient
            // events below, since the date list itself is computed up to now.
            DateTime until = to;
            Date recurrenceUntil = event.getRecurrenceUntil();
            if (recurrenceUntil != null && recurrenceUntil.before(to.toDate())) {
                until = new DateTime(recurrenceUntil);
            }

            DateTime from = new DateTime(event.getStartAt());
            List<DateTime> recurrenceDates = RecurrenceHelper.getDates(
                    event.getRecurrenceRule(),
                    RRuleUtils.getDtStart(event),
                    from,
                    to);

            for (DateTime recurrenceDate : recurrenceDates) {
                // Instance and transient events are matched against the lists loaded once before
                // the loop rather than queried per date.
                Event instanceEvent = Event.getInstanceEvent(instanceEvents, event.getIdentity(), recurrenceDate.toDate());
                if (instanceEvent != null) {
                    if (isReload && !instanceEvent.isFavorite()) {
                        continue;
                    }
                    // Skipping dates that already have a stream keeps repeated calls from saving
                    // duplicate streams.
                    Stream stream = Stream.findByInstanceEvent(instanceEvent);
                    if (stream != null) {
                        continue;
                    }

                    stream = new Stream();
                    stream.setEvent(instanceEvent);
                    stream.setDate(instanceEvent.getStartAt());
                    stream.setStreamType(Stream.Type.EVENTS.name().toLowerCase());
                    stream.save();
                    streams.add(stream);
                } else if (isReload || recurrenceDate.isAfter(until)) {
                    continue;
                } else {
                    Event transientEvent = Event.getTransientEvent(
                            transientEvents,
                            event.getIdentity(),
                            recurrenceDate.toDate());
                    if (transientEvent == null) {
                        continue;
                    }

                    // A transient event that already has any stream is skipped, for the same
                    // reason.
                    List<Stream> stList = Stream.findAllByEvent(transientEvent);
                    if (!stList.isEmpty()) {
                        continue;
                    }

                    Stream stream = new Stream();
                    stream.setEvent(transientEvent);
                    stream.setDate(transientEvent.getStartAt());
                    stream.setStreamType(Stream.Type.EVENTS.name().toLowerCase());
                    stream.save();
                    streams.add(stream);

                }
            }
        }
        return streams;
    }

    /*
     * No photo event
     */
    public static List<Stream> getStreamsForAllPhotoHistoryAdapterFromPhotos(Context context,
                                                                             List<Photo> photos) {
        // Same day grouping and month headers as getStreamsForAdapter, but for a plain photo list.
        // Null entries are skipped, and groups are not re-sorted, so each group's date is the
        // taken time of its first photo in the given order; same-day photos must be adjacent in
        // the input to share a stream.
        List<Stream> photoStreams = new ArrayList<Stream>();
        sPhotoHelper = new ItemHelper();

        int favoriteCount = 0;
        for (Photo photo : photos) {
            if (photo == null) {
                continue;
            }
            if (photo.isFavorite()) {
                favoriteCount++;
            }

            if (sPhotoHelper.isFirstItem()) {
                // Can not compare first item

                sPhotoHelper.setToday(photo);
                sPhotoHelper.addItem(photo);
            } else if (sPhotoHelper.isSameDay(photo)) {
                // If same date, add photo to items

                sPhotoHelper.addItem(photo);
            } else {
                // Another date. Create Stream-object from photo items
                // And reset photo items. Add photo item today.

                Stream photoStream = new Stream();
                photoStream.setStreamType(Stream.Type.PHOTO.name().toLowerCase());
                List<Base> photoItems = sPhotoHelper.getItems();
                List<Photo> photoList = new ArrayList<Photo>();
                for (Base item : photoItems) {
                    photoList.add((Photo) item);
                }

                photoStream.setPhotos(photoList);
                photoStream.setDate(photoStream.getPhotos().get(0).getTakenAt());
                sPhotoHelper.resetItems();

                // Set to today and add to items
                sPhotoHelper.addItem(photo);
                sPhotoHelper.setToday(photo);
                photoStreams.add(photoStream);
            }

        }

        // Flushes the last open group, which the loop never emits on its own.
        if (sPhotoHelper.hasItems()) {
            // Create Stream-object from remaining items and list

            Stream photoStream = new Stream();
            photoStream.setStreamType(Stream.Type.PHOTO.name().toLowerCase());
            List<Base> photoItems = sPhotoHelper.getItems();
            List<Photo> photoList = new ArrayList<Photo>();
            for (Base item : photoItems) {
                photoList.add((Photo) item);
            }

            photoStream.setPhotos(photoList);
            photoStream.setDate(photoStream.getPhotos().get(0).getTakenAt());
            photoStreams.add(photoStream);
        }

        // Newest first by stream date, then by identity.
        Collections.sort(photoStreams, getStreamComparator());

        // Create date stream
        List<Stream> finalResults = new ArrayList<Stream>();
        Stream previousStream = null;
        for (int i = 0; i < photoStreams.size(); i++) {
            Stream stream = photoStreams.get(i);
            // Header placement follows the same rules as in getStreamsForAdapter: always before a
            // sole stream, otherwise before the first stream of each month.
            if (photoStreams.size() == 1) {
                // Create stream date
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(stream.getDate().getTime() + 1);

                Stream dateStream = new Stream();
                dateStream.setStreamType("date");
                dateStream.setDate(calendar.getTime());
                finalResults.add(dateStream);
                finalResults.add(stream);
            } else {
                if (previousStream == null || compareYearMonth(previousStream, stream)) {

                    // Create stream date
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(stream.getDate().getTime() + 1);

                    Stream dateStream = new Stream();
                    dateStream.setStreamType("date");
                    dateStream.setDate(calendar.getTime());
                    finalResults.add(dateStream);
                    previousStream = stream;
                }
                finalResults.add(stream);
            }
        }
        return finalResults;
    }

    /**
     * Null-safe check shared by the favorite filters and the chat branch.
     */
    private static boolean isValidItem(Base base) {
        return base != null && !base.isDeleted();
    }

    /*
     * Photo comparator to sort
     */
    private static Comparator<Photo> getPhotoComparator() {
        // Orders photos by taken time, newest first: taken times 500 and 200 compare as -1, so 500
        // comes first, and equal times give 0.
        return new Comparator<Photo>() {
            @Override
            public int compare(Photo o1, Photo o2) {
                long value1 = o1.getTakenAt().getTime();
                long value2 = o2.getTakenAt().getTime();
                return (value1 > value2) ? -1 : ((value1 == value2) ? 0 : 1);
            }
        };
    }

    /*
     * Stream comparator to sort
     */
    private static Comparator<Stream> getStreamComparator() {
        // Newest first by stream date. On equal dates the larger identity comes first, so
        // identities 7 and 3 give -1 and 7 comes first; the result is never 0.
        return new Comparator<Stream>() {
            @Override
            public int compare(Stream o1, Stream o2) {
                int result = 1;
                long value1 = o1.getDate().getTime();
                long value2 = o2.getDate().getTime();

                if (value1 > value2) {
                    result = -1;
                } else if (value1 == value2) {
                    result = o1.getIdentity() >= o2.getIdentity() ? -1 : 1;
                }

                return result;
            }
        };
    }
}
