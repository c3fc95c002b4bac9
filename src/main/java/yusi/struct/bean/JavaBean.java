package yusi.struct.bean;

import java.io.Serializable;

/**
 * Base of the beans that the server's JSON answers are read into.
 */
public class JavaBean implements Serializable {
}
