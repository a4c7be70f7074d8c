/*
 * Holds one uploaded file: the form field name, the file name and its bytes, all fixed at
 * construction; getData returns the very array that was passed in.
 */
package com.brinelia.data;

/**
 * 上传文件：表单名、文件名与内容
 */
public class UploadFile {
    private final String formName;
    private final String fileName;
    private final byte[] data;

    public UploadFile(String formName, String fileName, byte[] data) {
        this.formName = formName;
        this.fileName = fileName;
        this.data = data;
    }

    public String getFormName() {
        return formName;
    }

    public String getFileName() {
        return fileName;
    }

    public byte[] getData() {
        return data;
    }
}
