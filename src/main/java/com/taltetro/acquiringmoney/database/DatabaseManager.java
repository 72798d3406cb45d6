/*
 * Static SQLite access for three tables: key/value system parameters, operators, and transaction
 * bills. init must run before any other method, because every query uses the static sDb it opens.
 * OpenHelper creates the tables on first open and adds the OrgTradeTime column on upgrade, and
 * init also reruns the CREATE TABLE IF NOT EXISTS statements at each start. Operator passwords are
 * written through LibUtil.Encrypt and read back through Decrypt, and a password check compares the
 * encrypted forms in SQL. Bills are written and read by reflection, matching model field names to
 * column names.
 */
package com.taltetro.acquiringmoney.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.taltetro.acquiringmoney.model.Operator;
import com.taltetro.acquiringmoney.model.TransactionBill;
import com.taltetro.utils.LibUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * 数据库管理
 */
public class DatabaseManager {

    private static SQLiteDatabase sDb;
    private static final String mDbName = "acquiring.db";
    private static final int mVersion = 2;

    public static void init(Context context){
        OpenHelper sOpenHelper = new OpenHelper(context);
        // getWritableDatabase throws when the database cannot be opened for writing;
        // getReadableDatabase is tried instead so that the app can still open it.
        try{
            sDb = sOpenHelper.getWritableDatabase();
        } catch (Exception e){
            sDb = sOpenHelper.getReadableDatabase();
        }

        // Runs on every start, not only on creation. The IF NOT EXISTS statements leave existing
        // tables untouched and add any table that is missing.
        sOpenHelper.createTable(sDb);
    }

