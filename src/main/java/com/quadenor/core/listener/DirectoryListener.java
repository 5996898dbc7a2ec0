/*
 * Registers a folder, or with recursive every folder under it at construction time, with one
 * WatchService and maps each key to its folder. processEvents then blocks on the service, resolves
 * each event's relative name against that folder and passes the full path on, re-arming or
 * dropping the key afterwards. Folders created later are watched only if register is called for
 * them.
 */
package com.quadenor.core.listener;

import com.quadenor.services.directory.IAbstractDirectoryService;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Watches a folder (and its subfolders when recursive) and hands each new entry's full path to the service.
 */
public class DirectoryListener {

    private final WatchService                watcher;

    private final IAbstractDirectoryService   service;

    /**
     * Event contexts are relative to the registered folder, so this map supplies the folder to
     * resolve them against.
     */
    private final Map<WatchKey, Path>         keys = new ConcurrentHashMap<WatchKey, Path>();

    public DirectoryListener(Path dir, IAbstractDirectoryService service, boolean recursive, WatchEvent.Kind<?>... kinds) throws IOException {
        this.watcher = FileSystems.getDefault().newWatchService();
        this.service = service;
        if (recursive) {
            List<Path> dirs;
            // walk includes dir itself, so it is registered along with each subfolder;
            // try-with-resources closes the stream to free its handles.
            try (Stream<Path> paths = Files.walk(dir)) {
                dirs = paths.filter(Files::isDirectory).collect(Collectors.toList());
            }
            for (Path subDir : dirs) {
                register(subDir, kinds);
            }
        } else {
            register(dir, kinds);
        }
    }

    public void register(Path dir, WatchEvent.Kind<?>... kinds) throws IOException {
        keys.put(dir.register(watcher, kinds), dir);
        System.out.println("Watching: " + dir);
    }

    public void unregister(Path dir) throws IOException {
        for (Iterator<Map.Entry<WatchKey, Path>> it = keys.entrySet().iterator(); it.hasNext();) {
            Map.Entry<WatchKey, Path> entry = it.next();
            if (entry.getValue().equals(dir)) {
                entry.getKey().cancel();
                it.remove();
            }
        }
    }

    /**
     * Loops for ever, handing each new entry to the service; returns when the thread is interrupted.
     */
    public void processEvents() {
        while (true) {
            WatchKey key;
            try {
                key = watcher.take();
            } catch (InterruptedException e) {
                return;
            }
            Path dir = keys.get(key);
            // A key whose folder was unregistered can still come back from take; it is skipped
            // without reset.
            if (dir == null) {
                continue;
            }
            for (WatchEvent<?> event : key.pollEvents()) {
                // OVERFLOW means events were lost and carries no file name, so it is not
                // forwarded.
                if (event.kind() != StandardWatchEventKinds.OVERFLOW) {
                    service.execute(dir.resolve((Path) event.context()));
                }
            }
            // reset re-arms the key for more events; false means the folder is gone or the key was
            // cancelled, so the key is forgotten.
            if (!key.reset()) {
                keys.remove(key);
            }
        }
    }
}
