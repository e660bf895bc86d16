/*
 * Stores, removes and reads word entities in the `words` table of a Room database, matched by a
 * word string and an integer type. The constructor builds three reusable statement helpers. Each
 * write method opens a transaction, runs one helper and marks success before ending, so a batch
 * either commits whole or rolls back. The read method binds the type to a one-off query and copies
 * the word column into a list.
 */
package app.database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.wellevex.wordfilter.database.WordEntity;

import java.util.ArrayList;
import java.util.List;

public final class WordDaoImpl implements WordDao {
    public final RoomDatabase database;

    public final EntityInsertionAdapter<WordEntity> insertionAdapter;

    public final EntityDeletionOrUpdateAdapter<WordEntity> deletionAdapter;

    public final SharedSQLiteStatement deleteByTypeStatement;

    public WordDaoImpl(RoomDatabase database) {
        this.database = database;
        // Binding a WordEntity with word "cat" and type 2 sets parameter 1 to "cat" and parameter
        // 2 to 2.
        this.insertionAdapter = new EntityInsertionAdapter<WordEntity>(database) {
            @Override
            public String createQuery() {
                // OR IGNORE makes SQLite skip a row that breaks a table constraint instead of
                // aborting the whole batch.
                return "INSERT OR IGNORE INTO `words` (`word`,`type`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, WordEntity entity) {
                // A null word is bound as SQL NULL, since bindString does not accept null.
                if (entity.getWord() == null) {
                    stmt.bindNull(1);
                }
                else {
                    stmt.bindString(1, entity.getWord());
                }
                stmt.bindLong(2, entity.getType());
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<WordEntity>(database) {
            @Override
            public String createQuery() {
                // Both columns must match, so the same word stored under another type stays; a
                // null word matches no row, because NULL = NULL is not true in SQL.
                return "DELETE FROM `words` WHERE `word` = ? AND `type` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, WordEntity entity) {
                if (entity.getWord() == null) {
                    stmt.bindNull(1);
                }
                else {
                    stmt.bindString(1, entity.getWord());
                }
                stmt.bindLong(2, entity.getType());
            }
        };
        this.deleteByTypeStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM words WHERE type=?";
            }
        };
    }

    @Override
    public void deleteByType(int type) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.deleteByTypeStatement.acquire();
        _stmt.bindLong(1, type);
        this.database.beginTransaction();

        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            // Ending without setTransactionSuccessful rolls back, so an exception undoes a partial
            // delete; the statement is released afterwards so later calls can reuse it.
            this.database.endTransaction();
            this.deleteByTypeStatement.release(_stmt);
        }

    }

    @Override
    public void insert(List<WordEntity> words) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // Inserts the entities in list order inside this one transaction.
            this.insertionAdapter.insert(words);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public List<String> getWordsByType(int type) {
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT word FROM words WHERE type=?", 1);
        _statement.bindLong(1, type);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);

        List<String> _result;
        try {
            _result = new ArrayList<>(_cursor.getCount());

            while(_cursor.moveToNext()) {
                String _item;
                // Null words are kept as null entries rather than skipped.
                if (_cursor.isNull(0)) {
                    _item = null;
                }
                else {
                    _item = _cursor.getString(0);
                }

                _result.add(_item);
            }
        } finally {
            // Runs even if reading fails, so the cursor is closed and the query goes back to
            // Room's pool.
            _cursor.close();
            _statement.release();
        }

        return _result;
    }

    @Override
    public void delete(List<WordEntity> words) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // Deletes once per entity; an entity with no matching row changes nothing, and a
            // failure rolls back the whole list.
            this.deletionAdapter.handleMultiple(words);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }
}
