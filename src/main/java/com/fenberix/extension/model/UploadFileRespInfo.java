/*
 * Holds the upload reply's file_id. The field keeps the reply's own key name.
 */
package com.fenberix.extension.model;

/**
 * The file service's reply to an upload: file_id is the stored file's URL.
 */
public class UploadFileRespInfo {
    private String file_id;

    public String getFile_id() {
        return file_id;
    }

    public void setFile_id(String file_id) {
        this.file_id = file_id;
    }

    @Override
    public String toString() {
        return "UploadFileRespInfo{file_id=" + file_id + "}";
    }
}
