/*
 * Reads a whole file into bytes, turning the checked IOException into an UncheckedIOException so
 * callers need no throws clause.
 */
package com.brinelia.lang;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * 文件工具
 */
public class Files {

    public static byte[] readBytes(File file) {
        try {
            return java.nio.file.Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
