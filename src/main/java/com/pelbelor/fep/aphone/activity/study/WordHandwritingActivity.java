/*
 * Runs a landscape handwriting drill over a list of words passed in the intent. For each word it
 * plays the word's audio and lets the learner write on an ink view bound to a recognizer service,
 * then checks the text in the edit box against the word's accepted spellings. Recognition
 * candidates appear in a horizontal list, and tapping one copies it into the edit box. The next
 * button alternates between checking and advancing, tracked by checkState; advancing records a
 * result into scoreEntity, and after the last word the score, homework id, item type and study
 * time are filled in and the result page opens. Events from that page can restart the drill or
 * close it, and the arrow buttons slide the double-width ink view sideways through a repeating
 * Handler.
 */
package com.pelbelor.fep.aphone.activity.study;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.phatware.android.RecoInkView.InkView;
import com.phatware.android.Service.RecognizerService;
import com.pelbelor.english.aphone.R;
import com.pelbelor.fep.aphone.entity.HandwritingResultEntity;
import com.pelbelor.fep.aphone.entity.HandwritingScoreEntity;
import com.pelbelor.fep.aphone.entity.ReciteWordEntity;
import com.pelbelor.fep.aphone.event.HandwritingResultEvent;
import com.pelbelor.fep.aphone.ui.normal.Button;
import com.pelbelor.fep.aphone.ui.normal.EditText;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.AudioPlayer;
import com.pelbelor.fep.aphone.util.DensityUtils;
import com.pelbelor.fep.aphone.util.media.MediaPlayerController;
import com.pelbelor.fep.aphone.util.record.StudyTimer;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import zhl.common.base.BaseRequestActivity;

public class WordHandwritingActivity extends BaseRequestActivity implements View.OnTouchListener {

    /**
     * Intent key for the serializable list of ReciteWordEntity read back in initComponentValue;
     * the list order is the order the words are asked.
     */
    public static final String EXTRA_WORD_LIST = "KEY_WORD_LIST";

    /**
     * Starts a plain practice run: no homework id or item type is put, so both read back as 0 and
     * openResultPage passes false.
     */
    public static void start(BaseRequestActivity activity, ArrayList<ReciteWordEntity> wordEntities) {
        Intent intent = new Intent(activity, WordHandwritingActivity.class);
        intent.putExtra(EXTRA_WORD_LIST, wordEntities);
        activity.startActivity(intent);
    }

    /**
     * Read with a default of 0 when absent, and 0 is what openResultPage treats as no homework.
     */
    public static final String EXTRA_HOMEWORK_ID = "KEY_HOMEWORK_ID";

    /**
     * Copied unchanged into scoreEntity.homework_item_type when the last word is submitted.
     */
    public static final String EXTRA_ITEM_TYPE = "KEY_ITEM_TYPE";

    /**
     * Starts the exercise for a homework. A non-zero homeworkId is what makes openResultPage pass
     * true to the result page.
     */
    public static void start(BaseRequestActivity activity, ArrayList<ReciteWordEntity> wordEntities, final int homeworkId, int itemType) {
        Intent intent = new Intent(activity, WordHandwritingActivity.class);
        intent.putExtra(EXTRA_WORD_LIST, wordEntities);
        intent.putExtra(EXTRA_HOMEWORK_ID, homeworkId);
        intent.putExtra(EXTRA_ITEM_TYPE, itemType);
        activity.startActivity(intent);
    }

    private static final String TAG = "WordHandwritingActivity";

    @ViewInject(R.id.iv_back)
    private ImageView backButton;

    @ViewInject(R.id.tv_current_page)
    private TextView currentPageText;

    @ViewInject(R.id.tv_total_page)
    private TextView totalPageText;

    @ViewInject(R.id.iv_speaker)
    private ImageView speakerIcon;

    @ViewInject(R.id.tv_result)
    private EditText resultEdit;

    @ViewInject(R.id.iv_mark)
    private ImageView markIcon;

    @ViewInject(R.id.btn_rewrite)
    private Button rewriteButton;

    @ViewInject(R.id.btn_next)
    private Button nextButton;

    @ViewInject(R.id.ink_view)
    private InkView inkView;

