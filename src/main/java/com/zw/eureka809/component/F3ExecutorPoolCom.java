/*
 * Exposes one F3ExecutorPool as a Spring singleton so that every component using it shares a
 * single cached thread pool.
 */
package com.zw.eureka809.component;

import com.zw.common.executor.F3ExecutorPool;

import org.springframework.stereotype.Component;

@Component
public class F3ExecutorPoolCom {

    private final F3ExecutorPool f3ExecutorPool = new F3ExecutorPool();

    public F3ExecutorPool getF3ExecutorPool() {
        return f3ExecutorPool;
    }
}
