/*
 * Runs one operation against a single given file-system path.
 */
package com.quadenor.services.directory;

import java.nio.file.Path;

public interface IAbstractDirectoryService {

    void execute(Path child);

}
