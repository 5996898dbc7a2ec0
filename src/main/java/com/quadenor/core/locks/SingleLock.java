package com.quadenor.core.locks;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

public class SingleLock {

    // kept here so that the lock is held while the program runs
    private static FileLock lock;

    private final String    appName;

    public SingleLock(String appName) {
        this.appName = appName;
    }

    /**
     * True when another running instance holds the lock for this name, else takes the lock and answers false
     */
    public boolean isAppActive() {
        File lockFile = new File(System.getProperty("java.io.tmpdir"), appName + ".lock");
        try {
            FileLock fileLock = new RandomAccessFile(lockFile, "rw").getChannel().tryLock();
            if (fileLock == null) {
                return true;
            }
            lock = fileLock;
            return false;
        } catch (OverlappingFileLockException e) {
            return true;
        } catch (IOException e) {
            System.out.println("Unable to lock " + lockFile + ": " + e);
            return false;
        }
    }
}
