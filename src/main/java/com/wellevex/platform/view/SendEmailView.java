/*
 * Contract for a screen that supplies an email and its content, then receives the send result.
 */
package com.wellevex.platform.view;

public interface SendEmailView extends LoadingView {

    String getEmail();

    String getContent();

    void sendEmailSuccess();

    void sendEmailFailed(String message);
}
