/*
 * Stand-in for the Facebook SDK's GameRequestDialog (Facebook game requests are a service that is not rebuilt):
 * hands a game request to the Facebook app; its answer carries the request id and the recipients, and the stand-in
 * Graph (FacebookAccounts) keeps the request that the app sent under that id.
 */
package com.facebook.gamingservices;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.facebook.share.internal.FacebookDialogBase;
import com.facebook.share.model.GameRequestContent;
import com.wellevex.stubs.signin.FacebookAccounts;

import java.util.ArrayList;
import java.util.List;

public class GameRequestDialog extends FacebookDialogBase<GameRequestContent, GameRequestDialog.Result> {
    public static final int REQUEST_CODE = 0xface + 3;
    private Bundle sent;

    public GameRequestDialog(Activity activity) {
        super(activity, null, REQUEST_CODE);
    }

    public GameRequestDialog(Fragment fragment) {
        super(null, fragment, REQUEST_CODE);
    }

    @Override
    protected String targetPackage() {
        return "com.facebook.katana";
    }

    @Override
    protected Bundle toExtras(GameRequestContent content) {
        sent = content.toBundle();
        return sent;
    }

    @Override
    protected Result toResult(Bundle extras) {
        ArrayList<String> to = extras.getStringArrayList("to");
        Result result = new Result(extras.getString("request"), to == null ? new ArrayList<>() : to);
        if (result.requestId != null && sent != null) FacebookAccounts.keepRequest(result.requestId, sent, result.requestRecipients);
        return result;
    }

    public static final class Result {
        private final String requestId;
        private final List<String> requestRecipients;

        public Result(String requestId, List<String> requestRecipients) {
            this.requestId = requestId;
            this.requestRecipients = requestRecipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }
}
