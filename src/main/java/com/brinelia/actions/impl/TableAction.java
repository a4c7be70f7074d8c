/*
 * Builds a list of column descriptions for one table name and turns them into DDL statements run
 * through an IDao. Columns come from the constructors (a data model's full columns, a class's
 * annotated public fields, or a supplied list) or from the addField overloads, which take JSON
 * text, maps or FieldInfo objects. Each FieldInfo's actioncode decides which operation uses it:
 * createTable takes Create, addColumns takes Add, rename takes Rename and alter takes Alter.
 * update runs rename, then addColumns, then alter. After every exec the dao's error message is
 * checked, and the first non-empty one ends the operation with a failing Receipt. The static
 * helpers create a Dao when none is passed and close only that one.
 */
package com.brinelia.actions.impl;

import com.brinelia.data.Receipt;
import com.brinelia.data.Record;
import com.brinelia.datamodel.IDataModel;
import com.brinelia.db.IDao;
import com.brinelia.db.SqlText;
import com.brinelia.db.annotation.Column;
import com.brinelia.db.annotation.Table;
import com.brinelia.db.bean.FieldInfo;
import com.brinelia.db.enums.DbDialectType;
import com.brinelia.db.enums.DbGenType;
import com.brinelia.db.enums.DbSqlTableType;
import com.brinelia.db.enums.FieldAdaptor;
import com.brinelia.db.jdbc.impl.Dao;
import com.brinelia.lang.Collections;
import com.brinelia.lang.Json;
import com.brinelia.lang.Regex;
import com.brinelia.lang.Strings;
import com.brinelia.lang.TypeReference;
import com.brinelia.lang.func.Action1;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 表动作建立
 */
public class TableAction{

    /**
     * Shared by every operation. It can be null after the list constructor receives null, or when
     * the model and class constructors return early; addField(FieldInfo) creates it lazily.
     */
    private List<FieldInfo> fields;
    public List<FieldInfo> getFields() {
        return fields;
    }
    public void setFields(List<FieldInfo> fields) {
        this.fields = fields;
    }

    /**
     * Each DDL operation returns a failing Receipt when this is blank.
     */
    private String table;
    public String getTable() {
        return table;
    }
    public void setTable(String table) {
        this.table = table;
    }

    public TableAction(String table) {
        fields = new ArrayList<>();
        this.table =  table;
    }
    public TableAction(String table,List<FieldInfo> fs) {
        // A null list becomes an empty list here, while the single-list constructor below keeps
        // null.
        fields = fs!=null?fs:new ArrayList<>();
        this.table = table;
    }
    public TableAction(List<FieldInfo> fis) {
        this.fields = fis;
    }

    public  TableAction(IDataModel dm){
        // On a null or empty model, both table and fields stay null. Otherwise each column map
        // goes through addField(Map), which creates the list on first use.
        if(dm==null || dm.isNull()) return;
        List<Map<String, Object>> columns = dm.getFullColumns();
        if(columns==null||columns.size()<1) return;
        columns.forEach(x->this.addField(x));
        this.table = dm.getTable();
    }
    public  TableAction(Class<?> clazz){
        // Only public fields are read, including inherited ones. With no Table annotation or a
        // blank value, the constructor returns before creating the list.
        if(clazz==null) return;
        Table attr = clazz.getAnnotation(Table.class);
        if(attr!=null){
            this.table = attr.value();
        }
        if(Strings.isBlank(this.getTable())) return;
        this.fields = new ArrayList<>();
        Field[] reflectFields = clazz.getFields();
        for(Field field : reflectFields ) {
            FieldInfo fieldInfo = new FieldInfo();
            fieldInfo.fieldname = field.getName();
            Column config = field.getAnnotation(Column.class);
            if(config!=null) {
                // Columns marked isExt are left out entirely; fields without a Column annotation
                // keep only their name and type.
                if (config.isExt()) continue;
                if (Strings.hasValue(config.fieldname())) {
                    fieldInfo.fieldname = config.fieldname();
                }
                fieldInfo.length = config.length();
                if (Strings.hasValue(config.dvalue())) {
                    fieldInfo.dvalue = config.dvalue();
                }
                fieldInfo.gen = config.gen().getIndex();
                fieldInfo.isNull = config.isNull();
                fieldInfo.pk = config.pk();
                if (Strings.hasValue(config.descr())) {
                    fieldInfo.descr = config.descr();
                }
            }
            // The type text is derived from Class.toString. For example, Integer gives "class
            // java.lang.Integer", which lowercases to "class java.lang.integer", then becomes
            // "integer" and finally "int". Date ends as "date", a primitive int stays "int", and
            // other classes keep their full lowercased package name.
            String fieldType = field.getType().toString().toLowerCase().replace("class ", "").replace("java.lang.", "").replace("java.util.date","date").replace("integer","int");
            fieldInfo.type = fieldType;
            this.fields.add(fieldInfo);
        }
    }

