package yusi.struct.bean;

/**
 * An answer with the server's status: status 1 says success, anything else failure, with msg
 * telling why.
 */
public class BaseBean extends JavaBean {
    public static final int STATUS_SUCCESS = 1;

    public int status;
    public String msg;
}
