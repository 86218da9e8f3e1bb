/*
 * Request type with no fields or methods; it carries no data.
 */
package com.ixdanex.finger.bean;

public class ServerRequestBean {

}
