package com.velvevex.data;

import androidx.room.Database;
import androidx.room.RoomDatabase;

/**
 * The app's Room database: translation history and the persistent translation cache.
 * Room.databaseBuilder(context, AppDatabase.class, DB_NAME) loads AppDatabase_Impl.
 */
@Database(entities = {HistoryPageEntity.class, HistoryBubbleEntity.class, CacheEntity.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    /**
     * File name of the database in the app's databases directory.
     */
    public static final String DB_NAME = "xx_mangatrans.db";

    public abstract MangaDao mangaDao();
}
