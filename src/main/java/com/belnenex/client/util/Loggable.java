/*
 * Declares per-class debug and error log methods; isDebug is an interface constant.
 */
package com.belnenex.client.util;

public interface Loggable {
    boolean isDebug = true;

    void D(Object... msg);

    void E(Object... msg);
}
