/*
 * Dialog that inflates the loading layout in its own style when created. The text view shows the
 * message field if it is non-empty; otherwise it is set to GONE so it takes no space in the
 * layout.
 */
package com.wellevex.platform.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.wellevex.platform.R;

public class LoadingDialog extends Dialog {

    private String message;
    private TextView messageView;

    public LoadingDialog(Context context) {
        super(context, R.style.WellevexLoadingDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_wellevex_loading);

        messageView = findViewById(R.id.text);
        if (!TextUtils.isEmpty(message)) {
            messageView.setText(message);
        } else {
            messageView.setVisibility(View.GONE);
        }

    }
}
