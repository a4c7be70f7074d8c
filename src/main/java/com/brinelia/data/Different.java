/*
 * Models one detected mismatch between a source and a target, at table, column or row level.
 * Factory methods on Different wrap a DiffInfo built by the matching DiffInfo factory, which fixes
 * the type constant and the severity level (3 for a missing table, 2 for column issues, 1 for data
 * issues). A DiffInfo can also be rebuilt from a Record by key lookup. Accessors on Different
 * delegate to the held DiffInfo and return null, 0 or a default label when it is null, and isTable
 * and isData classify by the type string.
 */
package com.brinelia.data;

import org.apache.logging.log4j.util.Strings;

/**
 * 差异信息
 */
public class Different {
    private String name; // 实体名称 (表名、记录主键等)
    private DiffInfo diff; // 差异描述信息
    /**
     * Only the data-level factories fill source and target; table-level factories leave both null,
     * which hasSource and hasTarget report.
     */
    private Record source; // 数据源对象数据
    private Record target; // 目标对象数据

    /**
     * 差异信息内部类
     */
    public static class DiffInfo {
        private String type; // 差异类型
        private String message; // 差异描述信息
        /**
         * What source and target hold depends on the factory: presence flags as Boolean for
         * missing tables and columns, definitions for column differences, and whole records for
         * data differences.
         */
        private Object source; // 数据源值
        private Object target; // 目标值
        private String field; // 差异字段名
        private String title; // 差异标题
        private String suggest; // 差异解决建议
        private int level; // 差异等级 (1-提示,2-警告,3-严重)
        /**
         * No factory and no Record conversion sets direction; it changes only through
         * setDirection.
         */
        private String direction; // 差异方向

        // 差异类型常量
        public static final String MISS_TABLE = "diff-table-lost"; // 表缺失
        public static final String MISS_FIELD = "diff-field-lost"; // 字段缺失
        public static final String MISS_DATA = "diff-data-null"; // 数据缺失
        public static final String DIFF_FIELD = "diff-field-diff"; // 字段定义不同
        public static final String DIFF_DATA = "diff-data-diff"; // 数据内容不同

        // 构造方法
        public DiffInfo() {}

        /**
         * Constructors leave level at 0 and suggest null, so a DiffInfo built without a factory
         * gets the level name 未知 unless setLevel is called.
         */
        public DiffInfo(String type, String message) {
            this.type = type;
            this.message = message;
        }

        public DiffInfo(String type, String message, Object source, Object target) {
            this.type = type;
            this.message = message;
            this.source = source;
            this.target = target;
        }

        public DiffInfo(String type, String message, String field, Object source, Object target) {
            this.type = type;
            this.message = message;
            this.field = field;
            this.source = source;
            this.target = target;
        }

        /**
         * 创建表缺失差异信息
         */
        public static DiffInfo missTable(String message,boolean inSource,boolean inTarget) {
            // The two booleans are boxed into source and target, recording whether the table
            // exists on each side.
            DiffInfo info = new DiffInfo(MISS_TABLE, message,inSource,inTarget);
            info.setLevel(3);
            return info;
        }

        /**
         * 创建字段缺失差异信息
         */
        public static DiffInfo missField(String field,String message,boolean inSource, boolean inTarget) {
            // As in missTable, the presence flags go into source and target, with the column name
            // kept in field and level 2.
            DiffInfo info = new DiffInfo(MISS_FIELD, message, field,inSource, inTarget);
            info.setLevel(2);
            return info;
        }

        /**
         * 创建字段定义不同的差异信息
         */
        public static DiffInfo diffField(String field,String message, Object sourceDef, Object targetDef) {
            DiffInfo info = new DiffInfo(DIFF_FIELD, message, field,sourceDef, targetDef);
            info.setLevel(2);
            // A suggestion is built only when targetDef is non-null and not blank after trimming;
            // for field age and targetDef int(11) it becomes ALTER TABLE `%s` MODIFY COLUMN `age`
            // int(11); and a null or blank targetDef leaves suggest null.
            if(targetDef!=null && !targetDef.toString().trim().isEmpty())
            {
                // 表名保留为 %s 占位，由调用方填充
                info.setSuggest(String.format("ALTER TABLE `%s` MODIFY COLUMN `%s` %s;", "%s", field, targetDef.toString()));
            }
            return info;
        }

