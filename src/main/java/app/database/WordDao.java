/*
 * Declares batch insert, batch delete, per-type deletion and per-type lookup of stored words.
 */
package app.database;

import com.wellevex.wordfilter.database.WordEntity;

import java.util.List;

public interface WordDao {
    void insert(List<WordEntity> words);

    void deleteByType(int type);

    List<String> getWordsByType(int type);

    void delete(List<WordEntity> words);
}
