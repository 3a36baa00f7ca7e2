/*
 * Lets Room store Date fields as epoch-millisecond longs and List<String> fields as JSON text
 * produced by Gson. Null dates stay null. An empty or null list is stored as null and read back as
 * an empty list.
 */
package com.calvivex.log.model;

import androidx.room.TypeConverter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Converters {
    // Date <-> Long 转换
    @TypeConverter
    public static Date timestampToDate(Long value) {
        return value == null ? null : new Date(value);
    }

    @TypeConverter
    public static Long dateToTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }
    
    // List<String> <-> String 转换
    @TypeConverter
    public static List<String> toStringList(String value) {
        // A null column becomes an empty, mutable list, so readers never get null. For example, []
        // is stored as null and read back as [].
        if (value == null) {
            return new ArrayList<>();
        }
        // The TypeToken carries the List<String> element type, which erasure would otherwise lose,
        // to Gson.
        Type listType = new TypeToken<List<String>>() {}.getType();
        return new Gson().fromJson(value, listType);
    }
    
    @TypeConverter
    public static String fromStringList(List<String> list) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        return new Gson().toJson(list);
    }
}
