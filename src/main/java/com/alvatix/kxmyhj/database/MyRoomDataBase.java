/*
 * A Room database holding the Riddle table, reached through riddle(). getMyRoomDataBase compares
 * the stored context with AppContext.getAppContext() and builds a new database only when they
 * differ, so AppContext must be set first. synchronized keeps two threads from building it at the
 * same time.
 */
package com.alvatix.kxmyhj.database;

import android.content.Context;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import app.core.AppContext;

@Database(entities = {Riddle.class}, version = 1, exportSchema = false)
public abstract class MyRoomDataBase extends RoomDatabase {
    private static MyRoomDataBase instance;
    private static Context context;

    public abstract RiddleDao riddle();

    // The app's one database, in the file "riddle.db". It is made again only for another
    // application instance, as each Robolectric test has.
    public static synchronized MyRoomDataBase getMyRoomDataBase() {
        if (context != AppContext.getAppContext()) {
            context = AppContext.getAppContext();
            instance = Room.databaseBuilder(context, MyRoomDataBase.class, "riddle.db").build();
        }
        return instance;
    }
}
