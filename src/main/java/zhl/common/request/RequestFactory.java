package zhl.common.request;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.BookPageEntity;
import com.pelbelor.fep.aphone.entity.BookVersionEntity;
import com.pelbelor.fep.aphone.entity.ContentEntity;
import com.pelbelor.fep.aphone.entity.PublishExerciseEntity;
import com.pelbelor.fep.aphone.entity.ResourceFileEn;
import com.pelbelor.fep.aphone.entity.ScoreRatioEntity;
import com.pelbelor.fep.aphone.entity.UserEntity;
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

/**
 * Builds requests by type number; each type's reply data is read into the type registered here.
 */
public class RequestFactory {
    private static final Map<Integer, Type> DATA_TYPES = new HashMap<>();

    static {
        DATA_TYPES.put(2, UserEntity.class);                                        // the user
        DATA_TYPES.put(101, new TypeToken<ArrayList<BookPageEntity>>() {}.getType());  // a book's pages
        DATA_TYPES.put(102, new TypeToken<ArrayList<ResourceFileEn>>() {}.getType());  // a book's files
        DATA_TYPES.put(103, new TypeToken<ArrayList<ContentEntity>>() {}.getType());   // a book's contents
        DATA_TYPES.put(104, BookVersionEntity.class);                               // a book's version
        DATA_TYPES.put(144, SpokenConfigEntity.class);                              // a config value by key
        DATA_TYPES.put(189, new TypeToken<ArrayList<PublishExerciseEntity>>() {}.getType());  // editions
        DATA_TYPES.put(194, LessonBookEntity.class);                                // the book of a lesson
        DATA_TYPES.put(198, CourseGoldEntity.class);                                // a level's gold
        DATA_TYPES.put(221, CourseCatalogEntity.class);                             // a course catalog
        DATA_TYPES.put(231, CatalogResources.class);                                // a catalog's levels
        DATA_TYPES.put(232, TreasureBoxEntity.class);                               // a catalog's box
        DATA_TYPES.put(258, new TypeToken<List<ScoreRatioEntity>>() {}.getType());  // score thresholds
    }

    public static RequestInfo create(int type, Object... params) {
        return new RequestInfo(type, DATA_TYPES.get(type), params);
    }
}
