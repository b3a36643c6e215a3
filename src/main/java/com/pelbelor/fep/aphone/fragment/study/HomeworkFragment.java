/*
 * Builds one homework's card from a HomeworkEntity: a date range with a status, then one line per
 * part, each marked done or not. A line that has a screen opens it when tapped. refreshView
 * rebuilds every line from the entity; it runs on each resume and after a lesson item is handed
 * in. A tapped lesson item of the read list is remembered in opened, and a later
 * HomeworkSubmittedEvent marks it finished, reposts it as a HomeworkEvent and redraws the card.
 * Writing words by hand first loads the words with request 110 and only then opens its screen.
 */
package com.pelbelor.fep.aphone.fragment.study;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelbelor.english.aphone.R;
import com.pelbelor.fep.aphone.activity.study.HomeworkReadBookActivity;
import com.pelbelor.fep.aphone.activity.study.HomeworkReciteBookActivity;
import com.pelbelor.fep.aphone.activity.study.HomeworkReciteWordsActivity;
import com.pelbelor.fep.aphone.activity.study.NewReadBookHomeworkActivity;
import com.pelbelor.fep.aphone.activity.study.NewReciteBookHomeworkActivity;
import com.pelbelor.fep.aphone.activity.study.WordHandwritingActivity;
import com.pelbelor.fep.aphone.entity.HomeworkEntity;
import com.pelbelor.fep.aphone.entity.ReadTextEntity;
import com.pelbelor.fep.aphone.entity.ReciteTextEntity;
import com.pelbelor.fep.aphone.entity.ReciteWordEntity;
import com.pelbelor.fep.aphone.event.HomeworkEvent;
import com.pelbelor.fep.aphone.event.HomeworkSubmittedEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import de.greenrobot.event.EventBus;

import zhl.common.base.BaseRequestActivity;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.RequestInfo;
import zhl.common.request.RequestResponse;

/**
 * The card of one homework in the homework list: its days and its parts (exercises, words, words
 * by hand, each text to recite, each text to read aloud), each with whether it is done; a tap on
 * a part opens its screen.
 */
public class HomeworkFragment extends Fragment {
    /**
     * Set only by newInstance and not kept in the arguments. A fragment that the system rebuilds
     * has null here, and refreshView then leaves the card as it was inflated.
     */
    public HomeworkEntity homeworkEntity;
    // the lesson item whose screen the card opened last
    private ReadTextEntity opened;

