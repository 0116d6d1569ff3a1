package com.bravano.vvportal.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.util.ItemTypes;
import com.bravano.vvportal.db.core.DatabaseWrapper;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.database.media.EncryptMediaDao;
import com.bravano.vvportal.database.media.TranscodeDao;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.exception.FileAccessException;
import com.bravano.vvportal.helper.HexUtils;
import com.bravano.vvportal.helper.CacheFileUtils;
import com.bravano.vvportal.multimedia.MediaSelector;
import com.bravano.vvportal.multimedia.media.Course;
import com.bravano.vvportal.multimedia.media.MultimediaItem;
import com.bravano.vvportal.multimedia.media.TrackItem;
import com.bravano.vvportal.multimedia.playlist.LessonTreeUtil;
import com.bravano.vvportal.multimedia.video.model.VideoInfo;
import com.bravano.vvportal.multimedia.video.model.VideoItem;
import com.bravano.vvportal.viewer.epub.model.EpubPageData;
import com.bravano.vvportal.viewer.epub.model.EpubBookmark;
import com.bravano.vvportal.viewer.pdf.model.BookMenuItem;
import com.bravano.vvportal.viewer.pdf.model.BgmInfo;
import com.bravano.vvportal.viewer.pdf.model.BookInfo;
import com.bravano.vvportal.viewer.pdf.model.BookLink;
import com.bravano.vvportal.viewer.pdf.model.DownloadInfo;
import com.bravano.vvportal.viewer.pdf.data.model.MediaItem;
import com.bravano.vvportal.viewer.pdf.model.MediaPlayInfo;
import com.bravano.vvportal.viewer.pdf.mediacontroll.helper.LinkSettingHelper;
import com.bravano.vvportal.viewer.pdf.mediacontroll.entity.LinkInfo;
import com.bravano.vvportal.viewer.pdf.mediacontroll.entity.MediaItemInfo;
import com.bravano.vvportal.viewer.questionbank.data.model.Question;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 书籍内容相关数据库表的操作类
 */
public class ContentDao2 {
    /**
     * The single shared instance. It is volatile so that the double-checked creation in
     * getInstance hands other threads a fully constructed object rather than a partly initialised
     * reference.
     */
    private volatile static ContentDao2 instance;

    /**
     * Private, so the only way to get an instance is getInstance.
     */
    private ContentDao2() {
    }

    public static ContentDao2 getInstance() {
        // Double-checked locking. The first, unsynchronized test skips the lock once the instance
        // exists. The second test, inside the lock, stops two threads that both saw null from each
        // creating an instance.
        if (instance == null) {
            synchronized (ContentDao2.class) {
                if (instance == null) {
                    instance = new ContentDao2();
                }
            }
        }
        return instance;
    }

    /**
     * 查询书籍的menu
     */
    public Pair<ArrayList<BookMenuItem>, HashMap<Integer, Integer>> queryBookMenus(TertiaryDatabase db, int itemId) {
        // Builds the menu list in menu_order order, plus a map from page number to that item's
        // index in the list. When several entries share a page, each later one overwrites the map
        // entry, so the last one wins: entries at orders 1 and 2 on page 5 leave page 5 mapped to
        // index 1.
        ArrayList<BookMenuItem> itemList = new ArrayList<>();
        HashMap<Integer, Integer> itemMap = new HashMap<>();

        int menuOrder;
        int menuLevel;
        int menuPage;
        String value;

        String[] query_menu_columns = new String[]{"menu_order", "menu_level", "menu_page", "menu_value"};
        String menu_selection = "menu_book_id =?";
        String[] menu_selectionArgs = new String[]{String.valueOf(itemId)};

        // Ordering by menu_order makes the list indices follow menu order, and the page-to-index
        // map depends on that.
        Cursor menuCursor = db.query("book_menu", query_menu_columns, menu_selection, menu_selectionArgs, null, null, "menu_order");
        if (menuCursor != null) {
            while (menuCursor.moveToNext()) {

                menuOrder = menuCursor.getInt(menuCursor.getColumnIndex("menu_order"));
                menuLevel = menuCursor.getInt(menuCursor.getColumnIndex("menu_level"));
                menuPage = menuCursor.getInt(menuCursor.getColumnIndex("menu_page"));
                value = menuCursor.getString(menuCursor.getColumnIndex("menu_value"));
                // Right after this add, itemList.size() - 1 is the new item's position, and that
                // position is the value stored for its page.
                itemList.add(new BookMenuItem(itemId, menuLevel, menuPage, menuOrder, value));
                //健 page
                //值 顺序
                itemMap.put(menuPage, itemList.size() - 1);
            }
        }
        // The cursor is closed once all rows are copied; the returned pair holds only in-memory
        // objects.
        db.closeCursor(menuCursor);

        return new Pair<>(itemList, itemMap);
    }

    /**
     * 保存书籍菜单
     */
    public void saveBookMenus(TertiaryDatabase db, ArrayList<BookMenuItem> menuItemList) {
        // Null or empty input writes nothing. Rows are inserted without checking for existing
        // ones, so replacing a book's menu needs deleteBookMenus first, or the rows pile up as
        // duplicates.
        if (menuItemList == null || menuItemList.isEmpty()) {
            return;
        }
        // One ContentValues instance serves every row.
        ContentValues contentValues = new ContentValues();
        int size = menuItemList.size();
        for (int i = 0; i < size; i++) {
            BookMenuItem menuItem = menuItemList.get(i);

            // Clearing it on each pass keeps values from the previous item out of the next insert.
            contentValues.clear();
            contentValues.put("menu_book_id", menuItem.bookId);
            contentValues.put("menu_level", menuItem.level);
            contentValues.put("menu_page", menuItem.page);
            contentValues.put("menu_order", menuItem.order);
            contentValues.put("menu_value", menuItem.value);

            db.insert("book_menu", "menu_book_id", contentValues);
        }
    }

    /**
     * 删除书籍菜单
     */
    public void deleteBookMenus(TertiaryDatabase db, int itemId) {
        // Removes every menu row for the book id. This is the step saveBookMenus relies on when a
        // menu is replaced.
        db.delete("book_menu", "menu_book_id =?", new String[]{String.valueOf(itemId)});
    }

    /**
     * 保存书籍路径
     */
    public void saveBookLinks(TertiaryDatabase db, ArrayList<BookLink> linkList) {
        // Uses the same insert-only pattern as saveBookMenus; call deleteBookLinks first to
        // replace a book's links rather than add to them.
        if (linkList == null || linkList.isEmpty()) {
            return;
        }
        ContentValues contentValues = new ContentValues();
        int size = linkList.size();
        for (int i = 0; i < size; i++) {
            BookLink link = linkList.get(i);

            contentValues.clear();
            contentValues.put("link_id", link.getLinkId());
            contentValues.put("link_book_id", link.getBookId());
            contentValues.put("link_page", link.getPage());
            // Positions are stored exactly as the getters return them. readPageLink later divides
            // each by 1E06 to turn them into fractions.
            contentValues.put("link_pos_x", link.getPosX());
            contentValues.put("link_pos_y", link.getPosY());
            contentValues.put("link_pos_w", link.getPosW());
            contentValues.put("link_pos_h", link.getPosH());
            contentValues.put("link_image_show_icon", link.getImageShowIcon());
            contentValues.put("link_show_type", link.getShowType());
            contentValues.put("link_show_value", link.getShowValue());
            contentValues.put("link_event_type", link.getEventType());
            contentValues.put("link_event_value", link.getEventValue());
            contentValues.put("link_show_font_color", link.getShowFontColor());
            contentValues.put("link_show_font_size", link.getShowFontSize());
            contentValues.put("link_event_font_color", link.getEventFontColor());
            contentValues.put("link_event_font_size", link.getEventFontSize());
            // link_audio_order is a sort key: queryPageLinks orders a page's links by it, after
            // page and before link id.
            contentValues.put("link_audio_order", link.getAudioOrder());

            db.insert("book_link", "link_book_id", contentValues);
        }
    }

    /**
     * 删除书籍路径
     */
    public void deleteBookLinks(TertiaryDatabase db, int itemId) {
        db.delete("book_link", "link_book_id =?", new String[]{String.valueOf(itemId)});
    }

    /**
     * 删除书籍路径样式
     */
    public void deleteBookLinkSettings(TertiaryDatabase db, int itemId) {
        // Removes the book's link style rows; these rows are also keyed by link_book_id.
        db.delete("book_link_setting", "link_book_id =?", new String[]{String.valueOf(itemId)});
    }

    /**
     * 保存书籍路径样式
     */
    public void saveBookLinkStyles(TertiaryDatabase db, ArrayList<LinkInfo> linkSettingList) {
        // Insert-only. queryBookLinkSettings keys styles by link type, so if one book has two rows
        // of the same type, only the row read last stays in that map.
        if (linkSettingList == null || linkSettingList.isEmpty()) {
            return;
        }
        ContentValues contentValues = new ContentValues();
        int size = linkSettingList.size();
        for (int i = 0; i < size; i++) {
            LinkInfo linkInfo = linkSettingList.get(i);
            contentValues.clear();
            contentValues.put("link_book_id", linkInfo.getBookId());
            contentValues.put("link_type", linkInfo.getLinkType());
            contentValues.put("link_display", linkInfo.getDisplay());
            contentValues.put("link_border_color", linkInfo.getBorderColor());
            contentValues.put("link_fill_color", linkInfo.getFillColor());
            contentValues.put("link_border_opacity", linkInfo.getBorderOpacity());
            contentValues.put("link_fill_opacity", linkInfo.getFillOpacity());
            contentValues.put("link_blink", linkInfo.getBlink());

            db.insert("book_link_setting", "link_book_id", contentValues);
        }
    }

    /**
     * 保存书籍的页面背景音乐
     */
    public void saveBookPageBgms(TertiaryDatabase db, ArrayList<BgmInfo> bgmList) {
        // Insert-only. collectBgmPages and queryPageBgm read these rows back by book and page.
        if (bgmList == null || bgmList.isEmpty()) {
            return;
        }
        ContentValues contentValues = new ContentValues();
        int size = bgmList.size();
        for (int i = 0; i < size; i++) {
            BgmInfo bgm = bgmList.get(i);
            contentValues.clear();
            // collectBgmPages reads bgm_media_id back as text and parses it as an int; rows whose
            // value is not numeric are skipped there.
            contentValues.put("bgm_id", bgm.getBgmId());
            contentValues.put("bgm_book_id", bgm.getBookId());
            contentValues.put("bgm_book_page", bgm.getBookPage());
            contentValues.put("bgm_media_id", bgm.getMediaId());
            contentValues.put("bgm_start", bgm.getStart());
            contentValues.put("bgm_end", bgm.getEnd());
            db.insert("book_page_bgm", "bgm_book_id", contentValues);
        }
    }

    /**
     * 删除书籍的页面背景音乐
     */
    public void deleteBookPageBgms(TertiaryDatabase db, int itemId) {
        db.delete("book_page_bgm", "bgm_book_id =?", new String[]{String.valueOf(itemId)});
    }

    public void saveCourse(TertiaryDatabase db, final Course course) {
        // Replaces the course row by deleting by course_id and inserting fresh values; a null
        // course writes nothing. Columns not written here, such as course_update_time and
        // course_update_status, do not carry over from the deleted row.
        if (course == null) {
            return;
        }
        int itemId = course.courseId;
        db.delete("course_info", "course_id =?"
                , new String[]{String.valueOf(itemId)});
        ContentValues cv = new ContentValues();
        cv.put("course_id", course.courseId);
        cv.put("course_type", course.courseType);
        cv.put("course_name", course.courseName);
        cv.put("course_author", course.author);
        cv.put("course_cover_url", course.coverUrl);
        cv.put("course_media_url", course.mediaUrl);
        cv.put("course_size", course.size);
        cv.put("course_trial", course.trial);
        cv.put("course_lesson_count", course.lessonCount);
        db.insert("course_info", "course_id", cv);
    }

    /**
     * 保存各分组的课时
     */
    public void saveCourseBooks(TertiaryDatabase db, List<Section> sectionList) {

        // Flattens the lessons of every section into one list; a section whose lesson list is null
        // or empty adds nothing. sectionList itself must not be null.
        List<MultimediaItem> lessonList = new ArrayList<>();
        for (Section section : sectionList) {
            if (section.multimediaItems != null && !section.multimediaItems.isEmpty()) {
                lessonList.addAll(section.multimediaItems);
            }
        }

        // Lessons whose id is already in lesson_info are updated in place, the rest are inserted.
        saveLessonsUpsert(db, lessonList);
    }

    public void saveSectionLessons(TertiaryDatabase db, Section section) {
        // section must not be null. A null or empty lesson list writes nothing, because
        // saveLessonsUpsert returns early.
        saveLessonsUpsert(db, section.multimediaItems);
    }

    /**
     * 保存更新多媒体
     */
    public void saveMediaList(TertiaryDatabase db, ArrayList<MediaItem> mediaInfoList) {
        // Insert-only rows for media_list. updateMediaFromLinks, collectMediaPages, queryMediaMap
        // and the audio state queries read them later. deleteMediaList clears a book's rows before
        // they are replaced.
        if (mediaInfoList == null || mediaInfoList.isEmpty()) {
            return;
        }
        ContentValues contentValues = new ContentValues();
        int size = mediaInfoList.size();
        for (int i = 0; i < size; i++) {
            MediaItem media = mediaInfoList.get(i);

            contentValues.clear();
            contentValues.put("media_id", media.getMediaId());
            contentValues.put("media_book_id", media.getBookId());
            contentValues.put("media_type", media.getMediaType());
            contentValues.put("media_file_size", media.getFileSize());
            contentValues.put("media_url", media.getUrl());
            contentValues.put("media_subtitle_url", media.getSubtitleUrl());
            contentValues.put("media_file_state", media.getFileState());

            db.insert("media_list", "media_id", contentValues);
        }
    }

    /**
     * 删除书籍的多媒体列表
     */
    public void deleteMediaList(TertiaryDatabase db, int itemId) {
        db.delete("media_list", "media_book_id =?", new String[]{String.valueOf(itemId)});
    }

    // 已存在的课时更新，其余插入
    private void saveLessonsUpsert(TertiaryDatabase db, List<MultimediaItem> items) {

        // A null or empty list writes nothing and skips the id lookup.
        if (items == null || items.isEmpty()) {
            return;
        }

        // Loads every lesson_id in lesson_info, across all courses, once per call. Ids inserted
        // during the loop below are not added to the list, so two items with the same groupId in
        // one call are both inserted.
        ArrayList<Integer> lessonIdListInServer = queryIntColumn(db, "lesson_info", "lesson_id");
        ContentValues contentValues = new ContentValues();
        for (MultimediaItem lesson : items) {
            // fillLessonValues leaves out fields holding -1 or empty text, so an update keeps
            // those columns as stored. lesson_file_download_progress is the exception: it is
            // always reset to 0.
            fillLessonValues(contentValues, lesson);
            // contains compares boxed Integers with equals, so ids match by value.
            if (lessonIdListInServer.contains(lesson.groupId))
                db.update("lesson_info", contentValues, "lesson_id =?",
                        new String[]{String.valueOf(lesson.groupId)});
            else
                db.insert("lesson_info", "lesson_id", contentValues);
        }
    }

    /**
     * Inserts every item with no existence check. replaceCourseLessons calls it right after
     * deleting the course's lessons; called on its own, it can duplicate lesson rows.
     */
    public void saveLessonsBatch(TertiaryDatabase db, List<MultimediaItem> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        ContentValues contentValues = new ContentValues();
        int size = items.size();
        for (int i = 0; i < size; i++) {
            fillLessonValues(contentValues, items.get(i));
            db.insert("lesson_info", "lesson_id", contentValues);
        }
    }

    // 只写入取值有效的字段
    private void fillLessonValues(ContentValues contentValues, MultimediaItem lesson) {
        // The caller's ContentValues is cleared first, so each lesson starts from an empty set.
        contentValues.clear();
        // A numeric field equal to -1 counts as unset and its column is left out. For text fields,
        // null or empty does the same through TextUtils.isEmpty.
        if (lesson.groupId != -1) contentValues.put("lesson_id", lesson.groupId);
        // Fields map to columns as written here: order goes to lesson_course_id and kind to
        // lesson_course_type. queryLessons and the lesson status updates filter on those two
        // columns.
        if (lesson.order != -1) contentValues.put("lesson_course_id", lesson.order);
        if (lesson.kind != -1) contentValues.put("lesson_course_type", lesson.kind);
        if (lesson.timestamp != -1) contentValues.put("lesson_create_time", lesson.timestamp);
        if (lesson.webId != -1) contentValues.put("lesson_web_id", lesson.webId);
        if (lesson.webServiceId != -1) contentValues.put("lesson_web_service_id", lesson.webServiceId);
        if (lesson.webServiceType != -1) contentValues.put("lesson_web_service_type", lesson.webServiceType);
        if (!TextUtils.isEmpty(lesson.webServiceTitle))
            contentValues.put("lesson_web_service_title", lesson.webServiceTitle);

        // Text fields map as written: subtitle to lesson_web_service_url, path to lesson_name, url
        // to lesson_file_url, name to lesson_video_image_url, cover to lesson_subtitle_url and
        // label to lesson_e_video_id.
        if (!TextUtils.isEmpty(lesson.subtitle))
            contentValues.put("lesson_web_service_url", lesson.subtitle);
        if (!TextUtils.isEmpty(lesson.path))
            contentValues.put("lesson_name", lesson.path);
        if (!TextUtils.isEmpty(lesson.url))
            contentValues.put("lesson_file_url", lesson.url);
        if (!TextUtils.isEmpty(lesson.name))
            contentValues.put("lesson_video_image_url", lesson.name);
        if (!TextUtils.isEmpty(lesson.cover))
            contentValues.put("lesson_subtitle_url", lesson.cover);
        if (!TextUtils.isEmpty(lesson.label))
            contentValues.put("lesson_e_video_id", lesson.label);

        // rank becomes lesson_no. File rows use that number as their page, and read records join
        // on it.
        if (lesson.rank != -1) contentValues.put("lesson_no", lesson.rank);
        // playMode goes to lesson_e_video_service_id, state to lesson_has_subtitle, flags to
        // lesson_duration and length to lesson_size.
        if (lesson.playMode != -1)
            contentValues.put("lesson_e_video_service_id", lesson.playMode);
        if (lesson.state != -1)
            contentValues.put("lesson_has_subtitle", lesson.state);
        if (lesson.flags != -1)
            contentValues.put("lesson_duration", lesson.flags);
        if (lesson.length != -1)
            contentValues.put("lesson_size", lesson.length);
        // Written unconditionally, so both the insert and the update path reset download progress
        // to 0.
        contentValues.put("lesson_file_download_progress", 0);
        // height goes to lesson_file_status, progress to lesson_width and bookmark to
        // lesson_height.
        if (lesson.height != -1)
            contentValues.put("lesson_file_status", lesson.height);
        if (lesson.progress != -1)
            contentValues.put("lesson_width", lesson.progress);
        if (lesson.bookmark != -1)
            contentValues.put("lesson_height", lesson.bookmark);
    }

