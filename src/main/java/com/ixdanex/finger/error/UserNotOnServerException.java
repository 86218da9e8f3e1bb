/*
 * A FileNotFoundException subtype, so handlers for that class or IOException also catch it; it
 * adds no state.
 */
package com.ixdanex.finger.error;

import java.io.FileNotFoundException;

/**
 * 用于发生在，在本地存在该用户，但是在服务器上却找不到相对应的信息的错误
 */

public class UserNotOnServerException extends FileNotFoundException {

    public UserNotOnServerException() {
        super();
    }

    public UserNotOnServerException(String detailMessage) {
        super(detailMessage);
    }
}
