/*
 * Maps CustomerBean to the CUSTOMER_BEAN table through greenDAO's AbstractDao, which calls these
 * overrides when inserting, updating and loading. On the way in, bindValues puts each field into
 * the 1-based statement slot equal to its Properties ordinal plus one. On the way out, readEntity
 * takes each field from column offset plus that same ordinal. After an insert,
 * updateKeyAfterInsert copies the new row id into the entity so later updates and deletes find it
 * by key. The column order in createTable, the Properties ordinals, bindValues and readEntity must
 * stay in step.
 */
package com.ixdanex.finger.bean;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * CustomerBean 的 DAO，表 CUSTOMER_BEAN
 */
public class CustomerBeanDao extends AbstractDao<CustomerBean, Long> {

    public static final String TABLENAME = "CUSTOMER_BEAN";

    /**
     * Each entry holds ordinal, Java type, property name, primary-key flag and column name; the
     * ordinal is the cursor column index and one less than the bind slot, so a new field must go
     * in at the same position in createTable, bindValues and readEntity.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Uuid = new Property(1, String.class, "uuid", false, "UUID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Sex = new Property(3, String.class, "sex", false, "SEX");
        public final static Property Birthday = new Property(4, Date.class, "birthday", false, "BIRTHDAY");
        public final static Property Phone_number = new Property(5, String.class, "phone_number", false, "PHONE_NUMBER");
        public final static Property Email = new Property(6, String.class, "email", false, "EMAIL");
        public final static Property Certificate = new Property(7, String.class, "certificate", false, "CERTIFICATE");
        public final static Property Address = new Property(8, String.class, "address", false, "ADDRESS");
        public final static Property Zip_code = new Property(9, String.class, "zip_code", false, "ZIP_CODE");
        public final static Property Country = new Property(10, String.class, "country", false, "COUNTRY");
        public final static Property School = new Property(11, String.class, "school", false, "SCHOOL");
        public final static Property Major = new Property(12, String.class, "major", false, "MAJOR");
        public final static Property Degree = new Property(13, String.class, "degree", false, "DEGREE");
        public final static Property Graduation_at = new Property(14, Date.class, "graduation_at", false, "GRADUATION_AT");
        public final static Property Agent_number = new Property(15, String.class, "agent_number", false, "AGENT_NUMBER");
        public final static Property Agent_name = new Property(16, String.class, "agent_name", false, "AGENT_NAME");
        public final static Property Created_at = new Property(17, Date.class, "created_at", false, "CREATED_AT");
    }

    public CustomerBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * With ifNotExists true the statement gets IF NOT EXISTS, so running it on a database that
     * already has the table does nothing; with false it fails if the table is there.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // _id as INTEGER PRIMARY KEY is SQLite's rowid, so a NULL id on insert gets the next
        // rowid; UUID is UNIQUE, so a second row with an existing non-null UUID is rejected; the
        // Date columns are INTEGER because they hold milliseconds.
        db.execSQL("CREATE TABLE " + constraint + "\"CUSTOMER_BEAN\" (" +
                "\"_id\" INTEGER PRIMARY KEY," +
                "\"UUID\" TEXT UNIQUE," +
                "\"NAME\" TEXT," +
                "\"SEX\" TEXT," +
                "\"BIRTHDAY\" INTEGER," +
                "\"PHONE_NUMBER\" TEXT," +
                "\"EMAIL\" TEXT," +
                "\"CERTIFICATE\" TEXT," +
                "\"ADDRESS\" TEXT," +
                "\"ZIP_CODE\" TEXT," +
                "\"COUNTRY\" TEXT," +
                "\"SCHOOL\" TEXT," +
                "\"MAJOR\" TEXT," +
                "\"DEGREE\" TEXT," +
                "\"GRADUATION_AT\" INTEGER," +
                "\"AGENT_NUMBER\" TEXT," +
                "\"AGENT_NAME\" TEXT," +
                "\"CREATED_AT\" INTEGER);");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, CustomerBean entity) {
        // Clearing first means a field skipped below because it is null stays unbound and is
        // written as NULL, rather than keeping a value bound earlier on the same statement.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            // Slot 1 is _id; for a new entity it stays unbound, so SQLite assigns the id.
            stmt.bindLong(1, id);
        }
        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(2, uuid);
        }
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
        String sex = entity.getSex();
        if (sex != null) {
            stmt.bindString(4, sex);
        }
        Date birthday = entity.getBirthday();
        if (birthday != null) {
            // Dates go in as getTime() milliseconds, and readEntity rebuilds them with new
            // Date(long), so the value round-trips exactly.
            stmt.bindLong(5, birthday.getTime());
        }
        String phone_number = entity.getPhone_number();
        if (phone_number != null) {
            stmt.bindString(6, phone_number);
        }
        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(7, email);
        }
        String certificate = entity.getCertificate();
        if (certificate != null) {
            stmt.bindString(8, certificate);
        }
        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(9, address);
        }
        String zip_code = entity.getZip_code();
        if (zip_code != null) {
            stmt.bindString(10, zip_code);
        }
        String country = entity.getCountry();
        if (country != null) {
            stmt.bindString(11, country);
        }
        String school = entity.getSchool();
        if (school != null) {
            stmt.bindString(12, school);
        }
        String major = entity.getMajor();
        if (major != null) {
            stmt.bindString(13, major);
        }
        String degree = entity.getDegree();
        if (degree != null) {
            stmt.bindString(14, degree);
        }
        Date graduation_at = entity.getGraduation_at();
        if (graduation_at != null) {
            stmt.bindLong(15, graduation_at.getTime());
        }
        String agent_number = entity.getAgent_number();
        if (agent_number != null) {
            stmt.bindString(16, agent_number);
        }
        String agent_name = entity.getAgent_name();
        if (agent_name != null) {
            stmt.bindString(17, agent_name);
        }
        Date created_at = entity.getCreated_at();
        if (created_at != null) {
            stmt.bindLong(18, created_at.getTime());
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, CustomerBean entity) {
        // Wraps the SQLiteStatement and delegates, so both statement types share one mapping.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public CustomerBean readEntity(Cursor cursor, int offset) {
        // Builds an empty bean and fills it through the overload below, so both read paths use the
        // same columns.
        CustomerBean entity = new CustomerBean();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, CustomerBean entity, int offset) {
        // offset is the index of this entity's first column, so the same code can read a row whose
        // columns don't start at 0; each field sits at offset plus its Properties ordinal, e.g.
        // with offset 5 the uuid comes from column 6.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUuid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSex(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        // The isNull check keeps a NULL date as null; reading it with getLong alone would give a
        // number and a Date built from it instead of null.
        entity.setBirthday(cursor.isNull(offset + 4) ? null : new Date(cursor.getLong(offset + 4)));
        entity.setPhone_number(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setEmail(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setCertificate(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setAddress(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setZip_code(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setCountry(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setSchool(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setMajor(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setDegree(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setGraduation_at(cursor.isNull(offset + 14) ? null : new Date(cursor.getLong(offset + 14)));
        entity.setAgent_number(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setAgent_name(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setCreated_at(cursor.isNull(offset + 17) ? null : new Date(cursor.getLong(offset + 17)));
    }

    @Override
    protected final Long updateKeyAfterInsert(CustomerBean entity, long rowId) {
        // Writes the new row id back into the entity so a later update or delete by key reaches
        // the same row, and returns it as the key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(CustomerBean entity) {
        // Null-safe: a null entity gives a null key.
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(CustomerBean entity) {
        // Unlike getKey, this needs a non-null entity; an entity without an id counts as not yet
        // stored.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // true lets greenDAO run updates on this table, so rows are not insert-only.
        return true;
    }
}
