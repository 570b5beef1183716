/*
 * JSON reply envelope with a success flag, an error code and message for failures, and a data
 * object. Tests read these as the keys success, msg and dataObj.
 */
package cn.com.qj.bff.core.bean;

import lombok.Getter;
import lombok.Setter;

@Getter
public class HtmlJsonReBean {
    public static final String ERRORCODE = "-1";

    /**
     * Starts true and only the error constructors clear it. With no setter, it cannot change after
     * construction.
     */
    private boolean success = true;
    private String errorCode;
    private String msg;
    @Setter
    private Object dataObj;

    public HtmlJsonReBean() {
    }

    public HtmlJsonReBean(Object dataObj) {
        this.dataObj = dataObj;
    }

    public HtmlJsonReBean(String errorCode, String msg) {
        this.success = false;
        this.errorCode = errorCode;
        this.msg = msg;
    }

    public HtmlJsonReBean(String errorCode, String msg, Object dataObj) {
        this(errorCode, msg);
        this.dataObj = dataObj;
    }
}
