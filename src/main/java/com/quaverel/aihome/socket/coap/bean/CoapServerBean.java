/*
 * An empty class with no fields or methods.
 */
package com.quaverel.aihome.socket.coap.bean;

public class CoapServerBean {
}
