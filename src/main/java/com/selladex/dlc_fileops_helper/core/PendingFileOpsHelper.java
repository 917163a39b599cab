package com.selladex.dlc_fileops_helper.core;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URISyntaxException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Keeps the pending file operations in one index file under HelperPaths.pendingOpsRoot() and
 * carries them out in a helper process (see main) once the game's process has ended. Uses JDK
 * classes only, so the helper process needs nothing but this mod's own classes.
 */
public final class PendingFileOpsHelper {
	private static final List<String> SUPPORTED_TYPES = List.of("delete", "move", "copy", "write_text", "write_bytes");
	private static final String INDEX_FILE_NAME = "pending_ops.properties";
	private static final String LOG_FILE_NAME = "helper.log";
	/**
	 * Index files for which this process has already started a helper process.
	 */
	private static final Set<Path> STARTED_HELPERS = new HashSet<>();

	private PendingFileOpsHelper() {
	}

	public static class PendingFileOp {
		public String id;
		public String type;
		public String path;
		public String source;
		public String target;
		public String contentBase64;
		public boolean replaceExisting;
		public long createdAt;
		public long updatedAt;
	}

	public static class ScheduleResult {
		public boolean ok;
		public String message;
		public int operationCount;
		public Path taskFile;
	}

	public static class PendingIndexResult {
		public Path indexFile;
		public List<PendingFileOp> operations = new ArrayList<>();
	}

	public static class CancelResult {
		public boolean ok;
		public String message;
		public int removedCount;
		public Path indexFile;
	}

	public static List<String> supportedTypes() {
		return SUPPORTED_TYPES;
	}

	/**
	 * True when both the running JVM's java launcher and the location of this mod's classes are
	 * found, so the helper process can be started.
	 */
	public static boolean isSupported() {
		return javaLauncher() != null && classLocation() != null;
	}

	/**
	 * All or nothing: either every operation is valid and appended to the index file, or nothing
	 * is written.
	 */
	public static synchronized ScheduleResult schedule(List<PendingFileOp> operations) {
		ScheduleResult result = new ScheduleResult();
		if (!isSupported()) {
			result.message = "Pending file operations are not supported: java launcher or mod classes not found";
			return result;
		}
		if (operations.isEmpty()) {
			result.message = "No operations to schedule";
			return result;
		}
		Path indexFile;
		try {
			indexFile = indexFile();
		} catch (IllegalStateException e) {
			result.message = e.getMessage();
			return result;
		}
		result.taskFile = indexFile;
		for (int i = 0; i < operations.size(); i++) {
			String problem = validate(operations.get(i));
			if (problem != null) {
				result.message = "Operation " + (i + 1) + ": " + problem;
				return result;
			}
		}
		try {
			startHelper(indexFile);
			List<PendingFileOp> pending = readIndex(indexFile);
			long now = System.currentTimeMillis();
			for (PendingFileOp op : operations) {
				op.id = UUID.randomUUID().toString();
				op.createdAt = now;
				op.updatedAt = now;
				pending.add(op);
			}
			writeIndex(indexFile, pending);
		} catch (IOException e) {
			result.message = "Could not schedule operations: " + e;
			return result;
		}
		result.ok = true;
		result.operationCount = operations.size();
		return result;
	}

	public static synchronized PendingIndexResult getPendingOperations() {
		PendingIndexResult result = new PendingIndexResult();
		try {
			result.indexFile = indexFile();
			result.operations = readIndex(result.indexFile);
		} catch (IllegalStateException | IOException ignored) {
		}
		return result;
	}

	/**
	 * Removes every pending operation whose target (the path of a delete) is one of the given
	 * paths; the index file is deleted when nothing is left in it.
	 */
	public static synchronized CancelResult cancelOperationsByTarget(List<Path> targets) {
		CancelResult result = new CancelResult();
		try {
			result.indexFile = indexFile();
			List<PendingFileOp> pending = readIndex(result.indexFile);
			List<PendingFileOp> kept = new ArrayList<>();
			for (PendingFileOp op : pending) {
				String target = targetOf(op);
				if (target == null || !targets.contains(Path.of(target))) {
					kept.add(op);
				}
			}
			result.removedCount = pending.size() - kept.size();
			if (result.removedCount > 0) {
				writeIndex(result.indexFile, kept);
			}
			result.ok = true;
		} catch (IllegalStateException | IOException e) {
			result.message = e.getMessage();
		}
		return result;
	}

	/**
	 * The helper process. Args: the game's pid and the index file. Waits until no process has
	 * that pid, then carries out the pending operations in order. Each one that fails stays in
	 * the index with updatedAt set to the time of the try.
	 */
	public static void main(String[] args) throws IOException {
		ProcessHandle.of(Long.parseLong(args[0])).ifPresent(game -> game.onExit().join());
		Path indexFile = Path.of(args[1]);
		List<PendingFileOp> failed = new ArrayList<>();
		for (PendingFileOp op : readIndex(indexFile)) {
			try {
				execute(op);
				System.out.println("Done: " + op.type + " " + targetOf(op));
			} catch (IOException | RuntimeException e) {
				op.updatedAt = System.currentTimeMillis();
				failed.add(op);
				System.out.println("Failed: " + op.type + " " + targetOf(op) + ": " + e);
			}
		}
		writeIndex(indexFile, failed);
	}

