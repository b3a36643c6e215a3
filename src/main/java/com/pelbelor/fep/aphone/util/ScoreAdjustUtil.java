package com.pelbelor.fep.aphone.util;

import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.ScoreRatioEntity;
import com.pelbelor.fep.aphone.net.api.ScoreRatioApi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zhl.common.request.RequestCallback;
import zhl.common.request.RequestExecutor;
import zhl.common.request.RequestInfo;
import zhl.common.request.RequestResponse;

/**
 * @Description 发音 单词 课文 默背 的 分数调整
 */
public class ScoreAdjustUtil {
    private static final String ORAL_TEST_RATIO_KEY = "oral_test_ratio";
    private static final String BAD_LEVEL_KEY = "bad";
    private static final String PASS_LEVEL_KEY = "pass";
    private static final String GOOD_LEVEL_KEY = "good";
    private static final String GREAT_LEVEL_KEY = "great";

    public enum ModuleType {
        Emigrated,          //发音
        PracticeSentence,   //课文
        PracticeWord,       //单词
        Recite              //默背
    }

    /**
     * Stays 1 until a cached entry named oral_test_ratio with a nonzero min_value is found; it is
     * not reset when a refresh clears the map, so an older value survives a new list that lacks
     * the entry.
     */
    private static float oralTestRatio = 1;    //跟读考试基础评测比例
    /**
     * Null means not loaded; ensureLoaded fills it, and refreshScoreRatios sets it back to null to
     * force a reload from preferences.
     */
    private static Map<ModuleType, ScoreAdjustUtil> adjusters = null;   //枚举对应的分数调整的比例

    private float passThreshold = 60;  //分数及格线
    private float goodThreshold = 75;  //分数良好线
    private float greatThreshold = 85;  //分数为优线

    private ScoreAdjustUtil() {

    }

    //初始化 服务端下发的 配置
    private static void ensureLoaded() {
        if (adjusters == null) {
            adjusters = new HashMap<>();
            long start = System.currentTimeMillis();
            List<ScoreRatioEntity> scoreRatios = (List<ScoreRatioEntity>) PrefKeys.readObject(
                    OwnApplicationLike.getOauthApplicationContext(), PrefKeys.SCORE_ADJUST_KEY);

            adjusters.put(ModuleType.Emigrated, new ScoreAdjustUtil());
            adjusters.put(ModuleType.PracticeSentence, new ScoreAdjustUtil());
            adjusters.put(ModuleType.Recite, new ScoreAdjustUtil());
            adjusters.put(ModuleType.PracticeWord, new ScoreAdjustUtil());

            if (scoreRatios != null) {  //保存在sp
                for (ScoreRatioEntity scoreRatio : scoreRatios) {
                    // Only the first qualifying entry counts; min_value is divided by 100, so 80
                    // gives a ratio of 0.8.
                    if (ORAL_TEST_RATIO_KEY.equals(scoreRatio.key_name) && (scoreRatio.min_value != 0)) {  //跟读考试基础评测比例
                        oralTestRatio = ((float) scoreRatio.min_value) / 100f;
                        break;
                    }
                }

                for (ScoreRatioEntity scoreRatio : scoreRatios) {
                    // Entries whose module_id is not 1, 2, 3 or 5 get no adjuster and are ignored.
                    ScoreAdjustUtil adjuster = getAdjusterForModule(scoreRatio.module_id);
                    if (adjuster != null) {
                        if (BAD_LEVEL_KEY.equals(scoreRatio.key_name)) {
                            continue;
                        } else if (PASS_LEVEL_KEY.equals(scoreRatio.key_name)) {
                            // Server values are divided by 100, so a pass entry with min_value
                            // 6000 gives a line of 60.0; a module with no entry for a level keeps
                            // its default for that level.
                            adjuster.passThreshold = ((float) scoreRatio.min_value) / 100f;
                        } else if (GOOD_LEVEL_KEY.equals(scoreRatio.key_name)) {
                            adjuster.goodThreshold = ((float) scoreRatio.min_value) / 100f;
                        } else if (GREAT_LEVEL_KEY.equals(scoreRatio.key_name)) {
                            // The great line comes from max_value, unlike pass and good, which use
                            // min_value.
                            adjuster.greatThreshold = ((float) scoreRatio.max_value) / 100f;
                        }
                    }
                }
            }

            long time = System.currentTimeMillis() - start;
            LogUtil.error("k_u", "ScoreAdjustUtil init time = " + time);
        }
    }

