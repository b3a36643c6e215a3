/*
 * Lets the user pick a grade and volume, a textbook edition and an exercise book, then saves the
 * choice. Selections start from the logged-in user's profile; picker dialogs report back through
 * EventBus events, and each handler updates userBookInfo and the labels and clears the choices
 * that depend on it. Requests chain by type: 189 fetches the editions for a grade and volume, and
 * 190 saves the selection. When 190 succeeds, 61 fetches feature switches, after which book data
 * loads and the screen closes. The save button is enabled only while grade, volume, edition and
 * exercise type are all positive.
 */
package com.pelbelor.fep.aphone.activity.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.english.aphone.R;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.BaseActivity;
import com.pelbelor.fep.aphone.activity.FrameActivity;
import com.pelbelor.fep.aphone.config.FeatureSwitch;
import com.pelbelor.fep.aphone.dialog.GradePickerDialog;
import com.pelbelor.fep.aphone.dialog.OptionPickerDialog;
import com.pelbelor.fep.aphone.entity.PublishExerciseEntity;
import com.pelbelor.fep.aphone.entity.UserBookInfoEntity;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.event.GradeSelectedEvent;
import com.pelbelor.fep.aphone.event.OptionSelectedEvent;
import com.pelbelor.fep.aphone.ui.RequestLoadingView;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.BookDataLoader;
import com.pelbelor.fep.aphone.util.GradeUtil;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.RequestInfo;
import zhl.common.request.RequestResponse;

public class ChooseBookActivity extends BaseActivity implements RequestCallback {

    @ViewInject(R.id.tv_back)
    private TextView backText;

    @ViewInject(R.id.rl_title)
    private RelativeLayout titleLayout;

    @ViewInject(R.id.rl_grade)
    RelativeLayout gradeLayout;
    @ViewInject(R.id.tv_book)
    TextView bookText;

    @ViewInject(R.id.rl_business_version)
    RelativeLayout businessVersionLayout;
    @ViewInject(R.id.tv_business_version)
    TextView businessVersionText;

    @ViewInject(R.id.rl_exercise_name)
    RelativeLayout exerciseNameLayout;
    @ViewInject(R.id.tv_exercise_name)
    TextView exerciseNameText;

    @ViewInject(R.id.rl_loading)
    private RequestLoadingView loadingView;

    @ViewInject(R.id.btn_save)
    Button saveButton;

    private UserBookInfoEntity userBookInfo;

    private int showType; // 1：开始页选择课本
    /**
     * Set by the first back press in start-page mode; a Runnable clears it after 2000 ms, so only
     * a second press inside that window leaves.
     */
    private Boolean backPressed = false;

    /**
     * Editions from the last successful 189 response; the edition picker lists these, and the list
     * stays empty until data arrives.
     */
    ArrayList<PublishExerciseEntity> publishList = new ArrayList<>();

    /**
     * True while the full-screen loading view is shown for a 189 request, so the success handler
     * hides it once and then clears the flag.
     */
    private Boolean loadingShown = false;

