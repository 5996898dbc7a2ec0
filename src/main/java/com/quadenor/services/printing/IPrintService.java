package com.quadenor.services.printing;

import com.quadenor.services.directory.IAbstractDirectoryService;

import java.nio.file.Path;

public interface IPrintService extends IAbstractDirectoryService {

    /**
     *  Prints a file at the given path to the printer
     *  
     * @param filePath the file to print
     */
    void print(Path filePath);

}
