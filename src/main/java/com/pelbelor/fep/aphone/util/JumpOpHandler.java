/*
 * Turns a server-sent jump instruction into navigation. handleMessage parses a message's JSON
 * jump_op into a JumpOpEntity, and dispatchJump switches on op_type to do one of three things:
 * start a screen, show a lock dialog when a permission is missing, or fire a request whose
 * JumpRequestCallback opens the screen once data arrives. When the caller is a BaseRequestActivity
 * and isFinish is true, that activity is finished after the new screen starts. In several cases a
 * non-activity context instead saves the jump and opens FrameActivity. Cases 31 and 32 read a
 * static series list that setCourseSeries must fill first. Unmatched op types do nothing.
 */
package com.pelbelor.fep.aphone.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.AppBaseActivity;
import com.pelbelor.fep.aphone.activity.FrameActivity;
import com.pelbelor.fep.aphone.activity.course.CourseOrchardPreviewActivity;
import com.pelbelor.fep.aphone.activity.course.HomeExtraCourseOrchardActivity;
import com.pelbelor.fep.aphone.activity.course.PracticeListActivity;
import com.pelbelor.fep.aphone.activity.course.StudyGuideActivity;
import com.pelbelor.fep.aphone.activity.course.UnitPartListActivity;
import com.pelbelor.fep.aphone.activity.discover.CommonWebViewActivity;
import com.pelbelor.fep.aphone.activity.dubbing.DubActivity;
import com.pelbelor.fep.aphone.activity.dubbing.DubSeriesDetailActivity;
import com.pelbelor.fep.aphone.activity.dubbing.UserDubActivity;
import com.pelbelor.fep.aphone.activity.feedback.CollectionWrongQuestionActivity;
import com.pelbelor.fep.aphone.activity.home.ChooseBookActivity;
import com.pelbelor.fep.aphone.activity.mclass.ClassMainActivity;
import com.pelbelor.fep.aphone.activity.mclass.ClassMessageActivity;
import com.pelbelor.fep.aphone.activity.mclass.StudentInfoActivity;
import com.pelbelor.fep.aphone.activity.me.ChooseClassActivity;
import com.pelbelor.fep.aphone.activity.me.MeSettingActivity;
import com.pelbelor.fep.aphone.activity.me.MeUpdatePwdActivity;
import com.pelbelor.fep.aphone.activity.me.MeUpdateTelActivity;
import com.pelbelor.fep.aphone.activity.me.MeUserInfoActivity;
import com.pelbelor.fep.aphone.activity.me.MsgDetailActivity;
import com.pelbelor.fep.aphone.activity.study.HomeworkDetailActivity;
import com.pelbelor.fep.aphone.activity.study.PaperTestActicity;
import com.pelbelor.fep.aphone.activity.study.ReadBookActivity;
import com.pelbelor.fep.aphone.activity.study.ReadBookCampaignActivity;
import com.pelbelor.fep.aphone.activity.study.SpokenMainActivity;
import com.pelbelor.fep.aphone.activity.study.SpokenPkRecordActivity;
import com.pelbelor.fep.aphone.activity.study.StudyToolsActivity;
import com.pelbelor.fep.aphone.config.PurviewManager;
import com.pelbelor.fep.aphone.constant.PaperType;
import com.pelbelor.fep.aphone.dialog.CourseLockDialog;
import com.pelbelor.fep.aphone.entity.JumpOpEntity;
import com.pelbelor.fep.aphone.entity.MessageEn;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.entity.course.CourseCatalogEntity;
import com.pelbelor.fep.aphone.entity.course.CourseSerieEntity;
import com.pelbelor.fep.aphone.entity.question.PaperEntity;
import com.pelbelor.fep.aphone.util.paper.PaperLauncher;

import java.util.List;

import zhl.common.base.BaseRequestActivity;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestExecutor;
import zhl.common.request.RequestFactory;
import zhl.common.request.RequestInfo;
import zhl.common.request.RequestResponse;
import zhl.common.utils.JsonHp;

public class JumpOpHandler {

    /**
     * Static cache shared by every caller of cases 31 and 32. It stays null until setCourseSeries
     * runs, and while it is null or empty those cases open nothing and leave the caller
     * unfinished.
     */
    private static List<CourseSerieEntity> courseSeries;


