package zhl.common.request;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.ScoreRatioEntity;
import com.pelbelor.fep.aphone.entity.UserEntity;

import java.lang.reflect.Type;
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
        DATA_TYPES.put(258, new TypeToken<List<ScoreRatioEntity>>() {}.getType());  // score thresholds
    }

    public static RequestInfo create(int type, Object... params) {
        return new RequestInfo(type, DATA_TYPES.get(type), params);
    }
}