    //根据module id, 返回对应的配置
    private static ScoreAdjustUtil getAdjusterForModule(int moduleId) {
        switch (moduleId) {
            case 1:
                return adjusters.get(ModuleType.Emigrated);
            case 2:
                return adjusters.get(ModuleType.PracticeSentence);
            case 3:
                return adjusters.get(ModuleType.Recite);
            case 5:
                return adjusters.get(ModuleType.PracticeWord);
            default:
                return null;
        }
    }

    //调用接口 请求分数比例
    public static void refreshScoreRatios() {
        RequestExecutor.execute(ScoreRatioApi.buildRequest(),
                new RequestCallback() {
                    @Override
                    public void onRequestSuccess(RequestInfo request, RequestResponse resp) {
                        if (resp.isSuccess()) {
                            List<ScoreRatioEntity> scoreRatios = (List<ScoreRatioEntity>) resp.getData();
                            // A failed request, an unsuccessful response or an empty list leaves
                            // both the cached list and the loaded thresholds as they were.
                            if (scoreRatios != null && scoreRatios.size() > 0) {
                                long start = System.currentTimeMillis();
                                PrefKeys.saveObject(OwnApplicationLike.getOauthApplicationContext(),
                                        PrefKeys.SCORE_ADJUST_KEY, scoreRatios);
                                long time = System.currentTimeMillis() - start;
                                LogUtil.error("k_u", "saveObje KEY_SCORE_ADJUST time = " + time);
                                // Clearing the map after the save makes the next getter reread the
                                // new list; clearing it first would let a lookup in between reload
                                // the old one.
                                adjusters = null;
                            }
                        }
                    }

                    @Override
                    public void onRequestFailure(RequestInfo request, String message) {


                    }
                });
    }

    //返回分数级别  0 不及格  1 及格  2 良好  3 优秀
    public static int getScoreLevel(float score, ScoreAdjustUtil.ModuleType moduleType) {
        ensureLoaded();
        // All four ModuleType values are put in the map, so the lookup finds an adjuster for any
        // non-null moduleType.
        return adjusters.get(moduleType).computeLevel(score);
    }

    //返回分数级别  0 不及格  1即过。  2 优秀
    public static int getWordScoreLevel(float score, ScoreAdjustUtil.ModuleType moduleType) {
        ensureLoaded();
        return adjusters.get(moduleType).computeWordLevel(score);
    }


    //跟读考试基础评测比例
    public static float getOralTestRatio() {
        ensureLoaded();
        return oralTestRatio;
    }

    private int computeLevel(float score) {
        // Checks run from the highest line down, so with the defaults a score of 80 fails 85,
        // passes 75 and returns 2.
        if (score >= greatThreshold) {
            return 3;
        }

        if (score >= goodThreshold) {
            return 2;
        }

        if (score >= passThreshold) {
            return 1;
        }

        return 0;
    }

    //返回分数级别  0 不及格  1即过。  2 优秀
    private int computeWordLevel(float score) {
        // Local copies: the word lines must not replace the lines that getScoreLevel uses.
        float goodThreshold = this.goodThreshold;
        // The defaults 75 and 60 are both at least 10, so words use 8 and 6 unless the server
        // sends both lines nonzero and below 10; for example min_value 500 and 700 give pass 5.0
        // and good 7.0, which are kept.
        float passThreshold = this.passThreshold;
        //阈值为0或不小于10时，改用单词的默认阈值
        if (goodThreshold >= 10 || goodThreshold == 0 || passThreshold >= 10 || passThreshold == 0) {
            goodThreshold = 8;  //单词优秀线改为8分
            passThreshold = 6; //单词及格线改为6分
        }

        if (score >= goodThreshold) {
            return 2;
        }

        if (score >= passThreshold) {
            return 1;
        }

        return 0;
    }
}
