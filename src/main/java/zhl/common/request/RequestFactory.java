package zhl.common.request;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.BookPageEntity;
import com.pelbelor.fep.aphone.entity.BookVersionEntity;
import com.pelbelor.fep.aphone.entity.ContentEntity;
import com.pelbelor.fep.aphone.entity.HomeworkEntity;
import com.pelbelor.fep.aphone.entity.PublishExerciseEntity;
import com.pelbelor.fep.aphone.entity.ResourceFileEn;
import com.pelbelor.fep.aphone.entity.ScoreRatioEntity;
import com.pelbelor.fep.aphone.entity.UserEntity;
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
        DATA_TYPES.put(17, new TypeToken<ArrayList<HomeworkEntity>>() {}.getType());  // homework, newest page
        DATA_TYPES.put(18, new TypeToken<ArrayList<HomeworkEntity>>() {}.getType());  // homework, an older page
        DATA_TYPES.put(101, new TypeToken<ArrayList<BookPageEntity>>() {}.getType());  // a book's pages
        DATA_TYPES.put(102, new TypeToken<ArrayList<ResourceFileEn>>() {}.getType());  // a book's files
        DATA_TYPES.put(103, new TypeToken<ArrayList<ContentEntity>>() {}.getType());   // a book's contents
        DATA_TYPES.put(104, BookVersionEntity.class);                               // a book's version
        DATA_TYPES.put(144, SpokenConfigEntity.class);                              // a config value by key
        DATA_TYPES.put(189, new TypeToken<ArrayList<PublishExerciseEntity>>() {}.getType());  // editions
        DATA_TYPES.put(258, new TypeToken<List<ScoreRatioEntity>>() {}.getType());  // score thresholds
    }

    public static RequestInfo create(int type, Object... params) {
        return new RequestInfo(type, DATA_TYPES.get(type), params);
    }
}
