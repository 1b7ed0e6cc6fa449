/*
 * Setter names follow the JSON keys while getters follow the field names. code starts at -1, so a
 * reply that never sets result keeps -1. msg and type have only setters and appear only in
 * toString().
 */
package com.prinodor.sdk.modeladapter;

/**
 * The model check reply. The JSON's "result" is read back as code and its "wrong" as status
 * (1 when the model needs adapting): each pair is one field.
 */
@RequestType(0x0102)
public class BaseResponse {
    private int code = -1;
    private String msg;
    private int status;
    private int type;

    public int getCode() {
        return code;
    }

    public void setResult(int result) {
        this.code = result;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getStatus() {
        return status;
    }

    public void setWrong(int wrong) {
        this.status = wrong;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "BaseResponse{code=" + code + ", msg=" + msg + ", status=" + status + ", type=" + type + "}";
    }
}
