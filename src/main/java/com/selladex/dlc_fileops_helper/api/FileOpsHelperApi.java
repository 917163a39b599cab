/*
 * Turns caller input (raw maps, path strings, text or bytes) into PendingFileOp records and hands
 * them to PendingFileOpsHelper to schedule or cancel. The results come back as insertion-ordered
 * string-keyed maps. Relative paths are resolved against HelperPaths.gameDir() and normalized, and
 * all content travels as Base64. Every result map starts with "ok" and "message" from baseResult,
 * then adds "supported" and counts, and taskFile and indexFile always carry the same path.
 * getCapabilities needs HelperPaths' tmpRoot to be configured first, because taskRoot reads it and
 * it throws otherwise.
 */
package com.selladex.dlc_fileops_helper.api;

import com.selladex.dlc_fileops_helper.FileOpsHelperConstants;
import com.selladex.dlc_fileops_helper.core.HelperPaths;
import com.selladex.dlc_fileops_helper.core.PendingFileOpsHelper;

import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FileOpsHelperApi {
	private FileOpsHelperApi() {
	}

	/**
	 * Returns true unconditionally, so it signals only that this class can be reached. Whether
	 * operations work is answered by isSupported.
	 */
	public static boolean isAvailable() {
		return true;
	}

	public static boolean isSupported() {
		return PendingFileOpsHelper.isSupported();
	}

	/**
	 * pendingOpsRoot throws IllegalStateException if tmpRoot was never configured. gameDir falls
	 * back to the working directory instead.
	 */
	public static Map<String, Object> getCapabilities() {
		LinkedHashMap<String, Object> data = baseResult(true, "");
		data.put("modId", FileOpsHelperConstants.MOD_ID);
		data.put("modName", FileOpsHelperConstants.MOD_NAME);
		data.put("apiVersion", FileOpsHelperConstants.API_VERSION);
		data.put("supported", PendingFileOpsHelper.isSupported());
		data.put("os", System.getProperty("os.name", ""));
		data.put("pid", ProcessHandle.current().pid());
		data.put("gameDir", HelperPaths.gameDir().toString());
		data.put("taskRoot", HelperPaths.pendingOpsRoot().toString());
		data.put("supportedTypes", PendingFileOpsHelper.supportedTypes());
		return data;
	}

	/**
	 * A null list schedules an empty batch, and null or empty entries are skipped. Each field
	 * passes through asString, so blank values become null. The op type is not checked here.
	 */
	public static Map<String, Object> scheduleOperations(List<Map<String, Object>> operations) {
		List<PendingFileOpsHelper.PendingFileOp> mapped = new ArrayList<>();
		if (operations != null) {
			for (Map<String, Object> raw : operations) {
				if (raw == null || raw.isEmpty()) {
					continue;
				}
				PendingFileOpsHelper.PendingFileOp op = new PendingFileOpsHelper.PendingFileOp();
				op.type = asString(raw.get("type"));
				op.path = resolvePathString(raw.get("path"));
				op.source = resolvePathString(raw.get("source"));
				op.target = resolvePathString(raw.get("target"));
				// Accepts a Boolean, or a string equal to "true" in any letter case. Anything
				// else, including a missing key, gives false.
				op.replaceExisting = asBoolean(raw.get("replaceExisting"));
				op.contentBase64 = resolveContentBase64(raw);
				mapped.add(op);
			}
		}
		// An empty list is still passed on, so schedule decides the empty-batch outcome.
		return toResult(PendingFileOpsHelper.schedule(mapped));
	}

	/**
	 * Blank entries are dropped. A non-blank path that cannot be parsed is still added as a delete
	 * op whose path is null.
	 */
	public static Map<String, Object> scheduleDelete(List<String> paths) {
		List<PendingFileOpsHelper.PendingFileOp> operations = new ArrayList<>();
		if (paths != null) {
			for (String path : paths) {
				if (path == null || path.isBlank()) {
					continue;
				}
				PendingFileOpsHelper.PendingFileOp op = new PendingFileOpsHelper.PendingFileOp();
				op.type = "delete";
				op.path = resolvePathString(path);
				operations.add(op);
			}
		}
		return toResult(PendingFileOpsHelper.schedule(operations));
	}

	/**
	 * Builds a single move op. A blank or unparseable source or target is stored as null and left
	 * for schedule to judge.
	 */
	public static Map<String, Object> scheduleMove(String source, String target, boolean replaceExisting) {
		PendingFileOpsHelper.PendingFileOp op = new PendingFileOpsHelper.PendingFileOp();
		op.type = "move";
		op.source = resolvePathString(source);
		op.target = resolvePathString(target);
		op.replaceExisting = replaceExisting;
		return toResult(PendingFileOpsHelper.schedule(List.of(op)));
	}

	public static Map<String, Object> scheduleCopy(String source, String target, boolean replaceExisting) {
		PendingFileOpsHelper.PendingFileOp op = new PendingFileOpsHelper.PendingFileOp();
		op.type = "copy";
		op.source = resolvePathString(source);
		op.target = resolvePathString(target);
		op.replaceExisting = replaceExisting;
		return toResult(PendingFileOpsHelper.schedule(List.of(op)));
	}

	/**
	 * Null content is treated as an empty string. The text is UTF-8 encoded before Base64, so "é"
	 * becomes bytes C3 A9 and then "w6k=".
	 */
	public static Map<String, Object> scheduleWriteText(String target, String content) {
		PendingFileOpsHelper.PendingFileOp op = new PendingFileOpsHelper.PendingFileOp();
		op.type = "write_text";
		op.target = resolvePathString(target);
		op.contentBase64 = Base64.getEncoder().encodeToString(
				(content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
		return toResult(PendingFileOpsHelper.schedule(List.of(op)));
	}

	public static Map<String, Object> scheduleWriteBytes(String target, byte[] content) {
		PendingFileOpsHelper.PendingFileOp op = new PendingFileOpsHelper.PendingFileOp();
		op.type = "write_bytes";
		op.target = resolvePathString(target);
		// A null array is encoded as an empty array, so the op carries empty content rather than
		// null.
		op.contentBase64 = Base64.getEncoder().encodeToString(content == null ? new byte[0] : content);
		return toResult(PendingFileOpsHelper.schedule(List.of(op)));
	}

	/**
	 * Copies every field of each pending op, including contentBase64 and timestamps, into its own
	 * map. indexFile and taskFile appear only when the helper reports an index file, and
	 * result.operations must be non-null.
	 */
	public static Map<String, Object> getPendingOperations() {
		PendingFileOpsHelper.PendingIndexResult result = PendingFileOpsHelper.getPendingOperations();
		LinkedHashMap<String, Object> data = baseResult(true, "");
		data.put("supported", PendingFileOpsHelper.isSupported());
		if (result.indexFile != null) {
			data.put("indexFile", result.indexFile.toString());
			data.put("taskFile", result.indexFile.toString());
		}
		data.put("operationCount", result.operations.size());
		List<Map<String, Object>> operations = new ArrayList<>();
		for (PendingFileOpsHelper.PendingFileOp op : result.operations) {
			LinkedHashMap<String, Object> item = new LinkedHashMap<>();
			item.put("id", op.id);
			item.put("type", op.type);
			item.put("path", op.path);
			item.put("source", op.source);
			item.put("target", op.target);
			item.put("replaceExisting", op.replaceExisting);
			item.put("contentBase64", op.contentBase64);
			item.put("createdAt", op.createdAt);
			item.put("updatedAt", op.updatedAt);
			operations.add(item);
		}
		data.put("operations", operations);
		return data;
	}

	/**
	 * Unlike scheduling, this drops paths that fail to parse, so only absolute normalized paths
	 * reach cancelOperationsByTarget. For example, "mods/a.jar" and "./mods/a.jar" resolve to the
	 * same Path.
	 */
	public static Map<String, Object> cancelPendingOperationsByTarget(List<String> paths) {
		List<Path> resolved = new ArrayList<>();
		if (paths != null) {
			for (String path : paths) {
				if (path == null || path.isBlank()) {
					continue;
				}
				try {
					Path resolvedPath = resolvePath(path);
					if (resolvedPath != null) {
						resolved.add(resolvedPath);
					}
				} catch (InvalidPathException ignored) {
				}
			}
		}
		return toCancelResult(PendingFileOpsHelper.cancelOperationsByTarget(resolved));
	}

	/**
	 * Writes the schedule's task file under both taskFile and indexFile, matching the key pair
	 * used by the other result maps.
	 */
	private static Map<String, Object> toResult(PendingFileOpsHelper.ScheduleResult result) {
		LinkedHashMap<String, Object> data = baseResult(result.ok, result.message);
		data.put("supported", PendingFileOpsHelper.isSupported());
		data.put("operationCount", result.operationCount);
		if (result.taskFile != null) {
			data.put("taskFile", result.taskFile.toString());
			data.put("indexFile", result.taskFile.toString());
		}
		return data;
	}

	private static Map<String, Object> toCancelResult(PendingFileOpsHelper.CancelResult result) {
		LinkedHashMap<String, Object> data = baseResult(result.ok, result.message);
		data.put("supported", PendingFileOpsHelper.isSupported());
		data.put("removedCount", result.removedCount);
		if (result.indexFile != null) {
			data.put("taskFile", result.indexFile.toString());
			data.put("indexFile", result.indexFile.toString());
		}
		return data;
	}

	/**
	 * A null message becomes "", so every result map has a non-null message.
	 */
	private static LinkedHashMap<String, Object> baseResult(boolean ok, String message) {
		LinkedHashMap<String, Object> data = new LinkedHashMap<>();
		data.put("ok", ok);
		data.put("message", message == null ? "" : message);
		return data;
	}

	/**
	 * Content is chosen in this order: a non-blank contentBase64 is passed through unvalidated,
	 * then a byte[] content is encoded. Otherwise the string form of content is UTF-8 encoded, so
	 * "hi" gives "aGk=". Blank or missing content yields null.
	 */
	private static String resolveContentBase64(Map<String, Object> raw) {
		String contentBase64 = asString(raw.get("contentBase64"));
		if (contentBase64 != null && !contentBase64.isBlank()) {
			return contentBase64;
		}
		Object content = raw.get("content");
		if (content instanceof byte[] bytes) {
			return Base64.getEncoder().encodeToString(bytes);
		}
		String text = asString(content);
		if (text == null) {
			return null;
		}
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Any object is turned into text with String.valueOf, so the number 5 becomes "5". Blank
	 * results collapse to null.
	 */
	private static String asString(Object value) {
		if (value == null) {
			return null;
		}
		String text = String.valueOf(value);
		return text.isBlank() ? null : text;
	}

	private static boolean asBoolean(Object value) {
		if (value instanceof Boolean bool) {
			return bool;
		}
		if (value == null) {
			return false;
		}
		return Boolean.parseBoolean(String.valueOf(value));
	}

	private static String resolvePathString(Object value) {
		Path path = resolvePath(asString(value));
		return path == null ? null : path.toString();
	}

	/**
	 * Relative input is anchored at gameDir and then normalized, so "mods/../config/x.txt" under
	 * gameDir /g becomes /g/config/x.txt. Blank or unparseable input returns null.
	 */
	private static Path resolvePath(String raw) {
		if (raw == null || raw.isBlank()) {
			return null;
		}
		try {
			Path path = Path.of(raw);
			if (!path.isAbsolute()) {
				path = HelperPaths.gameDir().resolve(path);
			}
			return path.toAbsolutePath().normalize();
		} catch (InvalidPathException ignored) {
			return null;
		}
	}
}