    public TableAction addField(IDataModel dm){
        if(dm==null||dm.isNull()) return this;
        List<Map<String, Object>> columns = dm.getFullColumns();
        if(columns == null||columns.isEmpty()) return this;
        columns.forEach(this::addField);
        return this;
    }
    public TableAction addField(String tplStr){
        // tplStr must be non-null. Text that is neither an object nor an array is ignored, and the
        // instance is returned unchanged.
        if(tplStr.startsWith("{")&&tplStr.endsWith("}")){
            Record record = Record.parse(tplStr);
            return this.addField(record);
        }
        if(tplStr.startsWith("[")&&tplStr.endsWith("]")){
            List<Record> records = Json.toObject(tplStr, new TypeReference<List<Record>>() {});
            for(Record record : records){
                this.addField(record);
            }
        }
        return this;
    }
    public TableAction addField(Map<String, Object> dic)
    {
        FieldInfo fi = new FieldInfo();
        fi.fieldname = Collections.getString(dic, "fieldname", "", true);
        fi.type = Collections.getString(dic, "type", "", true);
        fi.length = Collections.getInt(dic, "length", true);
        // Any length below 1 (including 0) is stored as -1.
        if(fi.length<1) fi.length = -1;

        String gen = Collections.getString(dic, "gen", "", true);
        fi.dvalue = Collections.getString(dic, "dvalue", "", true);
        // The "title" key fills descr, the same key that out() writes.
        fi.descr = Collections.getString(dic, "title", "", true);
        // Only an "autonum" gen sets fi.gen and marks the field as primary key. Any other gen
        // leaves fi.gen at the FieldInfo default.
        if(Strings.hasValue(gen)&&Regex.isMatch(gen,"autonum"))
        {
            fi.pk = true;
            fi.gen = DbGenType.AutoNum.getIndex();
        }
        if(Strings.hasValue(gen)&&Regex.isMatch(gen,"(uuid)|(id)"))
        {
            fi.isNull = false;
        }
        addField(fi);
        return this;
    }
    public  TableAction addField(FieldInfo fi){
        if(fields==null) fields = new ArrayList<>();
        fields.add(fi);
        return this;
    }

    /**
     * Joins the field names with commas, so ["id","name"] gives "id,name" and an empty list gives
     * "". The fields list must not be null.
     */
    public String GetColumnStr(){
        String str = "";
        for (FieldInfo fi : fields){
            str += fi.fieldname + ",";
        }

        if (str.contains(",")) {
            str = str.substring(0, str.length() - 1);
        }
        return str;
    }