    /**
     * Insert-only. queryCourseMenuNodes reads course_menu rows back ordered by node_order, and
     * deleteCourseMenus clears them first for a replacement.
     */
    public void saveCourseMenuNodes(TertiaryDatabase db, ArrayList<TrackItem> trackItemList) {
        if (trackItemList == null || trackItemList.isEmpty()) {
            return;
        }
        ContentValues contentValues = new ContentValues();
        int size = trackItemList.size();
        for (int i = 0; i < size; i++) {
            TrackItem item = trackItemList.get(i);

            contentValues.clear();
            // Columns are filled as written: id2 to course_id, id to node_id, position to
            // node_level, duration to node_order, position2 to lesson_id and lessonNo to
            // lesson_no.
            contentValues.put("course_id", item.id2);
            contentValues.put("parent_node_id", item.parentId);
            contentValues.put("node_id", item.id);
            contentValues.put("menu_node_name", item.title);
            contentValues.put("node_level", item.position);
            contentValues.put("node_order", item.duration);
            contentValues.put("node_type", item.nodeType);
            contentValues.put("lesson_id", item.position2);
            contentValues.put("lesson_no", item.lessonNo);

            db.insert("course_menu", "course_id", contentValues);
        }
    }

    public void replaceCourseLessons(TertiaryDatabase db, int courseId, List<MultimediaItem> items) {
        // Deletes every lesson row whose lesson_course_id equals courseId, then batch-inserts the
        // new items. items must not be null; an empty list leaves the course with no lessons at
        // all.
        getInstance().deleteLessonsByCourse(db, courseId);
        if (items.isEmpty()) return;

        getInstance().saveLessonsBatch(db, items);
    }

    /**
     * 删除会员的课时阅读记录
     */
    public void deleteReadRecordAt(TertiaryDatabase db, int itemId, int memberId, int lessonNo) {
        // Removes the record for one course, member and lesson number.
        db.delete("course_read_record", "course_id =? AND member_id =? AND lesson_no =?",
                new String[]{String.valueOf(itemId), String.valueOf(memberId), String.valueOf(lessonNo)});
    }

    /**
     * 删除会员的课程阅读记录
     */
    public void deleteCourseReadRecords(TertiaryDatabase db, int itemId, int memberId) {
        db.delete("course_read_record", "course_id =? AND member_id =?",
                new String[]{String.valueOf(itemId), String.valueOf(memberId)});
    }

    private void deleteLessonsByCourse(TertiaryDatabase db, int itemId) {
        // Matches on lesson_course_id, the column fillLessonValues fills from the item's order
        // field.
        db.delete("lesson_info", "lesson_course_id =?", new String[]{String.valueOf(itemId)});
    }

    public void deleteCourseMenus(TertiaryDatabase db, int itemId) {
        db.delete("course_menu", "course_id =?", new String[]{String.valueOf(itemId)});
    }

    /**
     * 删除epub的书签
     */
    public void deleteEpubBookmark(TertiaryDatabase db, int itemId, EpubPageData pageData, int memberId) {
        // Rebuilds the key a bookmark was stored under: a section plus an integer percent. A null
        // pageData matches the row with section 0 and percent 0.
        int section = 0;
        int percent = 0;

        if (pageData != null) {
            section = pageData.section;
            percent = pageData.pageOffset;
            // A stored offset is used as the percent directly. Without one, the percent comes from
            // the page position: sum = 5·page − 2 over total = 5·pageCount, scaled by 100000.
            if (percent == 0) {
                int sum = 5 * pageData.page - 2;
                int total = 5 * pageData.pageCount;
                float result = (float) sum / total;
                // Worked example: page 3 of 10 gives 13 / 50 = 0.26, so percent is 26000. Float
                // division by a pageCount of 0 gives infinity, which the int cast turns into
                // Integer.MAX_VALUE, or MIN_VALUE when sum is negative.
                percent = (int) (result * 100000);
            }
        }

        // All four values must match exactly, so a row is removed only when its stored
        // bookmark_percent equals the computed value.
        db.delete("epub_bookmark", "bookmark_book_id =? AND bookmark_member_id =? AND bookmark_section_no =? AND bookmark_percent =?",
                new String[]{String.valueOf(itemId), String.valueOf(memberId), String.valueOf(section), String.valueOf(percent)});
    }

    /**
     * 添加epub的书签
     */
    public void saveEpubBookmark(TertiaryDatabase db, int itemId, EpubBookmark bookmark, int memberId) {
        // bookmark.position is stored as bookmark_percent, the value deleteEpubBookmark must
        // reproduce to delete the row. Insert-only, so saving the same spot twice leaves two rows.
        ContentValues contentValues = new ContentValues();
        contentValues.put("bookmark_book_id", itemId);
        contentValues.put("bookmark_member_id", memberId);
        contentValues.put("bookmark_section_no", bookmark.sectionNo);
        contentValues.put("bookmark_percent", bookmark.position);
        contentValues.put("bookmark_text", bookmark.text);
        contentValues.put("bookmark_is_land", bookmark.isLand);
        contentValues.put("bookmark_add_time", bookmark.timestamp);

        db.insert("epub_bookmark", "bookmark_book_id", contentValues);
    }

