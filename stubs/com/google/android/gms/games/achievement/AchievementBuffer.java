/*
 * Stand-in for Google Play Games' AchievementBuffer (play-services-games): a loaded list of achievements, released
 * after use.
 */
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AchievementBuffer implements Iterable<Achievement> {
    private List<Achievement> items;

    AchievementBuffer(List<Achievement> items) {
        this.items = new ArrayList<>(items);
    }

    public int getCount() {
        return items.size();
    }

    @Override
    public Iterator<Achievement> iterator() {
        return items.iterator();
    }

    public void release() {
        items = new ArrayList<>();
    }
}
