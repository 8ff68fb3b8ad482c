/* Stand-in for the host's ImportFacade: the temporary copy of an uploaded package. */
package com.torneno.ix;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class ImportFacade {
    private ImportFacade() {
    }

    public static File createTempFile(InputStream inputStream) throws IOException {
        File file = Files.createTempFile("ix-package", ".zip").toFile();
        Files.copy(inputStream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return file;
    }

    public static void cleanupTempFile(File file) {
        if (file != null) {
            file.delete();
        }
    }
}