    public static HomeworkFragment newInstance(HomeworkEntity homeworkEntity) {
        HomeworkFragment fragment = new HomeworkFragment();
        fragment.homeworkEntity = homeworkEntity;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered from create to destroy rather than only while resumed. The submission event
        // arrives while the lesson screen is in front, when this fragment is not resumed.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /** The lesson item opened was handed in: done, which the list hears of too. */
    public void onEventMainThread(HomeworkSubmittedEvent event) {
        // Null when no lesson item was tapped since the last resume, so a submission heard then
        // changes nothing.
        if (opened != null) {
            // opened is an element of the read list the card was drawn from, so this also marks
            // the item done in that list.
            opened.if_finished = 1;
            EventBus.getDefault().post(new HomeworkEvent(HomeworkEvent.Type.Homework_read, homeworkEntity.home_work_id, opened));
            refreshView();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.homework_fragment, container, false);
    }

    /**
     * Back from a part's screen, the part shows what its HomeworkEvent changed; a lesson item's
     * screen has posted its event by then.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Cleared on every return, so an item that was tapped and left without being handed in is
        // not marked by a later submission.
        opened = null;
        refreshView();
    }

    public void refreshView() {
        final HomeworkEntity homework = homeworkEntity;
        // There is no view before onCreateView or after the view is destroyed, and no entity after
        // a system rebuild; in either case there is nothing to draw.
        if (getView() == null || homework == null) {
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat("MM-dd", Locale.CHINA);
        // The bounds are inclusive. With begin 1000 and end 5000, now 5000 is still 进行中, now 5001
        // gives 已截止, and now 999 gives 未开始.
        String state = homework.now_time < homework.begin_time ? "未开始" : homework.now_time > homework.end_time ? "已截止" : "进行中";
        ((TextView) getView().findViewById(R.id.tv_homework_time)).setText(format.format(new Date(homework.begin_time))
                + " 至 " + format.format(new Date(homework.end_time)) + "  " + state);
        LinearLayout parts = (LinearLayout) getView().findViewById(R.id.ll_homework_parts);
        // refreshView runs again on each resume and each submission, so the old lines are removed
        // first; otherwise every part would be listed twice.
        parts.removeAllViews();
        if (homework.exercises_ids != null && homework.exercises_ids.length > 0) {
            addPart(parts, R.id.tv_part_exercise, "练习 " + homework.exercises_ids.length + "题",
                    homework.if_exercises_finished == 1, homework.exercises_score);
        }
        if (homework.words_ids != null && homework.words_ids.length > 0) {
            addPart(parts, R.id.tv_part_words, "单词 " + homework.words_ids.length + "个",
                    homework.if_word_finished == 1, homework.word_score).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HomeworkReciteWordsActivity.startWithHomework(getActivity(), homework);
                }
            });
        }
        if (!TextUtils.isEmpty(homework.hand_written_work_content)) {
            // A score of -1 makes addPart show 已完成 without a score.
            addPart(parts, R.id.tv_part_write, "手写：" + homework.hand_written_work_content,
                    homework.if_hand_written_work_finished == 1, -1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    writeWords(homework);
                }
            });
        }
        if (homework.recite_text_list != null) {
            for (final ReciteTextEntity text : homework.recite_text_list) {
                // done is fixed when the line is built; only a rebuilt card picks up a later
                // change.
                final boolean done = text.if_finished == 1;
                addPart(parts, R.id.tv_part_recite, "背诵：" + text.name, done, -1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HomeworkReciteBookActivity.launch(getActivity(), text, homework.home_work_id, isLast(homework, done),
                                text.grade_id, text.term);
                    }
                });
            }
        }
        if (homework.read_text_list != null) {
            for (final ReadTextEntity text : homework.read_text_list) {
                final boolean done = text.if_finished == 1;
                // Item type 2 is labelled as reciting. Any other type is labelled as reading with
                // its required count, for example 朗读：name 3遍.
                View part = addPart(parts, R.id.tv_part_read, (text.homework_item_type == 2 ? "背诵：" + text.name
                        : "朗读：" + text.name + " " + text.read_count + "遍"), done, -1);
                // Types 1 and 2 rely on opened and HomeworkSubmittedEvent to mark themselves done.
                // Type 0 instead opens page reading with the homework id and isLast passed in.
                if (text.homework_item_type != 0) {
                    // a lesson's item: read (1) or recited (2), handed in once
                    part.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Set before the launch, so it is in place when the lesson screen's
                            // submission event comes back.
                            opened = text;
                            if (text.homework_item_type == 2) {
                                NewReciteBookHomeworkActivity.launch(getActivity(), text);
                            } else {
                                NewReadBookHomeworkActivity.start(getActivity(), text);
                            }
                        }
                    });
                } else {
                    part.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            HomeworkReadBookActivity.start(getActivity(), text, homework.home_work_id, isLast(homework, done),
                                    text.grade_id, text.term);
                        }
                    });
                }
            }
        }
    }

    /** Spelling the homework's words by hand, once they are loaded (110). */
    private void writeWords(final HomeworkEntity homework) {
        // Assumes the host is a BaseRequestActivity; any other host throws ClassCastException
        // here.
        final BaseRequestActivity host = (BaseRequestActivity) getActivity();
        // The word ids go to request 110 as one array argument. The words screen opens only when
        // the response reports success; otherwise the response's message is shown as a toast.
        host.execute(RequestFactory.create(110, new Object[]{homework.words_ids}), new RequestCallback() {
            @Override
            public void onRequestSuccess(RequestInfo request, RequestResponse response) {
                if (response.isSuccess()) {
                    WordHandwritingActivity.start(host, (ArrayList<ReciteWordEntity>) response.getData(), homework.home_work_id, 0);
                } else {
                    host.toast(response.getMessage());
                }
            }

            @Override
            public void onRequestFailure(RequestInfo request, String message) {
                host.toast(message);
            }
        });
    }

    private TextView addPart(LinearLayout parts, int id, String name, boolean done, int score) {
        TextView part = new TextView(getActivity());
        part.setId(id);
        // A done part with score 85 reads "name    已完成 85分", and one with score -1 reads just 已完成.
        // A part not done shows 未完成 whatever its score.
        part.setText(name + "    " + (done ? "已完成" + (score >= 0 ? " " + score + "分" : "") : "未完成"));
        part.setTextSize(16);
        part.setTextColor(getResources().getColor(done ? R.color.theme_green : R.color.common_txt_orange));
        part.setPadding(0, 24, 0, 24);
        parts.addView(part);
        return part;
    }

    /** Whether the part (not done yet) is the last of the homework still to do. */
    private static boolean isLast(HomeworkEntity homework, boolean done) {
        // Counts each part still to do. Exercises, words and handwriting count only when present
        // and not marked 1; each text counts when its if_finished is 0.
        int left = (homework.exercises_ids != null && homework.exercises_ids.length > 0 && homework.if_exercises_finished != 1 ? 1 : 0)
                + (homework.words_ids != null && homework.words_ids.length > 0 && homework.if_word_finished != 1 ? 1 : 0)
                + (!TextUtils.isEmpty(homework.hand_written_work_content) && homework.if_hand_written_work_finished != 1 ? 1 : 0);
        if (homework.recite_text_list != null) {
            for (ReciteTextEntity text : homework.recite_text_list) {
                left += text.if_finished == 0 ? 1 : 0;
            }
        }
        if (homework.read_text_list != null) {
            for (ReadTextEntity text : homework.read_text_list) {
                left += text.if_finished == 0 ? 1 : 0;
            }
        }
        // True only for a part not yet done that is the last one left. For example, with words and
        // one recite text still open, left is 2 and the result is false; once the words are done,
        // tapping the recite text gives true.
        return !done && left == 1;
    }
}
