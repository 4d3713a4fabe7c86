package com.sx.sporeaimod;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Memory files in one folder: pretty-printed UTF-8 JSON named
 * &lt;mind name&gt;-&lt;first 8 of the mind id&gt;-&lt;yyyyMMdd-HHmmss&gt;.json, holding the archive
 * fields plus "format": "spore_ai.memory" and "version": 1.
 */
public final class MindMemoryFiles {
    private static final String FORMAT = "spore_ai.memory";
    private static final String SUFFIX = ".json";
    /** Below the frame limit, so a loaded file still fits in a review with its selection. */
    private static final long MAX_FILE_BYTES = 262144L;
    private static final int MAX_LISTED = 512;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private MindMemoryFiles() {}

    /** Names of the memory files in the folder, newest first; none when it does not exist. */
    public static List<String> list(Path directory) throws IOException {
        if (!Files.isDirectory(directory)) return List.of();
        try (Stream<Path> entries = Files.list(directory)) {
            return entries.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().endsWith(SUFFIX))
                    .sorted(Comparator.comparing(MindMemoryFiles::modified).reversed()
                            .thenComparing(p -> p.getFileName().toString()))
                    .limit(MAX_LISTED)
                    .map(p -> p.getFileName().toString())
                    .toList();
        }
    }

    private static long modified(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException e) {
            return 0L;
        }
    }

    /** Reads one file of the folder by its listed name. */
    public static MindMemoryArchive read(Path directory, String name) throws IOException {
        // Only plain names inside the folder are accepted.
        if (name == null || !name.endsWith(SUFFIX) || name.contains("/") || name.contains("\\")
                || name.startsWith(".")) throw new MindMemoryFailure("invalid_file");
        Path path = directory.resolve(name);
        if (!path.getParent().equals(directory) || !Files.isRegularFile(path)) throw new MindMemoryFailure("invalid_file");
        if (Files.size(path) > MAX_FILE_BYTES) throw new MindMemoryFailure("too_large");
        JsonObject json = MindMemoryArchive.object(MindMemoryWire.parse(Files.readAllBytes(path)));
        if (!FORMAT.equals(MindMemoryArchive.string(json.get("format"), 64))
                || MindMemoryWire.integer(json.get("version")) != 1) throw new MindMemoryFailure("invalid_file");
        return MindMemoryArchive.fromJson(json);
    }

    /** Writes the archive as a new file in the folder (created if needed) and returns its path. */
    public static Path write(Path directory, MindMemoryArchive archive) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("format", FORMAT);
        json.addProperty("version", 1);
        archive.toJson().entrySet().forEach(e -> json.add(e.getKey(), e.getValue()));
        byte[] data = MindMemoryWire.GSON.newBuilder().setPrettyPrinting().create().toJson(json)
                .getBytes(StandardCharsets.UTF_8);
        if (data.length > MAX_FILE_BYTES) throw new MindMemoryFailure("too_large");
        Files.createDirectories(directory);
        String base = label(archive.sourceName()) + "-" + archive.sourceMindId().toString().substring(0, 8)
                + "-" + LocalDateTime.now().format(TIME);
        for (int i = 1; i <= 100; i++) {
            Path path = directory.resolve(base + (i == 1 ? "" : "-" + i) + SUFFIX);
            try {
                Files.write(path, data, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
                return path;
            } catch (FileAlreadyExistsException taken) {
                // Two exports in the same second get numbered names.
            } catch (IOException e) {
                // No half-written file is left behind.
                Files.deleteIfExists(path);
                throw e;
            }
        }
        throw new FileAlreadyExistsException(directory.resolve(base + SUFFIX).toString());
    }

    /** The mind name made safe for a file name: letters and digits kept, at most 32 of them. */
    private static String label(String name) {
        StringBuilder out = new StringBuilder();
        name.codePoints().limit(32).forEach(c -> out.appendCodePoint(
                Character.isLetterOrDigit(c) || c == '-' || c == '_' ? c : '_'));
        return out.isEmpty() ? "mind" : out.toString();
    }
}