    /**
     * Entry point for a received message. It returns at once when the message is null or jump_op
     * is null or empty. It handles op_type 13 itself because the detail screen needs the whole
     * MessageEn rather than just the parsed jump. Every other type is forwarded to dispatchJump
     * with the same context and isFinish.
     */
    public static void handleMessage(Context context, MessageEn msgEntity, boolean isFinish) {
        if (msgEntity == null || TextUtils.isEmpty(msgEntity.jump_op)) {
            return;
        }
        JumpOpEntity jumpOpEntity = null;
        try {
            // When Gson throws on malformed JSON, the exception is swallowed and jumpOpEntity
            // stays null. The null check below then turns a bad message into a silent no-op
            // instead of a crash.
            jumpOpEntity = JsonHp.getGson().fromJson(msgEntity.jump_op, JumpOpEntity.class);
        } catch (Exception e) {
        }
        if (jumpOpEntity != null) {
            // dispatchJump has no case 13, so a JumpOpEntity with op_type 13 passed to it directly
            // does nothing; only this path opens the message detail.
            if (jumpOpEntity.op_type == 13) {
                MsgDetailActivity.start(context, msgEntity);
                if (isFinish && context instanceof BaseRequestActivity) {
                    ((BaseRequestActivity) context).finish();
                }
            } else {
                dispatchJump(context, jumpOpEntity, isFinish);
            }
        }
    }


