/*
 * Shows one message passed in the starting intent: its title, time and content, with empty parts
 * left out and blank lines between the rest, under a fixed heading set through the base class's
 * show. The message's jump_op JSON decides whether a tip button appears. Tapping that button hands
 * the whole message to JumpOpHandler. onCreate reads the message from the extra that start sets,
 * so start is the way to open this screen.
 */
package com.pelbelor.fep.aphone.activity.me;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelbelor.english.aphone.R;
import com.pelbelor.fep.aphone.activity.NamedScreenActivity;
import com.pelbelor.fep.aphone.entity.JumpOpEntity;
import com.pelbelor.fep.aphone.entity.MessageEn;
import com.pelbelor.fep.aphone.util.JumpOpHandler;

import zhl.common.utils.JsonHp;

/**
 * A message: its title, time and text; a message that leads to another screen (its jump_op) has a
 * button (its tip_title) that opens it.
 */
public class MsgDetailActivity extends NamedScreenActivity {
    /**
     * Key shared by start, which writes the message, and onCreate, which reads it back.
     */
    private static final String EXTRA_MESSAGE = "message";

    /**
     * Kept so that onClick can pass the same message on.
     */
    private MessageEn message;

    public static void start(Context context, MessageEn message) {
        context.startActivity(intent(context, MsgDetailActivity.class).putExtra(EXTRA_MESSAGE, message));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        message = (MessageEn) getIntent().getSerializableExtra(EXTRA_MESSAGE);
        StringBuilder text = new StringBuilder();
        // For example, title "A", an empty time and content "B" give "A\n\nB": the separator goes
        // in only when text is already there, so there is never a leading blank line.
        for (String part : new String[]{message.title, message.add_time_str, message.content}) {
            if (!TextUtils.isEmpty(part)) {
                text.append(text.length() > 0 ? "\n\n" : "").append(part);
            }
        }
        show("消息详情", text.toString());
        JumpOpEntity jump = null;
        try {
            // Gson returns null for a null or empty jump_op, and malformed JSON throws a runtime
            // exception that the catch swallows; either way jump stays null and no button is
            // shown.
            jump = JsonHp.getGson().fromJson(message.jump_op, JumpOpEntity.class);
        } catch (RuntimeException e) {
        }
        // op 13 is this screen itself
        if (jump != null && jump.op_type != 13) {
            TextView tip = (TextView) findViewById(R.id.tv_tip);
            // An empty tip_title falls back to the fixed default label.
            tip.setText(TextUtils.isEmpty(message.tip_title) ? "去看看" : message.tip_title);
            tip.setVisibility(View.VISIBLE);
            // The activity itself is the listener, and onClick tells this view apart by its id.
            tip.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_tip) {
            JumpOpHandler.handleMessage(this, message, false);
        } else {
            // Any other click goes to the base class.
            super.onClick(v);
        }
    }
}