	private static void execute(PendingFileOp op) throws IOException {
		switch (op.type) {
			case "delete" -> {
				Path path = Path.of(op.path);
				if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
					try (Stream<Path> walk = Files.walk(path)) {
						for (Path item : walk.sorted(Comparator.reverseOrder()).toList()) {
							Files.delete(item);
						}
					}
				}
			}
			case "move", "copy" -> {
				Path target = Path.of(op.target);
				Files.createDirectories(target.getParent());
				CopyOption[] options = op.replaceExisting
						? new CopyOption[] {StandardCopyOption.REPLACE_EXISTING}
						: new CopyOption[0];
				if (op.type.equals("move")) {
					Files.move(Path.of(op.source), target, options);
				} else {
					Files.copy(Path.of(op.source), target, options);
				}
			}
			default -> {
				Path target = Path.of(op.target);
				Files.createDirectories(target.getParent());
				Files.write(target, Base64.getDecoder().decode(op.contentBase64));
			}
		}
	}

	/**
	 * Checks one operation and stores its type in lower case; gives the problem, or null when it
	 * is valid.
	 */
	private static String validate(PendingFileOp op) {
		String type = op.type == null ? "" : op.type.toLowerCase(Locale.ROOT);
		if (!SUPPORTED_TYPES.contains(type)) {
			return "unsupported type '" + op.type + "'";
		}
		op.type = type;
		if (type.equals("delete")) {
			return op.path == null ? "delete needs a path" : null;
		}
		if (type.equals("move") || type.equals("copy")) {
			return op.source == null || op.target == null ? type + " needs a source and a target" : null;
		}
		if (op.target == null || op.contentBase64 == null) {
			return type + " needs a target and contentBase64";
		}
		try {
			Base64.getDecoder().decode(op.contentBase64);
			return null;
		} catch (IllegalArgumentException e) {
			return "contentBase64 is not Base64";
		}
	}

	private static String targetOf(PendingFileOp op) {
		return "delete".equals(op.type) ? op.path : op.target;
	}

	private static Path indexFile() {
		return HelperPaths.pendingOpsRoot().resolve(INDEX_FILE_NAME);
	}

	/**
	 * Starts the helper process for the index file, once per index file in this process, with its
	 * output appended to a log file beside the index.
	 */
	private static void startHelper(Path indexFile) throws IOException {
		if (STARTED_HELPERS.contains(indexFile)) {
			return;
		}
		Files.createDirectories(indexFile.getParent());
		new ProcessBuilder(javaLauncher().toString(), "-cp", classLocation().toString(),
				PendingFileOpsHelper.class.getName(), String.valueOf(ProcessHandle.current().pid()),
				indexFile.toString())
				.redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(indexFile.resolveSibling(LOG_FILE_NAME).toFile()))
				.start();
		STARTED_HELPERS.add(indexFile);
	}

	private static Path javaLauncher() {
		Path bin = Path.of(System.getProperty("java.home"), "bin");
		for (String name : List.of("java", "java.exe")) {
			if (Files.isRegularFile(bin.resolve(name))) {
				return bin.resolve(name);
			}
		}
		return null;
	}

	/**
	 * The jar or folder that holds this class, when it lies on the default file system.
	 */
	private static Path classLocation() {
		try {
			Path location = Path.of(PendingFileOpsHelper.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			return Files.exists(location) ? location : null;
		} catch (URISyntaxException | RuntimeException e) {
			return null;
		}
	}

	private static List<PendingFileOp> readIndex(Path indexFile) throws IOException {
		List<PendingFileOp> operations = new ArrayList<>();
		if (!Files.exists(indexFile)) {
			return operations;
		}
		Properties properties = new Properties();
		try (Reader reader = Files.newBufferedReader(indexFile)) {
			properties.load(reader);
		}
		int count = Integer.parseInt(properties.getProperty("count", "0"));
		for (int i = 0; i < count; i++) {
			String prefix = i + ".";
			PendingFileOp op = new PendingFileOp();
			op.id = properties.getProperty(prefix + "id");
			op.type = properties.getProperty(prefix + "type");
			op.path = properties.getProperty(prefix + "path");
			op.source = properties.getProperty(prefix + "source");
			op.target = properties.getProperty(prefix + "target");
			op.contentBase64 = properties.getProperty(prefix + "contentBase64");
			op.replaceExisting = Boolean.parseBoolean(properties.getProperty(prefix + "replaceExisting"));
			op.createdAt = Long.parseLong(properties.getProperty(prefix + "createdAt", "0"));
			op.updatedAt = Long.parseLong(properties.getProperty(prefix + "updatedAt", "0"));
			operations.add(op);
		}
		return operations;
	}

	/**
	 * Writes the operations in order, or deletes the index file when there are none.
	 */
	private static void writeIndex(Path indexFile, List<PendingFileOp> operations) throws IOException {
		if (operations.isEmpty()) {
			Files.deleteIfExists(indexFile);
			return;
		}
		Properties properties = new Properties();
		properties.setProperty("count", String.valueOf(operations.size()));
		for (int i = 0; i < operations.size(); i++) {
			String prefix = i + ".";
			PendingFileOp op = operations.get(i);
			String[][] fields = {{"id", op.id}, {"type", op.type}, {"path", op.path}, {"source", op.source},
					{"target", op.target}, {"contentBase64", op.contentBase64},
					{"replaceExisting", String.valueOf(op.replaceExisting)},
					{"createdAt", String.valueOf(op.createdAt)}, {"updatedAt", String.valueOf(op.updatedAt)}};
			for (String[] field : fields) {
				if (field[1] != null) {
					properties.setProperty(prefix + field[0], field[1]);
				}
			}
		}
		Files.createDirectories(indexFile.getParent());
		try (Writer writer = Files.newBufferedWriter(indexFile)) {
			properties.store(writer, null);
		}
	}
}