    /**
     * 创建表
     * @param dao dao
     * @return Receipt
     */
    public Receipt createTable(IDao dao){
        if(Strings.isBlank(table)) return new Receipt(false,"未携带数据库表名");
        if(fields==null||fields.isEmpty()) return new Receipt(false,"字段集合不能为空");
        //====================================
        //1.检查表是否存在
        if(dao.exist(table)) return new Receipt(false,"数据库表已经存在");
        DbDialectType dbtype = dao.getDialect();
        //====================================
        //2.组装SQL
        String sql = "create table " + table + "(";
        List<String> subsqls = new ArrayList<>();
        for (FieldInfo field : fields){
            if(field.actioncode!=DbSqlTableType.Create) continue;
            // This returns before any SQL has run, so a blank name among the Create fields leaves
            // the database untouched.
            if (Strings.isBlank(field.fieldname)) return new Receipt("字段名不能空");
            // The first element is the column definition used inside the create statement. Any
            // further elements are separate statements run after the table exists.
            List<String> fieldTexts = FieldAdaptor.getFieldTypeText(field, dbtype);
            if (Strings.isBlank(fieldTexts.get(0))) continue;
            sql += fieldTexts.get(0) + ",";
            if (fieldTexts.size() > 1){
                subsqls.addAll(fieldTexts.subList(1, fieldTexts.size()));
            }
        }
        // Removes the trailing comma left by the last column definition.
        sql = Strings.rightLess(sql, 1) + ")";
        //====================================
        //3.执行SQL
        dao.exec(new SqlText(sql));
        // The extra statements run only after the create statement succeeds. If one of them fails,
        // the table still exists.
        if (Strings.hasValue(dao.getErrorMessage())) return new Receipt("执行语句失败").setData(dao.getErrorMessage());
        for (String subSql : subsqls){
            String sqltext = subSql;
            if (subSql.contains("${T}")) {
                // ${T} in an extra statement is replaced by the table name.
                sqltext = sqltext.replace("${T}", table);
            }
            dao.exec(new SqlText(sqltext));
            if (Strings.hasValue(dao.getErrorMessage())) return new Receipt("执行语句失败").setData(dao.getErrorMessage());
        }
        return new Receipt();
    }

    /**
     * 添加字段列表
     * @param dao dao
     * @return Receipt
     */
    public Receipt addColumns(IDao dao){
        if(Strings.isBlank(table)) return new Receipt(false,"数据库表名不存在");
        if(fields==null||fields.isEmpty()) return new Receipt(false,"字段集合不能为空");
        //====================================
        //1.组装SQL
        DbDialectType dbtype = dao.getDialect();
        List<String> subsqls = new ArrayList<>();
        try{
            for (FieldInfo field : fields)
            {
                // This check comes before the actioncode filter, so a blank name on a field with
                // any action code stops the whole operation.
                if (Strings.isBlank(field.fieldname)) return new Receipt(false,"字段名不能空");
                if (field.actioncode != DbSqlTableType.Add) continue;
                List<String> fieldTexts = FieldAdaptor.getFieldTypeText(field, dbtype);
                if (fieldTexts.isEmpty() || Strings.isBlank(fieldTexts.get(0))) continue;
                // Each column is added by its own statement right away. If a later column fails,
                // the earlier ones stay added.
                String sql = "alter table " + table + " add " + fieldTexts.get(0);
                dao.exec(new SqlText(sql));
                if (Strings.hasValue(dao.getErrorMessage())) return new Receipt(false,"执行语句失败: " + dao.getErrorMessage());
                if(fieldTexts.size()>1) subsqls.addAll(fieldTexts.subList(1, fieldTexts.size()));
            }

            // Extra statements from all added columns run only after every alter-add has
            // succeeded.
            for (String subSql : subsqls) {
                String sqltext = subSql;
                if (subSql.contains("${T}")) {
                    sqltext = sqltext.replace("${T}", table);
                }
                dao.exec(new SqlText(sqltext));
                if (Strings.hasValue(dao.getErrorMessage())) return new Receipt(false,"执行语句失败: " + dao.getErrorMessage());
            }
        }catch (Exception ex){
            return new Receipt(false,ex.getMessage());
        }
        // The result is success even when no field has the Add action code.
        return new Receipt(true,"字段添加成功") ;
    }

