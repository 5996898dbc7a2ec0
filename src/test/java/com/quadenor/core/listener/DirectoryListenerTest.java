/*
 * Runs a DirectoryListener's processEvents on a daemon thread and checks, through a queue fed by
 * its callback, that a file created in a watched folder is handed on. It then checks that after
 * one folder is unregistered and another registered, only files in the new folder arrive.
 */
package com.quadenor.core.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DirectoryListenerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void handsOnNewFilesOfTheFoldersItWatches() throws Exception {
        Path first = tmp.newFolder("first").toPath();
        Path second = tmp.newFolder("second").toPath();
        BlockingQueue<Path> handed = new LinkedBlockingQueue<Path>();
        DirectoryListener listener = new DirectoryListener(first, handed::add, false, StandardWatchEventKinds.ENTRY_CREATE);
        Thread thread = new Thread(listener::processEvents);
        thread.setDaemon(true);
        thread.start();

        Path file = Files.createFile(first.resolve("a.csv"));
        // poll waits up to ten seconds because watch events arrive on the listener's thread, not
        // at once.
        assertEquals(file, handed.poll(10, TimeUnit.SECONDS));

        listener.unregister(first);
        listener.register(second, StandardWatchEventKinds.ENTRY_CREATE);
        Files.createFile(first.resolve("b.csv"));
        file = Files.createFile(second.resolve("c.csv"));
        assertEquals(file, handed.poll(10, TimeUnit.SECONDS));
        // An empty queue here means that b.csv, made in the unregistered folder, had not been
        // handed on by the time c.csv was.
        assertTrue(handed.isEmpty());
        thread.interrupt();
    }
}
