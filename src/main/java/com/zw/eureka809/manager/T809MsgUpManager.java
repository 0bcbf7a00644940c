/*
 * Empty Spring-managed component declaring no fields or methods.
 */
package com.zw.eureka809.manager;

import org.springframework.stereotype.Component;

@Component
public class T809MsgUpManager {
}