    /**
     * Routes an already-parsed jump. The usual pattern is to start the target screen and only then
     * finish the caller, and only when isFinish is set and the context is a BaseRequestActivity.
     * With any other context, finishing is skipped because there is no activity to close.
     */
    public static void dispatchJump(Context context, JumpOpEntity jumpOpEntity, boolean isFinish) {
        if (jumpOpEntity == null) {
            return;
        }
        switch (jumpOpEntity.op_type) {
            case 1:
                // In permission-gated cases, only an activity context is checked against
                // PurviewManager. Any other context skips the check and hands the jump to
                // openFrameWithAdInfo instead.
                if (context instanceof BaseRequestActivity) {
                    if (PurviewManager.hasPurview("ZHL_ORALTEST")) {
                        SpokenMainActivity.start(context, jumpOpEntity.grade_id, jumpOpEntity.volume_id, jumpOpEntity.book_type, jumpOpEntity.source_id);
                        if (isFinish) {
                            ((BaseRequestActivity) context).finish();
                        }
                    } else {
                        // When the permission is absent, the lock dialog is shown and the caller
                        // is never finished, even with isFinish true, so the user stays on the
                        // current screen.
                        CourseLockDialog.show(context, false, null);
                    }
                } else {
                    openFrameWithAdInfo(context, jumpOpEntity);
                }
                break;
            case 2:
                // Opens the unit part list with a fixed argument of 10 and ignores the jump's
                // source_id, unlike case 11, which passes source_id through.
                UnitPartListActivity.start(context, 10);
                if (isFinish && context instanceof BaseRequestActivity) {
                    ((BaseRequestActivity) context).finish();
                }
                break;
            case 3:
                if (context instanceof BaseRequestActivity) {
                    if (PurviewManager.hasPurview("ZHL_EXAMINATION")) {
                        PaperTestActicity.start(context);
                        if (isFinish) {
                            ((BaseRequestActivity) context).finish();
                        }
                    } else {
                        CourseLockDialog.show(context, false, null);
                    }
                } else {
                    openFrameWithAdInfo(context, jumpOpEntity);
                }

                break;
            case 4:
                HomeworkDetailActivity.start(context, jumpOpEntity.source_id);
                if (isFinish && context instanceof BaseRequestActivity) {
                    ((BaseRequestActivity) context).finish();
                }
                break;
            case 5:
                FrameActivity.start(context, FrameActivity.TAB_DISCOVER);
                if (isFinish && context instanceof BaseRequestActivity) {
                    ((BaseRequestActivity) context).finish();
                }
                break;
            case 6:
                if (context instanceof BaseRequestActivity) {
                    if (PurviewManager.hasPurview("ZHL_DIANDU_BOOK")) {
                        ReadBookActivity.start(context, jumpOpEntity.grade_id, jumpOpEntity.volume_id, jumpOpEntity.book_type);
                        if (isFinish) {
                            ((BaseRequestActivity) context).finish();
                        }
                    } else {
                        CourseLockDialog.show(context, false, "ZHL_DIANDU_BOOK");
                    }
                } else {
                    openFrameWithAdInfo(context, jumpOpEntity);
                }

                break;
            case 7:
                if (context instanceof BaseRequestActivity) {
                    if (PurviewManager.hasPurview("ZHL_DIANDU_EXERCISE")) {
                        ReadBookCampaignActivity.startWithIds(context, jumpOpEntity.grade_id, jumpOpEntity.volume_id, jumpOpEntity.book_type);
                        if (isFinish) {
                            ((BaseRequestActivity) context).finish();
                        }
                    } else {
                        CourseLockDialog.show(context, false, "ZHL_DIANDU_BOOK");
                    }
                } else {
                    openFrameWithAdInfo(context, jumpOpEntity);
                }

                break;
            case 8:
                FrameActivity.start(context, FrameActivity.TAB_ME);
                if (isFinish && context instanceof BaseRequestActivity) {
                    ((BaseRequestActivity) context).finish();
                }
                break;
            case 9:
                UserDubActivity.start(context, jumpOpEntity.source_id);
                if (isFinish && context instanceof BaseRequestActivity) {
                    ((BaseRequestActivity) context).finish();
                }
                break;
            case 10:
                DubActivity.start(context, jumpOpEntity.source_id);
                if (isFinish && context instanceof BaseRequestActivity) {
                    ((BaseRequestActivity) context).finish();
                }
                break;
            case 11:
                // A source_id of -1 means no target, so nothing opens and the caller is not
                // finished. For example, source_id 5 opens UnitPartListActivity with 5, while -1
                // falls straight to the break.
                if (jumpOpEntity.source_id != -1) {
                    UnitPartListActivity.start(context, jumpOpEntity.source_id);
                    if (isFinish && context instanceof BaseRequestActivity) {
                        ((BaseRequestActivity) context).finish();
                    }
                }
                break;
            case 12:
                if (jumpOpEntity.source_id != -1) {
                    PracticeListActivity.start(context, jumpOpEntity.source_id);
                    if (isFinish && context instanceof BaseRequestActivity) {
                        ((BaseRequestActivity) context).finish();
                    }
                }
                break;
            case 14:
                CommonWebViewActivity.start(context, jumpOpEntity.redirect_url, true);
                if (isFinish && context instanceof BaseRequestActivity) {
                    ((BaseRequestActivity) context).finish();
                }
                break;
            case 15:
                SpokenPkRecordActivity.start(context);
                if (isFinish && context instanceof BaseRequestActivity) {
                    ((BaseRequestActivity) context).finish();
                }
                break;
            case 16:
                ClassMessageActivity.start(context);
                if (isFinish && context instanceof BaseRequestActivity) {
                    ((BaseRequestActivity) context).finish();
                }
                break;
            case 17:
                ClassMainActivity.start(context);
                if (isFinish && context instanceof BaseRequestActivity) {
                    ((BaseRequestActivity) context).finish();
                }
                break;
            case 18:
                MeUserInfoActivity.start(context);
                if (isFinish && context instanceof BaseRequestActivity) {
                    ((BaseRequestActivity) context).finish();
                }
                break;
            case 19:
                // No screen starts here. The loading dialog shown now is hidden by
                // JumpRequestCallback on success or failure, and finishing the caller is left to
                // that callback so the current screen stays until the response arrives.
                if (context instanceof BaseRequestActivity) {
                    ((BaseRequestActivity) context).showLoadingDialog();
                }
                // Request type 2 is handled in JumpRequestCallback.onRequestSuccess, which logs the
                // returned user in and then opens ChooseClassActivity.
                RequestExecutor.execute(RequestFactory.create(2), new JumpRequestCallback(context, isFinish));
                break;
            case 20:
                MeSettingActivity.start(context);
                if (isFinish && context instanceof BaseRequestActivity) {
                    ((BaseRequestActivity) context).finish();
                }
                break;
            case 21:
                StudentInfoActivity.start(context, OwnApplicationLike.getUserId());
                if (isFinish && context instanceof BaseRequestActivity) {
                    ((BaseRequestActivity) context).finish();
                }
                break;
            case 22:
                ChooseBookActivity.start(context, 2);
                if (isFinish && context instanceof BaseRequestActivity) {
                    ((BaseRequestActivity) context).finish();
                }
                break;
            case 23:
                // source_id is sent as the argument of request type 221. On success the callback
                // opens StudyGuideActivity with the returned CourseCatalogEntity.
                int studyGuideId = jumpOpEntity.source_id;
                if (context instanceof BaseRequestActivity) {
                    ((BaseRequestActivity) context).showLoadingDialog();
                }
                RequestExecutor.execute(RequestFactory.create(221, studyGuideId), new JumpRequestCallback(context, isFinish));
                break;
            case 24:
                if (context != null && context instanceof BaseRequestActivity) {
                    if (PurviewManager.hasPurview("ZHL_EXAMINATION")) {
                        // Builds a unit-type paper from source_id and lets PaperLauncher start it.
                        // This needs a BaseRequestActivity, which is why the instanceof guard
                        // above comes first.
                        PaperEntity paperEntity = new PaperEntity(PaperType.Unit_Paper, jumpOpEntity.source_id, 0);
                        PaperLauncher.launch((BaseRequestActivity) context, paperEntity, (String[]) null);
                        if (isFinish) {
                            ((AppBaseActivity) context).finish();
                        }
                    } else {
                        CourseLockDialog.show(context, false, "ZHL_EXAMINATION");
                    }
                } else {
                    // With no activity context, the jump is logged and deferred to the main
                    // screen, as in cases 1, 3, 6 and 7.
                    Log.e("MyMessageReceiver", "start main");
                    openFrameWithAdInfo(context, jumpOpEntity);
                }
                break;
            case 25:
                if (context != null && context instanceof BaseRequestActivity) {
                    if (PurviewManager.hasPurview("ZHL_DROP_POINTS")) {
                        CollectionWrongQuestionActivity.start(context);
                        if (isFinish) {
                            ((BaseRequestActivity) context).finish();
                        }
                    } else {
                        CourseLockDialog.show(context, false, "ZHL_DROP_POINTS");
                    }
                } else {
                    Log.e("MyMessageReceiver", "start main");
                    openFrameWithAdInfo(context, jumpOpEntity);
                }
                break;
            case 26:
                if (context != null && context instanceof BaseRequestActivity) {
                    StudyToolsActivity.start(context);
                    if (isFinish) {
                        ((BaseRequestActivity) context).finish();
                    }
                } else {
                    Log.e("MyMessageReceiver", "start main");
                    openFrameWithAdInfo(context, jumpOpEntity);
                }
                break;
            case 27:
                // Cases 27 to 30 need an activity context. With any other context they do nothing,
                // and unlike the cases above they have no fallback to the main screen.
                if (context != null && context instanceof BaseRequestActivity) {
                    MeUpdateTelActivity.start(context);
                    if (isFinish) {
                        ((BaseRequestActivity) context).finish();
                    }
                }
                break;

            case 28:
                if (context != null && context instanceof BaseRequestActivity) {
                    MeUpdatePwdActivity.start(context);
                    if (isFinish) {
                        ((BaseRequestActivity) context).finish();
                    }
                }
                break;

            case 29:
                if (context != null && context instanceof BaseRequestActivity) {
                    CourseOrchardPreviewActivity.start(context, jumpOpEntity.source_id);
                    if (isFinish) {
                        ((BaseRequestActivity) context).finish();
                    }
                }
                break;

            case 30:
                if (context != null && context instanceof BaseRequestActivity) {
                    HomeExtraCourseOrchardActivity.start(context);
                    if (isFinish) {
                        ((BaseRequestActivity) context).finish();
                    }
                }
                break;

            case 31:
            case 32:
                // Opens the first cached series whose type matches source_id
                if (courseSeries != null && context != null && context instanceof BaseRequestActivity && courseSeries.size() > 0) {
                    // Walks the cache in list order and acts on the first series whose series_type
                    // equals source_id. For example, with series types [1, 3, 3] and source_id 3,
                    // the second entry opens and the third is never reached. With no match,
                    // nothing opens and the caller stays.
                    for (CourseSerieEntity series : courseSeries) {
                        if (series.series_type == jumpOpEntity.source_id) {
                            // The same lookup serves both op types: 31 opens the series as a
                            // practice list and 32 opens its dubbing detail.
                            if (jumpOpEntity.op_type == 31) {
                                PracticeListActivity.startForSeries(context, series);
                            } else if (jumpOpEntity.op_type == 32) {
                                DubSeriesDetailActivity.start(context, series);
                            }
                            if (isFinish) {
                                ((BaseRequestActivity) context).finish();
                            }
                            // This break leaves only the for loop, after the first match. The
                            // break after the loop is what leaves the switch.
                            break;
                        }
                    }
                }

                break;

            // Hands redirect_url to any app that handles ACTION_VIEW. If no app resolves the Uri,
            // nothing opens and the screen stays.
            case 33:
                if (context != null && context instanceof BaseRequestActivity) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(jumpOpEntity.redirect_url);
                    intent.setData(uri);
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // This break leaves the switch directly, which is how the isFinish step
                        // below is skipped when no app can handle the Uri.
                        break;
                    }
                    if (isFinish) {
                        ((BaseRequestActivity) context).finish();
                    }
                }