        /**
         * 创建数据缺失差异信息
         */
        public static DiffInfo missData(String message, Object missingData, Object existingData) {
            // The missing value goes into source and the existing one into target, so the order of
            // the two arguments decides which side reads as absent.
            DiffInfo info = new DiffInfo(MISS_DATA, message, missingData, existingData);
            info.setLevel(1);
            return info;
        }

        /**
         * 创建数据内容不同的差异信息
         */
        public static DiffInfo diffData(String field,String message, Object sourceValue, Object targetValue) {
            DiffInfo info = new DiffInfo(DIFF_DATA, message, field,sourceValue, targetValue);
            info.setLevel(1);
            return info;
        }

        // Getters and Setters
        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public Object getSource() {
            return source;
        }

        public void setSource(Object source) {
            this.source = source;
        }

        public Object getTarget() {
            return target;
        }

        public void setTarget(Object target) {
            this.target = target;
        }

        public String getField() {
            return field;
        }

        public void setField(String field) {
            this.field = field;
        }
        /**
         * 获取差异标题
         */
        public String getTitle() {
            return title;
        }
        /**
         * 设置差异标题
         */
        public void setTitle(String title) {
            this.title = title;
        }
        public String getSuggest() {
            return suggest;
        }

        public void setSuggest(String suggest) {
            this.suggest = suggest;
        }
        public void addSuggest(String suggest){
            // A blank current suggestion is replaced; otherwise the new text is appended with no
            // separator, so callers supply their own spacing or newline between statements.
            if(Strings.isBlank(this.suggest)) this.suggest = suggest;
            else this.suggest=this.suggest+suggest;
        }
        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public String getDirection() {
            return direction;
        }

        public void setDirection(String direction) {
            this.direction = direction;
        }

        /**
         * 获取差异等级名称
         */
        public String getLevelName() {
            // Maps the levels set by the factories to labels; 0, the default after a plain
            // constructor or convert, falls through to 未知.
            switch (level) {
                case 1:
                    return "提示";
                case 2:
                    return "警告";
                case 3:
                    return "严重";
                default:
                    return "未知";
            }
        }

        @Override
        public String toString() {
            return String.format("DiffInfo{type='%s', level=%d, field='%s', message='%s'}",
                    type, level, field, message);
        }
    }

    // 构造方法
    public Different() {}

    public Different(String name, DiffInfo diff, Record source, Record target) {
        this.name = name;
        this.diff = diff;
        this.source = source;
        this.target = target;
    }
    public Different(String name,  Record diffRecord, Record source, Record target) {
        this.name = name;
        // The DiffInfo is rebuilt from the record, so it is null when diffRecord is null.
        this.diff = convert(diffRecord);
        this.source = source;
        this.target = target;
    }

    /**
     * Reads the keys type, message, field, title, source and dest, with dest mapping to target;
     * level, suggest and direction are not read, so level stays 0.
     */
    private static DiffInfo convert(Record record){
        if(record==null) return null;
        DiffInfo diffInfo = new DiffInfo();
        diffInfo.setType(record.getString("type",""));
        diffInfo.setMessage(record.getString("message"));
        diffInfo.setField(record.getString("field"));
        diffInfo.setTitle(record.getString("title"));
        diffInfo.setSource(record.get("source"));
        diffInfo.setTarget(record.get("dest"));
        return diffInfo;
    }
    /**
     * 创建表缺失差异
     */
    public static Different createMissTable(String tableName, String message,boolean inSource, boolean inTarget) {
        // Table-level differences carry no records, so source and target stay null.
        return new Different(tableName, DiffInfo.missTable(message,inSource,inTarget), null, null);
    }