    @ViewInject(R.id.tv_answer)
    private TextView answerText;

    @ViewInject(R.id.rv_words)
    private RecyclerView wordsRecycler;

    @ViewInject(R.id.ll_words)
    private LinearLayout wordsLayout;

    @ViewInject(R.id.iv_left)
    private ImageView leftArrow;

    @ViewInject(R.id.iv_right)
    private ImageView rightArrow;

    private ResultAdapter resultAdapter;

    /**
     * Set to this at the start of initComponentValue; SpacingItemDecoration reads it in its field
     * initializer, so it must be set before setupRecycler runs.
     */
    private Context context;

    /**
     * Taken from the speaker icon on each playWordAudio and cleared by the playback callback when
     * play stops or finishes, so the callback only touches the animation of the current playback.
     */
    public AnimationDrawable speakerAnimation;

    private List<ReciteWordEntity> wordEntities;

    /**
     * Parallel to wordEntities: entry i holds the accepted spellings for word i, built once by
     * buildAnswerSets.
     */
    private List<String[]> answerSets;

    private int currentIndex = 0;

    private int totalCount = 0;

    //0 -- can input word  1 -- can't input word
    private int checkState = 0;

    private int rightSoundId;

    private int wrongSoundId;

    /**
     * Holds the latest recognition candidates; the listener replaces the whole list, and the
     * adapter shows at most the first 8.
     */
    private ArrayList<String> recognizedResults = new ArrayList();

    public RecognizerService recognizer;

    private AudioPlayer player = AudioPlayer.getInstance();

    private StudyTimer studyTimer = new StudyTimer();

    private SoundPool soundPool;

    private ServiceConnection serviceConnection;

    /**
     * Accumulates one result per submitted word plus right and wrong counts; it is replaced with a
     * fresh one when the result page asks for a restart.
     */
    private HandwritingScoreEntity scoreEntity;

    private int homeworkId;