    /**
     * 写入对象模型到数据库
     * @param object 模型
     * @param tableName 表名
     * @param ignoredProperties 忽略写入属性
     */
    private static void writeModel(Object object, String tableName, ArrayList<String> ignoredProperties) {
        // getDeclaredFields returns the class's own fields of any visibility but no inherited
        // ones, while readModel uses getFields, which returns public fields including inherited
        // ones. A field is therefore both written and read back only when it is public and
        // declared on the model class itself.
        Field[] fields = object.getClass().getDeclaredFields();
        String fieldName = "";
        String fieldQuestionMark = "";

        ArrayList<Object> fieldValue = new ArrayList<>();
        for(Field field : fields)
        {
            // Compiler-generated fields and serialVersionUID never map to columns.
            if(field.isSynthetic() || field.getName().equalsIgnoreCase("serialVersionUID")){
                continue;
            }

            // Names in ignoredProperties are matched case-insensitively; null skips nothing.
            if(ignoredProperties != null){
                boolean isContinue = false;
                for(String iter : ignoredProperties){
                    if(iter.equalsIgnoreCase(field.getName())){
                        isContinue = true;
                        break;
                    }
                }
                if(isContinue) continue;
            }

            // Fields with no matching column are left out of the insert, so a model may carry
            // extra fields. This runs one sqlite_master query per field.
            if(checkColumnExists(sDb, tableName, field.getName())){
                fieldName += field.getName() + ",";
                fieldQuestionMark += "?,";
                boolean accessible = field.isAccessible();
                if(!accessible){
                    field.setAccessible(true);
                }

                try {
                    fieldValue.add(field.get(object));
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }

        // Drops the trailing comma, e.g. "billNo,amount," becomes "billNo,amount"; the same is
        // done for the placeholders.
        if(fieldName.endsWith(",")){
            fieldName = fieldName.substring(0, fieldName.length() - 1);
        }

        if(fieldQuestionMark.endsWith(",")){
            fieldQuestionMark = fieldQuestionMark.substring(0, fieldQuestionMark.length() - 1);
        }

        // Values are bound as parameters, and their order matches the column list because both are
        // appended in the same pass. Only table and column names are concatenated into the SQL.
        String sql = "insert into " + tableName + "(" + fieldName + ") values(" + fieldQuestionMark + ")";
        sDb.execSQL(sql, fieldValue.toArray());
    }

    /**
     * 从数据库读取对象模型
     * @param object 模型
     * @param cursor 记录
     */
    private static void readModel(Object object, Cursor cursor) {
        Field[] fields = object.getClass().getFields();
        try {
            for(Field field : fields)
            {
                if(field.isSynthetic() || field.getName().equalsIgnoreCase("serialVersionUID")){
                    continue;
                }

                boolean accessible = field.isAccessible();
                if(!accessible){
                    field.setAccessible(true);
                }

                String type = field.getType().getSimpleName();
                String columnName = field.getName();
                // Fields with no column in the cursor, such as columns left out of the select,
                // keep their current values.
                int columnIndex = cursor.getColumnIndex(columnName);
                if(columnIndex < 0){
                    continue;
                }

                // Dispatches on the field's simple type name: int, then float or double through
                // getDouble, then String, which is matched as "string" case-insensitively. Fields
                // of any other type are left unset.
                if(type.equalsIgnoreCase("int")){
                    field.set(object, cursor.getInt(columnIndex));
                } else if(type.equalsIgnoreCase("float") || type.equalsIgnoreCase("double")){
                    field.set(object, cursor.getDouble(columnIndex));
                } else if(type.equalsIgnoreCase("string")) {
                    field.set(object, cursor.getString(columnIndex));
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * 检查表是否存在字段
     * @param db 数据库
     * @param tableName 表名
     * @param columnName 字段名
     * @return 是否存在
     */
    private static boolean checkColumnExists(SQLiteDatabase db, String tableName, String columnName) {
        boolean result = false;
        Cursor cursor = null;
        try{
            // Finds the table's CREATE statement in sqlite_master and tests whether its text
            // contains the column name anywhere. LIKE ignores ASCII case, so any spelling of
            // OrgTradeTime matches. A table that does not exist gives false.
            cursor = db.rawQuery( "select * from sqlite_master where name = ? and sql like ?", new String[]{tableName, "%" + columnName + "%"});
            if(cursor != null && cursor.moveToFirst()){
                result = true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
        return result;
    }

    /**
     * 设置系统参数
     * @param key 参数键
     * @param value 参数值
     */
    public static void setSystemParam(String key, String value) {
        // Updates the row when the key exists and inserts one otherwise. key is the primary key,
        // so each key has at most one row.
        Cursor cursor = sDb.rawQuery("select value from tableSystemParam where key = ?", new String[]{key});
        if(cursor.moveToNext()){
            sDb.execSQL("update tableSystemParam set value = ? where key = ?", new String[]{value, key});
        } else {
            sDb.execSQL("insert into tableSystemParam(key, value) values(?, ?)", new String[]{key, value});
        }
        cursor.close();
    }

    /**
     * 获取系统参数
     * @param key 参数键
     * @return 返回系统参数
     */
    public static String getSystemParam(String key) {
        return getSystemParam(key, "");
    }

    /**
     * 获取系统参数
     * @param key 参数键
     * @param defaultValue 默认值
     * @return 返回系统参数
     */
    public static String getSystemParam(String key, String defaultValue) {
        String value = defaultValue;
        Cursor cursor = sDb.rawQuery("select value from tableSystemParam where key = ?", new String[]{key});
        // A missing key returns defaultValue.
        if(cursor.moveToNext()){
            value = cursor.getString(cursor.getColumnIndex("value"));
        }
        cursor.close();
        return value;
    }

    /**
     * 添加操作员
     * @param context 上下文环境
     * @param operator 操作员
     */
    public static void addOperator(Context context, Operator operator) {
        // Deleting any row with the same code first makes this an insert-or-replace, so a repeated
        // code does not violate the primary key.
        removeOperator(operator.code);
        sDb.execSQL("insert into tableOperator(code, name, password, isAdministrator, grant) values(?, ?, ?, ?, ?)",
                new Object[]{operator.code, operator.name, new LibUtil(context).Encrypt(operator.password), operator.isAdministrator, operator.grant});
    }

    /**
     * 更新操作员
     * @param context 上下文环境
     * @param operator 操作员
     */
    public static void updateOperator(Context context, Operator operator) {
        // code is set to the value it already has, so only the other columns change; a code with
        // no row changes nothing.
        sDb.execSQL("update tableOperator set code = ?, name = ?, password = ?, isAdministrator = ?, grant = ? where code = ?"
        ,new Object[]{operator.code, operator.name, new LibUtil(context).Encrypt(operator.password), operator.isAdministrator, operator.grant, operator.code});
    }

    /**
     * 检查操作员是否存在
     * @param operatorCode 操作员代码
     * @return 是否存在
     */
    public static boolean checkIfOperatorExists(String operatorCode) {
        boolean result = false;
        Cursor cursor = sDb.rawQuery("select count(1) from tableOperator where code = ?", new String[]{operatorCode});
        // count(1) always returns one row, and the result is true only when the count is above
        // zero.
        if(cursor.moveToNext()){
            if(cursor.getInt(0) > 0){
                result = true;
            } else {
                result = false;
            }
        }
        cursor.close();
        return result;
    }

    /**
     * 获取操作员
     * @param context 上下文
     * @param operatorCode 操作员代码
     * @return 返回操作员
     */
    public static Operator getOperator(Context context, String operatorCode) {
        // Stays null when no row has this code.
        Operator operator = null;

        Cursor cursor = sDb.rawQuery("select * from tableOperator where code = ?", new String[]{operatorCode});
        if(cursor.moveToNext()){
            operator = new Operator();
            readModel(operator, cursor);
            operator.password = new LibUtil(context).Decrypt(operator.password);
        }
        cursor.close();

        return operator;
    }

    /**
     * 获取操作员列表
     * @param context 上下文
     * @return 返回操作员列表
     */
    public static ArrayList<Operator> getOperators(Context context){
        ArrayList<Operator> operators = new ArrayList<>();
        Cursor cursor = sDb.rawQuery("select * from tableOperator", null);
        while (cursor.moveToNext()){
            Operator operator = new Operator();
            readModel(operator, cursor);
            operator.password = new LibUtil(context).Decrypt(operator.password);
            operators.add(operator);
        }
        cursor.close();
        return operators;
    }

    /**
     * 获取操作员姓名
     * @param operatorCode 操作员代码
     * @return 操作员名称
     */
    public static String getOperatorName(String operatorCode) {
        // Falls back to the code itself, so bills whose operator was removed still show an
        // identifier.
        String name = operatorCode;
        Cursor cursor = sDb.rawQuery("select name from tableOperator where code = ?", new String[]{operatorCode});
        if(cursor.moveToNext()){
            name = cursor.getString(cursor.getColumnIndex("name"));
        }
        cursor.close();
        return name;
    }

    /**
     * 获取操作员总数
     * @return 总数
     */
    public static int getOperatorCount() {
        int totalCount = 0;
        Cursor cursor = sDb.rawQuery("select count(1) from tableOperator", null);
        if(cursor.moveToNext()){
            totalCount = cursor.getInt(0);
        }
        cursor.close();
        return totalCount;
    }

    /**
     * 移除操作员
     * @param operatorCode 操作员代码
     */
    public static void removeOperator(String operatorCode) {
        sDb.execSQL("delete from tableOperator where code = ?", new String[]{operatorCode});
    }

    /**
     * 检验操作员密码
     * @param context 上下文
     * @param operatorCode 操作员代码
     * @param password 密码
     * @return 密码是否正确
     */
    public static boolean checkOperatorPassword(Context context, String operatorCode, String password) {
        boolean result = false;
        // The given password is encrypted and compared with the stored value inside the query, so
        // no stored password is decrypted here.
        Cursor cursor = sDb.rawQuery("select count(1) from tableOperator where code = ? and password = ?", new String[]{operatorCode, new LibUtil(context).Encrypt(password)});
        if(cursor.moveToNext()){
            if(cursor.getInt(0) > 0){
                result = true;
            } else {
                result = false;
            }
        }
        cursor.close();
        return result;
    }

    /**
     * 设置操作员密码
     * @param context 上下文
     * @param operatorCode 操作员代码
     * @param password 密码
     */
    public static void setOperatorPassword(Context context, String operatorCode, String password) {
        // A code with no row changes nothing.
        sDb.execSQL("update tableOperator set password = ? where code = ?", new String[]{new LibUtil(context).Encrypt(password), operatorCode});
    }

    /**
     * 添加交易流水到数据库
     * @param transactionBill 交易
     */
    public static void addTransactionBill(TransactionBill transactionBill) {
        // No ignored fields, so every TransactionBill field with a matching column is inserted. A
        // repeated billNo violates the primary key, and execSQL throws.
        writeModel(transactionBill, "tableTransactionBill", null);
    }

    /**
     * 查询交易明细
     * @param transactionBills 返回列表
     */
    public static void queryTransactionBills(ArrayList<TransactionBill> transactionBills) {
        // Results reach the caller only through the list that is passed in, which is cleared
        // first; the same holds for the two queries below.
        if(transactionBills == null){
            transactionBills = new ArrayList<>();
        } else {
            transactionBills.clear();
        }
        Cursor cursor = sDb.rawQuery("select * from tableTransactionBill", null);
        while (cursor.moveToNext()){
            TransactionBill bill = new TransactionBill();
            readModel(bill, cursor);
            transactionBills.add(bill);
        }
        cursor.close();
    }

    /**
     * 根据日期查询交易明细
     * @param transactionBills 返回列表
     * @param fromDate 启始日期
     * @param toDate 终止日期
     */
    public static void queryTransactionBills(ArrayList<TransactionBill> transactionBills, String fromDate, String toDate) {
        if(transactionBills == null){
            transactionBills = new ArrayList<>();
        } else {
            transactionBills.clear();
        }
        // operateDate is text, so BETWEEN compares strings and includes both bounds. fromDate and
        // toDate must therefore use the same format as the stored dates.
        Cursor cursor = sDb.rawQuery("select * from tableTransactionBill where operateDate between ? and ?", new String[]{fromDate, toDate});
        while (cursor.moveToNext()){
            TransactionBill bill = new TransactionBill();
            readModel(bill, cursor);
            transactionBills.add(bill);
        }
        cursor.close();
    }

    /**
     * 查询汇总账单
     * @param transactionBills 返回汇总
     * @param fromDate 启始日期
     * @param toDate 终止日期
     */
    public static void queryTransactionBillTotals(ArrayList<TransactionBill> transactionBills, String fromDate, String toDate) {
        if(transactionBills == null){
            transactionBills = new ArrayList<>();
        } else {
            transactionBills.clear();
        }

        // Gives one row per operator, with the sum of amount in the range aliased back to amount
        // so that it fills a bill model. Other fields keep their defaults, and every bill in the
        // range is summed whatever its status. For example, bills of 10 and 5.5 by one operator
        // give a single total of 15.5.
        Cursor cursor = sDb.rawQuery("select operatorCode, sum(amount) as amount from tableTransactionBill where operateDate between ? and ? group by operatorCode", new String[]{fromDate, toDate});
        while (cursor.moveToNext()){
            TransactionBill bill = new TransactionBill();
            bill.operatorCode = cursor.getString(cursor.getColumnIndex("operatorCode"));
            bill.amount = cursor.getDouble(cursor.getColumnIndex("amount"));
            transactionBills.add(bill);
        }
        cursor.close();
    }

    /**
     * 更新交易流水状态
     * @param billNo 流水号
     * @param status 状态
     */
    public static void updateTransactionBillStatus(String billNo, int status) {
        // An unknown billNo updates nothing.
        sDb.execSQL("update tableTransactionBill set status = ? where billNo = ?", new Object[]{status, billNo});
    }

    /**
     * 打开数据库
     */
    private static class OpenHelper extends SQLiteOpenHelper {
        OpenHelper(Context context) {
            // mVersion is 2, so an existing version-1 database goes through onUpgrade when it is
            // opened.
            super(context, mDbName, null, mVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The column check keeps a repeated upgrade from adding OrgTradeTime twice. A database
            // made by onCreate already has the column from createTableTransactionBill.
            boolean isExists = checkColumnExists(db, "tableTransactionBill", "OrgTradeTime");
            if (!isExists) {
                db.execSQL("ALTER TABLE tableTransactionBill ADD COLUMN OrgTradeTime varchar(20)");
            }
        }

        /**
         * Called from onCreate and again from init; the outer class can call this private method
         * because OpenHelper is nested in it.
         */
        private void createTable(SQLiteDatabase db){
            createTableSystemParam(db);
            createTableOperator(db);
            createTableTransactionBill(db);
        }

        /**
         * 创建系统参数表
         * @param db 数据库
         */
        private void createTableSystemParam(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS tableSystemParam (key varchar(64), value varchar(1024), primary key(key))");
        }

        /**
         * 创建表操作员信息
         * @param db 数据库
         */
        private void createTableOperator(SQLiteDatabase db) {
            // code is the primary key, which is what lets addOperator delete an existing row
            // before inserting.
            db.execSQL("CREATE TABLE IF NOT EXISTS tableOperator (code varchar(4), name varchar(16), password varchar(4), isAdministrator integer, grant integer, primary key(code))");
        }

        /**
         * 创建交易流水表
         * @param db 数据库
         */
        private void createTableTransactionBill(SQLiteDatabase db) {
            // billNo is the primary key. OrgTradeTime is part of the initial schema, so new
            // installs match databases that onUpgrade has altered.
            db.execSQL("CREATE TABLE IF NOT EXISTS tableTransactionBill (billNo varchar(32), transactionNo varchar(64), operatorCode varchar(6), operateDate varchar(16), amount decimal(16,4), paymentWay integer, status integer, OrgTradeTime varchar(20), primary key(billNo))");
        }
    }
}
