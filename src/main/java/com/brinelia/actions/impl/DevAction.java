/*
 * Compares table structure and row data between two databases and reports each mismatch as a
 * Different that carries suggested SQL. Each side is reached either through a direct connection
 * described by JSON or through an HTTP service given by URL. The diff method first gets a token
 * for each web side, then handles the compare map one table at a time. For each table it fetches
 * both column lists, reports a missing table with a CREATE TABLE, and reports missing columns and
 * differing column properties with ALTER statements. Unless the table is marked for structure
 * only, it then loads both row sets, matches rows on a key column and suggests INSERT or UPDATE
 * statements. Dialects found on the first table are kept for all later tables, and each result
 * goes to the optional callback as soon as it is built and into the returned list.
 */
package com.brinelia.actions.impl;

import com.alibaba.fastjson2.JSONObject;
import com.brinelia.data.Different;
import com.brinelia.data.Pager;
import com.brinelia.data.Receipt;
import com.brinelia.data.Record;
import com.brinelia.db.Cnd;
import com.brinelia.db.DaoSeesion;
import com.brinelia.db.DbInfo;
import com.brinelia.db.Rs;
import com.brinelia.db.bean.FieldInfo;
import com.brinelia.db.enums.DbDialectType;
import com.brinelia.db.enums.FieldAdaptor;
import com.brinelia.db.jdbc.DbDriver;
import com.brinelia.db.jdbc.impl.Dao;
import com.brinelia.lang.Collections;
import com.brinelia.lang.Core;
import com.brinelia.lang.Regex;
import com.brinelia.lang.Strings;
import com.brinelia.lang.func.Action1;
import com.brinelia.lang.func.Tuple3;
import com.brinelia.net.http.HttpHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;

/**
 * Holds only a static method whose state lives in locals, so separate calls to diff share nothing
 * beyond what DaoSeesion provides.
 */
