package com.alvatix.kxmyhj.database;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import app.core.AppContext;

@Database(entities = {Riddle.class}, version = 1, exportSchema = false)
public abstract class MyRoomDataBase extends RoomDatabase {
    private static MyRoomDataBase instance;

    public abstract RiddleDao riddle();

    // The app's one database, in the file "riddle.db".
    public static synchronized MyRoomDataBase getMyRoomDataBase() {
        if (instance == null) {
            instance = Room.databaseBuilder(AppContext.getAppContext(), MyRoomDataBase.class, "riddle.db").build();
        }
        return instance;
    }
}
