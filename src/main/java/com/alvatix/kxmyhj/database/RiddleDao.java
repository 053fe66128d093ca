/*
 * Room queries on Riddle: getAllRiddles returns every row in id order, insertAll adds a whole list
 * in one call, and getRiddle fetches a single row by id.
 */
package com.alvatix.kxmyhj.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import java.util.List;

@Dao
public interface RiddleDao {
    @Query("SELECT * FROM Riddle ORDER BY id")
    List<Riddle> getAllRiddles();

    @Insert
    void insertAll(List<Riddle> riddles);

    // Null when no riddle has this id, e.g. past the last one.
    @Query("SELECT * FROM Riddle WHERE id = :id")
    Riddle getRiddle(int id);
}
