/*
 * Colors each word of a display text by its pronunciation score. The JSON result is parsed into
 * PCResult, the words of all its lines are flattened and type-4 words dropped. Each remaining word
 * is then located in the text in order and given a green, red or black span from
 * ScoreAdjustUtil.getWordScoreLevel for PracticeWord. The spanned text is finally set on the
 * TextView.
 */
package com.pelbelor.fep.aphone.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.pelbelor.fep.aphone.entity.PCLine;
import com.pelbelor.fep.aphone.entity.PCResult;
import com.pelbelor.fep.aphone.entity.PCWord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import zhl.common.utils.JsonHp;

/**
 * @Description 按单词评分给文本着色的工具类
 */
public class WordScoreColorizer {
    /**
     * Private and not changed in this class; when false, words are still located but no spans are
     * added.
     */
    private static boolean colorEnabled = true;     //单词句子着色开关
    private static boolean legacyMode = false;

    //单词文本着色
    public static void colorizeWords(SpannableString spannableString, String pcResult, TextView title) {
        PCResult result = JsonHp.getGson().fromJson(pcResult, PCResult.class);

        // Searching runs on this copy while the spans go onto spannableString.
        StringBuilder pinyinContent = new StringBuilder(spannableString);
        int offset = 0;
        // No lines, or a first line without words, turn the whole text red; a later line without
        // words is skipped.
        if (result == null || result.lines == null || result.lines.isEmpty() || result.lines.get(0).words == null) {
            spannableString.setSpan(
                    new ForegroundColorSpan(ColorUtil.ColorType.RED.color), 0,
                    spannableString.toString().length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            title.setText(spannableString);
            return;
        }

        List<PCWord> words = new ArrayList<>();
        for (PCLine line : result.lines) {
            if (line.words != null) {
                words.addAll(line.words);
            }
        }
        // 移除 type 为 4 的词
        for (Iterator<PCWord> it = words.iterator(); it.hasNext(); ) {
            PCWord w = it.next();
            if (w.type == 4) {
                it.remove();
            }
        }

        for (int i = 0; i < words.size(); i++) {
            PCWord word = words.get(i);
            // Searching from offset matches repeated words in order; a word that is not found is
            // skipped and leaves offset unchanged.
            int start = pinyinContent.indexOf(word.text, offset);
            if (start != -1) {
                // The span also takes the character after the word unless the word ends the text:
                // in "good day", good spans 0 to 5 including the space, and day spans 5 to 8.
                offset = start + word.text.length();
                //兼容最后一行  处理索引越界问题
                if (offset + 1 <= pinyinContent.length()) {
                    offset++;
                }

                if (colorEnabled) {
                    // The first lookup may load the score config from preferences.
                    if (ScoreAdjustUtil.getWordScoreLevel((float) word.score, ScoreAdjustUtil.ModuleType.PracticeWord) == 2) {  //优秀 绿色
                        spannableString.setSpan(new ForegroundColorSpan(ColorUtil.ColorType.GREEN.color), start, offset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else if (ScoreAdjustUtil.getWordScoreLevel((float) word.score, ScoreAdjustUtil.ModuleType.PracticeWord) == 0) {  //不及格 红色
                        spannableString.setSpan(new ForegroundColorSpan(ColorUtil.ColorType.RED.color), start, offset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {  //及格 黑色
                        spannableString.setSpan(new ForegroundColorSpan(ColorUtil.ColorType.BLACK.color), start, offset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                }
            }
        }
        title.setText(spannableString);
    }
}