    /**
     * 查询epub的书签
     */
    public ArrayList<EpubBookmark> queryEpubBookmarks(TertiaryDatabase db, int itemId, int memberId) {
        ArrayList<EpubBookmark> list = new ArrayList<>();
        // No ordering is given, so bookmarks come back in the table's natural order.
        Cursor cursor = db.query("epub_bookmark",
                new String[]{"bookmark_section_no", "bookmark_percent", "bookmark_text", "bookmark_is_land",
                        "bookmark_add_time"}, "bookmark_book_id =? AND bookmark_member_id =?",
                new String[]{String.valueOf(itemId), String.valueOf(memberId)}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int section = cursor.getInt(cursor.getColumnIndex("bookmark_section_no"));
                int percent = cursor.getInt(cursor.getColumnIndex("bookmark_percent"));
                String text = cursor.getString(cursor.getColumnIndex("bookmark_text"));
                int isLand = cursor.getInt(cursor.getColumnIndex("bookmark_is_land"));
                int addTime = cursor.getInt(cursor.getColumnIndex("bookmark_add_time"));
                list.add(new EpubBookmark(section, percent, text, isLand, addTime));
            }
        }
        db.closeCursor(cursor);
        return list;
    }

    /**
     * 添加pdf书签
     */
    public void saveBookmark(TertiaryDatabase db, int itemId, int page, int memberId) {
        // Insert-only, so a page saved twice appears twice in queryBookmarks.
        ContentValues contentValues = new ContentValues();
        contentValues.put("bookmark_book_id", itemId);
        contentValues.put("bookmark_member_id", memberId);
        contentValues.put("bookmark_book_page", page);
        db.insert("bookmark", "bookmark_book_id", contentValues);
    }

    /**
     * 删除pdf书签
     */
    public void deleteBookmark(TertiaryDatabase db, int itemId, int page, int memberId) {
        db.delete("bookmark", "bookmark_book_id =? AND bookmark_book_page =? AND bookmark_member_id =?",
                new String[]{String.valueOf(itemId), String.valueOf(page), String.valueOf(memberId)});
    }

    /**
     * 查询pdf书签页码
     */
    public ArrayList<Integer> queryBookmarks(TertiaryDatabase db, int itemId, int memberId) {
        // Returns page numbers only, or an empty list when the member has no bookmarks in the
        // book.
        ArrayList<Integer> list = new ArrayList<>();
        Cursor cursor = db.query("bookmark", new String[]{"bookmark_book_page"},
                "bookmark_book_id =? AND bookmark_member_id =?", new String[]{String.valueOf(itemId), String.valueOf(memberId)},
                null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                list.add(cursor.getInt(cursor.getColumnIndex("bookmark_book_page")));
            }
        }
        db.closeCursor(cursor);
        return list;
    }

    /**
     * 保存课程的阅读记录
     */
    public void saveCourseReadRecord(TertiaryDatabase db, int itemId, int memberId, int lessonNo, int pos, long time) {
        // Adds a new record on every call and keeps the older ones. When a lesson has several
        // rows, getLastReadLessonNo and getCourseProgressById use the latest last_read_time, while
        // queryCourseLessonPositions ends up with the oldest position.
        ContentValues contentValues = new ContentValues();
        contentValues.put("course_id", itemId);
        contentValues.put("member_id", memberId);
        contentValues.put("lesson_no", lessonNo);
        contentValues.put("position", pos);
        contentValues.put("last_read_time", time);

        db.insert("course_read_record", "course_id", contentValues);
    }

    /**
     * 删除书籍的阅读记录
     */
    public void deleteEpubReadRecord(TertiaryDatabase db, int itemId, int memberId) {
        db.delete("epub_read_record", "read_record_book_id =? AND read_record_member_id =?", new String[]{String.valueOf(itemId), String.valueOf(memberId)});
    }

    /**
     * 保存书籍的阅读记录
     */
    public void saveReadRecord(TertiaryDatabase db, int itemId, int memberId, int section, float percent, long time) {
        // Insert-only. queryEpubReadRecord reads just the first matching row with no ordering, so
        // deleting the member's old record with deleteEpubReadRecord keeps its answer definite.
        ContentValues contentValues = new ContentValues();
        contentValues.put("read_record_book_id", itemId);
        contentValues.put("read_record_member_id", memberId);
        contentValues.put("read_record_section_no", section);
        contentValues.put("read_record_percent", percent);
        contentValues.put("read_record_last_read_time", time);

        db.insert("epub_read_record", "read_record_book_id", contentValues);
    }

    /**
     * 查询书籍的阅读记录，返回 {章节, 百分比}
     */
    public Object[] queryEpubReadRecord(TertiaryDatabase db, int itemId, int memberId) {
        // Returns a boxed Integer section and a Float percent; both are 0 when there is no record.
        Cursor cursor = db.query("epub_read_record", new String[]{"read_record_section_no", "read_record_percent"},
                "read_record_book_id =? AND read_record_member_id =?",
                new String[]{String.valueOf(itemId), String.valueOf(memberId)}, null, null, null);
        int section;
        float percent;
        // Only the first row is read, even if the book and member have several.
        if (cursor != null && cursor.moveToNext()) {
            section = cursor.getInt(cursor.getColumnIndex("read_record_section_no"));
            percent = cursor.getFloat(cursor.getColumnIndex("read_record_percent"));
        } else {
            percent = 0.0F;
            section = 0;
        }
        db.closeCursor(cursor);
        return new Object[]{section, percent};
    }

    /**
     * 更新书籍时间戳
     */
    public void updateBookTime(TertiaryDatabase db, int itemId, long time) {
        String selection = "book_id =?";
        String[] selectionArgs = {
                String.valueOf(itemId)
        };

        ContentValues contentValues = new ContentValues();
        contentValues.put("book_update_time", time);

        // Changes only book_update_time for the one book.
        db.update("book_info", contentValues, selection, selectionArgs);
    }

    /**
     * 更新书籍阅读授权时间戳
     */
    public void updateReadAuthTime(TertiaryDatabase db, int itemId, long time) {
        String[] selectionArgs = {String.valueOf(itemId)};
        ContentValues contentValues = new ContentValues();
        contentValues.put("read_auth_ts", time);
        // read_auth_ts is what queryParserAuth returns first and what queryBookInfo loads into
        // BookInfo.
        db.update("book_info", contentValues, "book_id =?", selectionArgs);
    }

    /**
     * 更新课程时间戳
     */
    public void updateCourseTime(TertiaryDatabase db, int itemId, long time) {
        String selection = "course_id =?";
        String[] selectionArgs = {
                String.valueOf(itemId)
        };

        ContentValues contentValues = new ContentValues();
        contentValues.put("course_update_time", time);

        // Changes only course_update_time. Note that saveCourse and getCourseDefaultUpdateTime
        // read or lose this same column.
        db.update("course_info", contentValues, selection, selectionArgs);
    }

    /**
     * 删除书籍的解析器信息
     */
    public void deleteParserInfo(TertiaryDatabase db, int itemId, int page) {
        // Removes one page's parser value so that insertParserInfo can write a fresh one without
        // leaving a duplicate.
        db.delete("parser_encrypt_info", "parser_book_id =? AND parser_page_no =?", new String[]{String.valueOf(itemId), String.valueOf(page)});
    }

    /**
     * 插入书籍的解析器信息到数据库
     */
    public void insertParserInfo(TertiaryDatabase db, int itemId, int pageNo, int valueNo) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("parser_book_id", itemId);
        contentValues.put("parser_page_no", pageNo);
        contentValues.put("parser_value", valueNo);

        db.insert("parser_encrypt_info", "parser_book_id", contentValues);
    }

    /**
     * 查询阅读授权时间戳与解析值，返回 {read_auth_ts, parser_value}
     */
    public Long[] queryParserAuth(TertiaryDatabase db, int itemId, int page) {
        // Reads the auth timestamp and the page's parser value in one join on the book id. It
        // yields a row only when both a book_info row and a parser row for that page exist.
        Cursor cursor = db.rawQuery("SELECT book_info.read_auth_ts,parser_encrypt_info.parser_value FROM book_info INNER JOIN parser_encrypt_info ON book_info.book_id = parser_encrypt_info.parser_book_id WHERE parser_book_id =? AND parser_page_no =?",
                new String[]{String.valueOf(itemId), String.valueOf(page)});
        long readAuthTs;
        long parserValue;
        // When the join yields several rows, only the first is used.
        if (cursor != null && cursor.moveToNext()) {
            readAuthTs = cursor.getLong(cursor.getColumnIndex("read_auth_ts"));
            // parser_value is read as an int and widened to long for the result.
            parserValue = cursor.getInt(cursor.getColumnIndex("parser_value"));
        } else {
            // With no joined row, the result is -1 for the timestamp and 0 for the value.
            readAuthTs = -1L;
            parserValue = 0L;
        }
        db.closeCursor(cursor);
        return new Long[]{readAuthTs, parserValue};
    }

    /**
     * 删除书籍所有信息
     */
    public void deleteBookAllData(TertiaryDatabase db, int itemId) {
        // tables and fields are parallel arrays: each field is the id column of the table at the
        // same index, so a table added here needs its column added at the same position in fields.
        // Both arrays hold 20 entries.
        String[] tables = new String[]{
                "download_info",
                "file_info",
                "book_link",
                "book_link_setting",
                "book_menu",
                "book_page_bgm",
                "book_info",
                "media_list",
                "bookmark",
                "epub_bookmark",
                "epub_read_record",
                "course_info",
                "course_menu",
                "course_read_record",
                "parser_encrypt_info",
                "question",
                "check_status",
                "answer",
                "member_answer",
                "epubx_compute_record"
        };
        // One id is matched against book and course columns alike, so a course sharing the number
        // also loses its course_info, course_menu and read records.
        String[] fields = new String[]{
                "download_book_id",
                "file_book_id",
                "link_book_id",
                "link_book_id",
                "menu_book_id",
                "bgm_book_id",
                "book_id",
                "media_book_id",
                "bookmark_book_id",
                "bookmark_book_id",
                "read_record_book_id",
                "course_id",
                "course_id",
                "course_id",
                "parser_book_id",
                "book_id",
                "book_id",
                "book_id",
                "book_id",
                "compute_record_book_id"
        };
        // Deletes from each table in turn using the paired column.
        deleteTablesByColumns(db, tables, fields, itemId);
    }

    /**
     * 删除书籍所有信息withAudio
     */
    public void deleteBookAllDataWithAudio(TertiaryDatabase db, int itemId) {
        // Extends deleteBookAllData with lesson_info (matched on lesson_course_id), transcode_info
        // and encrypt_media_info; each array holds 23 entries.
        String[] tables = new String[]{
                "download_info",
                "file_info",
                "book_link",
                "book_link_setting",
                "book_menu",
                "book_page_bgm",
                "book_info",
                "media_list",
                "bookmark",
                "epub_bookmark",
                "epub_read_record",
                "course_info",
                "lesson_info",
                "course_menu",
                "course_read_record",
                "parser_encrypt_info",
                "question",
                "check_status",
                "answer",
                "member_answer",
                "transcode_info",
                "encrypt_media_info",
                "epubx_compute_record"
        };
        // The entries must stay aligned with tables index by index: lesson_info at position 13
        // pairs with lesson_course_id.
        String[] fields = new String[]{
                "download_book_id",
                "file_book_id",
                "link_book_id",
                "link_book_id",
                "menu_book_id",
                "bgm_book_id",
                "book_id",
                "media_book_id",
                "bookmark_book_id",
                "bookmark_book_id",
                "read_record_book_id",
                "course_id",
                "lesson_course_id",
                "course_id",
                "course_id",
                "parser_book_id",
                "book_id",
                "book_id",
                "book_id",
                "book_id",
                "book_id",
                "book_id",
                "compute_record_book_id"
        };
        deleteTablesByColumns(db, tables, fields, itemId);
    }

    public void deleteAllBookTables(TertiaryDatabase db) {
        // Empties 22 tables completely, with no id filter. lesson_info is not among them, so
        // lessons survive this call.
        String[] tables = new String[]{
                "download_info",
                "file_info",
                "book_link",
                "book_link_setting",
                "book_menu",
                "book_page_bgm",
                "book_info",
                "media_list",
                "bookmark",
                "epub_bookmark",
                "epub_read_record",
                "course_info",
                "course_menu",
                "course_read_record",
                "parser_encrypt_info",
                "question",
                "check_status",
                "answer",
                "member_answer",
                "transcode_info",
                "encrypt_media_info",
                "epubx_compute_record"
        };
        deleteTablesByAll(db, tables);
    }

    /**
     * 删除书籍数据
     *
     * @param db      内存数据库
     * @param tables  表名
     * @param fields  字段类型
     * @param itemId  书籍主键IDid
     */
    private void deleteTablesByColumns(TertiaryDatabase db, String[] tables, String[] fields, int itemId) {
        // Walks tables by index and reads fields at the same index. A fields array shorter than
        // tables throws ArrayIndexOutOfBoundsException; extra fields entries are ignored.
        for (int i = 0; i < tables.length; i++) {
            String tableName = tables[i];
            String field = fields[i];
            // The column name is concatenated into the where clause; the id goes in as a bound
            // argument.
            db.delete(tableName, field + " =?", new String[]{String.valueOf(itemId)});
        }
    }

    /**
     * 清空数据表
     *
     * @param db     内存数据库
     * @param tables 表名
     */
    private void deleteTablesByAll(TertiaryDatabase db, String[] tables) {
        for (String tableName : tables) {
            // The clause "1=1" matches every row, so each listed table is emptied.
            db.delete(tableName, "1=1", (String[]) null);
        }
    }

    /**
     * 删除书籍资源
     *
     * @param db     内存数据库
     * @param itemId 书籍主键id
     */
    private void deleteBookFiles(TertiaryDatabase db, int itemId) {
        // Clears a book's file rows; saveBookSession and saveCourseFiles call it before rebuilding
        // them.
        db.delete("file_info", "file_book_id =?", new String[]{String.valueOf(itemId)});
    }

    private int countBookFiles(TertiaryDatabase db, int itemId) {
        Cursor cursor = db.query("file_info", new String[]{"file_book_id"}, "file_book_id =?",
                new String[]{String.valueOf(itemId)}, null, null, null);
        // Counts rows without reading them; a null cursor counts as 0.
        int count = cursor != null ? cursor.getCount() : 0;
        db.closeCursor(cursor);
        return count;
    }

    /**
     * 把下载中(1)或前台(4)的pdf下载状态改为暂停(2)
     */
    public void markDownloadPdfPending(TertiaryDatabase db) {
        ContentValues contentValues = new ContentValues();
        // Not filtered by book, so every download_info row in state 1 or 4 moves to 2.
        contentValues.put("download_pdf_status", 2);
        db.update("download_info", contentValues, "download_pdf_status =? OR download_pdf_status =?",
                new String[]{String.valueOf(1), String.valueOf(4)});
    }

    public void markMediaDownloaded(TertiaryDatabase db, ArrayList<Integer> itemIdList) {
        // Routes through updateBookStatuses with status 1, so book_update_status becomes 1 for
        // every listed book.
        getInstance().updateBookStatuses(db, itemIdList, 1);
    }

    /**
     * 设置下载状态为正式离线
     */
    public void updateDownloadOffline(TertiaryDatabase db, int itemId, int memberId) {

        ContentValues contentValues = new ContentValues();
        // Only download_is_offline changes, to 2, for the given book and member.
        contentValues.put("download_is_offline", 2);
        db.update("download_info", contentValues, "download_book_id =? AND download_member_id =?",
                new String[]{String.valueOf(itemId), String.valueOf(memberId)});
    }

    /**
     * 批量设置书籍的更新状态
     */
    public void updateBookStatuses(TertiaryDatabase db, ArrayList<Integer> itemIdList, int updateStatus) {
        // The clause holds literal ids rather than placeholders, so selectionArgs is null. For ids
        // [4, 9] the update runs WHERE (book_id = 4 OR book_id = 9).
        String whereClause = buildEqualsClause(itemIdList, "book_id");
        ContentValues contentValues = new ContentValues();
        contentValues.put("book_update_status", updateStatus);
        db.update("book_info", contentValues, whereClause, null);
    }

    /**
     * 批量清零书籍的更新时间
     */
    public void resetBookUpdateTimes(TertiaryDatabase db, ArrayList<Integer> itemIdList) {
        // Builds the clause the same way as updateBookStatuses and sets book_update_time to 0 for
        // each listed book.
        String whereClause = buildEqualsClause(itemIdList, "book_id");
        ContentValues contentValues = new ContentValues();
        contentValues.put("book_update_time", 0);
        db.update("book_info", contentValues, whereClause, null);
    }

    /**
     * 构建等号的语句
     */
    private String buildEqualsClause(ArrayList<Integer> itemIdList, String field) {
        // Joins one "field = id" term per id with OR. One id gives "book_id = 7" with no
        // parentheses; several ids wrap the whole chain, so [1, 2, 3] gives "(book_id = 1 OR
        // book_id = 2 OR book_id = 3)". An empty list returns an empty string.
        String idStr;
        StringBuilder sb = new StringBuilder();
        int size = itemIdList.size();

        if (size == 1) {
            idStr = String.valueOf(itemIdList.get(0));
            sb.append(field).append(" = ").append(idStr);
        } else {

            for (int i = 0; i < size; i++) {
                idStr = String.valueOf(itemIdList.get(i));
                // The first term opens the parenthesis and the last one closes it. With two ids,
                // the second term is both the last and the closing one.
                if (i == 0) {
                    sb.append("(").append(field).append(" = ").append(idStr);
                } else if (i == size - 1) {
                    sb.append(" OR ").append(field).append(" = ").append(idStr).append(")");
                } else {
                    sb.append(" OR ").append(field).append(" = ").append(idStr);
                }
            }
        }

        return sb.toString();
    }

    /**
     * 构建以 AND 开头的等号语句
     */
    private String buildAndEqualsClause(ArrayList<Integer> itemIdList, String field) {
        // Same shape as buildEqualsClause but prefixed with " AND ", so it can be appended to an
        // existing condition. The parentheses matter because AND binds tighter than OR: without
        // them, "file_book_id =? AND file_page_no = 3 OR file_page_no = 4" would also match page 4
        // of any book.
        String idStr;
        StringBuilder sb = new StringBuilder();
        int size = itemIdList.size();

        if (size == 1) {
            idStr = String.valueOf(itemIdList.get(0));
            sb.append(" AND ").append(field).append(" = ").append(idStr);
        } else {
            for (int i = 0; i < size; i++) {
                idStr = String.valueOf(itemIdList.get(i));
                if (i == 0) {
                    sb.append(" AND ").append("(").append(field).append(" = ").append(idStr);
                } else if (i == size - 1) {
                    sb.append(" OR ").append(field).append(" = ").append(idStr).append(")");
                } else {
                    sb.append(" OR ").append(field).append(" = ").append(idStr);
                }
            }
        }

        return sb.toString();
    }

    /**
     * Reads one int column from every row of a table, with no filter. It is static and accepts any
     * DatabaseWrapper, the type the TertiaryDatabase callers here pass in.
     */
    public static ArrayList<Integer> queryIntColumn(DatabaseWrapper db, String table, String column) {
        ArrayList<Integer> list = new ArrayList<>();
        Cursor cursor = db.query(table, new String[]{column}, null, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                list.add(cursor.getInt(cursor.getColumnIndex(column)));
            }
        }
        db.closeCursor(cursor);
        return list;
    }

    /**
     * 设置会话
     */
    public void saveBookSession(TertiaryDatabase db, final DownloadInfo downloadInfo, final BookInfo bookInfo) {

        // Rebuilds a book's file_info rows in three steps: remove the old rows, write the fixed
        // resource rows for the book type, then add rows for media used on pages.
        int itemId = downloadInfo.bookId;
        deleteBookFiles(db, itemId);

        //保存资源信息进数据库
        //书籍类型
        int itemType = downloadInfo.priority;

        // downloadInfo.priority serves as the item type. ItemTypes.isTypeOne selects the three-row
        // layout of insertPdfFiles; any other type gets the resource and page rows of
        // insertBookFiles.
        if (ItemTypes.isTypeOne(itemType)) {
            insertPdfFiles(db, downloadInfo, bookInfo);
        } else {
            insertBookFiles(db, downloadInfo, bookInfo);
        }
        // The media rows come from book_link, media_list and book_page_bgm, so those tables must
        // already be filled for this book.
        insertPageFiles(db, downloadInfo.bookId, bookInfo);
    }

    private void insertPdfFiles(TertiaryDatabase db, DownloadInfo downloadInfo, BookInfo bookInfo) {

        int itemId = downloadInfo.bookId;
        ContentValues contentValues = new ContentValues();

        // Writes three rows on page 0, with types 101, 102 and 103 and matching order numbers, for
        // the big pdf, the first pdf and the auth file. queryBookFiles later skips 101 or 102
        // depending on isPdf.
        insertFileRow(db, contentValues, itemId, 101
                , 0, 0, 0, bookInfo.bookBigPdfUrl, 0
                , 101, "", 0);

        insertFileRow(db, contentValues, itemId, 102
                , 0, 0, 0, bookInfo.bookFirstPdfUrl, 0
                , 102, "", 0);

        insertFileRow(db, contentValues, itemId, 103
                , 0, 0, 0, bookInfo.bookBigAuthUrl, 0
                , 103, "", 0);
    }

    private void insertBookFiles(TertiaryDatabase db, DownloadInfo downloadInfo, BookInfo bookInfo) {
        int itemId = downloadInfo.bookId;
        ContentValues cv = new ContentValues();

        // The fixed resources go on page 0 with negative order numbers, so they sort ahead of page
        // and media rows: first pdf (type -1) at -8, auth (11) at -7, zip (15) at -6, font (1) at
        // -5, big pdf (12) at -1.
        insertFileRow(db, cv, itemId, -1, 0, 0, 0, bookInfo.bookFirstPdfUrl, 0, -8, "", 0);
        insertFileRow(db, cv, itemId, 11, 0, 0, 0, bookInfo.bookBigAuthUrl, 0, -7, "", 0);
        insertFileRow(db, cv, itemId, 15, 0, 0, 0, bookInfo.bookBigZipUrl, 0, -6, "", 0);
        insertFileRow(db, cv, itemId, 1, 0, 0, 0, bookInfo.bookFontUrl, 0, -5, "", 0);
        insertFileRow(db, cv, itemId, 12, 0, 0, 0, bookInfo.bookBigPdfUrl, 0, -1, "", 0);

        // One type 13 row is then added for each page.
        insertPageFiles(db, itemId, bookInfo, cv);
    }

    private void insertPageFiles(TertiaryDatabase db, int itemId, BookInfo bookInfo, ContentValues contentValues) {
        int i;
        // Writes one type 13 row for each page from 1 to bookPage, all pointing at the big pdf URL
        // and sharing order bookPage + 3; a bookPage of 0 or less writes none. In a 100-page book
        // these rows carry order 103, after the media rows at 101 and 102.
        for (i = 1; i <= bookInfo.bookPage; i++) {
            insertFileRow(db, contentValues, itemId, 13
                    , i, 0, 0, bookInfo.bookBigPdfUrl, 0
                    , bookInfo.bookPage + 3, "", 0);
        }
    }

    //标记file下载状态
    public void markFileDownloaded(TertiaryDatabase db, MediaPlayInfo mediaInfo) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("file_download_status", 1);
        // Matches one file_info row using MediaPlayInfo fields in this order: pageCount as the
        // book id, width as file type, height as page, durationMs as size and sectionNo as media
        // id. That row's status becomes 1.
        db.update("file_info", contentValues
                , "file_book_id =? AND file_type =? AND file_page_no =? AND file_size =? AND file_media_id =?"
                , new String[]{String.valueOf(mediaInfo.pageCount), String.valueOf(mediaInfo.width), String.valueOf(mediaInfo.height)
                        , String.valueOf(mediaInfo.durationMs), String.valueOf(mediaInfo.sectionNo)});
    }

    /**
     * 把某类资源的下载状态恢复为未下载
     */
    public void resetFileDownloadStatus(TertiaryDatabase db, int itemId, int fileType) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("file_download_status", 0);
        // Sets status 0 on every row of the given type for the book, so status-filtered queries
        // such as queryDownloadFiles offer those files again.
        db.update("file_info", contentValues, "file_book_id =? AND file_type =?",
                new String[]{String.valueOf(itemId), String.valueOf(fileType)});
    }

    /**
     * 收集页面链接中涉及多媒体的链接
     */
    private ArrayList<BookLink> collectBookLinks(TertiaryDatabase db, int itemId) {
        ArrayList<BookLink> linkList = new ArrayList<>();
        // Show links are collected first, then event links; each entry keeps the link's page and
        // its media value.
        collectShowLinks(db, itemId, linkList);
        collectEventLinks(db, itemId, linkList);
        return linkList;
    }

    private void collectShowLinks(TertiaryDatabase db, int itemId, ArrayList<BookLink> linkList) {
        // Show types 3, 4 and 5 count only when link_image_show_icon is 0. Rows with an empty show
        // value are dropped below.
        Cursor linkCursor = db.query("book_link", new String[]{"link_page", "link_show_value"},
                "(link_show_type =? OR link_show_type =? OR link_show_type =?) AND link_image_show_icon =? AND link_book_id =?",
                new String[]{String.valueOf(4), String.valueOf(5), String.valueOf(3), String.valueOf(0),
                        String.valueOf(itemId)}, null, null, null);
        if (linkCursor != null) {
            while (linkCursor.moveToNext()) {
                int pageNo = linkCursor.getInt(linkCursor.getColumnIndex("link_page"));
                String showValue = linkCursor.getString(linkCursor.getColumnIndex("link_show_value"));
                if (!TextUtils.isEmpty(showValue)) {
                    linkList.add(new BookLink(pageNo, showValue));
                }
            }
        }
        db.closeCursor(linkCursor);
    }

    private void collectEventLinks(TertiaryDatabase db, int itemId, ArrayList<BookLink> linkList) {
        // Only event types 5 and 6 count; empty event values are dropped.
        Cursor linkCursor = db.query("book_link", new String[]{"link_page", "link_event_value"},
                "(link_event_type =? OR link_event_type =?) AND link_book_id =?",
                new String[]{String.valueOf(5), String.valueOf(6), String.valueOf(itemId)}, null, null, null);
        if (linkCursor != null) {
            while (linkCursor.moveToNext()) {
                int pageNo = linkCursor.getInt(linkCursor.getColumnIndex("link_page"));
                String eventValue = linkCursor.getString(linkCursor.getColumnIndex("link_event_value"));
                if (!TextUtils.isEmpty(eventValue)) {
                    linkList.add(new BookLink(pageNo, eventValue));
                }
            }
        }
        db.closeCursor(linkCursor);
    }

    /**
     * 更新页码链接中涉及的多媒体列表
     */
    private void updateMediaFromLinks(TertiaryDatabase db, int itemId, ArrayList<BookLink> itemList) {

        // For each collected link, finds the media row whose id equals the link's value and
        // inserts a file_info row for it. Each link gets its own row, so media used by several
        // links gets several rows.
        String[] query_media_columns = new String[]{"media_type", "media_file_size", "media_url"};
        String media_selection = "media_id =? AND media_book_id =?";
        // The selection args array is reused: slot 0 is overwritten with each link's value before
        // its query, and slot 1 stays the book id.
        String[] media_selectionArgs = new String[]{"0", String.valueOf(itemId)};

        String mediaId;
        int mediaType;
        long mediaSize;
        String mediaPath;
        int fileType;
        int mediaIdInt;
        Cursor mediaCursor;
        for (BookLink item : itemList) {

            media_selectionArgs[0] = mediaId = item.getShowValue();

            mediaCursor = db.query("media_list", query_media_columns, media_selection, media_selectionArgs, null, null, null);
            if (mediaCursor != null) {
                ContentValues cv = new ContentValues();
                // Only the first matching media row is used. A link whose value names no media row
                // adds nothing.
                if (mediaCursor.moveToNext()) {
                    mediaType = mediaCursor.getInt(mediaCursor.getColumnIndex("media_type"));
                    mediaSize = mediaCursor.getLong(mediaCursor.getColumnIndex("media_file_size"));
                    mediaPath = mediaCursor.getString(mediaCursor.getColumnIndex("media_url"));
                    // Media type 3 becomes file type 4 and type 2 becomes 5; any other type
                    // becomes 6. For type 2 the stored path's extension is swapped for .jpg
                    // (a/song.mp3 becomes a/song.jpg) and the size set to 0. That path must
                    // contain a dot, or substring with -1 throws.
                    if (mediaType == 3) {
                        fileType = 4;
                    } else if (mediaType == 2) {
                        // 音频链接只保存同名的封面图片
                        mediaPath = mediaPath.substring(0, mediaPath.lastIndexOf(".")) + ".jpg";
                        mediaSize = 0;
                        fileType = 5;
                    } else {
                        fileType = 6;
                    }

                    try {
                        // A value that is not numeric falls back to media id 0 after logging.
                        mediaIdInt = TextUtils.isEmpty(mediaId) ? 0 : Integer.parseInt(mediaId);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        mediaIdInt = 0;
                    }

                    int pageNo = item.getPage();
                    int orderNo;
                    // On page 1 the order depends on the media type: -3, -2 or -4. That places
                    // these rows between the font row (-5) and the big pdf row (-1). On other
                    // pages the page number is the order.
                    if (pageNo == 1) {
                        orderNo = mediaType == 3 ? -3 : (mediaType == 2 ? -2 : -4);
                    } else {
                        orderNo = pageNo;
                    }

                    insertFileRow(db, cv, itemId, fileType, pageNo, mediaIdInt, mediaSize, mediaPath, 0, orderNo, "", 0);
                }
            }

            db.closeCursor(mediaCursor);
        }
    }

    /**
     * 构建多媒体id到页码的映射
     */
    @SuppressLint("UseSparseArrays")
    private SparseArray<Integer> collectPageMediaMap(TertiaryDatabase db, int itemId, int bgm) {
        // Maps each media id to the page it belongs to. The sources overwrite in this order:
        // show-type-3 links, event links, page background music, and last the book-level bgm id,
        // which maps to page 0.
        SparseArray<Integer> pageMediaIdMap = new SparseArray<>();
        collectBookLinkPages(db, itemId, pageMediaIdMap);
        collectEventPages(db, itemId, pageMediaIdMap);
        collectBgmPages(db, itemId, pageMediaIdMap);
        // A bgm value of 0 or less means the book has none, and no page-0 entry is added.
        if (bgm > 0) {
            pageMediaIdMap.put(bgm, 0);
        }
        return pageMediaIdMap;
    }

    private void collectBookLinkPages(TertiaryDatabase db, int itemId, SparseArray<Integer> pageMediaIdMap) {
        // Rows arrive in descending page order and each put overwrites, so a media id linked on
        // several pages ends at its lowest page: pages 12 then 4 leave 4.
        Cursor linkCursor = db.query("book_link", new String[]{"link_page", "link_show_value"},
                "link_show_type =? AND link_book_id =?", new String[]{String.valueOf(3), String.valueOf(itemId)}, null,
                null, "link_page DESC ");
        if (linkCursor != null) {
            while (linkCursor.moveToNext()) {
                int pageNo = linkCursor.getInt(linkCursor.getColumnIndex("link_page"));
                String showValue = linkCursor.getString(linkCursor.getColumnIndex("link_show_value"));
                if (!TextUtils.isEmpty(showValue)) {
                    int mediaId;
                    try {
                        // An unparseable show value is stored under media id 0.
                        mediaId = Integer.parseInt(showValue);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        mediaId = 0;
                    }
                    putPageValue(pageMediaIdMap, mediaId, pageNo);
                }
            }
        }
        db.closeCursor(linkCursor);
    }

    private void collectEventPages(TertiaryDatabase db, int bookId, SparseArray<Integer> pageMediaIdMap) {
        int pageNo, mediaId;
        String eventValue;
        // Event types 2, 3 and 4, again read in descending page order, so the lowest page wins
        // within this source.
        String selection = "(link_event_type =? OR link_event_type =? OR link_event_type =?) AND link_book_id =?";
        Cursor linkCursor = db.query("book_link", new String[]{"link_page", "link_event_value", "link_event_type"}
                , selection, new String[]{String.valueOf(2), String.valueOf(3), String.valueOf(4), String.valueOf(bookId)}
                , null, null, "link_page DESC ");
        if (linkCursor != null) {
            while (linkCursor.moveToNext()) {
                pageNo = linkCursor.getInt(linkCursor.getColumnIndex("link_page"));
                eventValue = linkCursor.getString(linkCursor.getColumnIndex("link_event_value"));
                if (TextUtils.isEmpty(eventValue)) {
                    continue;
                }
                // A value containing '_' is a list of "id_start_end" entries separated by
                // "&nichousha&": "12_0_30&nichousha&15_5_60" yields ids 12 and 15. Entries that do
                // not have exactly three parts are ignored.
                if (eventValue.contains("_")) {
                    //列表音视频
                    String[] strArray = eventValue.split("&nichousha&");
                    for (String s : strArray) {
                        String[] str = s.split("_");
                        if (str.length == 3) {
                            String id = str[0];
                            try {
                                putPageValue(pageMediaIdMap, Integer.parseInt(id), pageNo);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    //单媒体
                    try {
                        // Without '_' the value is a single media id. Unparseable ones are logged
                        // and skipped.
                        mediaId = Integer.parseInt(eventValue);
                        putPageValue(pageMediaIdMap, mediaId, pageNo);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        db.closeCursor(linkCursor);
    }

    private void putPageValue(SparseArray<Integer> pageMediaIdMap, int mediaId, int pageNo) {
        Integer previous = pageMediaIdMap.get(mediaId);
        if (previous != null) {
            previous.intValue();
        }
        // A plain overwrite: the new page replaces any page already stored for the id.
        pageMediaIdMap.put(mediaId, pageNo);
    }

    private void collectMediaPages(TertiaryDatabase db, int itemId, SparseArray<Integer> pageMediaIdMap, int fileOrder, int mediaType, int fileType) {
        int mediaId;
        long mediaSize;
        String mediaPath;
        String mtcPath;
        int pageNo;
        Integer pageNoInteger;
        Cursor mediaCursor;
        ContentValues contentValues;
        // Reads every media row of one media type for the book. Only ids present in pageMediaIdMap
        // get file rows, so media never referenced on a page or as bgm are not queued.
        mediaCursor = db.query("media_list", new String[]{"media_id", "media_file_size", "media_url", "media_subtitle_url"}, "media_book_id =? AND media_type =?", new String[]{String.valueOf(itemId), String.valueOf(mediaType)}, null, null, null);
        if (mediaCursor != null) {
            contentValues = new ContentValues();
            while (mediaCursor.moveToNext()) {
                mediaId = mediaCursor.getInt(mediaCursor.getColumnIndex("media_id"));
                mediaSize = mediaCursor.getLong(mediaCursor.getColumnIndex("media_file_size"));
                mediaPath = mediaCursor.getString(mediaCursor.getColumnIndex("media_url"));
                mtcPath = mediaCursor.getString(mediaCursor.getColumnIndex("media_subtitle_url"));
                pageNoInteger = pageMediaIdMap.get(mediaId);
                if (pageNoInteger != null) {
                    pageNo = pageNoInteger;
                    // Each row gets the page from the map and the fixed order passed in, bookPage
                    // + 1 or bookPage + 2.
                    insertFileRow(db, contentValues, itemId, fileType,
                            pageNo, mediaId, mediaSize, mediaPath, 0, fileOrder, "", 0);
                    // Audio rows (file type 8) with a subtitle URL get an extra type 23 row, whose
                    // order is its page.
                    if (fileType == 8 && !TextUtils.isEmpty(mtcPath)) {
                        insertFileRow(db, contentValues, itemId, 23, pageNo, mediaId, mediaSize, mtcPath, 0, pageNo, "", 0);
                    }
                }
            }
        }
        db.closeCursor(mediaCursor);
    }

    private void collectBgmPages(TertiaryDatabase db, int itemId, SparseArray<Integer> pageMediaIdMap) {
        int bgmPage;
        String mediaId;
        Integer mediaIdInteger;
        String bgmSelection;
        Cursor bgmCursor;
        bgmSelection = "bgm_book_id =?";
        // Read in descending page order, so the lowest page per media id wins within this source.
        // These puts also overwrite any page set earlier from links.
        bgmCursor = db.query("book_page_bgm", new String[]{"bgm_book_page", "bgm_media_id"}, bgmSelection, new String[]{String.valueOf(itemId)}, null, null, "bgm_book_page DESC ");
        if (bgmCursor != null) {
            while (bgmCursor.moveToNext()) {
                bgmPage = bgmCursor.getInt(bgmCursor.getColumnIndex("bgm_book_page"));
                mediaId = bgmCursor.getString(bgmCursor.getColumnIndex("bgm_media_id"));
                try {
                    // A non-numeric bgm media id is logged and skipped.
                    mediaIdInteger = Integer.parseInt(mediaId);
                    pageMediaIdMap.put(mediaIdInteger, bgmPage);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        db.closeCursor(bgmCursor);
    }

    //book_link和media_list两个表下的内容插入到file_info
    private void insertPageFiles(TertiaryDatabase db, int itemId, BookInfo bookInfo) {
        //更新book_link表中带媒体的资源
        updateMediaFromLinks(db, itemId, collectBookLinks(db, itemId));

        // Link-driven rows are written first through updateMediaFromLinks; then the page map is
        // built. The map's bgm entry uses bookInfo.bookBGM, so that audio is placed on page 0.
        SparseArray<Integer> pageMediaIdMap = collectPageMediaMap(db, itemId, bookInfo.bookBGM);

        // Media type 1 produces file type 7 rows with order bookPage + 1.
        collectMediaPages(db, itemId, pageMediaIdMap, bookInfo.bookPage + 1, 1, 7);

        // Media type 2 produces file type 8 rows, plus type 23 subtitle rows, with order bookPage
        // + 2.
        collectMediaPages(db, itemId, pageMediaIdMap, bookInfo.bookPage + 2, 2, 8);
    }

    private void insertCourseFile(TertiaryDatabase db, final Course course) {
        // The cover row has type 18, page 0 and order -1, so it sorts ahead of lesson rows, whose
        // order is their lesson number.
        insertFileRow(db, new ContentValues(), course.courseId, 18
                , 0, 0, 0L, course.coverUrl, 0
                , -1, "", 0);
    }

    /**
     * 重新生成课程的资源信息
     */
    public void saveCourseFiles(TertiaryDatabase db, int itemId, Course course) {
        // The old rows are cleared by itemId but the new rows use course.courseId, so the two must
        // be the same id for the old rows to be replaced.
        deleteBookFiles(db, itemId);
        // Only type-four and type-thirteen courses with a non-empty cover URL get a cover row.
        if ((ItemTypes.isTypeFour(course.courseType) || ItemTypes.isTypeThirteen(course.courseType))
                && !TextUtils.isEmpty(course.coverUrl)) {
            insertCourseFile(db, course);
        }
        // Lesson rows are derived from lesson_info, which must already hold this course's lessons.
        insertLessonFiles(db, course.courseId);
    }

    private void insertLessonFiles(TertiaryDatabase db, int courseId) {
        // Reads only the lesson columns that insertLessonFile needs. lesson_course_id is the
        // column fillLessonValues fills from the item's order field.
        Cursor lessonCursor = db.query("lesson_info",
                new String[]{"lesson_no", "lesson_size", "lesson_file_url", "lesson_subtitle_url",
                        "lesson_has_subtitle", "lesson_course_type", "lesson_e_video_service_id", "lesson_e_video_id"},
                "lesson_course_id =?", new String[]{String.valueOf(courseId)}, null, null, null);
        if (lessonCursor != null) {
            ContentValues contentValues = new ContentValues();
            while (lessonCursor.moveToNext()) {
                int lessonNo = lessonCursor.getInt(lessonCursor.getColumnIndex("lesson_no"));
                int hasSubtitle = lessonCursor.getInt(lessonCursor.getColumnIndex("lesson_has_subtitle"));
                int courseType = lessonCursor.getInt(lessonCursor.getColumnIndex("lesson_course_type"));
                int serviceId = lessonCursor.getInt(lessonCursor.getColumnIndex("lesson_e_video_service_id"));
                String videoId = lessonCursor.getString(lessonCursor.getColumnIndex("lesson_e_video_id"));
                insertLessonFile(db, courseId, contentValues, lessonNo, hasSubtitle, courseType,
                        lessonCursor.getLong(lessonCursor.getColumnIndex("lesson_size")),
                        lessonCursor.getString(lessonCursor.getColumnIndex("lesson_file_url")),
                        lessonCursor.getString(lessonCursor.getColumnIndex("lesson_subtitle_url")), serviceId, videoId);
            }
            db.closeCursor(lessonCursor);
        }
    }

    // 课程类型 2 与 3 分别写入字幕、封面与课时文件
    private void insertLessonFile(TertiaryDatabase db, int courseId, ContentValues contentValues, int lessonNo,
                                  int hasSubtitle, int courseType, long fileSize, String fileUrl, String subtitleUrl,
                                  int serviceId, String videoId) {
        // A lesson with no file URL still qualifies when MultimediaItem.isValidType accepts its
        // serviceId. Lessons that meet neither condition add no rows.
        if (!TextUtils.isEmpty(fileUrl) || MultimediaItem.isValidType(serviceId)) {
            // Course type 2 gets a subtitle row (type 20) next to its main file, and only when
            // hasSubtitle is 1.
            if (courseType == 2) {
                if (hasSubtitle == 1 && !TextUtils.isEmpty(subtitleUrl)) {
                    insertFileRowSimple(db, contentValues, courseId, 20, lessonNo, 0L, subtitleUrl, "", 0);
                }
            } else if (courseType == 3) {
                // Course type 3 derives a cover URL by swapping the file's extension, so x/l5.mp4
                // becomes x/l5.jpg. A dot at index 0, or no dot at all, gives no cover. fileUrl
                // must not be null here, even when only serviceId made the lesson qualify.
                String coverUrl = "";
                int lastIndexOf = fileUrl.lastIndexOf(".");
                if (lastIndexOf > 0) {
                    coverUrl = fileUrl.substring(0, lastIndexOf) + ".jpg";
                }
                if (!TextUtils.isEmpty(coverUrl)) {
                    insertFileRowSimple(db, contentValues, courseId, 19, lessonNo, 0L, coverUrl, "", 0);
                }
                // The type 3 subtitle row uses file type 25.
                if (hasSubtitle == 1 && !TextUtils.isEmpty(subtitleUrl)) {
                    insertFileRowSimple(db, contentValues, courseId, 25, lessonNo, 0L, subtitleUrl, "", 0);
                }
            }
            boolean isEVideo = MultimediaItem.isValidType(serviceId);
            int fileType;
            // Main file type: 21 or 22 for ordinary files, 26 or 27 when serviceId is valid. Other
            // course types get no main row. Worked example: course type 3, lesson 5, file x/l5.mp4
            // with a subtitle and no service gives rows 19 (x/l5.jpg), 25 (subtitle) and 22
            // (x/l5.mp4), each with page and order 5.
            if (courseType == 2) {
                fileType = isEVideo ? 26 : 21;
            } else if (courseType == 3) {
                fileType = isEVideo ? 27 : 22;
            } else {
                fileType = -1;
            }
            if (fileType != -1) {
                String eVideoId;
                // Ordinary files store an empty video id and service id 0, so readMediaPlayInfo
                // skips the transcode lookup for them.
                if (!isEVideo) {
                    eVideoId = "";
                    serviceId = 0;
                } else {
                    eVideoId = videoId;
                }
                insertFileRowSimple(db, contentValues, courseId, fileType, lessonNo, fileSize, fileUrl, eVideoId, serviceId);
            }
        }
    }

    /**
     * 插入一条文件信息
     *
     * @param db                   内存数据库
     * @param contentValues
     * @param itemId               主键id
     * @param fileType             文件类型
     * @param page                 页码
     * @param mediaId              多媒体文件id
     * @param fileSize             文件大小
     * @param fileUrl              文件下载地址
     * @param downloadStatus       下载状态
     * @param orderNo              存储顺序
     */
    private void insertFileRow(TertiaryDatabase db, ContentValues contentValues, int itemId, int fileType, int page, int mediaId, long fileSize, String fileUrl, int downloadStatus, int orderNo, String videoId, int playMode) {
        // The caller's ContentValues is cleared and refilled on each call, so one instance can
        // serve a whole loop.
        contentValues.clear();
        contentValues.put("file_book_id", itemId);
        contentValues.put("file_type", fileType);
        contentValues.put("file_page_no", page);
        // file_order_no drives the sort in queryDownloadFiles and queryCourseFiles.
        contentValues.put("file_order_no", orderNo);
        contentValues.put("file_media_id", mediaId);
        contentValues.put("file_size", fileSize);
        contentValues.put("file_url", fileUrl);
        contentValues.put("file_download_status", downloadStatus);
        contentValues.put("e_video_id", videoId);
        contentValues.put("e_video_service_id", playMode);
        db.insert("file_info", "file_book_id", contentValues);
    }

    private void insertFileRowSimple(TertiaryDatabase db, ContentValues contentValues, int itemId, int fileType, int page, long fileSize, String fileUrl, String videoId, int playMode) {
        // Media id 0 and status 0 are fixed, and the page doubles as the order number.
        insertFileRow(db, contentValues, itemId, fileType, page, 0, fileSize, fileUrl, 0, page, videoId, playMode);
    }

    private MediaPlayInfo readMediaPlayInfo(TertiaryDatabase db, Cursor cursor, int itemId, int downloadStatus) {
        // The cursor must include every column read here. Callers either query file_info with all
        // columns or list them explicitly, as queryCourseFiles does.
        int fileType = cursor.getInt(cursor.getColumnIndex("file_type"));
        int pageNo = cursor.getInt(cursor.getColumnIndex("file_page_no"));
        int mediaId = cursor.getInt(cursor.getColumnIndex("file_media_id"));
        long fileSize = cursor.getLong(cursor.getColumnIndex("file_size"));
        String fileUrl = cursor.getString(cursor.getColumnIndex("file_url"));
        String videoId = cursor.getString(cursor.getColumnIndex("e_video_id"));
        int serviceId = cursor.getInt(cursor.getColumnIndex("e_video_service_id"));
        // Transcodes are looked up only for rows with a valid service id; otherwise the list is
        // null.
        ArrayList<VideoInfo> transcodes = MultimediaItem.isValidType(serviceId)
                ? TranscodeDao.getInstance().getTranscodes(db, itemId, serviceId, videoId) : null;
        // The download status comes from the caller, not from the cursor.
        return new MediaPlayInfo(itemId, fileType, pageNo, mediaId, fileSize, fileUrl, downloadStatus, 0, 0, videoId,
                serviceId, transcodes);
    }

    /**
     * 查询待下载的资源
     *
     * @param allAudio    为false时只包含暂停状态的音频
     * @param excludeAuth 为true时跳过授权文件，为false时跳过首个pdf
     */
    public ArrayList<MediaPlayInfo> queryDownloadFiles(TertiaryDatabase db, int itemId, int maxPage, boolean allAudio,
                                                       boolean excludeAuth) {
        // When allAudio is false, only audio ids whose media_file_state is 4 are eligible. The
        // list is loaded once, before the scan.
        ArrayList<Integer> audioIds = !allAudio ? queryAudioIdsByState(db, itemId, 4) : new ArrayList<>();
        ArrayList<MediaPlayInfo> files = new ArrayList<>();
        // The file_page_no <= maxPage filter keeps page-0 resource rows whenever maxPage is 0 or
        // more. Sorting by order then type puts the negative-order fixed resources first.
        Cursor cursor = db.query("file_info", null, "file_book_id =? AND file_page_no <=?",
                new String[]{String.valueOf(itemId), String.valueOf(maxPage)}, null, null, "file_order_no,file_type");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                addDownloadFile(db, itemId, allAudio, audioIds, files, cursor,
                        cursor.getInt(cursor.getColumnIndex("file_download_status")),
                        cursor.getInt(cursor.getColumnIndex("file_type")), excludeAuth);
            }
        }
        db.closeCursor(cursor);
        return files;
    }

    private void addDownloadFile(TertiaryDatabase db, int itemId, boolean allAudio, ArrayList<Integer> audioIds,
                                 ArrayList<MediaPlayInfo> files, Cursor cursor, int downloadStatus, int fileType,
                                 boolean excludeAuth) {
        MediaPlayInfo info;
        // Types -1, 11, 15 and 12 are the fixed resources. Every other type is handled as a page
        // or media file.
        if (fileType != -1 && fileType != 11 && fileType != 15 && fileType != 12) {
            // Non-audio rows are offered only while undownloaded, that is, at status 0.
            if (fileType != 8 && fileType != 23) {
                if (downloadStatus != 0) {
                    return;
                }
            } else {
                boolean matched = true;
                // Audio (8) and subtitle (23) rows ignore download status. With allAudio every one
                // qualifies; otherwise only those whose media id is in audioIds.
                if (!allAudio) {
                    int mediaId = cursor.getInt(cursor.getColumnIndex("file_media_id"));
                    matched = false;
                    for (Integer audioId : audioIds) {
                        if (mediaId == audioId) {
                            matched = true;
                            break;
                        }
                    }
                }
                if (!matched) {
                    return;
                }
            }
            // Page and media entries always carry status 0.
            info = readMediaPlayInfo(db, cursor, itemId, 0);
        } else {
            // Among the fixed resources, excludeAuth true skips type 11 and false skips type -1;
            // types 15 and 12 are always returned. Trace for excludeAuth true: type 11 gives
            // (false || true) && true and is skipped, while type -1 gives (false || false) and is
            // kept.
            if ((!excludeAuth || fileType == 11) && (excludeAuth || fileType == -1)) {
                return;
            }
            // Fixed resources keep their real download status, so the caller can tell which ones
            // are already present.
            info = readMediaPlayInfo(db, cursor, itemId, downloadStatus);
        }
        files.add(info);
    }

    /**
     * 查询指定页码上未下载的多媒体资源
     */
    public ArrayList<MediaPlayInfo> queryPageMediaFiles(TertiaryDatabase db, int itemId, ArrayList<Integer> pageList) {
        ArrayList<MediaPlayInfo> files = new ArrayList<>();
        // An empty page list returns an empty result without querying, because
        // buildAndEqualsClause would add no page filter.
        if (pageList.size() > 0) {
            // The page filter is built from literal numbers. Only undownloaded types 4, 5 and 6
            // qualify, the link media rows written by updateMediaFromLinks.
            Cursor cursor = db.query("file_info", null,
                    "file_book_id =?" + buildAndEqualsClause(pageList, "file_page_no")
                            + " AND file_download_status = 0 AND (file_type = 4 OR file_type = 5 OR file_type = 6)",
                    new String[]{String.valueOf(itemId)}, null, null, "file_page_no,file_type");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    files.add(readMediaPlayInfo(db, cursor, itemId, 0));
                }
            }
            db.closeCursor(cursor);
        }
        return files;
    }

    /**
     * 查询书籍的全部资源，isPdf为true时跳过类型101，否则跳过类型102
     */
    public ArrayList<MediaPlayInfo> queryBookFiles(TertiaryDatabase db, int itemId, boolean isPdf) {
        ArrayList<MediaPlayInfo> files = new ArrayList<>();
        // Returns every file row of the book except one of the page-0 pdf types, each reported
        // with status 0 whatever its stored status.
        Cursor cursor = db.query("file_info", null, "file_book_id =?", new String[]{String.valueOf(itemId)}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int fileType = cursor.getInt(cursor.getColumnIndex("file_type"));
                if (isPdf ? fileType == 101 : fileType == 102) {
                    continue;
                }
                files.add(readMediaPlayInfo(db, cursor, itemId, 0));
            }
        }
        db.closeCursor(cursor);
        return files;
    }

    /**
     * 查询课程需要下载的资源
     */
    public ArrayList<MediaPlayInfo> queryCourseFiles(TertiaryDatabase db, int itemId, boolean all, int maxLessonNo) {
        ArrayList<MediaPlayInfo> files = new ArrayList<>();
        // The LEFT JOIN pairs each file row with the lesson whose course id and lesson number
        // match the file's book id and page. Rows with no matching lesson, such as the page-0
        // cover, still appear.
        Cursor cursor = db.rawQuery("SELECT file_type,file_page_no,file_media_id,file_size,file_url,lesson_file_status,e_video_id,e_video_service_id FROM file_info LEFT JOIN lesson_info ON lesson_info.lesson_course_id = file_info.file_book_id AND lesson_info.lesson_no = file_info.file_page_no WHERE file_book_id =? ORDER BY file_order_no,file_type",
                new String[]{String.valueOf(itemId)});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int lessonStatus = cursor.getInt(cursor.getColumnIndex("lesson_file_status"));
                MediaPlayInfo info = readMediaPlayInfo(db, cursor, itemId, 0);
                // && binds before ||, so a row is kept in three cases. First, it is the cover:
                // width is compared with 18, the type insertCourseFile uses, and
                // markFileDownloaded likewise treats width as file_type. Second, all is true and
                // the lesson status is not 3. Third, all is false, the status is 4 and height, the
                // page (which is the lesson number), is at most maxLessonNo.
                if (info.width == 18 || all && lessonStatus != 3 || !all && lessonStatus == 4 && info.height <= maxLessonNo) {
                    files.add(info);
                }
            }
        }
        db.closeCursor(cursor);
        return files;
    }

    /**
     * 查询指定多媒体对应的资源
     */
    public ArrayList<MediaPlayInfo> queryFilesByMedia(TertiaryDatabase db, int itemId, int mediaId) {
        ArrayList<MediaPlayInfo> files = new ArrayList<>();
        // Returns every file row of one media id, ordered by page then type, each with status 0.
        Cursor cursor = db.query("file_info", null, "file_book_id =? AND file_media_id =?",
                new String[]{String.valueOf(itemId), String.valueOf(mediaId)}, null, null, "file_page_no,file_type");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                files.add(readMediaPlayInfo(db, cursor, itemId, 0));
            }
        }
        db.closeCursor(cursor);
        return files;
    }

    /**
     * 查询指定页码的资源
     */
    public ArrayList<MediaPlayInfo> queryPageFiles(TertiaryDatabase db, int itemId, int page) {
        ArrayList<MediaPlayInfo> files = new ArrayList<>();
        Cursor cursor = db.query("file_info", null, "file_book_id =? AND file_page_no =?",
                new String[]{String.valueOf(itemId), String.valueOf(page)}, null, null, "file_page_no,file_type");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Keeps only the types ItemTypes.isPageFileType accepts.
                if (ItemTypes.isPageFileType(cursor.getInt(cursor.getColumnIndex("file_type")))) {
                    files.add(readMediaPlayInfo(db, cursor, itemId, 0));
                }
            }
        }
        db.closeCursor(cursor);
        return files;
    }

    /**
     * 为大pdf的指定页码生成资源信息
     */
    public ArrayList<MediaPlayInfo> buildBigPdfPageFiles(TertiaryDatabase db, int itemId, ArrayList<Integer> pageList) {
        ArrayList<MediaPlayInfo> files = new ArrayList<>();
        // The URL is "" when the book row is missing.
        String bigPdfUrl = queryBookBigPdfUrl(db, itemId);
        for (Integer page : pageList) {
            // Builds a type 14 entry in memory for each requested page, all pointing at the book's
            // big pdf URL; nothing is read from or written to file_info.
            files.add(new MediaPlayInfo(itemId, 14, page, 0, 0L, bigPdfUrl, 0, 0, 0, "", 0, null));
        }
        return files;
    }

    /**
     * 从数据库查询书籍信息
     *
     * @param db     内存数据库
     * @param itemId 主键id
     */
    public BookInfo queryBookInfo(TertiaryDatabase db, int itemId) {

        int bookPage; //总页数
        int bookFreePage;
        long bookFileSize;
        int bookHorizontalGap;
        int bookVerticalGap;
        int upsupportBGM;
        String audioStartTime;
        String audioEndTime;
        int audioLoopType;
        int audioPage;
        int displayOrientation;
        int menuVisible;
        String resourceFile;
        String attachedFile;
        int parseType;
        String zipUrl;
        String bigPdfPath;
        String originPdfPath;
        String bookAuthPath;
        String bookAuthMapPath;
        String bookMTCFile;
        long bookUpdateTime;
        int bookOrientation;
        int bookTypeSetting;
        int bookPageShowType;
        int pptPageShowType;
        int bgmPlayState;
        long readAuthTs;
        int questionTextSize;

        //组装书籍类型表
        Cursor bookCursor = db.query("book_info",
                new String[]{"book_page"
                        , "book_free_page"
                        , "book_size"
                        , "book_width"
                        , "book_height"
                        , "book_bgm"
                        , "book_bgm_start"
                        , "book_bgm_end"
                        , "book_bgm_loop"
                        , "book_page_bgm_loop"
                        , "book_display"
                        , "book_menu_visible"
                        , "book_file_url"
                        , "book_font_url"
                        , "book_type"
                        , "book_update_time"
                        , "book_big_zip_url"
                        , "book_big_pdf_url"
                        , "book_big_pdf_map_url"
                        , "book_first_pdf_url"
                        , "book_big_auth_url"
                        , "book_big_auth_map_url"
                        , "book_orientation"
                        , "book_type_setting"
                        , "book_page_show_type"
                        , "ppt_page_show_type"
                        , "bgm_play_state"
                        , "read_auth_ts"
                        , "question_text_size"
                }, "book_id =?", new String[]{String.valueOf(itemId)}, null, null, null);

        // Stays null when no book row exists. If several rows matched, the last one read would
        // win.
        BookInfo bookInfo = null;

        if (bookCursor != null) {
            while (bookCursor.moveToNext()) {
                bookPage = bookCursor.getInt(bookCursor.getColumnIndex("book_page"));
                bookFreePage = bookCursor.getInt(bookCursor.getColumnIndex("book_free_page"));
                bookFileSize = bookCursor.getLong(bookCursor.getColumnIndex("book_size"));
                bookHorizontalGap = bookCursor.getInt(bookCursor.getColumnIndex("book_width"));
                bookVerticalGap = bookCursor.getInt(bookCursor.getColumnIndex("book_height"));
                upsupportBGM = bookCursor.getInt(bookCursor.getColumnIndex("book_bgm"));
                audioStartTime = bookCursor.getString(bookCursor.getColumnIndex("book_bgm_start"));
                audioEndTime = bookCursor.getString(bookCursor.getColumnIndex("book_bgm_end"));
                audioLoopType = bookCursor.getInt(bookCursor.getColumnIndex("book_bgm_loop"));
                audioPage = bookCursor.getInt(bookCursor.getColumnIndex("book_page_bgm_loop"));
                displayOrientation = bookCursor.getInt(bookCursor.getColumnIndex("book_display"));
                menuVisible = bookCursor.getInt(bookCursor.getColumnIndex("book_menu_visible"));
                resourceFile = bookCursor.getString(bookCursor.getColumnIndex("book_file_url"));
                attachedFile = bookCursor.getString(bookCursor.getColumnIndex("book_font_url"));
                parseType = bookCursor.getInt(bookCursor.getColumnIndex("book_type"));
                bookUpdateTime = bookCursor.getLong(bookCursor.getColumnIndex("book_update_time"));
                zipUrl = bookCursor.getString(bookCursor.getColumnIndex("book_big_zip_url"));
                bigPdfPath = bookCursor.getString(bookCursor.getColumnIndex("book_big_pdf_url"));
                originPdfPath = bookCursor.getString(bookCursor.getColumnIndex("book_first_pdf_url"));
                bookMTCFile = bookCursor.getString(bookCursor.getColumnIndex("book_big_pdf_map_url"));

                bookAuthPath = bookCursor.getString(bookCursor.getColumnIndex("book_big_auth_url"));
                bookAuthMapPath = bookCursor.getString(bookCursor.getColumnIndex("book_big_auth_map_url"));

                bookOrientation = bookCursor.getInt(bookCursor.getColumnIndex("book_orientation"));
                bookTypeSetting = bookCursor.getInt(bookCursor.getColumnIndex("book_type_setting"));
                bookPageShowType = bookCursor.getInt(bookCursor.getColumnIndex("book_page_show_type"));
                pptPageShowType = bookCursor.getInt(bookCursor.getColumnIndex("ppt_page_show_type"));
                bgmPlayState = bookCursor.getInt(bookCursor.getColumnIndex("bgm_play_state"));
                readAuthTs = bookCursor.getLong(bookCursor.getColumnIndex("read_auth_ts"));
                questionTextSize = bookCursor.getInt(bookCursor.getColumnIndex("question_text_size"));

                bookInfo = new BookInfo(
                        itemId
                        , bookPage
                        , bookFreePage
                        , bookFileSize
                        , bookHorizontalGap
                        , bookVerticalGap
                        , upsupportBGM
                        , audioStartTime
                        , audioEndTime, audioLoopType, audioPage
                        , displayOrientation, menuVisible
                        , attachedFile, resourceFile
                        , parseType, bookUpdateTime
                        , zipUrl, bigPdfPath, originPdfPath, bookMTCFile, bookAuthPath, bookAuthMapPath
                        , bookOrientation, bookTypeSetting, bookPageShowType, pptPageShowType, bgmPlayState, readAuthTs, questionTextSize);
            }
        }

        db.closeCursor(bookCursor);

        return bookInfo;
    }

    /**
     * 按类型查询书籍id
     */
    public ArrayList<Integer> queryBookIdsByType(TertiaryDatabase db, int bookType) {
        ArrayList<Integer> list = new ArrayList<>();
        Cursor cursor = db.query("book_info", new String[]{"book_id"}, "book_type =?", new String[]{String.valueOf(bookType)},
                null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                list.add(cursor.getInt(cursor.getColumnIndex("book_id")));
            }
        }
        db.closeCursor(cursor);
        return list;
    }

    public String queryBigPdfUrl(TertiaryDatabase db, int itemId) {
        Cursor cursor = db.query("book_info", new String[]{"book_big_pdf_url"}, "book_id =?",
                new String[]{String.valueOf(itemId)}, null, null, null);
        // Returns the first row's URL, or "" when there is none.
        String url = cursor != null && cursor.moveToNext() ? cursor.getString(cursor.getColumnIndex("book_big_pdf_url"))
                : "";
        db.closeCursor(cursor);
        return url;
    }

    public String queryBookBigPdfUrl(TertiaryDatabase db, int itemId) {
        // Same lookup as queryBigPdfUrl, but it keeps the last row read instead of the first.
        String url = "";
        Cursor cursor = db.query("book_info", new String[]{"book_big_pdf_url"}, "book_id =?",
                new String[]{String.valueOf(itemId)}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                url = cursor.getString(cursor.getColumnIndex("book_big_pdf_url"));
            }
        }
        db.closeCursor(cursor);
        return url;
    }

    public long queryBookUpdateTime(TertiaryDatabase db, int itemId) {
        Cursor cursor = db.query("book_info", new String[]{"book_update_time"}, "book_id =?",
                new String[]{String.valueOf(itemId)}, null, null, null);
        // 0 when the book row is missing.
        long time = 0L;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                time = cursor.getLong(cursor.getColumnIndex("book_update_time"));
            }
        }
        db.closeCursor(cursor);
        return time;
    }

    public int queryBookUpdateStatus(TertiaryDatabase db, int itemId) {
        // 0 when the book row is missing.
        int status = 0;
        Cursor cursor = db.query("book_info", new String[]{"book_update_status"}, "book_id =?",
                new String[]{String.valueOf(itemId)}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                status = cursor.getInt(cursor.getColumnIndex("book_update_status"));
            }
        }
        db.closeCursor(cursor);
        return status;
    }

    public int queryCourseUpdateStatus(TertiaryDatabase db, int itemId) {
        // 0 when the course row is missing.
        int status = 0;
        Cursor cursor = db.query("course_info", new String[]{"course_update_status"}, "course_id =?",
                new String[]{String.valueOf(itemId)}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                status = cursor.getInt(cursor.getColumnIndex("course_update_status"));
            }
        }
        db.closeCursor(cursor);
        return status;
    }

    /**
     * 更新背景音乐播放状态，只接受0或1
     */
    public void updateBgmPlayState(TertiaryDatabase db, int itemId, int state) {
        // Values other than 0 and 1 are ignored, and nothing is written.
        if (state == 0 || state == 1) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("bgm_play_state", state);
            db.update("book_info", contentValues, "book_id =?", new String[]{String.valueOf(itemId)});
        }
    }

    /**
     * 从数据库查询课程详情
     */
    public Course queryCourseDetail(TertiaryDatabase db, int itemId, int itemType) {
        // Lessons are loaded and sorted first, because the menu nodes of type-thirteen courses are
        // built from them and the starting lesson is picked from them.
        ArrayList<MultimediaItem> lessons = queryLessons(db, itemId, itemType, true);
        ArrayList<TrackItem> menuNodes = queryMenuNodesForCourse(db, itemId, itemType, lessons);

        // By default the first lesson and its rank are used. With no lessons the index is -1 and
        // the lesson number 1.
        int playingLessonIndex = lessons.isEmpty() ? -1 : 0;
        int lessonNo = lessons.isEmpty() ? 1 : lessons.get(0).rank;

        // With a signed-in member, the most recently read lesson replaces the default, but only if
        // it is still in the list.
        if (VVPApplication.instance.member != null) {
            int readLessonNo = getInstance().getLastReadLessonNo(db, itemId, VVPApplication.instance.member.id);
            if (readLessonNo != -1) {
                int i = MediaSelector.findLessonIndex(lessons, readLessonNo);
                if (i != -1) {
                    lessonNo = readLessonNo;
                    playingLessonIndex = i;
                }
            }
        }

        Course result = null;
        Cursor courseCursor = db.query("course_info",
                new String[]{
                        "course_type"
                        , "course_name"
                        , "course_author"
                        , "course_cover_url"
                        , "course_media_url"
                        , "course_size"
                        , "course_trial"
                        , "course_lesson_count"
                        , "course_update_time"
                }, "course_id =?", new String[]{String.valueOf(itemId)}, null, null, null);
        // Returns null when no course row exists, even though lessons and menu nodes were already
        // loaded.
        if (courseCursor != null && courseCursor.moveToNext()) {
            int courseType = courseCursor.getInt(courseCursor.getColumnIndex("course_type"));
            String courseName = courseCursor.getString(courseCursor.getColumnIndex("course_name"));
            String courseAuthor = courseCursor.getString(courseCursor.getColumnIndex("course_author"));
            String courseCoverUrl = courseCursor.getString(courseCursor.getColumnIndex("course_cover_url"));
            String courseMediaUrl = courseCursor.getString(courseCursor.getColumnIndex("course_media_url"));
            long courseSize = courseCursor.getLong(courseCursor.getColumnIndex("course_size"));
            int courseTrial = courseCursor.getInt(courseCursor.getColumnIndex("course_trial"));
            int courseLessonCount = courseCursor.getInt(courseCursor.getColumnIndex("course_lesson_count"));
            long courseUpdateTime = courseCursor.getLong(courseCursor.getColumnIndex("course_update_time"));
            result = new Course(itemId, courseType, courseName, courseAuthor, courseCoverUrl
                    , courseMediaUrl, courseSize, courseTrial, courseLessonCount, courseUpdateTime
                    , lessons
                    , menuNodes
                    , lessonNo, playingLessonIndex);
        }

        db.closeCursor(courseCursor);
        return result;
    }

    private int getLastReadLessonNo(TertiaryDatabase db, int itemId, int memberId) {
        Cursor cursor = db.query("course_read_record", new String[]{"lesson_no"}, "course_id =? AND member_id =?",
                new String[]{String.valueOf(itemId), String.valueOf(memberId)}, null, null, "last_read_time DESC ");
        // -1 when the member has no read record for the course.
        int lessonNo = cursor != null && cursor.moveToNext() ? cursor.getInt(cursor.getColumnIndex("lesson_no")) : -1;
        db.closeCursor(cursor);
        return lessonNo;
    }

    /**
     * 查询会员各课时的播放位置
     */
    public SparseArray<Integer> queryCourseLessonPositions(TertiaryDatabase db, int itemId, int memberId) {
        // Rows arrive newest first and each put overwrites, so for a lesson with several records
        // the oldest position remains. Records at time 200 with position 50 and time 100 with
        // position 10 leave 10.
        SparseArray<Integer> positions = new SparseArray<>();
        Cursor cursor = db.query("course_read_record", new String[]{"lesson_no", "position"},
                "course_id =? AND member_id =?", new String[]{String.valueOf(itemId), String.valueOf(memberId)}, null, null,
                "last_read_time DESC ");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                positions.put(cursor.getInt(cursor.getColumnIndex("lesson_no")),
                        cursor.getInt(cursor.getColumnIndex("position")));
            }
        }
        db.closeCursor(cursor);
        return positions;
    }

    /**
     * 查询最近阅读的课时及其进度，返回 {课时号, 进度}
     */
    Object[] getCourseProgressById(TertiaryDatabase db, int courseId, int userId) {
        // Joins read records with lesson durations, newest record first; only that first row is
        // used.
        Cursor c = db.rawQuery("SELECT course_read_record.lesson_no,position,lesson_duration FROM lesson_info INNER JOIN course_read_record " +
                        "ON lesson_info.lesson_course_id = course_read_record.course_id " +
                        "AND lesson_info.lesson_no = course_read_record.lesson_no " +
                        "WHERE course_id =? AND member_id =? ORDER BY last_read_time DESC "
                , new String[]{
                        String.valueOf(courseId)
                        , String.valueOf(userId)
                });
        float p = 0.0F;
        int lesson;
        if (c != null && c.moveToNext()) {
            lesson = c.getInt(c.getColumnIndex("lesson_no"));
            int progress = c.getInt(c.getColumnIndex("position"));
            int duration = c.getInt(c.getColumnIndex("lesson_duration"));
            // Progress is position over duration, so 30 of 120 gives 0.25. A duration of zero or
            // less leaves progress at 0.
            if (duration > 0) {
                p = (float) progress / duration;
            }
        } else {
            // With no record, the result is lesson 0 and progress 0.
            lesson = 0;
        }
        db.closeCursor(c);
        return new Object[]{lesson, p};
    }

    public ArrayList<MultimediaItem> queryLessons(TertiaryDatabase db, int itemId, int itemType,
                                                  boolean filterHidden) {

        SparseArray<Integer> lessonPositionMap;
        // Per-lesson positions come from course_read_record for the signed-in member. With no
        // member, every lesson gets position 0.
        if (VVPApplication.instance.member != null)
            lessonPositionMap = getInstance().queryCourseLessonPositions(db, itemId, VVPApplication.instance.member.id);
        else lessonPositionMap = new SparseArray<>();

        ArrayList<MultimediaItem> items = new ArrayList<>();

        int lessonId;
        int lessonCourseId;
        int lessonNo;
        int lessonType;
        int lessonDuration;
        String lessonName;
        String lessonFileUrl;
        String lessonSubtitleUrl;
        int lessonHasSubtitle;
        long lessonSize;
        int lessonProgress;
        int lessonStatus;
        int lessonWidth;
        int lessonHeight;
        int lessonEVideoServiceId;
        String lessonEVideoId;
        String lessonVideoImageUrl;
        long lessonCreateTime;
        int lessonWebId;
        int lessonWebServiceId;
        int lessonWebServiceType;
        String lessonWebServiceTitle;
        String lessonWebServiceUrl;

        // Reads all columns for this course's lessons.
        Cursor lessonCursor = db.query("lesson_info",
                null, "lesson_course_id =?", new String[]{
                        String.valueOf(itemId)
                }, null, null, null);
        if (lessonCursor != null) {
            while (lessonCursor.moveToNext()) {
                lessonId = lessonCursor.getInt(lessonCursor.getColumnIndex("lesson_id"));
                lessonCourseId = itemId;
                lessonType = lessonCursor.getInt(lessonCursor.getColumnIndex("lesson_course_type"));
                lessonNo = lessonCursor.getInt(lessonCursor.getColumnIndex("lesson_no"));
                lessonName = lessonCursor.getString(lessonCursor.getColumnIndex("lesson_name"));
                // Names stored as hex text are converted back through HexUtils before use.
                if (HexUtils.isHexString(lessonName)) {
                    lessonName = HexUtils.hexToString(lessonName);
                }
                lessonFileUrl = lessonCursor.getString(lessonCursor.getColumnIndex("lesson_file_url"));
                lessonSubtitleUrl = lessonCursor.getString(lessonCursor.getColumnIndex("lesson_subtitle_url"));
                lessonHasSubtitle = lessonCursor.getInt(lessonCursor.getColumnIndex("lesson_has_subtitle"));
                lessonDuration = lessonCursor.getInt(lessonCursor.getColumnIndex("lesson_duration"));
                lessonSize = lessonCursor.getLong(lessonCursor.getColumnIndex("lesson_size"));
                lessonProgress = lessonCursor.getInt(lessonCursor.getColumnIndex("lesson_file_download_progress"));
                lessonStatus = lessonCursor.getInt(lessonCursor.getColumnIndex("lesson_file_status"));
                lessonWidth = lessonCursor.getInt(lessonCursor.getColumnIndex("lesson_width"));
                lessonHeight = lessonCursor.getInt(lessonCursor.getColumnIndex("lesson_height"));
                lessonEVideoServiceId = lessonCursor.getInt(lessonCursor.getColumnIndex("lesson_e_video_service_id"));
                lessonEVideoId = lessonCursor.getString(lessonCursor.getColumnIndex("lesson_e_video_id"));
                lessonVideoImageUrl = lessonCursor.getString(lessonCursor.getColumnIndex("lesson_video_image_url"));
                lessonCreateTime = lessonCursor.getLong(lessonCursor.getColumnIndex("lesson_create_time"));
                lessonWebId = lessonCursor.getInt(lessonCursor.getColumnIndex("lesson_web_id"));
                lessonWebServiceId = lessonCursor.getInt(lessonCursor.getColumnIndex("lesson_web_service_id"));
                lessonWebServiceType = lessonCursor.getInt(lessonCursor.getColumnIndex("lesson_web_service_type"));
                lessonWebServiceTitle = lessonCursor.getString(lessonCursor.getColumnIndex("lesson_web_service_title"));
                lessonWebServiceUrl = lessonCursor.getString(lessonCursor.getColumnIndex("lesson_web_service_url"));

                // Lessons with no read record get position 0.
                Integer prog = lessonPositionMap.get(lessonNo);
                int lessonProgressInUserTable = prog == null ? 0 : prog;

                // Transcodes are fetched for every lesson. The first one, if present, selects the
                // encrypted media entry by its format and definition.
                ArrayList<VideoInfo> lessonTranscodes =
                        TranscodeDao.getInstance().getTranscodes(db, itemId, lessonEVideoServiceId, lessonEVideoId);

                VideoInfo qtran = VideoInfo.getFirst(lessonTranscodes);

                VideoItem qitem = null;

                if (qtran != null)
                    qitem = EncryptMediaDao.getInstance().queryEncryptMedia(db, itemId,
                            lessonEVideoId, qtran.format, qtran.definition);

                Calendar calendar = Calendar.getInstance();
                // lessonCreateTime is in seconds and is multiplied by 1000 as a long for Date.
                // Year and month follow the device's default time zone, and Calendar.MONTH counts
                // January as 0.
                Date date = new Date(lessonCreateTime * 1000);

                calendar.setTime(date);
                int lessonYear = calendar.get(Calendar.YEAR);
                int lessonMonth = calendar.get(Calendar.MONTH);

                MultimediaItem item = new MultimediaItem(
                        lessonId,
                        lessonCourseId,
                        lessonType,
                        lessonNo,
                        lessonName,
                        lessonFileUrl,
                        lessonSubtitleUrl,
                        lessonHasSubtitle,
                        lessonDuration,
                        lessonSize,
                        lessonProgress,
                        lessonStatus,
                        lessonProgressInUserTable,
                        0,
                        lessonWidth,
                        lessonHeight,
                        lessonEVideoServiceId,
                        lessonEVideoId,
                        lessonTranscodes,
                        qitem,
                        lessonVideoImageUrl,
                        lessonCreateTime,
                        lessonWebId,
                        lessonWebServiceId,
                        lessonWebServiceType,
                        lessonWebServiceTitle,
                        lessonWebServiceUrl
                        , lessonYear
                        , lessonMonth);

                items.add(item);
            }
        }
        db.closeCursor(lessonCursor);


        // Sorting and the optional hiding of items are left to MultimediaItem.sortItems, which
        // receives the course type.
        MultimediaItem.sortItems(items, itemType, filterHidden);

        return items;
    }

    private ArrayList<TrackItem> queryMenuNodesForCourse(TertiaryDatabase db, int itemId, int courseType,
                                                         ArrayList<MultimediaItem> lessons) {
        // Type-thirteen courses get a flat node list generated from the lessons; other courses
        // read their stored course_menu rows.
        if (ItemTypes.isTypeThirteen(courseType)) {
            return buildFlatMenuNodes(itemId, lessons);
        }
        return queryCourseMenuNodes(db, itemId);
    }

    // 每个课时生成一个同级目录节点
    private ArrayList<TrackItem> buildFlatMenuNodes(int itemId, List<MultimediaItem> lessons) {
        ArrayList<TrackItem> nodes = new ArrayList<>();
        for (MultimediaItem lesson : lessons) {
            // Each lesson becomes a top-level node with parent 0, node id -1, an empty name, level
            // 0 and type 2. The lesson's rank serves as both order and lesson number, and its
            // groupId as lesson id.
            nodes.add(new TrackItem(itemId, 0, -1, "", 0, lesson.rank, 2, lesson.groupId, lesson.rank));
        }
        return nodes;
    }

    /**
     * 从数据库查询课程目录
     *
     * @param db       内存数据库
     * @param itemId   主键id
     */
    private ArrayList<TrackItem> queryCourseMenuNodes(TertiaryDatabase db, int itemId) {
        ArrayList<TrackItem> nodes = new ArrayList<>();
        TrackItem currentNode;

        int parentNodeId;
        int nodeId;
        String nodeName;
        int nodeLevel;
        int nodeOrder;
        int nodeType;
        int lessonId;
        int lessonNo;

        // Reads only this course's menu rows, ordered by node_order.
        Cursor menuCursor = db.query("course_menu", new String[]{
                        "course_id"
                        , "parent_node_id"
                        , "node_id"
                        , "menu_node_name"
                        , "node_level"
                        , "node_order"
                        , "node_type"
                        , "lesson_id"
                        , "lesson_no"
                }, "course_id =?"
                , new String[]{String.valueOf(itemId)}
                , null, null, "node_order");
        if (menuCursor != null) {
            while (menuCursor.moveToNext()) {
                parentNodeId = menuCursor.getInt(menuCursor.getColumnIndex("parent_node_id"));
                nodeId = menuCursor.getInt(menuCursor.getColumnIndex("node_id"));
                nodeName = menuCursor.getString(menuCursor.getColumnIndex("menu_node_name"));
                nodeLevel = menuCursor.getInt(menuCursor.getColumnIndex("node_level"));
                nodeOrder = menuCursor.getInt(menuCursor.getColumnIndex("node_order"));
                nodeType = menuCursor.getInt(menuCursor.getColumnIndex("node_type"));
                lessonId = menuCursor.getInt(menuCursor.getColumnIndex("lesson_id"));
                lessonNo = menuCursor.getInt(menuCursor.getColumnIndex("lesson_no"));
                currentNode = new TrackItem(
                        itemId,
                        parentNodeId,
                        nodeId,
                        nodeName,
                        nodeLevel,
                        nodeOrder,
                        nodeType,
                        lessonId,
                        lessonNo
                );
                nodes.add(currentNode);
            }
        }
        db.closeCursor(menuCursor);

        // LessonTreeUtil.buildTree receives the flat list once every row is read, and that same
        // list is returned.
        LessonTreeUtil.buildTree(nodes);

        return nodes;
    }

    /**
     * 把下载中(1)的课时状态改为暂停(4)
     */
    public void resetDownloadingLessons(TertiaryDatabase db) {
        ContentValues contentValues = new ContentValues();
        // Covers every course: any lesson at status 1 moves to 4.
        contentValues.put("lesson_file_status", 4);
        db.update("lesson_info", contentValues, "lesson_file_status =?", new String[]{String.valueOf(1)});
    }

    public void updateLessonStatusByStatus(TertiaryDatabase db, int status, int courseId, int currentStatus) {
        // Moves one course's lessons from currentStatus to status; lessons in any other state are
        // untouched.
        ContentValues contentValues = new ContentValues();
        contentValues.put("lesson_file_status", status);
        db.update("lesson_info", contentValues, "lesson_course_id =? AND lesson_file_status =?",
                new String[]{String.valueOf(courseId), String.valueOf(currentStatus)});
    }

    public void updateLessonStatus(TertiaryDatabase db, int status, int courseId, int lessonNo) {
        ContentValues contentValues = new ContentValues();
        // Sets the status of a single lesson, found by course id and lesson number.
        contentValues.put("lesson_file_status", status);
        db.update("lesson_info", contentValues, "lesson_course_id =? AND lesson_no =?",
                new String[]{String.valueOf(courseId), String.valueOf(lessonNo)});
    }

    public void updateLessonProgress(TertiaryDatabase db, int courseId, int lessonNo, int progress) {
        ContentValues contentValues = new ContentValues();
        // Changes only the download progress, not the status.
        contentValues.put("lesson_file_download_progress", progress);
        db.update("lesson_info", contentValues, "lesson_course_id =? AND lesson_no =?",
                new String[]{String.valueOf(courseId), String.valueOf(lessonNo)});
    }

    public void pauseCourseDownloads(TertiaryDatabase db, int courseId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("lesson_file_status", 4);
        // For course type 2, every lesson not at 3 becomes 4; for type 3, only lessons at 1 do.
        // AND binds tighter than OR, and the outer parentheses keep both branches inside the
        // course filter.
        db.update("lesson_info", contentValues,
                "lesson_course_id =? AND (lesson_course_type = 2 AND lesson_file_status <> 3 OR lesson_course_type = 3 AND lesson_file_status = 1)",
                new String[]{String.valueOf(courseId)});
    }

    public void resetCourseLessonStatus(TertiaryDatabase db, int courseId) {
        String[] selectionArgs = {String.valueOf(courseId)};
        ContentValues contentValues = new ContentValues();
        contentValues.put("lesson_file_status", 4);
        // The two updates cover different course types, so their order does not matter: type 2
        // lessons at 1 become 4, and type 3 lessons at 1 or 4 become 2.
        db.update("lesson_info", contentValues, "lesson_course_id =? AND lesson_course_type = 2 AND lesson_file_status = 1", selectionArgs);
        contentValues.clear();
        contentValues.put("lesson_file_status", 2);
        db.update("lesson_info", contentValues,
                "lesson_course_id =? AND lesson_course_type = 3 AND (lesson_file_status = 1 OR lesson_file_status = 4)",
                selectionArgs);
    }

    public void updateComputeRecord(
            TertiaryDatabase db, int itemId, int textSize, float lineHeight, int fontIndex, boolean isLand, String result, long time) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("compute_record_result", result);
        contentValues.put("compute_record_last_read_time", time);

        // Updates a row only when all five keys match. lineHeight is bound in its Java string form
        // (1.5f as "1.5") and isLand as 1 or 0. With no match nothing is written, so a new
        // combination needs saveComputeRecord.
        db.update("epubx_compute_record", contentValues,
                "compute_record_book_id =?" +
                        " AND compute_record_fontsize =?" +
                        " AND compute_record_line_height =?" +
                        " AND compute_record_font_kind =?" +
                        " AND compute_record_island =?",
                new String[]{String.valueOf(itemId), String.valueOf(textSize), String.valueOf(lineHeight), String.valueOf(fontIndex), String.valueOf(isLand ? 1 : 0)});
    }

    public void saveComputeRecord(
            TertiaryDatabase db, int itemId, int textSize, float lineHeight, int fontIndex, boolean isLand, String result, long time) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("compute_record_book_id", itemId);
        contentValues.put("compute_record_fontsize", textSize);
        contentValues.put("compute_record_line_height", lineHeight);
        contentValues.put("compute_record_font_kind", fontIndex);
        contentValues.put("compute_record_island", isLand ? 1 : 0);
        contentValues.put("compute_record_result", result);
        contentValues.put("compute_record_last_read_time", time);


        // Insert-only. A second save with the same keys adds a second row, and queryComputeResult
        // then returns whichever row comes first.
        db.insert("epubx_compute_record", "compute_record_book_id", contentValues);
    }

    public String queryComputeResult(TertiaryDatabase db, int itemId, int textSize, float lineHeight, int fontIndex, boolean isLand) {
        Cursor cursor = db.query("epubx_compute_record", new String[]{
                        "compute_record_result"
                }
                , "compute_record_book_id =?" +
                        " AND compute_record_fontsize =?" +
                        " AND compute_record_line_height =?" +
                        " AND compute_record_font_kind =?" +
                        " AND compute_record_island =?"
                , new String[]{String.valueOf(itemId), String.valueOf(textSize), String.valueOf(lineHeight), String.valueOf(fontIndex), String.valueOf(isLand ? 1 : 0)}
                , null, null, null);

        // "" when no row matches all five keys.
        String result = cursor != null && cursor.moveToNext()
                ? cursor.getString(cursor.getColumnIndex("compute_record_result")) : "";

        db.closeCursor(cursor);

        return result;
    }

    public int deleteEpubFont(TertiaryDatabase db, int typeId) {
        // Returns whatever db.delete reports for the font id.
        return db.delete("epubx_font_info", "font_info_id =?", new String[]{String.valueOf(typeId)});
    }

    /**
     * 保存书籍的字体信息
     */
    public long insertEpubFont(TertiaryDatabase db, int typeId, String json) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("font_info_id", typeId);
        contentValues.put("font_info", json);
        // Returns db.insert's result. An existing row with the same font id is not removed first;
        // deleteEpubFont does that.
        return db.insert("epubx_font_info", "font_info_id", contentValues);
    }

    public String queryEpubFontInfo(TertiaryDatabase db, int typeId) {
        // "" when the font id has no row.
        String result = "";
        Cursor cursor = db.query("epubx_font_info", new String[]{"font_info"}, "font_info_id =?", new String[]{String.valueOf(typeId)}, null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            result = cursor.getString(cursor.getColumnIndex("font_info"));
        }
        db.closeCursor(cursor);
        return result;
    }

    /**
     * 查询课程封面
     */
    public String queryCourseCoverUrl(TertiaryDatabase db, int itemId) {
        // null, not "", when the course is missing.
        String coverUrl = null;
        Cursor courseCursor = db.query("course_info", new String[]{
                "course_cover_url"
        }, "course_id =?", new String[]{String.valueOf(itemId)}, null, null, null);
        if (courseCursor != null && courseCursor.moveToNext()) {
            coverUrl = courseCursor.getString(courseCursor.getColumnIndex("course_cover_url"));
        }
        db.closeCursor(courseCursor);
        return coverUrl;
    }

    /**
     * 查询课程课时数和试学数
     */
    public int[] queryCourseCounts(TertiaryDatabase db, int itemId) {
        // Returns {lesson count, trial}, or {0, 0} when the course is missing.
        int lessonCount = 0;
        int trial = 0;
        Cursor courseCursor = db.query("course_info", new String[]{
                "course_lesson_count"
                , "course_trial"
        }, "course_id =?", new String[]{String.valueOf(itemId)}, null, null, null);
        if (courseCursor != null && courseCursor.moveToNext()) {
            lessonCount = courseCursor.getInt(courseCursor.getColumnIndex("course_lesson_count"));
            trial = courseCursor.getInt(courseCursor.getColumnIndex("course_trial"));
        }
        db.closeCursor(courseCursor);
        return new int[]{lessonCount, trial};
    }

    public void updateCourseBookStatus(TertiaryDatabase db, Section item) {
        // item.columns selects the table and item.type is the id. Types four and thirteen update
        // course_info; every other type updates book_info. Both set status 1.
        if (!ItemTypes.isTypeFour(item.columns) && !ItemTypes.isTypeThirteen(item.columns)) {
            ItemTypes.isTypeEleven(item.columns);
            getInstance().updateBookStatus(db, item.type, 1);
            return;
        }
        getInstance().updateCourseStatus(db, item.type, 1);
    }

    /**
     * 更新Pdf下载状态
     */
    public void updateDownloadPdfStatus(TertiaryDatabase db, int itemId, int memberId, int status) {
        ContentValues cv = new ContentValues();
        cv.put("download_pdf_status", status);
        // Keyed by book and member, like the other download_info updates.
        db.update("download_info", cv, "download_book_id =? AND download_member_id =?", new String[]{String.valueOf(itemId), String.valueOf(memberId)});
    }

    /**
     * 更新pdf下载进度
     */
    public void updateDownloadPdfProgress(TertiaryDatabase db, int itemId, int memberId, int progress) {
        ContentValues cv = new ContentValues();
        cv.put("download_pdf_progress", progress);
        db.update("download_info", cv, "download_book_id =? AND download_member_id =?", new String[]{String.valueOf(itemId), String.valueOf(memberId)});
    }

    public void updateBookStatus(TertiaryDatabase db, int itemId, int status) {
        String selection = "book_id =?";
        String[] selectionArgs = {
                String.valueOf(itemId)
        };

        ContentValues contentValues = new ContentValues();
        contentValues.put("book_update_status", status);

        // Sets book_update_status for one book, the column queryBookUpdateStatus reads.
        db.update("book_info", contentValues, selection, selectionArgs);
    }

    /**
     * 得到课程更新时间
     */
    public long getCourseDefaultUpdateTime(TertiaryDatabase db, int itemId) {
        long result = 0;
        Cursor cursor = db.query("course_info", new String[]{
                "course_update_time"
        }, "course_id =?", new String[]{String.valueOf(itemId)}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // The last matching row wins; 0 when none.
                result = cursor.getLong(cursor.getColumnIndex("course_update_time"));
            }
        }
        db.closeCursor(cursor);
        return result;
    }

    /**
     * 更新课程状态
     */
    public void updateCourseStatus(TertiaryDatabase db, int itemId, int status) {
        String selection = "course_id =?";
        String[] selectionArgs = new String[]{String.valueOf(itemId)};

        ContentValues cv = new ContentValues();
        cv.put("course_update_status", status);

        // Sets course_update_status, the column queryCourseUpdateStatus reads; saveCourse drops it
        // when it replaces the row.
        db.update("course_info", cv, selection, selectionArgs);
    }

    public void updateBookFull(TertiaryDatabase db, BookInfo fullBook) {
        // Replaces the whole book_info row; a null book writes nothing. Columns that toFullValues
        // does not write, such as read_auth_ts, book_update_time and book_update_status, do not
        // survive the delete.
        if (fullBook == null) return;

        int id = fullBook.bookId;

        db.delete("book_info", "book_id =?", new String[]{String.valueOf(id)});

        ContentValues cv = toFullValues(fullBook);
        db.insert("book_info", "book_id", cv);
    }

    public void updateBookInfo(TertiaryDatabase db, BookInfo bookInfo) {
        // Updates only the columns in toPartialValues. Page count, size, type, the zip and big pdf
        // URLs and the timestamps keep their stored values; a null book writes nothing.
        if (bookInfo == null) return;

        int id = bookInfo.bookId;

        String where = "book_id =?";

        ContentValues contentValues = toPartialValues(bookInfo);

        db.update("book_info", contentValues, where, new String[]{String.valueOf(id)});
    }

    private ContentValues toFullValues(BookInfo book) {
        // Writes every column that queryBookInfo reads except book_update_time and read_auth_ts.
        ContentValues cv = new ContentValues();

        cv.put("book_id", book.bookId);
        cv.put("book_page", book.bookPage);
        cv.put("book_free_page", book.bookFreePage);
        cv.put("book_size", book.bookSize);
        cv.put("book_width", book.bookWidth);
        cv.put("book_height", book.bookHeight);
        cv.put("book_bgm", book.bookBGM);
        cv.put("book_bgm_start", book.bookBgmStart);
        cv.put("book_bgm_end", book.bookBgmEnd);
        cv.put("book_bgm_loop", book.bookBgmLoop);
        cv.put("book_page_bgm_loop", book.pageBgmLoop);
        cv.put("book_display", book.bookDisplay);
        cv.put("book_menu_visible", book.bookMenuVisible);
        cv.put("book_file_url", book.bookFileUrl);
        cv.put("book_font_url", book.bookFontUrl);
        cv.put("book_type", book.bookType);
        cv.put("book_big_zip_url", book.bookBigZipUrl);
        cv.put("book_big_pdf_url", book.bookBigPdfUrl);
        cv.put("book_big_pdf_map_url", book.bookBigPdfMapUrl);
        cv.put("book_first_pdf_url", book.bookFirstPdfUrl);
        cv.put("book_big_auth_url", book.bookBigAuthUrl);
        cv.put("book_big_auth_map_url", book.bookBigAuthMapUrl);
        cv.put("book_orientation", book.bookOrientation);
        cv.put("book_type_setting", book.bookTypeSetting);
        cv.put("book_page_show_type", book.bookPageShowType);
        cv.put("ppt_page_show_type", book.pptPageShowType);
        cv.put("bgm_play_state", book.bgmPlayStatus);
        cv.put("question_text_size", book.questionTextSize);

        return cv;
    }

    private ContentValues toPartialValues(BookInfo book) {

        // Omits book_id, book_page, book_size, width, height, book_type, the file and font URLs,
        // and the zip, big pdf and map URLs.
        ContentValues cv = new ContentValues();

        cv.put("book_free_page", book.bookFreePage);
        cv.put("book_bgm", book.bookBGM);
        cv.put("book_bgm_start", book.bookBgmStart);
        cv.put("book_bgm_end", book.bookBgmEnd);
        cv.put("book_bgm_loop", book.bookBgmLoop);
        cv.put("book_page_bgm_loop", book.pageBgmLoop);
        cv.put("book_display", book.bookDisplay);
        cv.put("book_menu_visible", book.bookMenuVisible);
        cv.put("book_orientation", book.bookOrientation);
        cv.put("book_type_setting", book.bookTypeSetting);
        cv.put("book_page_show_type", book.bookPageShowType);
        cv.put("ppt_page_show_type", book.pptPageShowType);
        cv.put("book_first_pdf_url", book.bookFirstPdfUrl);
        cv.put("book_big_auth_url", book.bookBigAuthUrl);
        cv.put("question_text_size", book.questionTextSize);

        return cv;
    }

    /**
     * 查询单页链接并按类型分组
     */
    public void queryPageLinks(TertiaryDatabase db, int itemId, int page, MediaItemInfo group,
                               HashMap<String, ArrayList<Object>> mediaMap, HashMap<String, Question> questionMap,
                               HashMap<Integer, LinkInfo> settingMap) {
        // pageItems is created on demand, but audioItems, linkItems and imageItems must already
        // exist on group.
        if (group.pageItems == null) {
            group.pageItems = new ArrayList<>();
        }
        Cursor cursor = db.query("book_link",
                new String[]{"link_id", "link_pos_x", "link_pos_y", "link_pos_w", "link_pos_h", "link_image_show_icon",
                        "link_show_type", "link_show_value", "link_event_type", "link_event_value", "link_show_font_color",
                        "link_show_font_size", "link_audio_order", "link_event_font_color", "link_event_font_size"},
                "link_book_id =? AND link_page =?", new String[]{String.valueOf(itemId), String.valueOf(page)}, null, null,
                "link_page,link_audio_order,link_id");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Each row becomes a link whose media and question data are looked up in the
                // caller's maps, keyed by media id strings as queryMediaMap builds them.
                com.bravano.vvportal.viewer.pdf.mediacontroll.entity.MediaItem link = readPageLink(page, mediaMap, questionMap, cursor);
                // viewState comes from the style map keyed by link type.
                link.viewState = LinkSettingHelper.findSetting(link, settingMap);
                group.pageItems.add(link);
                // mediaId holds the event type and mediaType the show type. Event type 2 joins
                // audioItems; event type 3 joins linkItems with show type 4, or imageItems with
                // show type 1. A link therefore lands in at most one of these lists besides
                // pageItems.
                if (link.mediaId == 2) {
                    group.audioItems.add(link);
                }
                if (link.mediaType == 4 && link.mediaId == 3) {
                    group.linkItems.add(link);
                }
                if (link.mediaType == 1 && link.mediaId == 3) {
                    group.imageItems.add(link);
                }
            }
        }
        db.closeCursor(cursor);
    }

    // 坐标以百万分之一存储
    private com.bravano.vvportal.viewer.pdf.mediacontroll.entity.MediaItem readPageLink(int page, HashMap<String, ArrayList<Object>> mediaMap,
                                  HashMap<String, Question> questionMap, Cursor cursor) {
        com.bravano.vvportal.viewer.pdf.mediacontroll.entity.MediaItem link = new com.bravano.vvportal.viewer.pdf.mediacontroll.entity.MediaItem();
        // The entity's fields carry link data: sequence is the page, pageNum the link id,
        // startTime/endTime/volume/speed the x, y, width and height. repeatCount is the icon flag,
        // mediaType the show type, fileName the show value, mediaId the event type and title the
        // event value.
        link.sequence = page;
        link.pageNum = cursor.getInt(cursor.getColumnIndex("link_id"));
        // Positions are stored in millionths, so a stored 250000 becomes 0.25.
        link.startTime = cursor.getFloat(cursor.getColumnIndex("link_pos_x")) / 1E06F;
        link.endTime = cursor.getFloat(cursor.getColumnIndex("link_pos_y")) / 1E06F;
        link.volume = cursor.getFloat(cursor.getColumnIndex("link_pos_w")) / 1E06F;
        link.speed = cursor.getFloat(cursor.getColumnIndex("link_pos_h")) / 1E06F;
        link.repeatCount = cursor.getInt(cursor.getColumnIndex("link_image_show_icon"));
        link.mediaType = cursor.getInt(cursor.getColumnIndex("link_show_type"));
        link.fileName = cursor.getString(cursor.getColumnIndex("link_show_value"));
        link.mediaId = cursor.getInt(cursor.getColumnIndex("link_event_type"));
        link.title = cursor.getString(cursor.getColumnIndex("link_event_value"));
        String showFontColor = cursor.getString(cursor.getColumnIndex("link_show_font_color"));
        int showFontSize = cursor.getInt(cursor.getColumnIndex("link_show_font_size"));
        String eventFontColor = cursor.getString(cursor.getColumnIndex("link_event_font_color"));
        int eventFontSize = cursor.getInt(cursor.getColumnIndex("link_event_font_size"));
        // Show types 3, 4 and 5 resolve media by the show value; show type 7 attaches a question
        // instead.
        if (link.mediaType == 3 || link.mediaType == 4 || link.mediaType == 5) {
            fillShowMedia(mediaMap, link, showFontColor, showFontSize);
        } else if (link.mediaType == 7) {
            attachQuestion(questionMap, link);
        }
        if (link.mediaId == 2 || link.mediaId == 3) {
            // Event types 2 and 3 carry either a list of media or a single media id. title must
            // not be null at this point.
            if (link.title.contains("_")) {
                fillListEventMedia(mediaMap, link);
                return link;
            }
            fillSingleEventMedia(mediaMap, link);
        } else if (link.mediaId == 4 || link.mediaId == 5 || link.mediaId == 6) {
            fillEventMedia(mediaMap, link, eventFontColor, eventFontSize);
        }
        return link;
    }

    private void attachQuestion(HashMap<String, Question> questionMap, com.bravano.vvportal.viewer.pdf.mediacontroll.entity.MediaItem link) {
        // Looks the question up by the show value; the result is null when the map has no entry.
        link.questionData = questionMap.get(link.fileName);
    }

    // 多媒体信息依次为：文件路径、密码、字幕地址、文件状态
    private void fillShowMedia(HashMap<String, ArrayList<Object>> mediaMap, com.bravano.vvportal.viewer.pdf.mediacontroll.entity.MediaItem link, String fontColor, int fontSize) {
        ArrayList<Object> media = mediaMap.get(link.fileName);
        // A media entry is [path, password, subtitle URL, state]. Any entry of another size leaves
        // the link unchanged.
        if (media != null && media.size() == 4) {
            link.url = (String) media.get(0);
            link.key = (String) media.get(1);
            // Show type 3 also gets the subtitle and state; show type 5 gets the show font color
            // and size.
            if (link.mediaType == 3) {
                link.label = (String) media.get(2);
                link.state = (Integer) media.get(3);
            }
            if (link.mediaType == 5) {
                link.extra = fontColor;
                link.flag = fontSize;
            }
        }
    }

    private void fillEventMedia(HashMap<String, ArrayList<Object>> mediaMap, com.bravano.vvportal.viewer.pdf.mediacontroll.entity.MediaItem link, String fontColor, int fontSize) {
        ArrayList<Object> media = mediaMap.get(link.title);
        // The same lookup, keyed by the event value. Event type 4 adds subtitle and state; event
        // type 6 stores the event font color and size in name and order.
        if (media != null && media.size() == 4) {
            link.path = String.valueOf(media.get(0));
            link.key = String.valueOf(media.get(1));
            if (link.mediaId == 4) {
                link.label = (String) media.get(2);
                link.state = (Integer) media.get(3);
            }
            if (link.mediaId == 6) {
                link.name = fontColor;
                link.order = fontSize;
            }
        }
    }

    private void fillSingleEventMedia(HashMap<String, ArrayList<Object>> mediaMap, com.bravano.vvportal.viewer.pdf.mediacontroll.entity.MediaItem link) {
        // tags is set to a new list even when the media is missing, leaving it empty. The single
        // entry plays from 0 to 0.
        link.tags = new ArrayList<>();
        ArrayList<Object> media = mediaMap.get(link.title);
        if (media != null && media.size() == 4) {
            HashMap<String, String> item = new HashMap<>();
            item.put("KEY_MEDIA_ID", link.title);
            item.put("KEY_START_TIME", "0");
            item.put("KEY_END_TIME", "0");
            item.put("KEY_FILE_NAME", String.valueOf(media.get(0)));
            item.put("KEY_MEDIA_PWD", String.valueOf(media.get(1)));
            link.tags.add(item);
        }
    }

    // 列表格式：id_开始_结束，多项以 &nichousha& 分隔
    private void fillListEventMedia(HashMap<String, ArrayList<Object>> mediaMap, com.bravano.vvportal.viewer.pdf.mediacontroll.entity.MediaItem link) {
        link.tags = new ArrayList<>();
        // Each "id_start_end" entry becomes one tag, so "12_0_30" gives id 12, start 0 and end 30.
        // Entries with a different part count, or naming media not in the map, are skipped.
        for (String s : link.title.split("&nichousha&")) {
            HashMap<String, String> item = new HashMap<>();
            String[] parts = s.split("_");
            if (parts.length == 3) {
                String mediaId = String.valueOf(parts[0]);
                ArrayList<Object> media = mediaMap.get(mediaId);
                if (media != null && media.size() == 4) {
                    item.put("KEY_MEDIA_ID", mediaId);
                    item.put("KEY_START_TIME", String.valueOf(parts[1]));
                    item.put("KEY_END_TIME", String.valueOf(parts[2]));
                    item.put("KEY_FILE_NAME", String.valueOf(media.get(0)));
                    item.put("KEY_MEDIA_PWD", String.valueOf(media.get(1)));
                    link.tags.add(item);
                }
            }
        }
    }

    /**
     * 查询页面背景音乐
     */
    public com.bravano.vvportal.viewer.pdf.mediacontroll.entity.MediaItem queryPageBgm(TertiaryDatabase db, int itemId, int page) {
        // Only the first bgm row for the page is used; the result is null when there is none.
        Cursor cursor = db.query("book_page_bgm", new String[]{"bgm_id", "bgm_media_id", "bgm_start", "bgm_end"},
                "bgm_book_id =? AND bgm_book_page =?", new String[]{String.valueOf(itemId), String.valueOf(page)}, null, null,
                null);
        com.bravano.vvportal.viewer.pdf.mediacontroll.entity.MediaItem link;
        if (cursor != null && cursor.moveToNext()) {
            int bgmId = cursor.getInt(cursor.getColumnIndex("bgm_id"));
            int mediaId = cursor.getInt(cursor.getColumnIndex("bgm_media_id"));
            String start = cursor.getString(cursor.getColumnIndex("bgm_start"));
            String end = cursor.getString(cursor.getColumnIndex("bgm_end"));
            String filePath = getMediaFilePath(db, itemId, mediaId);
            link = new com.bravano.vvportal.viewer.pdf.mediacontroll.entity.MediaItem();
            link.pageNum = bgmId;
            link.sequence = page;
            link.tags = new ArrayList<>();
            HashMap<String, String> media = new HashMap<>();
            // The same call with the same argument array appears in queryBookBgm and
            // queryMediaMap, so every media entry gets the same password string.
            String password = DemoTool.socialEIrelia(new int[]{12, 34, 1, 25, 34, 22, 1, 12, 14, 27, 34, 12, 34, 1, 25, 34, 22, 1, 12, 14, 27, 34});
            media.put("KEY_MEDIA_ID", String.valueOf(mediaId));
            media.put("KEY_FILE_NAME", filePath);
            media.put("KEY_MEDIA_PWD", password);
            media.put("KEY_START_TIME", start);
            media.put("KEY_END_TIME", end);
            link.tags.add(media);
            // mediaId 9 marks a page bgm here, while queryBookBgm uses 8 for the whole-book bgm;
            // title holds the media id.
            link.mediaId = 9;
            link.title = String.valueOf(mediaId);
        } else {
            link = null;
        }
        db.closeCursor(cursor);
        return link;
    }

    /**
     * 查询整本书的背景音乐
     */
    public com.bravano.vvportal.viewer.pdf.mediacontroll.entity.MediaItem queryBookBgm(TertiaryDatabase db, int itemId) {
        // Loads the full BookInfo to get bookBGM and its start and end times. A missing book, or a
        // bookBGM of 0, gives null.
        BookInfo bookInfo = queryBookInfo(db, itemId);
        if (bookInfo != null && bookInfo.bookBGM != 0) {
            String filePath = getMediaFilePath(db, itemId, bookInfo.bookBGM);
            com.bravano.vvportal.viewer.pdf.mediacontroll.entity.MediaItem link = new com.bravano.vvportal.viewer.pdf.mediacontroll.entity.MediaItem();
            // pageNum holds the book id here; the page bgm stores its bgm id there instead.
            link.pageNum = itemId;
            link.tags = new ArrayList<>();
            HashMap<String, String> media = new HashMap<>();
            String password = DemoTool.socialEIrelia(new int[]{12, 34, 1, 25, 34, 22, 1, 12, 14, 27, 34, 12, 34, 1, 25, 34, 22, 1, 12, 14, 27, 34});
            media.put("KEY_MEDIA_ID", String.valueOf(bookInfo.bookBGM));
            media.put("KEY_FILE_NAME", filePath);
            media.put("KEY_MEDIA_PWD", password);
            media.put("KEY_START_TIME", bookInfo.bookBgmStart);
            media.put("KEY_END_TIME", bookInfo.bookBgmEnd);
            link.tags.add(media);
            link.mediaId = 8;
            link.title = String.valueOf(bookInfo.bookBGM);
            return link;
        }
        return null;
    }

    private String getMediaFilePath(TertiaryDatabase db, int itemId, int mediaId) {
        // Returns "" when the media has no URL or CacheFileUtils throws FileAccessException.
        String mediaUrl = queryMediaUrl(db, itemId, mediaId);
        try {
            if (!TextUtils.isEmpty(mediaUrl)) {
                return CacheFileUtils.getBookFileByName(itemId, mediaUrl).getAbsolutePath();
            }
        } catch (FileAccessException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String queryMediaUrl(TertiaryDatabase db, int itemId, int mediaId) {
        // Returns the first row's URL, or "" when the media id is not in the book's list.
        Cursor cursor = db.query("media_list", new String[]{"media_url"}, "media_id =? AND media_book_id =?",
                new String[]{String.valueOf(mediaId), String.valueOf(itemId)}, null, null, null);
        String url = cursor != null && cursor.moveToNext() ? cursor.getString(cursor.getColumnIndex("media_url")) : "";
        db.closeCursor(cursor);
        return url;
    }

    /**
     * 查询书籍的链接样式，以链接类型为键
     */
    public HashMap<Integer, LinkInfo> queryBookLinkSettings(TertiaryDatabase db, int itemId) {
        // Holds one entry per link type; a later row with the same type replaces an earlier one.
        HashMap<Integer, LinkInfo> settings = new HashMap<>();
        Cursor cursor = db.query("book_link_setting",
                new String[]{"link_blink", "link_type", "link_display", "link_border_color", "link_fill_color",
                        "link_border_opacity", "link_fill_opacity"}, "link_book_id =?", new String[]{String.valueOf(itemId)}, null,
                null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int linkType = cursor.getInt(cursor.getColumnIndex("link_type"));
                int display = cursor.getInt(cursor.getColumnIndex("link_display"));
                String borderColor = cursor.getString(cursor.getColumnIndex("link_border_color"));
                String fillColor = cursor.getString(cursor.getColumnIndex("link_fill_color"));
                int borderOpacity = cursor.getInt(cursor.getColumnIndex("link_border_opacity"));
                int fillOpacity = cursor.getInt(cursor.getColumnIndex("link_fill_opacity"));
                int blink = cursor.getInt(cursor.getColumnIndex("link_blink"));
                LinkInfo setting = new LinkInfo(itemId, linkType, display, borderColor, fillColor,
                        borderOpacity, fillOpacity, blink);
                settings.put(setting.getLinkType(), setting);
            }
        }
        db.closeCursor(cursor);
        return settings;
    }

    /**
     * 查询书籍的多媒体，值依次为：文件路径、密码、字幕地址、文件状态
     */
    public HashMap<String, ArrayList<Object>> queryMediaMap(TertiaryDatabase db, int itemId) {
        // Keys are media ids as strings, so they match link show and event values directly.
        HashMap<String, ArrayList<Object>> mediaMap = new HashMap<>();
        Cursor cursor = db.query("media_list",
                new String[]{"media_id", "media_url", "media_subtitle_url", "media_file_state"}, "media_book_id =?",
                new String[]{String.valueOf(itemId)}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ArrayList<Object> media = new ArrayList<>();
                String mediaUrl = cursor.getString(cursor.getColumnIndex("media_url"));
                int mediaId = cursor.getInt(cursor.getColumnIndex("media_id"));
                String subtitleUrl = cursor.getString(cursor.getColumnIndex("media_subtitle_url"));
                int fileState = cursor.getInt(cursor.getColumnIndex("media_file_state"));
                // Unlike getMediaFilePath, this call has no catch, so an exception from
                // CacheFileUtils ends the whole query.
                String absolutePath = CacheFileUtils.getBookFileByName(itemId, mediaUrl).getAbsolutePath();
                String password = DemoTool.socialEIrelia(new int[]{12, 34, 1, 25, 34, 22, 1, 12, 14, 27, 34, 12, 34, 1, 25, 34, 22, 1, 12, 14, 27, 34});
                media.add(absolutePath);
                media.add(password);
                media.add(subtitleUrl);
                media.add(fileState);
                // If media ids repeat, the last row read wins.
                mediaMap.put(String.valueOf(mediaId), media);
            }
        }
        db.closeCursor(cursor);
        return mediaMap;
    }

    public void updateMediaFileState(TertiaryDatabase db, int state, int itemId, int mediaId) {
        ContentValues contentValues = new ContentValues();
        // Sets the state of one media row; queryAudioFileState and queryAudioIdsByState read it
        // back.
        contentValues.put("media_file_state", state);
        db.update("media_list", contentValues, "media_book_id =? AND media_id =?",
                new String[]{String.valueOf(itemId), String.valueOf(mediaId)});
    }

    public int queryAudioFileState(TertiaryDatabase db, int itemId, int mediaId) {
        // Audio only (media type 2); returns 0 when the row is not found.
        Cursor cursor = db.query("media_list", new String[]{"media_file_state"},
                "media_type = 2 AND media_id =? AND media_book_id =?",
                new String[]{String.valueOf(mediaId), String.valueOf(itemId)}, null, null, null);
        int state = cursor != null && cursor.moveToNext() ? cursor.getInt(cursor.getColumnIndex("media_file_state")) : 0;
        db.closeCursor(cursor);
        return state;
    }

    public ArrayList<Integer> queryAudioIdsByState(TertiaryDatabase db, int itemId, int state) {
        // queryDownloadFiles passes state 4 here to choose which audio may be queued.
        ArrayList<Integer> ids = new ArrayList<>();
        Cursor cursor = db.query("media_list", new String[]{"media_id"},
                "media_type = 2 AND media_book_id =? AND media_file_state =?",
                new String[]{String.valueOf(itemId), String.valueOf(state)}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getInt(cursor.getColumnIndex("media_id")));
            }
        }
        db.closeCursor(cursor);
        return ids;
    }

    /**
     * 把未完成(非3)的音频状态改为暂停(4)
     */
    public void pauseAudioDownloads(TertiaryDatabase db, int itemId) {
        ContentValues contentValues = new ContentValues();
        // Every audio row of the book that is not at state 3 moves to state 4.
        contentValues.put("media_file_state", 4);
        db.update("media_list", contentValues, "media_book_id =? AND media_type = 2 AND media_file_state <> 3",
                new String[]{String.valueOf(itemId)});
    }

    /**
     * 把未完成(非3)的音频状态改为2
     */
    public void markAudioDownloadsStopped(TertiaryDatabase db, int itemId) {
        ContentValues contentValues = new ContentValues();
        // Every audio row of the book that is not at state 3 moves to state 2.
        contentValues.put("media_file_state", 2);
        db.update("media_list", contentValues, "media_book_id =? AND media_type = 2 AND media_file_state <> 3",
                new String[]{String.valueOf(itemId)});
    }

    /**
     * 书籍有资源且zip(15)已全部下载
     */
    public boolean isZipDownloaded(TertiaryDatabase db, int itemId) {
        // A book with no file rows at all reports false before anything else is checked.
        if (countBookFiles(db, itemId) == 0) {
            return false;
        }
        Cursor cursor = db.query("file_info", new String[]{"file_page_no"},
                "file_book_id =? AND file_type = 15 AND file_download_status = 0", new String[]{String.valueOf(itemId)},
                null, null, null);
        // A null cursor yields -1, and so false.
        int count = cursor != null ? cursor.getCount() : -1;
        db.closeCursor(cursor);
        // True when no type 15 row is still at status 0, so a book whose rows include no zip entry
        // also reports true.
        return count == 0;
    }

    /**
     * 页面文件(13)已全部下载
     */
    public boolean isPageFilesDownloaded(TertiaryDatabase db, int itemId) {
        // There is no empty-book check here, so a book with no file rows reports true.
        Cursor cursor = db.query("file_info", new String[]{"file_page_no"},
                "file_book_id =? AND file_type = 13 AND file_download_status = 0", new String[]{String.valueOf(itemId)},
                null, null, null);
        int count = cursor != null ? cursor.getCount() : -1;
        db.closeCursor(cursor);
        return count == 0;
    }

    /**
     * 书籍有资源且除页面、首个pdf等之外的资源已全部下载
     */
    public boolean isBookDownloaded(TertiaryDatabase db, int itemId) {
        if (countBookFiles(db, itemId) == 0) {
            return false;
        }
        // Excluded from the check: 13 (pages), -1 (first pdf), 24, 102 and 11 (auth). Every other
        // row must have left status 0.
        Cursor cursor = db.query("file_info", new String[]{"file_page_no"},
                "file_book_id =? AND file_type <> 13 AND file_type <> -1 AND file_type <> 24 AND file_type <> 102 AND file_type <> 11 AND file_download_status = 0",
                new String[]{String.valueOf(itemId)}, null, null, null);
        int count = cursor != null ? cursor.getCount() : -1;
        db.closeCursor(cursor);
        return count == 0;
    }

    /**
     * 多媒体及课时资源的总大小
     */
    public long queryMediaTotalSize(TertiaryDatabase db, int itemId) {
        // Sums file sizes over types 4, 6, 7, 8, 21, 22, 26 and 27; link covers (5) and subtitle
        // rows do not count.
        Cursor cursor = db.rawQuery("SELECT  SUM (file_size) AS file_size FROM file_info WHERE file_book_id =? AND (file_type = "
                + String.valueOf(4) + " OR file_type = " + String.valueOf(6) + " OR file_type = " + String.valueOf(7)
                + " OR file_type = " + String.valueOf(8) + " OR file_type = " + String.valueOf(21) + " OR file_type = "
                + String.valueOf(22) + " OR file_type = " + String.valueOf(26) + " OR file_type = " + String.valueOf(27)
                + ")", new String[]{String.valueOf(itemId)});
        long size = 0L;
        if (cursor != null) {
            // The aggregate returns a single row, and the loop keeps its value.
            while (cursor.moveToNext()) {
                size = cursor.getLong(cursor.getColumnIndex("file_size"));
            }
        }
        db.closeCursor(cursor);
        return size;
    }

    /**
     * 已下载的多媒体及课时资源大小
     */
    public long queryDownloadedMediaSize(TertiaryDatabase db, int itemId) {
        // Same type set as queryMediaTotalSize, restricted to rows at status 1.
        Cursor cursor = db.rawQuery("SELECT  SUM (file_size) AS file_size FROM file_info WHERE file_book_id =? AND file_download_status =? AND (file_type = "
                + String.valueOf(4) + " OR file_type = " + String.valueOf(6) + " OR file_type = " + String.valueOf(7)
                + " OR file_type = " + String.valueOf(8) + " OR file_type = " + String.valueOf(21) + " OR file_type = "
                + String.valueOf(22) + " OR file_type = " + String.valueOf(26) + " OR file_type = " + String.valueOf(27)
                + ")", new String[]{String.valueOf(itemId), String.valueOf(1)});
        long size = 0L;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                size = cursor.getLong(cursor.getColumnIndex("file_size"));
            }
        }
        db.closeCursor(cursor);
        return size;
    }

    /**
     * 课时资源的总大小
     */
    public long queryLessonTotalSize(TertiaryDatabase db, int itemId) {
        // Lesson main files only: types 21, 22, 26 and 27.
        Cursor cursor = db.rawQuery("SELECT  SUM (file_size) AS file_size FROM file_info WHERE file_book_id =? AND (file_type = "
                + String.valueOf(21) + " OR file_type = " + String.valueOf(22) + " OR file_type = " + String.valueOf(26)
                + " OR file_type = " + String.valueOf(27) + ")", new String[]{String.valueOf(itemId)});
        long size = 0L;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                size = cursor.getLong(cursor.getColumnIndex("file_size"));
            }
        }
        db.closeCursor(cursor);
        return size;
    }

    /**
     * 已下载的课时资源大小
     */
    public long queryDownloadedLessonSize(TertiaryDatabase db, int itemId) {
        // Same lesson types, restricted to rows at status 1.
        Cursor cursor = db.rawQuery("SELECT  SUM (file_size) AS file_size FROM file_info WHERE file_book_id =? AND file_download_status =? AND (file_type = "
                + String.valueOf(21) + " OR file_type = " + String.valueOf(22) + " OR file_type = " + String.valueOf(26)
                + " OR file_type = " + String.valueOf(27) + ")", new String[]{String.valueOf(itemId), String.valueOf(1)});
        long size = 0L;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                size = cursor.getLong(cursor.getColumnIndex("file_size"));
            }
        }
        db.closeCursor(cursor);
        return size;
    }
}