    /**
     * 字段重命名
     * @param dao dao
     * @return Receipt
     */
    public Receipt rename(IDao dao){
        if(Strings.isBlank(table)) return new Receipt(false,"数据库表名不存在");
        if(fields==null||fields.isEmpty()) return new Receipt(false,"字段集合不能为空");
        DbDialectType dbtype = dao.getDialect();

        try{
            for (FieldInfo field : fields)
            {
                if (field.actioncode != DbSqlTableType.Rename) continue;
                // Both the old name (fieldname) and the new name (as) must be present, or the
                // field is skipped.
                if (Strings.isBlank(field.fieldname)) continue;
                if (Strings.isBlank(field.as)) continue;
                String sql;
                switch (dbtype){
                    case MYSQL:
                        // MySQL's change clause needs the full column definition after the new
                        // name. It is built from the same field with the false flag.
                        List<String> fieldTexts = FieldAdaptor.getFieldTypeText(field, dbtype, false);
                        sql = "alter table " + table + " change " + field.fieldname + " " + field.as + " " + fieldTexts.get(0);
                        break;
                    case ORACLE:
                        sql = "alter table " + table + " rename column "+field.fieldname+" to "+field.as;
                        break;
                    case SQLSERVER:
                    case Mssql2008:
                    case Mssql2012:
                        // SQL Server renames through sp_rename. For table "t", fieldname "a" and
                        // as "b" this gives exec sp_rename 't.a', 'b', 'COLUMN'.
                        sql = "exec sp_rename '"+table+"."+field.fieldname+"', '"+field.as+"', 'COLUMN'";
                        break;
                    default:
                        sql = "alter table " + table + " rename column "+field.fieldname+" to "+field.as;
                        break;
                }
                dao.exec(new SqlText(sql));
                if (Strings.hasValue(dao.getErrorMessage())) return new Receipt(false,"字段重命名失败: " + dao.getErrorMessage());
            }
        }catch (Exception ex){
            return new Receipt(false,ex.getMessage());
        }
        return new Receipt(true,"字段重命名成功") ;
    }

    /**
     * 输出
     * @param dialect dialect
     * @return String
     */
    public String out(DbDialectType dialect){
        // Produces a JSON array with one object per named field, carrying the keys fieldname,
        // title, type and, when set, length, defaultValue and gen.
        if(fields==null||fields.isEmpty()) return "[]";
        List<Record> list = new ArrayList<>();
        for(FieldInfo fi : fields){
            if(Strings.isBlank(fi.fieldname)){
                continue;
            }
            Record record = new Record();
            record.put("fieldname",fi.fieldname);
            // title falls back to the field name when there is no description.
            record.put("title",Strings.hasValue(fi.descr)?fi.descr:fi.fieldname);
            String itype = fi.type;
            // A non-negative datatype overrides the stored type text with the dialect's type name.
            // A type that is still blank becomes "string".
            if(fi.datatype>-1){
                itype = FieldAdaptor.getType(fi.datatype,dialect);
            }
            if(Strings.isBlank(itype)) itype = "string";
            record.put("type",itype);
            if(fi.length>0) {
                record.put("length",fi.length);
            }
            if(Strings.hasValue(fi.dvalue)){
                record.put("defaultValue",fi.dvalue);
            }
            if(fi.gen==DbGenType.AutoNum.getIndex()){
                record.put("gen","autonum");
            }else if(fi.gen>-1){
                // This maps a gen index to a name by position in DbGenType.values(), so it relies
                // on getIndex matching each constant's declaration order.
                record.put("gen", DbGenType.values()[fi.gen].toString().toLowerCase());
            }
            list.add(record);
        }
        return Json.toJson(list);
    }

