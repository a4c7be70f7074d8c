/*
 * Groups string constants that label kinds of result data, such as a record, a page result or
 * text. Each value equals its field name exactly, so callers compare them with string equality.
 */
package com.brinelia.data;

public class AjaxResultDataType
{


        public static final String Unknown="Unknown";
        public static final String Variant="Variant";
        public static final String Error="Error";
        public static final String Record="Record";

        public static final String PageResult="PageResult";
        public static final String Text="Text";
        public static final String Json="Json";

        public static final String AJaxResult="AJaxResult";
        public static final String AJaxResultArray="AJaxResultArray";
        public static final String AJaxResultMap="AJaxResultMap";
}
