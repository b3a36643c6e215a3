package zhl.common.request;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.ApkVersionInfoEntity;
import com.pelbelor.fep.aphone.entity.BookPageEntity;
import com.pelbelor.fep.aphone.entity.BookUnitsInfoEntity;
import com.pelbelor.fep.aphone.entity.BookVersionEntity;
import com.pelbelor.fep.aphone.entity.ContentEntity;
import com.pelbelor.fep.aphone.entity.HomeworkEntity;
import com.pelbelor.fep.aphone.entity.PublishExerciseEntity;
import com.pelbelor.fep.aphone.entity.ReadTextEntity;
import com.pelbelor.fep.aphone.entity.ReciteWordEntity;
import com.pelbelor.fep.aphone.entity.ResourceFileEn;
import com.pelbelor.fep.aphone.entity.ScoreRatioEntity;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.entity.mclass.MyGiftEntity;
import com.pelbelor.fep.aphone.entity.mclass.PkCourseIdEntity;
import com.pelbelor.fep.aphone.entity.mclass.StudentInfoEntity;
import com.pelbelor.fep.aphone.entity.mclass.StudentRecordEntity;
import com.pelbelor.fep.aphone.entity.mclass.StudentStarCountEntity;
import com.pelbelor.fep.aphone.entity.spoken.LessonSentenceEntity;
import com.pelbelor.fep.aphone.entity.dubbing.UserDubCountEntity;
import com.pelbelor.fep.aphone.entity.me.MiGuMemberInfo;
import com.pelbelor.fep.aphone.entity.course.CatalogResources;
import com.pelbelor.fep.aphone.entity.course.CourseCatalogEntity;
import com.pelbelor.fep.aphone.entity.course.CourseGoldEntity;
import com.pelbelor.fep.aphone.entity.course.LessonBookEntity;
import com.pelbelor.fep.aphone.entity.course.TreasureBoxEntity;
import com.pelbelor.fep.aphone.entity.spoken.SpokenConfigEntity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zhl.common.share.SocializeShareEntity;

/**
 * Builds requests by type number; each type's reply data is read into the type registered here.
 */
public class RequestFactory {
    /**
     * Filled once when the class loads; a type not listed here gets a null data type, so its reply
     * data stays as plain maps and lists.
     */
    private static final Map<Integer, Type> DATA_TYPES = new HashMap<>();

    static {
        DATA_TYPES.put(2, UserEntity.class);                                        // the user
        DATA_TYPES.put(17, new TypeToken<ArrayList<HomeworkEntity>>() {}.getType());  // homework, newest page
        DATA_TYPES.put(18, new TypeToken<ArrayList<HomeworkEntity>>() {}.getType());  // homework, an older page
        DATA_TYPES.put(24, ApkVersionInfoEntity.class);                             // the newest app version
        DATA_TYPES.put(27, new TypeToken<List<SocializeShareEntity>>() {}.getType());  // what to share
        DATA_TYPES.put(101, new TypeToken<ArrayList<BookPageEntity>>() {}.getType());  // a book's pages
        DATA_TYPES.put(102, new TypeToken<ArrayList<ResourceFileEn>>() {}.getType());  // a book's files
        DATA_TYPES.put(103, new TypeToken<ArrayList<ContentEntity>>() {}.getType());   // a book's contents
        DATA_TYPES.put(104, BookVersionEntity.class);                               // a book's version
        DATA_TYPES.put(106, new TypeToken<ArrayList<LessonSentenceEntity>>() {}.getType());  // a lesson's sentences
        DATA_TYPES.put(110, new TypeToken<ArrayList<ReciteWordEntity>>() {}.getType());  // words by ids
        DATA_TYPES.put(117, BookUnitsInfoEntity.class);                             // a book's units
        DATA_TYPES.put(118, new TypeToken<ArrayList<ReciteWordEntity>>() {}.getType());  // a unit's words
        // The data is a single number, read as an Integer rather than Gson's default double.
        DATA_TYPES.put(121, Integer.class);                                         // a unit's paper
        // Type 256 shares this entity.
        DATA_TYPES.put(144, SpokenConfigEntity.class);                              // a config value by key
        DATA_TYPES.put(149, StudentInfoEntity.class);                               // a pupil's page
        DATA_TYPES.put(150, new TypeToken<ArrayList<StudentRecordEntity>>() {}.getType());  // a pupil's recordings
        DATA_TYPES.put(159, PkCourseIdEntity.class);                                // a lesson for a PK
        DATA_TYPES.put(166, new TypeToken<ArrayList<MyGiftEntity>>() {}.getType());  // a pupil's gifts
        DATA_TYPES.put(174, StudentStarCountEntity.class);                          // a pupil's stars
        DATA_TYPES.put(189, new TypeToken<ArrayList<PublishExerciseEntity>>() {}.getType());  // editions
        DATA_TYPES.put(215, UserDubCountEntity.class);                              // the user's dubbings
        DATA_TYPES.put(255, MiGuMemberInfo.class);                                  // the MiGu membership
        DATA_TYPES.put(256, SpokenConfigEntity.class);                              // a config value by key, with a tag
        // Entries are keyed by type, so their order here does not matter; a repeated put would
        // quietly replace the earlier type.
        DATA_TYPES.put(194, LessonBookEntity.class);                                // the book of a lesson
        DATA_TYPES.put(198, CourseGoldEntity.class);                                // a level's gold
        DATA_TYPES.put(221, CourseCatalogEntity.class);                             // a course catalog
        DATA_TYPES.put(231, CatalogResources.class);                                // a catalog's levels
        DATA_TYPES.put(232, TreasureBoxEntity.class);                               // a catalog's box
        DATA_TYPES.put(240, new TypeToken<ArrayList<ReadTextEntity>>() {}.getType());  // a lesson item's rounds done
        DATA_TYPES.put(258, new TypeToken<List<ScoreRatioEntity>>() {}.getType());  // score thresholds
    }

    /**
     * The params go to the server in this order as a JSON array; passing none sends an empty
     * array.
     */
    public static RequestInfo create(int type, Object... params) {
        return new RequestInfo(type, DATA_TYPES.get(type), params);
    }
}