    /**
     * 字段修改
     * @param dao dao
     * @return Receipt
     */
    public Receipt alter(IDao dao){
        if(Strings.isBlank(table)) return new Receipt(false,"数据库表名不存在");
        if(fields==null||fields.isEmpty()) return new Receipt(false,"字段集合不能为空");
        DbDialectType dbtype = dao.getDialect();
        try{
            for (FieldInfo field : fields)
            {
                // Fields with actioncode 5 are handled the same as Alter fields.
                if (field.actioncode != DbSqlTableType.Alter&&field.actioncode != 5) continue;
                if (Strings.isBlank(field.fieldname)) continue;
                List<String> fieldTexts = FieldAdaptor.getFieldTypeText(field, dbtype);
                if (fieldTexts.isEmpty() || Strings.isBlank(fieldTexts.get(0))) continue;

                String sql;
                switch (dbtype){
                    case MYSQL:
                        // The MySQL and Oracle branches build the same modify clause from the full
                        // column definition.
                        sql = "alter table " + table + " modify " + fieldTexts.get(0);
                        break;
                    case ORACLE:
                        // Oracle修改字段语法
                        sql = "alter table " + table + " modify " + fieldTexts.get(0);
                        break;
                    case SQLSERVER:
                    case Mssql2008:
                    case Mssql2012:
                        sql = "alter table " + table + " alter column " + fieldTexts.get(0);
                        break;
                    case SQLITE:
                        // SQLite不支持直接修改字段属性，需要重建表
                        return new Receipt(false, "SQLite不支持直接修改字段属性，请使用重建表方式");
                    default:
                        sql = "alter table " + table + " alter column " + fieldTexts.get(0);
                        break;
                }

                dao.exec(new SqlText(sql));
                if (Strings.hasValue(dao.getErrorMessage()))  return new Receipt(false,"字段修改失败: " + dao.getErrorMessage());
            }
        }catch (Exception ex){
            return new Receipt(false,ex.getMessage());
        }
        return new Receipt(true,"字段修改成功") ;
    }
    /**
     * 修复字段信息
     * @param fieldName 字段名
     * @param handle 处理函数
     * @return 始终返回false
     */
    public Boolean RepairFieldInfo(String fieldName, Action1<FieldInfo> handle) {
        return false;
    }

    /**
     * 更新表结构
     * @param dao dao
     * @return Receipt
     */
    public Receipt<Map<Integer,Receipt>> update(IDao dao) {
        Map<Integer, Receipt> results = new HashMap<>();
        // All three steps run even when an earlier one fails, and each Receipt is stored under its
        // action code. With no fields or a blank table, all three report failure.
        Receipt renameResult = this.rename(dao);
        results.put(DbSqlTableType.Rename, renameResult);
        Receipt addResult = this.addColumns(dao);
        results.put(DbSqlTableType.Add, addResult);
        Receipt alterResult = this.alter(dao);
        results.put(DbSqlTableType.Alter, alterResult);
        // Overall success requires all three steps to succeed. Steps that have no matching fields
        // count as successful.
        boolean allSuccess = results.values().stream().allMatch(Receipt::isSuccess);
        return new Receipt(allSuccess).setData(results);
    }


    public static Receipt create(IDataModel dm, IDao dao, String table) {
        // A null or empty model gives a bare failing Receipt, and no Dao is created.
        if(dm==null||dm.isNull()) return new Receipt(false);
        boolean isclose = false;
        // Only a Dao created here is closed in the finally block. A dao passed in by the caller
        // stays open.
        if(dao==null){
            isclose = true;
            dao = new Dao();
        }
        try {
            TableAction ta = new TableAction(dm);
            // A non-blank table argument replaces the model's own table name.
            if (Strings.hasValue(table)) ta.table = table;
            // Exceptions from createTable propagate to the caller here, unlike the list-based
            // create below.
            return ta.createTable(dao);
        } finally {
            if (isclose) dao.close();
        }
    }

    public static Receipt create(String table, List<FieldInfo> fs, IDao dao) {
        // A null fs stays null through this constructor, so createTable reports an empty field
        // collection.
        TableAction ta = new TableAction(fs); ta.table = table;
        boolean createdao = false;
        if (dao == null){
            dao = new Dao();
            createdao = true;
        }
        try {
            return ta.createTable(dao);
        } catch (Exception e) {
            // An exception becomes a failing Receipt with the stack trace as its data.
            return new Receipt(false, e.getMessage()).setData(e.getStackTrace());
        } finally {
            if(createdao) dao.close();
        }
    }
    public static Receipt<Map<Integer,Receipt>> update(String table, List<FieldInfo> fs, IDao dao) {
        // Builds the instance the same way as create and opens or closes a Dao under the same
        // rule. The result is the per-step map Receipt from update(IDao).
        TableAction ta = new TableAction(fs); ta.table = table;
        boolean isCreate = false;
        if(dao==null){
            dao = new Dao();
            isCreate = true;
        }
        try {
            return ta.update(dao);
        } catch (Exception e) {
            // An exception here gives a failing Receipt with only the message and no per-step map.
            return new Receipt(false, e.getMessage());
        } finally {
            if(isCreate) dao.close();
        }
    }

}
