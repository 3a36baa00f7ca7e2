/*
 * Holds the AutoMigrationSpec that Room's configuration references for its automatic migration
 * between schema versions.
 */
package com.calvivex.log.model;

import androidx.annotation.NonNull;
import androidx.room.migration.AutoMigrationSpec;
import androidx.sqlite.db.SupportSQLiteDatabase;

/**
 * 数据库迁移规范
 */
@SuppressWarnings("unused") // 因为这些类是通过配置引用的，不是直接调用
public class DatabaseMigrations {
    
    /**
     * 从版本8迁移到版本9
     */
    public static class Migration8To9Spec implements AutoMigrationSpec {
        /**
         * Room calls this after applying the generated migration; the body is empty, so no extra
         * SQL runs.
         */
        @Override
        public void onPostMigrate(@NonNull SupportSQLiteDatabase db) {
            // 可以在这里执行一些后续操作，如果需要的话
        }
    }
}
