/*
 * Builds the open helper for the word database at schema version 2: createAllTables makes the
 * words table keyed by word and type together, and onValidateSchema compares the table found on
 * disk with that shape. The DAO is created once, lazily, under a lock on this database, and
 * clearAllTables empties the table inside a transaction off the main thread.
 */
package com.wellevex.wordfilter.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import app.database.WordDao;
import app.database.WordDaoImpl;

/**
 * Room's implementation of WordDatabase, written by hand like app.database.WordDaoImpl;
 * Room.databaseBuilder finds it by name.
 */
public final class WordDatabase_Impl extends WordDatabase {
    /**
     * Volatile, so the double-checked creation in wordDao hands other threads a fully built DAO.
     */
    private volatile WordDao wordDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // The delegate's version must equal the @Database version 2; the string is the identity
        // hash Room records and compares when the file is opened.
        RoomOpenHelper callback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // The key spans both columns, so one word can appear once per type: ("a", 1) and
                // ("a", 2) can both be stored, while a second ("a", 1) conflicts.
                db.execSQL("CREATE TABLE IF NOT EXISTS `words` (`word` TEXT NOT NULL, `type` INTEGER NOT NULL, PRIMARY KEY(`word`, `type`))");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `words`");
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Checked after a migration: the table must be the one createAllTables makes.
                Map<String, TableInfo.Column> columns = new HashMap<>();
                // The fourth argument is the position in the primary key: word first, type second,
                // both NOT NULL, as createAllTables declares them.
                columns.put("word", new TableInfo.Column("word", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("type", new TableInfo.Column("type", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
                TableInfo expected = new TableInfo("words", columns, new HashSet<>());
                TableInfo found = TableInfo.read(db, "words");
                // Any difference, such as an extra column, another type or another key order,
                // fails validation, and the open stops with this text showing both shapes.
                if (!expected.equals(found)) {
                    return new RoomOpenHelper.ValidationResult(false, "words(WordEntity).\n Expected:\n" + expected + "\n Found:\n" + found);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "wordfilter_words_2");
        return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name).callback(callback).build());
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Empty maps: no shadow tables and no views, so only words is observed.
        return new InvalidationTracker(this, new HashMap<>(0), new HashMap<>(0), "words");
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread unless main-thread queries are allowed.
        assertNotMainThread();
        beginTransaction();
        try {
            getOpenHelper().getWritableDatabase().execSQL("DELETE FROM `words`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    @Override
    public WordDao wordDao() {
        // Checked again inside the lock, so two threads racing here still create only one
        // WordDaoImpl.
        if (wordDao == null) {
            synchronized (this) {
                if (wordDao == null) {
                    wordDao = new WordDaoImpl(this);
                }
            }
        }
        return wordDao;
    }
}