    /**
     * Edition whose exercise books the exercise picker offers; set by matching the saved
     * businessId in a 189 response, or by the user picking an edition.
     */
    PublishExerciseEntity selectedPublish;
    PublishExerciseEntity.ExerciseBookInfo selectedBookInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_choose_book_activity);
        // Views must be injected before initComponentEvent attaches listeners to them.
        ViewUtils.inject(this);
        // Registration lets picker events reach the onEventMainThread handlers; onDestroy
        // unregisters.
        EventBus.getDefault().register(this);

        initComponentEvent();
        initComponentValue();
    }

    @Override
    public void initComponentEvent() {
        gradeLayout.setOnClickListener(this);
        businessVersionLayout.setOnClickListener(this);
        exerciseNameLayout.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        backText.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        // Defaults to 1 when the extra is absent, so start-page behaviour applies.
        showType = getIntent().getIntExtra("show_type", 1);

        if (showType == 1) {
            // Start-page mode has no back link; leaving goes through the double-press rule in
            // onBackPressed.
            backText.setVisibility(View.GONE);
        }

        // The working selection is a separate entity seeded from the current user, which is
        // changed only after a successful save.
        userBookInfo = new UserBookInfoEntity();
        userBookInfo.grade = OwnApplicationLike.getUserInfo().grade_id;
        userBookInfo.volume = OwnApplicationLike.getUserInfo().volume;
        userBookInfo.businessId = OwnApplicationLike.getUserInfo().business_id;
        userBookInfo.businessName = OwnApplicationLike.getUserInfo().business_name;
        userBookInfo.exerciseType = OwnApplicationLike.getUserInfo().exercise_type;
        userBookInfo.exerciseName = OwnApplicationLike.getUserInfo().exercise_name;

        setGradeText(userBookInfo.grade, userBookInfo.volume);
        setBusinessName(userBookInfo.businessName);
        setExerciseName(userBookInfo.exerciseName);

        // Editions can only be fetched for a known grade and volume; if either is zero the list
        // stays empty until a grade is picked.
        if (userBookInfo.grade != 0 && userBookInfo.volume != 0) {
            loadingShown = true;
            // Reload reissues the same 189 request with the current grade and volume.
            loadingView.setOnReloadListener(new RequestLoadingView.LoadingListener() {
                @Override
                public void onReload() {
                    loadingShown = true;
                    loadingView.showLoading("数据加载中，请稍后...");
                    execute(RequestFactory.create(189, userBookInfo.grade, userBookInfo.volume), ChooseBookActivity.this);
                }
            });
            execute(RequestFactory.create(189, userBookInfo.grade, userBookInfo.volume), ChooseBookActivity.this);

            loadingView.showLoading("数据加载中，请稍后...");
        }

        // A user whose saved choice is already complete can save at once.
        updateSaveButton();
    }

    private void setBusinessName(String businessName) {
        businessVersionText.setText(businessName);
    }

    private void setGradeText(int grade, int volume) {

        // A non-positive grade or volume leaves the old label, so the empty-list path in
        // onRequestSuccess clears bookText itself.
        if (grade > 0 && volume > 0) {
            bookText.setText(GradeUtil.getBookName(grade, volume));
        }
    }

    public void setExerciseName(String exerciseName) {
        exerciseNameText.setText(exerciseName);
    }

    /**
     * One book is enough to show the row here, whereas the edition-pick handler requires more than
     * one.
     */
    private void updateExerciseVisibility(PublishExerciseEntity selectedPublish) {
        if (selectedPublish.exercise_book_list != null && selectedPublish.exercise_book_list.size() > 0) {
            exerciseNameLayout.setVisibility(View.VISIBLE);
        } else {
            exerciseNameLayout.setVisibility(View.GONE);

            // With no exercise books, type 2 is forced so the exercise-type check in
            // updateSaveButton passes without a pick.
            userBookInfo.exerciseType = 2;
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.rl_grade:
                openGradePicker();
                break;
            case R.id.rl_business_version:
                // The edition list is only loaded for a set grade and volume, so without them the
                // user is asked to choose a textbook first.
                if (userBookInfo.grade != 0 && userBookInfo.volume != 0) {
                    openBusinessPicker();
                } else {
                    toast("请先选择课本");
                }

                break;
            case R.id.rl_exercise_name:
                openExercisePicker();
                break;
            case R.id.btn_save:
                // The dialog stays up through the 190 save and the 61 follow-up; the 61 success
                // branch hides it.
                showLoadingDialog();

                execute(RequestFactory.create(190, userBookInfo), ChooseBookActivity.this);
                break;
        }
    }

    private void openGradePicker() {
        GradePickerDialog.newInstance(userBookInfo.grade, userBookInfo.volume).show(ChooseBookActivity.this);
    }

    private void openBusinessPicker() {
        OptionPickerDialog.newInstance(publishList, 1, userBookInfo.businessName).show(ChooseBookActivity.this);
    }

    private void openExercisePicker() {
        ArrayList<PublishExerciseEntity> listPublish = new ArrayList<>();
        listPublish.add(selectedPublish);
        OptionPickerDialog.newInstance(listPublish, 2, userBookInfo.exerciseName).show(ChooseBookActivity.this);
    }

    @Override
    public void onRequestSuccess(RequestInfo request, RequestResponse response) {

        // A response that reports failure shows its message and hides both loading indicators,
        // whatever the request type.
        if (response.isSuccess()) {
            switch (request.getType()) {
                case 189:
                    // Unchecked cast: the factory for type 189 is relied on to return a list of
                    // PublishExerciseEntity.
                    List<PublishExerciseEntity> list = (List<PublishExerciseEntity>) response.getData();

                    if (loadingShown) {
                        loadingShown = false;
                        loadingView.hideLoading();
                    }

                    // A new list replaces any earlier editions, so the edition picker always shows
                    // the latest grade's data.
                    publishList = new ArrayList<>(list);

                    hideLoadingDialog();

                    if (publishList == null || publishList.size() == 0) { // 如果没有教材版本，讲年级置空
                        userBookInfo.grade = 0;
                        userBookInfo.volume = 0;
                        bookText.setText("");
                        updateSaveButton();
                        toast("暂无对应的教材版本，请选择其他年级");
                        return;
                    }

                    // Restores the saved edition; if several entries share the businessId the last
                    // one wins, as the loop does not break.
                    if (userBookInfo.businessId > 0) {
                        for (PublishExerciseEntity entity : publishList) {
                            if (entity.business_id == userBookInfo.businessId) {
                                selectedPublish = entity;
                                updateExerciseVisibility(selectedPublish);
                            }
                        }
                    }



                    break;

                case 190:

                    UserEntity user = OwnApplicationLike.getUserInfo();
                    // The server accepted the selection, so it becomes the locally logged-in
                    // user's profile before switches are fetched for the new grade and volume.
                    user.business_id = userBookInfo.businessId;
                    user.business_name = userBookInfo.businessName;
                    user.exercise_type = userBookInfo.exerciseType;
                    user.exercise_name = userBookInfo.exerciseName;
                    user.grade_id = userBookInfo.grade;
                    user.volume = userBookInfo.volume;

                    OwnApplicationLike.loginUser(user);

                    execute(RequestFactory.create(61, user.grade_id, user.volume), ChooseBookActivity.this);
                    break;

                case 61:

                    hideLoadingDialog();

                    List switchList = (List) response.getData();

                    FeatureSwitch.update(switchList);

                    // Two loads start for the chosen book, their arguments differing in the third
                    // and fourth values: 1 and 0, then 0 and the exercise type.
                    BookDataLoader.obtain(userBookInfo.grade, userBookInfo.volume, 1, 0, userBookInfo.businessId).load();
                    BookDataLoader.obtain(userBookInfo.grade, userBookInfo.volume, 0, userBookInfo.exerciseType, userBookInfo.businessId).load();

                    // In start-page mode the main frame opens next; otherwise finishing returns to
                    // the caller.
                    if (showType == 1) {
                        FrameActivity.start(this);
                    }
                    finish();
                    break;

            }
        } else {
            toast(response.getMessage());
            hideLoadingDialog();
            loadingView.hideLoading();
        }
    }

    @Override
    public void onRequestFailure(RequestInfo request, String message) {
        // Both indicators are hidden because a failure can come from a 189 load, which uses the
        // loading view, or from a save, which uses the dialog.
        hideLoadingDialog();
        loadingView.hideLoading();
        switch (request.getType()) {
            default:
                toast(message);
        }
    }


    @Override
    public void onBackPressed() {

        // Outside start-page mode, back leaves immediately.
        if (backPressed || showType != 1) {
            super.onBackPressed();
        } else {
            backPressed = true;
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_LONG).show();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressed = false;
                }
            }, 2000);
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Pass 1 for start-page mode; any other value shows the back link and lets back leave at once.
     */
    public static void start(Context context, int showType) {
        Intent intent = new Intent(context, ChooseBookActivity.class);
        intent.putExtra("show_type", showType);
        context.startActivity(intent);
    }


    public void onEventMainThread(GradeSelectedEvent event) {
        // Editions and exercises depend on the grade, so both are cleared below and save stays
        // disabled until they are chosen again.
        userBookInfo.grade = event.grade;
        userBookInfo.volume = event.volume;

        setGradeText(userBookInfo.grade, userBookInfo.volume);

        userBookInfo.businessId = 0;
        userBookInfo.businessName = "";
        setBusinessName("");

        userBookInfo.exerciseType = 0;
        userBookInfo.exerciseName = "";
        setExerciseName("");
        exerciseNameLayout.setVisibility(View.GONE);

        updateSaveButton();

        // The list is refetched without setting loadingShown, so the full-screen loading view is
        // not shown for this request.
        execute(RequestFactory.create(189, userBookInfo.grade, userBookInfo.volume), ChooseBookActivity.this);
    }

    public void onEventMainThread(OptionSelectedEvent event) {

        // Type 1 comes from the edition picker; any other type comes from the exercise picker,
        // which openExercisePicker opens with type 2.
        if (event.type == 1) {
            selectedPublish = (PublishExerciseEntity) event.data;
            userBookInfo.businessId = selectedPublish.business_id;
            userBookInfo.businessName = selectedPublish.publish_name;

            setBusinessName(selectedPublish.publish_name);

            if (selectedPublish.exercise_book_list != null && selectedPublish.exercise_book_list.size() > 1) { // 只有一个练习册不让选
                userBookInfo.exerciseType = 0;
                userBookInfo.exerciseName = "";
                setExerciseName("");
                exerciseNameLayout.setVisibility(View.VISIBLE);
            } else {
                // With one book or none the row hides and type 2 lets save enable; two or more
                // books leave exerciseType 0, keeping save disabled until one is picked.
                userBookInfo.exerciseType = 2;
                userBookInfo.exerciseName = "";
                setExerciseName("");
                exerciseNameLayout.setVisibility(View.GONE);
            }
        } else {
            selectedBookInfo = (PublishExerciseEntity.ExerciseBookInfo) event.data;
            userBookInfo.exerciseType = selectedBookInfo.exercise_type;
            userBookInfo.exerciseName = selectedBookInfo.exercise_name;

            setExerciseName(selectedBookInfo.exercise_name);
        }

        updateSaveButton();
    }

    private void updateSaveButton() {
        // For example, grade 3, volume 1 and businessId 5 with exerciseType 0 still disable the
        // button.
        if (userBookInfo.grade > 0 && userBookInfo.volume > 0 && userBookInfo.businessId > 0 && userBookInfo.exerciseType > 0) {
            saveButton.setEnabled(true);
        } else {
            saveButton.setEnabled(false);
        }
    }
}
