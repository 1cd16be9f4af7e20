/*
 * Wraps one file for a multipart upload. The file's name goes into the part header, and its bytes
 * are copied straight into the request stream.
 */
package com.obvizo.v2.core.common.utils.network;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

// A file sent by GBNetworkManager.postWithGBFileToUpload
public class GBFileToUpload {

    private final File mFile;

    public GBFileToUpload(File file) {
        mFile = file;
    }

    public String getFileName() {
        return mFile.getName();
    }

    public void writeDataToOutputStream(OutputStream outputStream) throws IOException {
        Files.copy(mFile.toPath(), outputStream);
    }
}
