/*
 * Collects the clauses of one SELECT or DELETE on a model's table, turns them into SQL in toSql,
 * and runs that SQL through SQLiteUtils on the database Cache opens. Conditions and their
 * arguments are kept in two lists filled in call order, so the ? placeholders of all clauses are
 * bound by position across the whole statement. Join.on hands control back to this object, and
 * count reuses the same FROM, WHERE and GROUP BY text as a select.
 */
package com.garrator.activeandroid.query;

import android.database.Cursor;
import android.text.TextUtils;

import com.garrator.activeandroid.Cache;
import com.garrator.activeandroid.Model;
import com.garrator.activeandroid.util.SQLiteUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The clauses of a Select or Delete. where() and and() may be called in any number and order;
 * their conditions are all joined by AND. Arguments are bound as their columns hold them.
 */
public final class From implements Sqlable {

    private final Class<? extends Model> mType;
    private final boolean mDelete;
    private final String[] mColumns;
    private final List<Join> mJoins = new ArrayList<>();
    private final List<String> mWhere = new ArrayList<>();
    /**
     * Arguments of every where and and call, flattened in call order and already in column form
     * through SQLiteUtils.toSqlArgument.
     */
    private final List<Object> mArguments = new ArrayList<>();
    private String mGroupBy;
    private String mOrderBy;
    private Integer mLimit;
    private Integer mOffset;

    From(Class<? extends Model> table, boolean delete, String[] columns) {
        mType = table;
        mDelete = delete;
        mColumns = columns;
    }

    /**
     * Joins are written in the order they are added, right after the main table name.
     */
    public Join innerJoin(Class<? extends Model> table) {
        final Join join = new Join(this, table);
        mJoins.add(join);
        return join;
    }

    public From where(String clause) {
        mWhere.add(clause);
        return this;
    }

    public From where(String clause, Object... args) {
        where(clause);
        for (Object arg : args) {
            mArguments.add(SQLiteUtils.toSqlArgument(arg));
        }
        return this;
    }

    public From and(String clause) {
        return where(clause);
    }

    public From and(String clause, Object... args) {
        return where(clause, args);
    }

    public From groupBy(String groupBy) {
        mGroupBy = groupBy;
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        mLimit = limit;
        return this;
    }

    public From offset(int offset) {
        mOffset = offset;
        return this;
    }

    /**
     * Each condition is wrapped in parentheses so that an OR inside one stays apart from the
     * others: where("a = ? OR b = ?") then and("c = ?") gives "FROM T WHERE (a = ? OR b = ?) AND
     * (c = ?)".
     */
    private String body() {
        final String table = Cache.getTableName(mType);
        final StringBuilder sql = new StringBuilder("FROM ").append(table);
        for (Join join : mJoins) {
            sql.append(' ').append(join.toSql());
        }
        for (int i = 0; i < mWhere.size(); i++) {
            sql.append(i == 0 ? " WHERE (" : " AND (").append(mWhere.get(i)).append(')');
        }
        if (mGroupBy != null) {
            sql.append(" GROUP BY ").append(mGroupBy);
        }
        return sql.toString();
    }

    private String tail() {
        final StringBuilder sql = new StringBuilder();
        if (mOrderBy != null) {
            sql.append(" ORDER BY ").append(mOrderBy);
        }
        // SQLite takes OFFSET only after a LIMIT, so an offset alone is written with LIMIT -1,
        // which means no limit: offset(20) alone gives " LIMIT -1 OFFSET 20".
        if (mLimit != null || mOffset != null) {
            sql.append(" LIMIT ").append(mLimit != null ? mLimit : -1);
        }
        if (mOffset != null) {
            sql.append(" OFFSET ").append(mOffset);
        }
        return sql.toString();
    }

    @Override
    public String toSql() {
        // A delete gets only body(), so orderBy, limit and offset never reach its SQL.
        if (mDelete) {
            return "DELETE " + body();
        }
        // With no columns given, only the main table's columns are selected, so joined tables add
        // none to the rows.
        final String columns = mColumns.length > 0 ? TextUtils.join(", ", mColumns) : Cache.getTableName(mType) + ".*";
        return "SELECT " + columns + " " + body() + tail();
    }

    public Object[] getArguments() {
        return mArguments.toArray();
    }

    /**
     * A Select gives its rows as entities; a Delete deletes its rows and gives null.
     */
    public <T extends Model> List<T> execute() {
        if (mDelete) {
            SQLiteUtils.execSql(toSql(), getArguments());
            return null;
        }
        return SQLiteUtils.processCursor(mType, SQLiteUtils.rawQuery(toSql(), getArguments()));
    }

    public <T extends Model> T executeSingle() {
        // limit(1) stays set on this builder afterwards; on a Delete, execute gives null, so this
        // gives null too.
        limit(1);
        final List<T> entities = execute();
        return entities == null || entities.isEmpty() ? null : entities.get(0);
    }

    public int count() {
        // The chosen columns are replaced by COUNT(*) while the where arguments are bound as in
        // execute; the cursor is closed even when reading it fails, and an empty result gives 0.
        final Cursor cursor = SQLiteUtils.rawQuery("SELECT COUNT(*) " + body() + tail(), getArguments());
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }
}
