/*
 * Launches the app. It shows a loading text, sends request 2, and on success with data logs the
 * user in, refreshes the score ratios and opens the home screen. On a failed or empty response it
 * still opens the home screen when a user is already stored. Otherwise it shows the error and
 * turns the status text into a retry button. openHome chooses between the book chooser and the
 * frame, then finishes this screen.
 */
package com.pelbelor.fep.aphone.activity.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelbelor.english.aphone.R;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.AppBaseActivity;
import com.pelbelor.fep.aphone.activity.FrameActivity;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.util.ScoreAdjustUtil;

import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.RequestInfo;
import zhl.common.request.RequestResponse;

/**
 * The launcher: fetches the user (request 2), logs them in and opens the main frame, or the book
 * chooser for a user with no book chosen.
 */
public class WelcomeActivity extends AppBaseActivity implements RequestCallback {
    private TextView statusText;

    public static void start(Context context) {
        Intent intent = new Intent(context, WelcomeActivity.class);
        // CLEAR_TASK together with NEW_TASK empties the task, so the welcome screen starts alone
        // whatever screens were open.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        initComponentEvent();
        initComponentValue();
    }

    @Override
    public void initComponentEvent() {
        statusText = (TextView) findViewById(R.id.tv_status);
        // The status text is also the retry button, and its selected state says whether a retry is
        // offered.
        statusText.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        statusText.setText(R.string.welcome_loading);
        // The result comes back through onRequestSuccess or onRequestFailure on this screen.
        execute(RequestFactory.create(2), this);
    }

    @Override
    public void onClick(View v) {
        // A tap does something only after a failure has set the selected state; clearing that
        // state first means repeated taps send only one request.
        if (v.getId() == R.id.tv_status && statusText.isSelected()) {
            statusText.setSelected(false);
            initComponentValue();
        }
    }

    @Override
    public void onRequestSuccess(RequestInfo request, RequestResponse response) {
        if (response.isSuccess() && response.getData() != null) {
            // loginUser stores the user in memory and in preferences, so isLoggedIn is true from
            // here on and after a restart.
            OwnApplicationLike.loginUser((UserEntity) response.getData());
            ScoreAdjustUtil.refreshScoreRatios();
            openHome();
        } else {
            // A response that failed or carries no data takes the same path as a network failure,
            // using the server's message.
            onRequestFailure(request, response.getMessage());
        }
    }

    @Override
    public void onRequestFailure(RequestInfo request, String message) {
        // A user who logged in before goes on with what is stored.
        if (OwnApplicationLike.isLoggedIn()) {
            openHome();
            return;
        }
        // The message shows twice, once as a toast and once inside the retry text.
        toast(message);
        statusText.setText(getString(R.string.welcome_retry, message));
        statusText.setSelected(true);
    }

    private void openHome() {
        // openHome runs only with a user logged in, so this is the user just fetched or the one
        // stored from before.
        UserEntity user = OwnApplicationLike.getUserInfo();
        // A user with no book chosen chooses one first; saving it opens the frame.
        if (user.grade_id == 0 || user.volume == 0) {
            ChooseBookActivity.start(this, 1);
        } else {
            FrameActivity.start(this);
        }
        // Finishing here keeps the welcome screen from coming back when the user presses back on
        // the next screen.
        finish();
    }
}