    /**
     * 创建字段缺失差异
     */
    public static Different createMissField(String tableName, String fieldName,String message,boolean inSource, boolean inTarget) {
        return new Different(tableName, DiffInfo.missField(fieldName,message,inSource, inTarget), null, null);
    }

    /**
     * 创建字段定义不同差异
     */
    public static Different createDiffField(String tableName, String fieldName,String message, Object sourceDef, Object targetDef) {
        return new Different(tableName, DiffInfo.diffField(fieldName,message,sourceDef, targetDef), null, null);
    }

    /**
     * 创建数据缺失差异
     */
    public static Different createMissData(String key, String message, Record sourceRecord, Record targetRecord) {
        // sourceRecord is passed as the missing data and targetRecord as the existing data, and
        // both records are also kept on the Different itself.
        return new Different(key, DiffInfo.missData(message,sourceRecord, targetRecord),sourceRecord, targetRecord);
    }

    /**
     * 创建数据内容不同差异
     */
    public static Different createDiffData(String key, String field,String message, Record sourceRecord, Record targetRecord) {
        // The whole records, not the single field values, become the DiffInfo's source and target.
        return new Different(key, DiffInfo.diffData(field,message,sourceRecord, targetRecord),sourceRecord, targetRecord);
    }

    // Getters and Setters
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DiffInfo getDiff() {
        return diff;
    }

    public void setDiff(DiffInfo diff) {
        this.diff = diff;
    }

    public Record getSource() {
        return source;
    }

    public void setSource(Record source) {
        this.source = source;
    }

    public Record getTarget() {
        return target;
    }

    public void setTarget(Record target) {
        this.target = target;
    }

    /**
     * 获取差异类型
     */
    public String getDifferenceType() {
        // Returns null without a DiffInfo, so isTable and isData both answer false in that case.
        return diff != null ? diff.getType() : null;
    }

    /**
     * 获取差异消息
     */
    public String getMessage() {
        return diff != null ? diff.getMessage() : null;
    }
    public String getField(){
        return diff != null ? diff.getField() : null;
    }
    /**
     * 获取差异建议
     */
    public String getSuggest() {
        return diff != null ? diff.getSuggest() : null;
    }


    /**
     * Returns this for chaining; with no DiffInfo the sql is dropped without notice.
     */
    public Different setSuggest(String sql)
    {
        if(diff!=null) diff.setSuggest(sql);
        return this;
    }
    /**
     * 获取差异等级
     */
    public int getLevel() {
        return diff != null ? diff.getLevel() : 0;
    }

    /**
     * 获取差异等级名称
     */
    public String getLevelName() {
        // Without a DiffInfo the label is 一般, unlike the 未知 that a DiffInfo with level 0 returns.
        return diff != null ? diff.getLevelName() : "一般";
    }

    /**
     * 检查是否为表级差异
     */
    public boolean isTable() {
        String type = getDifferenceType();
        // Missing tables, missing columns and column definition differences count as table-level;
        // an empty or unknown type, as convert can leave when the record has no type, is neither
        // table nor data.
        return DiffInfo.MISS_TABLE.equals(type) || DiffInfo.MISS_FIELD.equals(type)|| DiffInfo.DIFF_FIELD.equals(type);
    }

    /**
     * 检查是否为数据级差异
     */
    public boolean isData() {
        String type = getDifferenceType();
        return DiffInfo.MISS_DATA.equals(type) || DiffInfo.DIFF_DATA.equals(type);
    }

    /**
     * 检查是否有源数据
     */
    public boolean hasSource() {
        return source != null;
    }

    /**
     * 检查是否有目标数据
     */
    public boolean hasTarget() {
        return target != null;
    }

    @Override
    public String toString() {
        return String.format("Different:{name='%s', type='%s', level='%s', message='%s'}",
                name, getDifferenceType(), getLevelName(), getMessage());
    }
}