                break;
        }
    }

    // Saves the jump for the main screen to pick up, then opens it in a new task
    private static void openFrameWithAdInfo(Context context, JumpOpEntity jumpOpEntity) {
        // The jump is serialized back to JSON with the same Gson used for parsing, so the main
        // screen can read it back as a JumpOpEntity.
        PrefKeys.putString(context, PrefKeys.OPEN_AD_INFO_KEY, JsonHp.getGson().toJson(jumpOpEntity));
        Intent intent = new Intent();
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity
        // context, and this method is reached exactly when the context is not a
        // BaseRequestActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(context, FrameActivity.class);
        context.startActivity(intent);
    }

    /**
     * Stores the given list reference itself, so later changes to that list are seen by cases 31
     * and 32. Passing null turns those cases back into no-ops.
     */
    public static void setCourseSeries(List<CourseSerieEntity> list) {
        courseSeries = list;
    }

    /**
     * One callback type serves request types 2 and 221 and branches on requestInfo.getType(). It
     * holds the caller's context and isFinish only until the first response and clears the context
     * afterwards, so each instance is meant for a single request.
     */
    private static class JumpRequestCallback implements RequestCallback {

        private Context context;
        private boolean isFinish;

        private JumpRequestCallback(Context context, boolean isFinish) {
            this.context = context;
            this.isFinish = isFinish;
        }

        @Override
        public void onRequestSuccess(RequestInfo requestInfo, RequestResponse requestResponse) {
            // Runs before the success check, so the loading dialog shown in dispatchJump is hidden
            // for every response, including unsuccessful ones.
            if (context instanceof BaseRequestActivity) {
                ((BaseRequestActivity) context).hideLoadingDialog();
            }
            // A response that arrives but is not successful hides the dialog and does nothing
            // else: no screen opens, no toast appears and the caller stays.
            if (requestResponse.isSuccess()) {
                switch (requestInfo.getType()) {
                    case 2:
                        // The cast assumes request type 2 delivers a UserEntity. When the data is
                        // null, nothing is logged in and the class chooser does not open.
                        UserEntity userEntity = (UserEntity) requestResponse.getData();
                        if (userEntity != null) {
                            OwnApplicationLike.loginUser(userEntity);
                            ChooseClassActivity.start(context);
                        }
                        break;
                    case 221:
                        // The cast assumes request type 221 delivers a CourseCatalogEntity. When
                        // the data is null, the study guide does not open.
                        CourseCatalogEntity catalogEntity = (CourseCatalogEntity) requestResponse.getData();
                        if (catalogEntity != null) {
                            StudyGuideActivity.start(context, catalogEntity);
                        }
                        break;
                }
                // Only a successful response can finish the caller. On failure, or on an
                // unsuccessful response, the current screen stays open.
                if (isFinish && context instanceof BaseRequestActivity) {
                    ((BaseRequestActivity) context).finish();
                }
            }
            // Clearing the field drops this callback's reference to the activity. Any later call
            // on the same instance would see a null context.
            context = null;
        }

        @Override
        public void onRequestFailure(RequestInfo requestInfo, String message) {
            if (context instanceof BaseRequestActivity) {
                ((BaseRequestActivity) context).hideLoadingDialog();
            }
            // Shows the failure message even when the context is not an activity, since a Toast
            // only needs a Context.
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            // Cleared on failure as well as on success, so the context is released whichever way
            // the request ends.
            context = null;
        }
    }
}
