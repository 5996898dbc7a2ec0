/*
 * The first check takes the lock for a name unique to this run; a second check in the same process
 * then finds it held.
 */
package com.quadenor.core.locks;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SingleLockTest {

    @Test
    public void secondLockOnOneNameFindsTheAppActive() {
        String name = "QuadenorPrintTest" + System.nanoTime();
        assertFalse(new SingleLock(name).isAppActive());
        assertTrue(new SingleLock(name).isAppActive());
    }
}
