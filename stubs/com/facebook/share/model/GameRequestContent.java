/*
 * Stand-in for the Facebook SDK's GameRequestContent (Facebook game requests are a service that is not rebuilt):
 * the message, title, recipients and data of a game request.
 */
package com.facebook.share.model;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a game request's message, title, recipients and data from Builder; unlike the SDK's class,
 * it has no getters or further fields, and its toBundle writes recipients under "to".
 */
public final class GameRequestContent {
    private final String message;
    private final String title;
    private final List<String> recipients;
    private final String data;

    private GameRequestContent(Builder b) {
        message = b.message;
        title = b.title;
        recipients = b.recipients;
        data = b.data;
    }

    public Bundle toBundle() {
        Bundle b = new Bundle();
        b.putString("message", message);
        b.putString("title", title);
        b.putStringArrayList("to", recipients == null ? null : new ArrayList<>(recipients));
        b.putString("data", data);
        return b;
    }

    public static final class Builder {
        private String message;
        private String title;
        private List<String> recipients;
        private String data;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            this.recipients = recipients;
            return this;
        }

        public Builder setData(String data) {
            this.data = data;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
