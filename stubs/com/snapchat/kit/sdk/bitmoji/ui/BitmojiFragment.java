/*
 * Stand-in for Snap Kit's BitmojiFragment (Bitmoji stickers come from the player's Snapchat account, a sign-in
 * bound service that is not rebuilt): a plain picker of a few stickers, each a button with its name; the search
 * text keeps those whose name holds it. A tap hands the sticker's URL and a one-colour preview to the listener.
 */
package com.snapchat.kit.sdk.bitmoji.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.snapchat.kit.sdk.bitmoji.OnBitmojiSelectedListener;

import java.util.Locale;

public class BitmojiFragment extends Fragment {
    static final String[] STICKERS = {"hello", "thanks", "good game", "oops", "yay"};
    static final int[] COLORS = {0xFFFFC107, 0xFF4CAF50, 0xFF2196F3, 0xFFF44336, 0xFF9C27B0};
    public static final String STICKER_URL = "https://sdk.bitmoji.example/sticker/";

    private OnBitmojiSelectedListener listener;
    private LinearLayout list;
    private String searchText = "";

    public void setOnBitmojiSelectedListener(OnBitmojiSelectedListener listener) {
        this.listener = listener;
    }

    public void setSearchText(String text, BitmojiFragmentSearchMode mode) {
        searchText = text == null ? "" : text.toLowerCase(Locale.ROOT);
        showStickers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        showStickers();
        return list;
    }

    private void showStickers() {
        if (list == null) {
            return;
        }
        list.removeAllViews();
        for (int i = 0; i < STICKERS.length; i++) {
            final String name = STICKERS[i];
            if (!name.contains(searchText)) {
                continue;
            }
            final int color = COLORS[i];
            Button button = new Button(list.getContext());
            button.setText(name);
            button.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onBitmojiSelected(STICKER_URL + android.net.Uri.encode(name), new ColorDrawable(color));
                }
            });
            list.addView(button);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public Builder withShowSearchBar(boolean show) {
            return this;
        }

        public Builder withShowSearchPills(boolean show) {
            return this;
        }

        public Builder withTheme(int theme) {
            return this;
        }

        public BitmojiFragment build() {
            return new BitmojiFragment();
        }
    }
}