    private int itemType;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are injected before initComponentValue because it writes to them at once; the
        // EventBus registration here is paired with the unregister in onDestroy.
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_word_handwriting);
        ViewUtils.inject(this);
        EventBus.getDefault().register(this);
        initComponentValue();
        initComponentEvent();
    }

    @Override
    protected void onResume() {
        com.phatware.android.a.a_2.a(this);
        // Study time is only counted between onResume and onPause, so time spent in the background
        // is left out.
        studyTimer.resume();
        super.onResume();
    }

    @Override
    public void onPause() {
        studyTimer.pause();
        super.onPause();
    }

    @Override
    public void initComponentValue() {
        context = this;
        wordEntities = (List<ReciteWordEntity>) getIntent().getSerializableExtra(EXTRA_WORD_LIST);
        homeworkId = getIntent().getIntExtra(EXTRA_HOMEWORK_ID, 0);
        itemType = getIntent().getIntExtra(EXTRA_ITEM_TYPE, 0);
        scoreEntity = new HandwritingScoreEntity();
        scoreEntity.resultList = new ArrayList<>();
        // With a null or empty list the method returns right after creating scoreEntity, so the
        // sounds, recognizer, recycler and timer are never set up.
        if (wordEntities == null || wordEntities.isEmpty()) {
            return;
        }
        currentIndex = 0;
        totalCount = wordEntities.size();
        totalPageText.setText(" / " + String.valueOf(totalCount));
        answerSets = buildAnswerSets();
        resultEdit.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/ENGLISHLING-REGULAR.ttf"));
        initSound();
        // initPlayerCallback must run before refreshWordState, which plays the first word's audio
        // and registers playbackCallback with the player.
        initPlayerCallback();
        bindArrowListeners();
        setupInkView();
        setupRecycler();
        // checkState is still 0 here, so this shows the first word in writing mode and plays its
        // audio.
        refreshWordState();
        studyTimer.start();

    }

    private void bindArrowListeners() {
        leftArrow.setOnTouchListener(this);
        rightArrow.setOnTouchListener(this);
    }

    private void setupRecycler() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        wordsRecycler.setLayoutManager(layoutManager);
        // Every candidate gets 20dp of space on its right; see SpacingItemDecoration.
        wordsRecycler.addItemDecoration(new SpacingItemDecoration(DensityUtils.dp2px(this, 20)));
        resultAdapter = new ResultAdapter();
        wordsRecycler.setAdapter(resultAdapter);
    }

    private void initSound() {
        soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        rightSoundId = soundPool.load(this, R.raw.right_sound, 1);
        wrongSoundId = soundPool.load(this, R.raw.wrong_sound, 1);
    }

    private void playSound(int soundId) {
        // Plays at full volume on both channels, with no loop and at normal rate.
        soundPool.play(soundId, 1, 1, 0, 0, 1);
    }


    /**
     * Splits each word's english_text into the spellings isAnswerCorrect accepts, keeping the same
     * index as wordEntities.
     */
    private List<String[]> buildAnswerSets() {
        List<String[]> answerSets = new ArrayList<String[]>();
        for (ReciteWordEntity entity : wordEntities) {
            String textStr = entity.english_text;
            // "colour = color" yields {"colour", "color"}; each part is trimmed so spaces around
            // "=" don't count.
            if (textStr.contains("=")) {
                String[] answers = textStr.split("=");
                for (int i = 0; i < answers.length; i++) {
                    answers[i] = answers[i].trim();
                }
                answerSets.add(answers);
            } else if (textStr.contains("(") && textStr.contains(")")) {
                textStr = textStr.trim();
                String answer = textStr.substring(0, textStr.lastIndexOf("(")).trim();
                answerSets.add(new String[]{answer});
            } else {
                // Plain words become a single trimmed spelling, so "apple " yields {"apple"}.
                textStr = textStr.trim();
                answerSets.add(new String[]{textStr});
            }
        }
        return answerSets;
    }

    @Override
    public void initComponentEvent() {
        backButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        rewriteButton.setOnClickListener(this);
        speakerIcon.setOnClickListener(this);
        resultEdit.addTextChangedListener(new InputWatcher());
    }

    private MediaPlayerController.PlayerListener playbackCallback;

    private void initPlayerCallback() {
        // The callback is only created when the word at currentIndex, which is 0 at this point,
        // has an audio URL.
        if (hasAudio()) {
            playbackCallback = new MediaPlayerController.PlayerListener() {
                @Override
                public void onPlayFinish() {
                    // Stops the animation and resets it to its first frame, then drops the
                    // reference so later callbacks leave the icon alone.
                    if (speakerAnimation != null) {
                        speakerAnimation.stop();
                        speakerAnimation.selectDrawable(0);
                        speakerAnimation = null;
                    }

                }

                @Override
                public void onPlayPause() {
                }

                @Override
                public void onPlayStart() {
                    if (speakerAnimation != null) {
                        speakerAnimation.start();
                    }

                }

                @Override
                public void onPlayStop() {
                    if (speakerAnimation != null) {
                        speakerAnimation.stop();
                        speakerAnimation.selectDrawable(0);
                        speakerAnimation = null;
                    }
                }

            };
        }
    }

    private void playWordAudio() {
        if (hasAudio()) {
            // Stops any playback still running before the new word starts.
            player.stop();
            // The speaker icon's drawable must be an AnimationDrawable for this cast; onPlayStart
            // then animates it.
            speakerAnimation = (AnimationDrawable) speakerIcon.getDrawable();
            player.addListener(playbackCallback);
            player.play(wordEntities.get(currentIndex).audio_url, null, 600);
        }
    }


    /**
     * Also guards against currentIndex past the end and against a null entry, so it can be called
     * at any index.
     */
    private boolean hasAudio() {
        return wordEntities != null && !wordEntities.isEmpty()
                && wordEntities.size() > currentIndex
                && wordEntities.get(currentIndex) != null
                && !TextUtils.isEmpty(wordEntities.get(currentIndex).audio_url);
    }


    private void setupInkView() {
        com.phatware.android.a.b_2.a(this);
        bindRecognizerService();
        inkView.setReadyText(resultEdit);
        inkView.setOnRecognizedResultChangedListener(new InkView.a_2() {
            @Override
            public void a(ArrayList<String> results) {
                // The listener replaces the list rather than copying into it, and the candidate
                // row is hidden when there is nothing to pick.
                recognizedResults = results;
                if (!recognizedResults.isEmpty()) {
                    wordsLayout.setVisibility(View.VISIBLE);
                } else {
                    wordsLayout.setVisibility(View.GONE);
                }
                resultAdapter.notifyDataSetChanged();
            }
        });

        // Runs after layout so getWidth returns the measured width; the view is then widened to
        // twice the screen width. With a 1280px screen and a 1200px view, the ink width is 2560
        // and maxOffset is 1360, the furthest it can slide left.
        inkView.post(new Runnable() {
            @Override
            public void run() {
                int width = inkView.getWidth();
                int inkWidth = DensityUtils.getScreenWidth(hostActivity) * 2;
                inkView.getLayoutParams().width = inkWidth;
                maxOffset = inkWidth - width;
            }
        });
    }

    private int maxOffset;
    private void bindRecognizerService() {
        serviceConnection= new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Gets the service object through its binder and stores the ink view's Handler on
                // it before handing the service to the ink view.
                recognizer = ((RecognizerService.a_2) service).a();
                recognizer.b = inkView.getHandler();
                inkView.setService(recognizer);
                Log.e(TAG, "Service connected");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Detaches the service from the ink view and drops both references when the
                // connection is lost.
                inkView.setService(null);
                inkView = null;
                recognizer = null;
            }
        };
        Intent serviceIntent = new Intent(this, RecognizerService.class);
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }


    /**
     * Plays the sound, shows the mark and colours the written text, choosing right or wrong by
     * isAnswerCorrect.
     */
    private void showResult() {
        if (isAnswerCorrect()) {
            playSound(rightSoundId);
            markIcon.setImageResource(R.drawable.handwriting_mark_correct);
            markIcon.setVisibility(View.VISIBLE);
            resultEdit.setTextColor(getResources().getColor(R.color.common_light_green));
        } else {
            playSound(wrongSoundId);
            markIcon.setImageResource(R.drawable.handwriting_mark_wrong);
            markIcon.setVisibility(View.VISIBLE);
            resultEdit.setTextColor(getResources().getColor(R.color.pie_button_programe_practice));
        }
    }

    /**
     * State 0 clears the ink and resets everything for writing the word at currentIndex; state 1
     * locks the ink view and shows the verdict, plus the expected text when the answer is wrong.
     */
    private void refreshWordState() {
        if (checkState == 0) {
            inkView.a();
            inkView.setEnabled(true);
            markIcon.setVisibility(View.INVISIBLE);
            answerText.setVisibility(View.GONE);
            currentPageText.setText(String.valueOf(currentIndex + 1));
            resultEdit.setTextColor(getResources().getColor(R.color.black));
            nextButton.setText(context.getResources().getText(R.string.check_out));
            playWordAudio();
        } else {
            inkView.b();
            inkView.setEnabled(false);
            showResult();
            if (!isAnswerCorrect()) {
                showAnswer();
            }
            // On the last word the button reads submit, because the next press opens the result
            // page instead of advancing.
            if (isLastWord()) {
                nextButton.setText(context.getResources().getText(R.string.submit));
            } else {
                nextButton.setText(context.getResources().getText(R.string.next));
            }
        }

    }

    private void showAnswer() {
        // Shows the raw english_text, including any "(...)" part or "=" alternatives that
        // buildAnswerSets removed for comparison.
        answerText.setText(getResources().getText(R.string.answer_is) + wordEntities.get(currentIndex).english_text);
        answerText.setVisibility(View.VISIBLE);
    }

    private void openResultPage() {
        HandwritingResultActivity.start(this, scoreEntity, homeworkId != 0);
    }

    /**
     * Compares the whole edit text with each accepted spelling, ignoring case but without trimming
     * what was written: "Color" matches "color", while "color " does not.
     */
    private boolean isAnswerCorrect() {
        boolean isAnswerCorrect = false;
        String[] correctAnswer = answerSets.get(currentIndex);
        String writeAnswer = resultEdit.getText().toString();
        for (String answer : correctAnswer) {
            if (answer.equalsIgnoreCase(writeAnswer)) {
                isAnswerCorrect = true;
                break;
            }
        }
        return isAnswerCorrect;
    }

    private boolean isLastWord() {
        return currentIndex == totalCount - 1;
    }

    /**
     * Stores the raw english_text as the answer next to the text actually written, and counts the
     * verdict into right_count or wrong_count.
     */
    private void recordResult() {
        HandwritingResultEntity entity = new HandwritingResultEntity();
        entity.id = wordEntities.get(currentIndex).id;
        entity.answer = wordEntities.get(currentIndex).english_text;
        entity.result = resultEdit.getText().toString();
        entity.isCorrect = isAnswerCorrect();
        scoreEntity.resultList.add(entity);
        if (entity.isCorrect) {
            scoreEntity.right_count++;
        } else {
            scoreEntity.wrong_count++;
        }
    }


    @Override
    protected void onDestroy() {
        // Without words the recognizer was never bound, nor the sounds loaded.
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
        if (soundPool != null) {
            soundPool.release();
        }
        player.release();
        com.phatware.android.a.b_2.k();
        studyTimer.release();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_next:
                // An empty edit box shows a toast and changes nothing, so a blank answer is never
                // checked or recorded.
                if (TextUtils.isEmpty(resultEdit.getText().toString())) {
                   toast("你还没有写下单词哦");
                    return;
                }
                // The first press only reveals the verdict; the result is recorded on the second
                // press.
                if (checkState == 0) {
                    checkState = 1;
                    refreshWordState();
                    return;
                }
                // Reset before advancing so refreshWordState shows the next word in writing mode.
                checkState = 0;
                recordResult();
                if (!isLastWord()) {
                    currentIndex++;
                    refreshWordState();
                } else {
                    // Integer percentage rounded down: 7 right out of 9 words gives 700 / 9 = 77.
                    scoreEntity.score = scoreEntity.right_count * 100 / wordEntities.size();
                    scoreEntity.homework_id = homeworkId;
                    // The timer is paused before its time is read, so the recorded time stops at
                    // submission.
                    studyTimer.pause();
                    scoreEntity.spend_time = studyTimer.getSpendTime();
                    scoreEntity.homework_item_type = itemType;
                    openResultPage();
                }
                break;
            case R.id.iv_speaker:
                playWordAudio();
                break;
            case R.id.btn_rewrite:
                // Goes back to writing mode on the same word without recording anything, so a word
                // can be checked again after rewriting.
                checkState = 0;
                refreshWordState();
                break;
            default:
                break;
        }
    }

    /**
     * Delivered on the main thread by EventBus: type 1 starts the drill over from the first word
     * with an empty score, types 2 and 4 close this screen, and any other type is ignored.
     */
    public void onEventMainThread(HandwritingResultEvent event) {
        if (event != null) {
            switch (event.getType()) {
                case 1:
                    currentIndex = 0;
                    scoreEntity = new HandwritingScoreEntity();
                    scoreEntity.resultList = new ArrayList<>();
                    refreshWordState();
                    break;
                case 2:
                case 4:
                    finish();
                    break;
                default:
                    break;

            }
        }
    }


    /**
     * Holding an arrow starts repeated slide messages: the left arrow sends 2 and the right arrow
     * sends 1.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                switch (v.getId()) {
                    case R.id.iv_left:
                        touchHandler.sendEmptyMessage(2);
                        break;
                    case R.id.iv_right:
                        touchHandler.sendEmptyMessage(1);
                        break;
                    default:
                        return false;
                }
                break;
            // Lifting the finger or a cancelled gesture removes every pending message, which stops
            // the slide.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchHandler.removeCallbacksAndMessages(null);
                break;
            case MotionEvent.ACTION_MOVE:
                switch (v.getId()) {
                    case R.id.iv_left:
                    case R.id.iv_right:
                        // Dragging off the arrow's bounds stops the slide even before the finger
                        // is lifted.
                        if (event.getX() > v.getWidth() || event.getX() < 0 || event.getY() < 0 || event.getY() > v.getHeight()) {
                            touchHandler.removeCallbacksAndMessages(null);
                        }
                        break;
                    default:
                        return false;
                }
                break;
            default:
                return false;
        }
        // Consuming the event keeps the later MOVE and UP events of the gesture coming to this
        // listener.
        return true;
    }


    // 1 shifts the ink view left step by step up to maxOffset, 2 shifts it back to 0
    private Handler touchHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) inkView.getLayoutParams();
            // The ink view's slide position is kept as its left margin, from 0 down to -maxOffset.
            int offset = params.leftMargin;
            switch (msg.what) {
                case 1:
                    // Already at the far left, so the message stops repeating.
                    if (offset < 0 && Math.abs(offset) == maxOffset) {
                        return;
                    }
                    offset = offset - 10;

                    // Clamps the last step: with maxOffset 1355, going from -1350 to -1360 is cut
                    // back to -1355, and the next message stops at the check above.
                    if (offset < 0 && Math.abs(offset) > maxOffset) {
                        offset = -maxOffset;
                    }
                    params.setMargins(offset, params.topMargin, params.rightMargin, params.bottomMargin);
                    inkView.setLayoutParams(params);
                    // Re-sends itself every 5 ms, moving 10px each time until the limit is reached
                    // or onTouch removes the messages.
                    sendEmptyMessageDelayed(1, 5);
                    break;
                case 2:
                    // At 0 nothing is re-sent, so the slide back stops by itself; a step past 0 is
                    // clamped to 0.
                    if (offset < 0) {
                        offset = offset + 10;
                        if (offset > 0) {
                            offset = 0;
                        }
                        params.setMargins(offset, params.topMargin, params.rightMargin, params.bottomMargin);
                        inkView.setLayoutParams(params);
                        sendEmptyMessageDelayed(2, 5);
                    }
                    break;
            }
        }
    };

    private class InputWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Keeps the cursor at the end after every change, including text set from a picked
            // candidate.
            resultEdit.setSelection(resultEdit.getText().toString().length());
        }

    }

    /**
     * Lists the recognition candidates from recognizedResults and copies a tapped one into the
     * edit box.
     */
    private class ResultAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(WordHandwritingActivity.this)
                    .inflate(R.layout.item_handwriting_recognized_result, parent, false);
            return new ResultViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ResultViewHolder) {
                // Entries that are blank after trimming are not bound.
                if (!TextUtils.isEmpty(recognizedResults.get(position).trim())) {
                    String result = recognizedResults.get(position);
                    ((ResultViewHolder)holder).resultText.setText(result);
                    ((ResultViewHolder)holder).resultText.setTag(position);
                    // Highlights the candidate that exactly matches the current edit text, with
                    // case counting.
                    if(result.equals(resultEdit.getText().toString())) {
                        ((ResultViewHolder)holder).resultText.setSelected(true);
                    } else {
                        ((ResultViewHolder)holder).resultText.setSelected(false);
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return Math.min(recognizedResults.size(), 8);
        }

        class ResultViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            @ViewInject(R.id.tv_recognized_result)
            TextView resultText;

            private ResultViewHolder(View itemView) {
                super(itemView);
                ViewUtils.inject(this, itemView);
                resultText.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // Reads back the position from the tag set in onBindViewHolder; the refresh
                // afterwards moves the highlight to the picked candidate.
                int position = (int)v.getTag();
                resultEdit.setText(recognizedResults.get(position));
                ResultAdapter.this.notifyDataSetChanged();
            }
        }
    }

    private class SpacingItemDecoration extends RecyclerView.ItemDecoration {

        /**
         * Needs the activity's context field already set when setupRecycler creates this
         * decoration.
         */
        Drawable divider = ContextCompat.getDrawable(context,R.drawable.transparent_divider);
        int spacing;
        SpacingItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            drawDividers(c, parent);
        }


        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDrawOver(c, parent, state);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Reserves spacing pixels to the right of every item and none on the other sides.
            outRect.set(0,0,spacing,0);
        }

        private void drawDividers(Canvas c, RecyclerView parent) {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();
            // Stops one short of the child count, so the divider is drawn between adjacent visible
            // items and not after the last one.
            for (int i = 0; i < childCount - 1; i++) {
                final View child = parent.getChildAt(i);
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                final int left = child.getRight() + params.rightMargin;
                final int right = left + spacing;
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }

}
