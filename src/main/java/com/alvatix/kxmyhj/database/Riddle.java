/*
 * A Room entity for the Riddle table. subject, correctStr and tips have no NonNull mark, so they
 * are stored as nullable text columns.
 */
package com.alvatix.kxmyhj.database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One riddle. Ids are generated in insert order from 1.
 */
@Entity
public class Riddle {
    @PrimaryKey(autoGenerate = true)
    public int id;
    public String subject;
    public String correctStr;
    public String tips;
}