public class DevAction {
    /**
     * diff表结构和数据同步差异
     * @param source 源头
     * @param dest 目标
     * @param compare 比较值
     * @param action  行工作
     * @return 差异结果集
     */
    public static List<Different> diff(String source, String dest,Map<String, Record> compare ,Action1<Different> action){
        // Blank endpoints or a null compare map return null rather than an empty list, so callers
        // must check for null; an empty compare map instead yields an empty list.
        if(Strings.isBlank(source)|| Strings.isBlank(dest)||compare==null)return null;
        List<Different> results = new ArrayList<>();
        Record config_source = Strings.isJson(source)?Record.parse(source):new Record("url",source).put("type","web");
        Record config_dest = Strings.isJson(dest)?Record.parse(dest):new Record("url",dest).put("type","web");

        // Holds the latest failure message; an AtomicReference is used because the per-table
        // lambda below cannot reassign a captured local variable.
        AtomicReference<String> error = new AtomicReference<>("");
        try {
            //获取接口用户名和密码以及密钥
            if("web".equals(config_source.getString("type"))) {
                String url = config_source.getString("url");
                Matcher match = Regex.match(url, "https?://(\\w*?):(\\w*?)@\\w*");
                if (match.find()) {
                    config_source.put("sign", match.group(1));
                    config_source.put("secret", match.group(2));
                    //获取服务器的密钥
                    Receipt<String> ret = HttpHelper.request(config_source.getString("url") + "/user/regToken", new Record("sign", config_source.getString("sign")).put("secret", config_source.getString("secret")), "POST");
                    if (ret.isSuccess()) {
                        JSONObject json = JSONObject.parse(ret.getData());
                        // Only a body with statusCode 200 yields a token, taken from data.uuid;
                        // any other outcome stores no token, and the run continues rather than
                        // stopping.
                        if (json.getInteger("statusCode") == 200) {
                            config_source.put("token", json.getObject("data", Record.class).getString("uuid"));
                        }
                    }
                }
            }
            //获取目标密钥
            if("web".equals(config_dest.getString("type"))) {
                // The same token exchange as for the source, applied to the target configuration.
                var url = config_dest.getString("url");
                Matcher match = Regex.match(url, "https?://(\\w*?):(\\w*?)@\\w*");
                if (match.find()) {
                    config_dest.put("sign", match.group(1));
                    config_dest.put("secret", match.group(2));
                    //获取服务器的密钥
                    Receipt<String> ret = HttpHelper.request(config_dest.getString("url") + "/user/regToken", new Record("sign", config_dest.getString("sign")).put("secret", config_dest.getString("secret")), "POST");
                    if (ret.isSuccess()) {
                        JSONObject json = JSONObject.parse(ret.getData());
                        if (json.getInteger("statusCode") == 200) {
                            config_dest.put("token", json.getObject("data", Record.class).getString("uuid"));
                        }
                    }
                }
            }

            // The anonymous object gives the lambda fields it can change. Each side's dialect is
            // set once, from the first table that reports one, and reused for every later table in
            // the map.
            var dialects = new Object() {
                DbDialectType source = null;
                DbDialectType target = null;
            };
            // Tables are handled one at a time in the map's iteration order; a return inside this
            // lambda only ends the current table and moves on to the next entry.
            compare.forEach((name, config) -> {
                try {
                    Dao source_dao = null;
                    Dao dest_dao = null;
                    // The table setting defaults to the map key. columns is an optional comma list
                    // that limits which fields are compared, and condition filters the rows loaded
                    // in the data phase.
                    var table = config.getString("table", name);
                    var column = config.getString("columns", "");
                    // Splits on bare commas without trimming, so "id, name" yields " name" with a
                    // leading space, which matches no field name.
                    var columns = Strings.isBlank(column) ? new String[0] : column.split(",");
                    var condition = config.getString("condition", "");

                    //第一部分 表名和字段名比较
                    List<Record> source_field_list = null;
                    if ("web".equals(config_source.getString("type", ""))) {
                        // The service returns the column list under data and may return a dialect
                        // name under xdata; the token is passed in a separate record next to the
                        // body.
                        Receipt<String> ret1 = HttpHelper.request(config_source.getString("url") + "/dev/gencolumnmappings", new Record("tableName", table), "POST", new Record("token", config_source.getString("token")));
                        if (ret1.isSuccess()) {
                            JSONObject json1 =JSONObject.parse(ret1.getData());
                            // A null body or a status other than 200 leaves the list null, and the
                            // table is then reported as missing on the source.
                            if (json1!=null&&json1.getInteger("statusCode") == 200) {
                                source_field_list = json1.getJSONArray("data").toJavaList(Record.class);
                                // Only the first dialect name seen is converted; later tables keep
                                // it even if their response names another one.
                                if (dialects.source == null && Strings.hasValue(json1.getString("xdata"))) {
                                    dialects.source = DbDriver.getDialect(json1.getString("xdata"));
                                }
                            }
                        } else {
                            // Only a failed source request records its message; for the target, a
                            // failed request just leaves the list null.
                            error.set(ret1.getMessage());
                        }
                    } else {
                        // For a direct connection the JSON configuration is mapped onto DbInfo and
                        // a Dao is opened; the same Dao is reused in the data phase for the row
                        // query.
                        source_dao = new Dao(config_source.toClass(DbInfo.class));
                        if (source_dao != null) {
                            source_field_list = source_dao.getFieldInfo(table);
                            error.set(source_dao.getErrorMessage());
                            if (dialects.source == null) {dialects.source = source_dao.getDialect();}
                        }
                    }

                    List<Record> dest_field_list = null;
                    // The same service lookup for the target side, sent with the target's own
                    // token.
                    if ("web".equals(config_dest.getString("type"))) {
                        Receipt<String> ret1 = HttpHelper.request(config_dest.getString("url") + "/dev/gencolumnmappings", new Record("tableName", table), "POST", new Record("token", config_dest.getString("token")));
                        if (ret1.isSuccess()) {
                            JSONObject json1 = JSONObject.parse(ret1.getData());
                            if (json1!=null&&json1.getInteger("statusCode") == 200) {
                                dest_field_list = json1.getJSONArray("data").toJavaList(Record.class);
                                if (dialects.target == null && Strings.hasValue(json1.getString("xdata"))) {
                                    dialects.target = DbDriver.getDialect(json1.getString("xdata"));
                                }
                            }
                        }
                    } else {
                        // The target Dao is likewise kept for the data phase of this table.
                        dest_dao = new Dao(config_dest.toClass(DbInfo.class));
                        if (dest_dao != null) {
                            dest_field_list = dest_dao.getFieldInfo(table);
                            if (dialects.target == null) {dialects.target = dest_dao.getDialect();}
                        }
                    }
                    // A side whose dialect is still unknown falls back to the dialect from
                    // DaoSeesion.
                    if(dialects.source==null){dialects.source = DaoSeesion.getDialect();}
                    if(dialects.target==null){dialects.target = DaoSeesion.getDialect();}
                    // A source with no columns has no such table, and is reported as missing.
                    if (Core.isEmpty(source_field_list)) source_field_list = null;


                    // A null list on either side means the table is missing there. Only a
                    // table-level diff is built, and the field and data phases are skipped for
                    // this table. An empty target list is not null, so it continues to the field
                    // phase.
                    if (source_field_list == null || dest_field_list == null) {
                        var message = "源头->"+(source_field_list == null?"不存在":"存在") + "|目标->"+(dest_field_list == null?"不存在":"存在");
                        // The two flags tell missTable which sides hold the table.
                        var diffInfo = Different.DiffInfo.missTable(message, source_field_list != null, dest_field_list != null);
                        
                        // 设置表缺失的方向
                        if (source_field_list == null) {
                            // Direction names the side that lacks the table; when both lack it,
                            // source is chosen because it is checked first.
                            diffInfo.setDirection("source");
                        } else {
                            diffInfo.setDirection("target");
                        }

                        // 生成建表SQL
                        var availableFields = source_field_list != null ? source_field_list : dest_field_list;
                        // The CREATE TABLE is built from the side that has columns, using the
                        // dialect of the side it must run on. If neither side has columns, only a
                        // manual-creation note is added.
                        if (availableFields != null && !availableFields.isEmpty()) {
                            StringBuilder createSql = new StringBuilder();
                            createSql.append("CREATE TABLE ").append(table).append(" (\n");

                            // 使用对应的数据库方言来生成字段类型
                            var dialect = (source_field_list != null) ? dialects.target : dialects.source;
                            List<String> additionalSqls = new ArrayList<>(); // 存储主键和索引SQL

                            for (int i = 0; i < availableFields.size(); i++) {
                                var field = availableFields.get(i);
                                var fieldInfo = FieldInfo.parse(field);

                                // 使用FieldAdaptor生成字段类型，支持多个SQL语句
                                var fieldTexts = FieldAdaptor.getFieldTypeText(fieldInfo, dialect);
                                if (!fieldTexts.isEmpty() && !Strings.isBlank(fieldTexts.get(0))) {
                                    createSql.append("  ").append(fieldTexts.get(0));

                                    // 处理额外的SQL语句（如主键和索引）
                                    if (fieldTexts.size() > 1) {
                                        // 将额外的SQL添加到列表中，后续统一处理
                                        for (int j = 1; j < fieldTexts.size(); j++) {
                                            var additionalSql = fieldTexts.get(j);
                                            // 将${T}占位符替换为表名
                                            if (additionalSql.contains("${T}")) {
                                                // Example: with table orders, a text such as "CREATE
                                                // INDEX ix ON ${T}(code)" becomes "CREATE INDEX ix
                                                // ON orders(code)".
                                                additionalSql = additionalSql.replace("${T}", table);
                                            }
                                            additionalSqls.add(additionalSql);
                                        }
                                    }
                                } else {
                                    // 降级方案：使用原有的字段类型
                                    var fieldName = field.getString("fieldname");
                                    // This fallback applies when the adaptor gives no definition:
                                    // the raw field attributes are used, with VARCHAR(255) when
                                    // type is absent.
                                    var fieldType = field.getString("type", "VARCHAR(255)");
                                    var comment = field.getString("title", "");
                                    var defaultValue = field.getString("dvalue", "");

                                    // 添加字段类型
                                    createSql.append("  `").append(fieldName).append("` ").append(fieldType);
                                    // 添加默认值
                                    if (!Strings.isBlank(defaultValue)) {
                                        // Single quotes are doubled so the value stays inside its
                                        // literal; a default of it's becomes DEFAULT 'it''s'.
                                        createSql.append(" DEFAULT '").append(defaultValue.replace("'", "''")).append("'");
                                    }

                                    // 添加注释
                                    if (!Strings.isBlank(comment)) {
                                        createSql.append(" COMMENT '").append(comment.replace("'", "''")).append("'");
                                    }
                                }

                                // 添加逗号（除了最后一个字段）
                                if (i < availableFields.size() - 1) {
                                    // Every definition except the last ends with a comma. The
                                    // PRIMARY KEY clause below brings its own leading comma, so
                                    // the list stays well formed whether or not a key is added.
                                    createSql.append(",");
                                }
                                createSql.append("\n");
                            }

                            // 查找主键字段
                            String primaryKeyField = null;
                            // The first field with a non-null gen attribute becomes the primary
                            // key; if no field has one, no key clause is added.
                            for (var field : availableFields) {
                                if (field.get("gen") != null) { // 如果字段有自增标记，通常也是主键
                                    primaryKeyField = field.getString("fieldname");
                                    break;
                                }
                            }

                            // 添加主键约束
                            if (primaryKeyField != null) {
                                createSql.append(",  PRIMARY KEY (`").append(primaryKeyField).append("`)\n");
                            }

                            createSql.append(");");

                            // The CREATE TABLE is added before the extra statements, so index
                            // statements that refer to the table come after it.
                            diffInfo.addSuggest(createSql.toString());

                            // 添加额外的SQL语句（如索引）
                            for (String additionalSql : additionalSqls) {
                                diffInfo.addSuggest(additionalSql);
                            }
                        } else {
                            diffInfo.addSuggest("-- 表结构缺失，请手动创建表: " + table);
                        }

                        // Table-level diffs carry no row records, hence the two nulls; the
                        // callback sees each diff before it is collected.
                        var different = new Different(table, diffInfo, null, null);
                        if(action!=null) action.invoke(different);
                        results.add(different);;
                        // Ends this table only; forEach moves on to the next entry.
                        return;
                    }

                    //统一为小写
                    source_field_list.forEach(x -> x.put("fieldname", x.get("fieldname").toString().toLowerCase()));
                    // Lowercasing both sides in place makes field matching case-insensitive and
                    // changes the field records themselves. A field record without fieldname
                    // throws here and ends the whole run.
                    dest_field_list.forEach(x -> x.put("fieldname", x.get("fieldname").toString().toLowerCase()));

                    //字段匹配情况
                    Record source_field_map = Rs.turn(source_field_list, "fieldname");
                    // Both maps index field records by lowercase name; they are queried below with
                    // containsKey and get, and their values are cast to Map.
                    Record dest_field_map = Rs.turn(dest_field_list, "fieldname");
                    //默认第一个字段为主键
                    var field_id = source_field_list.get(0).get("fieldname").toString();
                    //如果已经指定字段范围，则以该字段为匹配字段
                    Set<String> allFields;
                    // Names given in columns are used as written and are not lowercased, so they
                    // only match fields whose names are lowercase: "Code" matches nothing once the
                    // field name has become code.
                    if(columns.length>0){
                        // A HashSet fixes no order, so the missing-field lists, INSERT column
                        // order and the order of per-field diffs follow hash order, not table
                        // order.
                        allFields = new HashSet<>(Arrays.asList(columns));
                    } else {
                        allFields = new HashSet<>(source_field_map.keySet());
                        allFields.addAll(dest_field_map.keySet());
                    }
                    List<String> missingInTarget = new ArrayList<>();
                    List<String> missingInSource = new ArrayList<>();


                    Different.DiffInfo targetFieldDiff = null;
                    Different.DiffInfo sourceFieldDiff = null;
                    
                    // 遍历所有字段进行比较
                    for(var fieldname : allFields) {
                        // 数据库2相比数据库1缺失的字段
                        if(!dest_field_map.containsKey(fieldname)) {
                            // A name can land in both lists only when it comes from columns and
                            // exists on neither side; without columns, every name exists on at
                            // least one side.
                            missingInTarget.add(fieldname);
                        }
                        
                        // 数据库1相比数据库2缺失的字段
                        if(!source_field_map.containsKey(fieldname)) {
                            missingInSource.add(fieldname);
                        }
                    }
                    
                    // 生成数据库2缺失字段的差异和ALTER TABLE语句
                    if(!missingInTarget.isEmpty()) {
                        var message = "目标表缺失字段: " + String.join(", ", missingInTarget);
                        // All fields missing on the target go into one diff. Its suggestions hold
                        // one ALTER TABLE ... ADD COLUMN per field, each followed by that field's
                        // extra statements.
                        targetFieldDiff = Different.DiffInfo.missField(String.join(",", missingInTarget), message, true, false);
                        targetFieldDiff.setDirection("target");
                        
                        // 为每个缺失字段生成ALTER TABLE ADD COLUMN语句
                        for (var fieldname : missingInTarget) {
                            var source_field = (Map<String, Object>) source_field_map.get(fieldname);
                            var fieldInfo = FieldInfo.parse(source_field);
                            
                            // The definition comes from the source field but uses the target
                            // dialect, because the statement is meant to run on the target.
                            var fieldTexts = FieldAdaptor.getFieldTypeText(fieldInfo, dialects.target, false);
                            
                            StringBuilder addColumnSql = new StringBuilder();
                            // The column name is quoted with backticks in both the adaptor path
                            // and the fallback path.
                            addColumnSql.append(String.format("ALTER TABLE %s ADD COLUMN ", table));
                            
                            if (!fieldTexts.isEmpty() && !Strings.isBlank(fieldTexts.get(0))) {
                                addColumnSql.append("`").append(fieldname).append("` ").append(fieldTexts.get(0));
                                addColumnSql.append(";");
                                targetFieldDiff.addSuggest(addColumnSql.toString());
                                
                                // 处理额外的SQL语句（如索引）
                                if (fieldTexts.size() > 1) {
                                    for (int j = 1; j < fieldTexts.size(); j++) {
                                        var additionalSql = fieldTexts.get(j);
                                        if (additionalSql.contains("${T}")) {
                                            additionalSql = additionalSql.replace("${T}", table);
                                        }
                                        targetFieldDiff.addSuggest(additionalSql);
                                    }
                                }
                            } else {
                                // 降级方案：使用原有的字段类型生成ALTER语句
                                var fieldType = Collections.getString(source_field, "type", "VARCHAR(255)");
                                var comment = Collections.getString(source_field, "title", "");
                                var defaultValue = Collections.getString(source_field, "dvalue", "");
                                
                                // This fallback mirrors the CREATE TABLE fallback: the raw type or
                                // VARCHAR(255), then DEFAULT and COMMENT with doubled quotes.
                                addColumnSql.append(String.format("`%s` %s", fieldname, fieldType));
                                
                                if (!Strings.isBlank(defaultValue)) {
                                    addColumnSql.append(String.format(" DEFAULT '%s'", defaultValue.replace("'", "''")));
                                }
                                
                                if (!Strings.isBlank(comment)) {
                                    addColumnSql.append(String.format(" COMMENT '%s'", comment.replace("'", "''")));
                                }
                                
                                addColumnSql.append(";");
                                targetFieldDiff.addSuggest(addColumnSql.toString());
                            }
                        }

                        // One diff covers all target-missing fields and is emitted before the
                        // source-missing diff.
                        var different = new Different(table, targetFieldDiff, null, null);
                        if(action!=null) action.invoke(different);
                        results.add(different);
                    }
                    
                    // 生成数据库1缺失字段的差异和ALTER TABLE语句
                    if(!missingInSource.isEmpty()) {
                        var message = "源表缺失字段: " + String.join(", ", missingInSource);
                        // Mirrors the target case: fields present only on the target are described
                        // from the target field in the source dialect and suggested for the
                        // source.
                        sourceFieldDiff = Different.DiffInfo.missField(String.join(",", missingInSource), message, false, true);
                        sourceFieldDiff.setDirection("source");
                        
                        // 为每个缺失字段生成ALTER TABLE ADD COLUMN语句
                        for (var fieldname : missingInSource) {
                            var dest_field = (Map<String, Object>) dest_field_map.get(fieldname);
                            var fieldInfo = FieldInfo.parse(dest_field);
                            
                            var fieldTexts = FieldAdaptor.getFieldTypeText(fieldInfo, dialects.source, false);
                            
                            StringBuilder addColumnSql = new StringBuilder();
                            addColumnSql.append(String.format("ALTER TABLE %s ADD COLUMN ", table));
                            
                            if (!fieldTexts.isEmpty() && !Strings.isBlank(fieldTexts.get(0))) {
                                addColumnSql.append("`").append(fieldname).append("` ").append(fieldTexts.get(0));
                                addColumnSql.append(";");
                                sourceFieldDiff.addSuggest(addColumnSql.toString());
                                
                                // 处理额外的SQL语句（如索引）
                                if (fieldTexts.size() > 1) {
                                    for (int j = 1; j < fieldTexts.size(); j++) {
                                        var additionalSql = fieldTexts.get(j);
                                        if (additionalSql.contains("${T}")) {
                                            additionalSql = additionalSql.replace("${T}", table);
                                        }
                                        sourceFieldDiff.addSuggest(additionalSql);
                                    }
                                }
                            } else {
                                // 降级方案：使用原有的字段类型生成ALTER语句
                                var fieldType = Collections.getString(dest_field, "type", "VARCHAR(255)");
                                var comment = Collections.getString(dest_field, "title", "");
                                var defaultValue = Collections.getString(dest_field, "dvalue", "");
                                
                                addColumnSql.append(String.format("`%s` %s", fieldname, fieldType));
                                
                                if (!Strings.isBlank(defaultValue)) {
                                    addColumnSql.append(String.format(" DEFAULT '%s'", defaultValue.replace("'", "''")));
                                }
                                
                                if (!Strings.isBlank(comment)) {
                                    addColumnSql.append(String.format(" COMMENT '%s'", comment.replace("'", "''")));
                                }
                                
                                addColumnSql.append(";");
                                sourceFieldDiff.addSuggest(addColumnSql.toString());
                            }
                        }
                        // Direction source marks the source as the side to change.
                        var different = new Different(table, sourceFieldDiff, null, null);
                        if(action!=null) action.invoke(different);
                        results.add(different);
                    }
                    
                    // This third pass compares properties only for names present on both sides.
                    for(var fieldname:allFields){
                        if(!source_field_map.containsKey(fieldname)||!dest_field_map.containsKey(fieldname)){continue;}
                        //双方都存在的字段
                        var source_field = (Map<String, Object>)source_field_map.get(fieldname);
                        var dest_field = (Map<String, Object>)dest_field_map.get(fieldname);
                        //字段属性匹配
                        var props = new HashMap<String, String>(){{
                            put("type","类型");
                            put("title","字段描述");
                            put("dvalue","默认值");

                        }};
                        List<String> fieldDiffMessages = new ArrayList<>();
                        List<String> fieldDiffProps = new ArrayList<>();
                        
                        for (String prop : props.keySet()) {
                            var v1 = Collections.getString(source_field, prop, "");
                            var v2 = Collections.getString(dest_field, prop, "");
                            // Plain string comparison, so a type of varchar(50) against
                            // VARCHAR(50) is reported as a difference.
                            if (!v1.equals(v2)) {
                                fieldDiffProps.add(prop);
                                var propName = props.get(prop);
                                fieldDiffMessages.add(String.format("[%s]%s不一致: 源=%s, 目标=%s", fieldname, propName, v1, v2));
                            }
                        }
                        
                        // 只有在有差异时才添加到结果中
                        if (!fieldDiffProps.isEmpty()) {
                            var message = String.format("字段[%s]属性差异: %s", fieldname, String.join(", ", fieldDiffMessages));
                            // 设置差异方向为target，表示目标数据库有差异
                            var diffInfo = Different.DiffInfo.diffField(fieldname, message, String.join(",", fieldDiffProps), "");
                            diffInfo.setDirection("target");
                            
                            // 生成MODIFY COLUMN语句
                            for (String prop : fieldDiffProps) {
                                if ("type".equals(prop)) {
                                    // 使用目标数据库的字段类型生成MODIFY语句
                                    var fieldInfo = FieldInfo.parse(dest_field);
                                    // The definition is built from the target-side field record in
                                    // the target dialect, and its extra statements follow the
                                    // MODIFY.
                                    var fieldTexts = FieldAdaptor.getFieldTypeText(fieldInfo, dialects.target, false);
                                    
                                    if (!fieldTexts.isEmpty() && !Strings.isBlank(fieldTexts.get(0))) {
                                        String modifySql = String.format("ALTER TABLE %s MODIFY COLUMN `%s` %s;", 
                                            table, fieldname, fieldTexts.get(0));
                                        diffInfo.addSuggest(modifySql);
                                        
                                        // 处理额外的SQL语句（如索引）
                                        if (fieldTexts.size() > 1) {
                                            for (int j = 1; j < fieldTexts.size(); j++) {
                                                var additionalSql = fieldTexts.get(j);
                                                if (additionalSql.contains("${T}")) {
                                                    additionalSql = additionalSql.replace("${T}", table);
                                                }
                                                diffInfo.addSuggest(additionalSql);
                                            }
                                        }
                                    }
                                } else if ("title".equals(prop)) {
                                    // 生成注释更新语句 - 需要根据不同数据库生成不同的注释语句
                                    var comment = Collections.getString(dest_field, "title", "");
                                    
                                    // 获取目标数据库方言，支持多种数据库类型
                                    var targetDialect = dialects.target != null ? dialects.target : DbDialectType.MYSQL;
                                    
                                    // A null target dialect is read as MySQL. Oracle and the SQL
                                    // Server family get their own comment statements; every other
                                    // dialect restates the column through MODIFY COLUMN.
                                    switch (targetDialect) {
                                        case ORACLE:
                                            // Oracle注释语法
                                            var commentSql = String.format("COMMENT ON COLUMN %s.%s IS '%s';",
                                                table, fieldname, comment.replace("'", "''"));
                                            // Oracle form: COMMENT ON COLUMN table.field IS
                                            // 'text', with the identifiers left unquoted.
                                            diffInfo.addSuggest(commentSql);
                                            break;
                                        // SQL Server stores column comments as the MS_Description
                                        // extended property, and the schema here is fixed to dbo.
                                        case SQLSERVER:
                                        case Mssql2000:
                                        case Mssql2005:
                                        case Mssql2008:
                                        case Mssql2012:
                                            // Microsoft SQL Server注释语法
                                            var sqlServerCommentSql = String.format("EXEC sp_addextendedproperty 'MS_Description', '%s', 'SCHEMA', 'dbo', 'TABLE', '%s', 'COLUMN', '%s';",
                                                comment.replace("'", "''"), table, fieldname);
                                            diffInfo.addSuggest(sqlServerCommentSql);
                                            break;
                                        default:
                                            // MySQL和其他数据库通过MODIFY COLUMN语句修改注释
                                            // 需要先获取字段的完整定义，然后在定义中包含注释
                                            var fieldInfo = FieldInfo.parse(source_field);
                                            // 设置新的注释
                                            fieldInfo.descr = comment;
                                            // Both descr and title receive the target comment on
                                            // the FieldInfo parsed from the source field, so the
                                            // MODIFY restates the source definition with the
                                            // target's comment.
                                            fieldInfo.title = comment; // 同时更新title字段
                                            
                                            // 使用目标数据库的方言生成字段类型定义（包含注释）
                                            var mysqlFieldTexts = FieldAdaptor.getFieldTypeText(fieldInfo, targetDialect, false);
                                            if (!mysqlFieldTexts.isEmpty() && !Strings.isBlank(mysqlFieldTexts.get(0))) {
                                                String mysqlCommentSql = String.format("ALTER TABLE %s MODIFY COLUMN `%s` %s;",
                                                    table, fieldname, mysqlFieldTexts.get(0));
                                                diffInfo.addSuggest(mysqlCommentSql);
                                            } else {
                                                // 如果无法获取字段定义，添加一个注释SQL作为备选
                                                String mysqlCommentNote = String.format("-- MySQL修改字段 %s 注释为: %s (无法获取完整字段定义，请手动执行)",
                                                    fieldname, comment);
                                                // This fallback leaves only a SQL comment line, so
                                                // running the suggestions does nothing for this
                                                // field's comment.
                                                diffInfo.addSuggest(mysqlCommentNote);
                                            }
                                            break;
                                    }
                                } else if ("dvalue".equals(prop)) {
                                    // 生成默认值修改语句
                                    var newDefaultValue = Collections.getString(dest_field, "dvalue", "");
                                    // The new default comes from the target side. A blank default
                                    // gives DROP DEFAULT; digits with an optional fraction, such
                                    // as 10 or 3.5, are written bare; anything else, including -1
                                    // or 1e3, is quoted with doubled single quotes.
                                    String alterDefaultSql;
                                    
                                    if (Strings.isBlank(newDefaultValue)) {
                                        // 删除默认值
                                        alterDefaultSql = String.format("ALTER TABLE %s ALTER COLUMN `%s` DROP DEFAULT;", 
                                            table, fieldname);
                                    } else {
                                        // 修改默认值，处理字符串类型
                                        if (Regex.isMatch(newDefaultValue, "^\\d+([\\.]\\d+)?$")) {
                                            // 数字类型，不需要引号
                                            alterDefaultSql = String.format("ALTER TABLE %s ALTER COLUMN `%s` SET DEFAULT %s;", 
                                                table, fieldname, newDefaultValue);
                                        } else {
                                            // 字符串类型，需要引号
                                            alterDefaultSql = String.format("ALTER TABLE %s ALTER COLUMN `%s` SET DEFAULT '%s';", 
                                                table, fieldname, newDefaultValue.replace("'", "''"));
                                        }
                                    }
                                    // Both DROP DEFAULT and SET DEFAULT use ALTER COLUMN with
                                    // backtick quoting, whatever the dialect.
                                    diffInfo.addSuggest(alterDefaultSql);
                                }
                            }
                            
                            // A diff is emitted only when at least one property differs; matching
                            // fields produce nothing.
                            var different = new Different(table, diffInfo, null, null);
                            if(action!=null) action.invoke(different);
                            results.add(different);
                        }
                        //双方字段都有自增标记时，以该字段作为主键
                        if(source_field.get("gen")!=null&&dest_field.get("gen")!=null){
                            // When both sides mark a field with gen, it replaces the first-column
                            // default as the row key; with several such fields, the last one in
                            // hash order wins.
                            field_id = fieldname;
                        }
                    }
                    //只需要判断表是否存在，及字段是否存在，及字段的属性
                    if ("field".equals(config.getString("action"))) return;


                    //第二部分 数据的比较
                    //自定义主键字段，用于后续的数据匹配
                    if (Strings.hasValue(config.getString("field"))) {
                        // An explicit field setting overrides both the first-column default and
                        // the gen-based choice.
                        field_id = config.getString("field");
                    }

                    List<Record> source_rs = null;
                    //再比较数据
                    if ("web".equals(config_source.getString("type"))) {
                        // The table name is sent with a leading * and the condition goes alongside
                        // it. The body is parsed without checking isSuccess, and a body that
                        // parses to null or has another status leaves the rows null.
                        Receipt<String> ret1 = HttpHelper.request(config_source.getString("url") + "/dev/data", new Record("tableName", "*" + table).put("condition", condition), "POST", new Record("token", config_source.getString("token")));
                        JSONObject json1 = JSONObject.parse(ret1.getData());
                        if (json1!=null&&json1.getInteger("statusCode") == 200) {
                            source_rs = json1.getJSONArray("data").toJavaList(Record.class);
                        }
                    } else if (source_dao != null) {
                        // For a direct connection, the Dao opened in the field phase is reused;
                        // the condition text becomes a Cnd and Integer.MAX_VALUE is passed to the
                        // Pager.
                        source_rs = source_dao.query(table, new Cnd(condition), new Pager(0, Integer.MAX_VALUE));
                    }
                    List<Record> dest_rs = null;
                    if ("web".equals(config_dest.getString("type"))) {
                        // Target rows are fetched the same way, with the same condition applied to
                        // both sides.
                        Receipt<String> ret1 = HttpHelper.request(config_dest.getString("url") + "/dev/data", new Record("tableName", "*" + table).put("condition", condition), "POST", new Record("token", config_dest.getString("token")));
                        JSONObject json1 = JSONObject.parse(ret1.getData());
                        if (json1!=null&&json1.getInteger("statusCode") == 200) {
                            dest_rs = json1.getJSONArray("data").toJavaList(Record.class);
                        }
                    } else if (dest_dao != null) {
                        dest_rs = dest_dao.query(table, new Cnd(condition), new Pager(0, Integer.MAX_VALUE));
                    }

                    // When neither side has rows, nothing is reported for the table.
                    if (Rs.isBlank(source_rs) && Rs.isBlank(dest_rs)) {
                        return;
                    }
                    
                    // When one side is empty, a single diff holds both row sets, and no per-row
                    // INSERTs are suggested.
                    if (Rs.isBlank(source_rs)) {
                        var message = "源头数据为空";
                        var diffInfo = Different.DiffInfo.missData(message, source_rs, dest_rs);
                        diffInfo.setDirection("source");
                        var different = new Different(table, diffInfo, null, null);
                        if(action!=null) action.invoke(different);
                        results.add(different);
                        return;
                    }
                    
                    if (Rs.isBlank(dest_rs)) {
                        var message = "目标数据为空";
                        var diffInfo = Different.DiffInfo.missData(message, source_rs, dest_rs);
                        diffInfo.setDirection("target");
                        var different = new Different(table, diffInfo, null, null);
                        if(action!=null) action.invoke(different);
                        results.add(different);
                        return;
                    }
                    
                    // 双方数据都存在的情况
                    Map<String,Record> source_rs_map = new HashMap<>();
                    // Rows are keyed by the string form of field_id. Rows with the same key
                    // collapse to the last one read, so duplicates are not reported separately.
                    if(source_rs!=null) for(var record:source_rs){
                        source_rs_map.put(Core.toString(record.get(field_id)),record);
                    }
                    Map<String,Record> dest_rs_map = new HashMap<>();
                    if(dest_rs!=null) for(var record:dest_rs){
                        dest_rs_map.put(Core.toString(record.get(field_id)),record);
                    }

                    //遍历双方数据，找出差异
                    Set<String> allKeys = new HashSet<>(source_rs_map.keySet());
                    // The union of keys drives the loop, so each key yields at most one diff:
                    // missing on one side, or differing in values.
                    allKeys.addAll(dest_rs_map.keySet());

                    for(var key : allKeys) {
                        if(!allKeys.contains(key)) continue;
                        var sourceRecord = source_rs_map.get(key);
                        var destRecord = dest_rs_map.get(key);
                        
                        // 处理记录不存在的情况
                        if(sourceRecord == null) {
                            // source中不存在，target中存在
                            var message = "源头数据为空";
                            // The key exists only on the target, so the direction is source and
                            // the optional title template from config is filled from the target
                            // row.
                            var diffInfo = Different.DiffInfo.missData(message, sourceRecord, destRecord);
                            diffInfo.setDirection("source");
                            // Strings.mapping fills the title template from the row; an empty
                            // result leaves the diff's default title.
                            var title = Strings.mapping(config.getString("title"), destRecord);
                            if(Strings.hasValue(title)) diffInfo.setTitle(title);
                            
                            // 生成INSERT SQL语句，将target的数据插入到source中
                            StringBuilder fields = new StringBuilder();
                            StringBuilder values = new StringBuilder();
                            boolean first = true;
                            
                            // Columns come from allFields, so a column absent from the row becomes
                            // NULL. Every non-null value is written as a quoted string with
                            // doubled quotes: 5 becomes '5' and it's becomes 'it''s'.
                            for(var fieldname : allFields) {
                                if(!first) {
                                    fields.append(", ");
                                    values.append(", ");
                                }
                                fields.append("`").append(fieldname).append("`");
                                
                                var value = destRecord.get(fieldname);
                                if(value != null) {
                                    var valueStr = value.toString().replace("'", "''");
                                    values.append("'").append(valueStr).append("'");
                                } else {
                                    values.append("NULL");
                                }
                                first = false;
                            }
                            
                            // Example: fields id and name with row {id: 7, name: null} give INSERT
                            // INTO t (`id`, `name`) VALUES ('7', NULL); with the column order
                            // following allFields.
                            String insertSql = String.format("INSERT INTO %s (%s) VALUES (%s);", 
                                table, fields.toString(), values.toString());
                            diffInfo.addSuggest(insertSql);

                            // The target row fills the fourth constructor argument, and the source
                            // slot stays null.
                            var different = new Different(table, diffInfo, null, destRecord);
                            if(action!=null) action.invoke(different);
                            results.add(different);
                            continue;
                        }
                        
                        if(destRecord == null) {
                            // target中不存在，source中存在
                            var message = "目标数据为空";
                            // The key exists only on the source: this mirrors the case above, with
                            // the INSERT built from the source row and aimed at the target.
                            var diffInfo = Different.DiffInfo.missData(message, sourceRecord, destRecord);
                            diffInfo.setDirection("target");
                            var title = Strings.mapping(config.getString("title"), sourceRecord);
                            if(Strings.hasValue(title)) diffInfo.setTitle(title);
                            
                            // 生成INSERT SQL语句，将source的数据插入到target中
                            StringBuilder fields = new StringBuilder();
                            StringBuilder values = new StringBuilder();
                            boolean first = true;
                            
                            for(var fieldname : allFields) {
                                if(!first) {
                                    fields.append(", ");
                                    values.append(", ");
                                }
                                fields.append("`").append(fieldname).append("`");
                                
                                var value = sourceRecord.get(fieldname);
                                if(value != null) {
                                    var valueStr = value.toString().replace("'", "''");
                                    values.append("'").append(valueStr).append("'");
                                } else {
                                    values.append("NULL");
                                }
                                first = false;
                            }
                            
                            String insertSql = String.format("INSERT INTO %s (%s) VALUES (%s);", 
                                table, fields.toString(), values.toString());
                            diffInfo.addSuggest(insertSql);

                            // The source row fills the third constructor argument, and the target
                            // slot stays null.
                            var different = new Different(table, diffInfo, sourceRecord, null);
                            if(action!=null) action.invoke(different);
                            results.add(different);
                            continue;
                        }
                        
                        // 双方都存在该记录，进行字段比较
                        List<Tuple3<String, Object, Object>> diff_list = new ArrayList<>();
                        List<String> diff_fields = new ArrayList<>();
                        var raw_source = new Record();
                        var raw_dest = new Record();
                        
                        // Only keys of the source row that are in allFields are checked, so a key
                        // present only in the target row is not compared. Objects.equals also
                        // separates equal numbers of different types, so Integer 1 and Long 1
                        // count as a difference.
                        for(var fieldname : sourceRecord.keySet()){
                            if(!allFields.contains(fieldname)) continue;
                            Object sourceValue = sourceRecord.get(fieldname);
                            Object destValue = destRecord.get(fieldname);
                            //不一致
                            if(!Objects.equals(sourceValue,destValue)){
                                diff_list.add(new Tuple3<>(fieldname,sourceValue,destValue));
                                diff_fields.add(fieldname);
                                // raw_source and raw_dest keep just the differing fields and feed
                                // both diffData and the UPDATE statement.
                                raw_source.put(fieldname,sourceValue);
                                raw_dest.put(fieldname,destValue);
                            }
                        }
                        if(!diff_fields.isEmpty()) {
                            // 数据存在差异，生成UPDATE SQL语句
                            var message = "数据差异";
                            var fieldsStr = Strings.ArrayToString(diff_fields,",","");
                            var diffInfo = Different.DiffInfo.diffData(fieldsStr, message, raw_source, raw_dest);
                            diffInfo.setDirection("target");
                            var title = Strings.mapping(config.getString("title"), sourceRecord);
                            if(Strings.hasValue(title)) diffInfo.setTitle(title);
                            
                            // 以目标数据的值生成UPDATE SQL语句
                            StringBuilder updateFields = new StringBuilder();
                            // SET takes the target-side values, with null written as SQL NULL.
                            // Example: differing fields code and qty with target values A1 and
                            // null give `code` = 'A1', `qty` = NULL.
                            for(int i = 0; i < diff_fields.size(); i++) {
                                if(i > 0) updateFields.append(", ");
                                String field = diff_fields.get(i);
                                Object value = raw_dest.get(field);
                                String valueStr = value != null ? value.toString().replace("'", "''") : "NULL";
                                if(value != null) {
                                    updateFields.append(String.format("`%s` = '%s'", field, valueStr));
                                } else {
                                    updateFields.append(String.format("`%s` = NULL", field));
                                }
                            }
                            
                            // WHERE条件使用主键字段
                            String pkValue = key.replace("'", "''");
                            // WHERE compares field_id with the row key string, quoted with doubled
                            // quotes, so a numeric key 42 is written as '42'.
                            String updateSql = String.format("UPDATE %s SET %s WHERE `%s` = '%s';",
                                table, updateFields.toString(), field_id, pkValue);
                            diffInfo.addSuggest(updateSql);

                            // Both full rows are attached, so the callback can show the whole
                            // records and not only the differing fields.
                            var different = new Different(table, diffInfo, sourceRecord, destRecord);
                            if(action!=null) action.invoke(different);
                            results.add(different);
                        }
                    }

                } catch (Exception e) {
                    // Wrapping lets checked exceptions leave the lambda. The exception escapes
                    // forEach to the outer catch, so one failing table ends the whole run:
                    // remaining tables are skipped and the caller gets the exception.
                    throw new RuntimeException(e);
                }
            });
        } catch (Exception e) {
            // The exception is recorded and rethrown, so the caller learns that the run stopped
            // early.
            error.set(e.getMessage());
            throw new RuntimeException(e);
        }
        // Results keep the order in which the diffs were built, which is the order the callback
        // saw them; the list is returned only when no table threw.
        return results;
    }

}
