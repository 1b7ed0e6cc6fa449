/*
 * Result codes pairing a number with a text, plus a mutable extra string that starts empty; codeOf
 * maps a number back to its constant.
 */
package com.fenberix.extension.translate.constants;

public enum VoiceCode {
	Success(0, "成功"), 
	SystemException(1, "系统异常"), 
	TokenException(2, "TOKEN异常"), 
	PramsException(3, "参数异常"), 
	PartnerSystemException(4, "合作方系统异常"), 
	KeyNotExist(5, "KEY不存在"),
	Processing(6,"正在处理中"), 
	;

    private int code;
    private String text;
    private String extra;

    VoiceCode(int code, String text) {
        this.code = code;
        this.text = text;
        this.extra = "";
    }

    /**
     * Linear scan over all constants; a number not listed, such as 7, returns null, so callers
     * must check.
     */
    public static VoiceCode codeOf(int c) {
        for (VoiceCode e : values()) {
            if (e.getCode() == c) {
                return e;
            }
        }
        return null;
    }
    
    public int getCode() {
		return code;
	}

    public String getExtra() {
		return extra;
	}

    public String getText() {
		return text;
	}

    /**
     * Each enum constant is a single shared instance, so these setters change the value seen by
     * every user of that constant.
     */
    public void setCode(int code) {
		this.code = code;
	}

    public void setExtra(String extra) {
		this.extra = extra;
	}

    public void setText(String text) {
		this.text = text;
	}
}
