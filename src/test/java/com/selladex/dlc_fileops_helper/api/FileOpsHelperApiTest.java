/*
 * Drives the public API end to end against two JUnit temporary folders, a game folder and a tmp
 * root, that are handed to the bootstrap before each test. Each successful schedule starts a real
 * helper child process that waits for this JVM to end. carryOut checks that such a child exists,
 * then runs the helper's main in this process so the operations happen at once, and stopHelpers
 * kills the children so they never act. Assertions look at files on disk, at the index file and at
 * the result maps.
 */
package com.selladex.dlc_fileops_helper.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selladex.dlc_fileops_helper.FileOpsHelperBootstrap;
import com.selladex.dlc_fileops_helper.core.PendingFileOpsHelper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileOpsHelperApiTest {
	@TempDir
	Path game;
	@TempDir
	Path tmp;

	@BeforeEach
	void initialize() {
		// Each test gets fresh folders and so a new index path; the started-helpers set outlives
		// tests in this JVM, and only a new path makes schedule start a new helper that carryOut
		// can find.
		FileOpsHelperBootstrap.initialize(game, tmp);
	}

	/**
	 * The helper processes that schedule starts wait for this JVM; stop them so they do nothing.
	 */
	@AfterEach
	void stopHelpers() {
		ProcessHandle.current().children().forEach(ProcessHandle::destroy);
	}

	/**
	 * Checks that the scheduling was ok and started a helper for the index file, then runs the
	 * helper as if the game had exited.
	 */
	private static void carryOut(Map<String, Object> scheduled) throws Exception {
		assertEquals(true, scheduled.get("ok"), String.valueOf(scheduled.get("message")));
		// startHelper passes the index path as the helper's last argument, so a child whose
		// command line contains taskFile is the helper for this index.
		assertTrue(ProcessHandle.current().children()
				.anyMatch(helper -> helper.info().commandLine().orElse("").contains((String) scheduled.get("taskFile"))));
		// Waits for a short-lived command named true to exit, so the helper's wait on that pid
		// returns at once, as if the game had ended.
		long endedPid = new ProcessBuilder("true").start().onExit().get().pid();
		PendingFileOpsHelper.main(new String[] {String.valueOf(endedPid), (String) scheduled.get("taskFile")});
	}

	private Path file(String name, String text) throws Exception {
		Path path = game.resolve(name);
		Files.createDirectories(path.getParent());
		return Files.writeString(path, text);
	}

	@Test
	void capabilities() {
		assertTrue(FileOpsHelperApi.isAvailable());
		assertTrue(FileOpsHelperApi.isSupported());
		Map<String, Object> caps = FileOpsHelperApi.getCapabilities();
		assertEquals(true, caps.get("supported"));
		// The index file, pending_ops.properties, lies in this folder.
		assertEquals(tmp.resolve("pending_file_ops").toString(), caps.get("taskRoot"));
		assertEquals(List.of("delete", "move", "copy", "write_text", "write_bytes"), caps.get("supportedTypes"));
	}

	@Test
	void scheduleOperationsCarriesOutEveryMap() throws Exception {
		file("old.txt", "old");
		file("a.txt", "a");
		// DELETE in upper case passes because validation lowercases the type; relative paths end
		// up under the game folder, as the later reads show.
		Map<String, Object> result = FileOpsHelperApi.scheduleOperations(List.of(
				Map.of("type", "DELETE", "path", "old.txt"),
				Map.of("type", "copy", "source", "a.txt", "target", "b/a.txt"),
				Map.of("type", "write_text", "target", "c.txt", "content", "hi")));
		assertEquals(3, result.get("operationCount"));
		carryOut(result);
		assertFalse(Files.exists(game.resolve("old.txt")));
		assertEquals("a", Files.readString(game.resolve("b/a.txt")));
		assertEquals("hi", Files.readString(game.resolve("c.txt")));
		// With no failures the helper writes an empty list, which deletes the index file.
		assertFalse(Files.exists(Path.of((String) result.get("taskFile"))));
	}

	@Test
	void scheduleDeleteRemovesFilesAndFolders() throws Exception {
		file("mods/x/y.jar", "y");
		file("z.txt", "z");
		// A missing path is skipped, since delete only walks paths that exist.
		carryOut(FileOpsHelperApi.scheduleDelete(List.of("mods", game.resolve("z.txt").toString(), "missing")));
		assertFalse(Files.exists(game.resolve("mods")));
		assertFalse(Files.exists(game.resolve("z.txt")));
	}

	@Test
	void scheduleMove() throws Exception {
		file("a.txt", "a");
		carryOut(FileOpsHelperApi.scheduleMove("a.txt", "dir/b.txt", false));
		assertFalse(Files.exists(game.resolve("a.txt")));
		assertEquals("a", Files.readString(game.resolve("dir/b.txt")));
	}

	@Test
	void scheduleCopyReplacesWhenAsked() throws Exception {
		file("a.txt", "new");
		file("b.txt", "old");
		// replaceExisting adds REPLACE_EXISTING, without which the copy onto the existing b.txt
		// would fail.
		carryOut(FileOpsHelperApi.scheduleCopy("a.txt", "b.txt", true));
		assertEquals("new", Files.readString(game.resolve("a.txt")));
		assertEquals("new", Files.readString(game.resolve("b.txt")));
	}

	@Test
	void scheduleWriteText() throws Exception {
		file("t.txt", "old text");
		// The non-ASCII letter checks that the text survives being stored as Base64 bytes and
		// reads back as UTF-8.
		carryOut(FileOpsHelperApi.scheduleWriteText("t.txt", "héllo"));
		assertEquals("héllo", Files.readString(game.resolve("t.txt")));
	}

	@Test
	void scheduleWriteBytes() throws Exception {
		carryOut(FileOpsHelperApi.scheduleWriteBytes("d/b.bin", new byte[] {0, -1, 7}));
		assertArrayEquals(new byte[] {0, -1, 7}, Files.readAllBytes(game.resolve("d/b.bin")));
	}

	@Test
	void getPendingOperationsListsInOrder() {
		// No carryOut here: the helpers are killed afterwards, so both operations stay pending in
		// the order scheduled.
		FileOpsHelperApi.scheduleDelete(List.of("a.txt"));
		FileOpsHelperApi.scheduleMove("b.txt", "c.txt", true);
		Map<String, Object> pending = FileOpsHelperApi.getPendingOperations();
		assertEquals(2, pending.get("operationCount"));
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> ops = (List<Map<String, Object>>) pending.get("operations");
		assertEquals(game.resolve("a.txt").toString(), ops.get(0).get("path"));
		assertEquals("move", ops.get(1).get("type"));
		assertEquals(game.resolve("c.txt").toString(), ops.get(1).get("target"));
		assertEquals(true, ops.get(1).get("replaceExisting"));
	}

	@Test
	void cancelByTargetRemovesMatchesAndThenTheIndex() {
		FileOpsHelperApi.scheduleDelete(List.of("a.txt"));
		FileOpsHelperApi.scheduleWriteText("b.txt", "b");
		// other.txt matches nothing, so one removal; the second cancel empties the index and
		// deletes it.
		Map<String, Object> cancelled = FileOpsHelperApi.cancelPendingOperationsByTarget(List.of("a.txt", "other.txt"));
		assertEquals(1, cancelled.get("removedCount"));
		assertEquals(1, FileOpsHelperApi.getPendingOperations().get("operationCount"));
		assertEquals(1, FileOpsHelperApi.cancelPendingOperationsByTarget(List.of("b.txt")).get("removedCount"));
		assertFalse(Files.exists(Path.of((String) cancelled.get("indexFile"))));
	}

	@Test
	void refusalsWriteNothing() {
		// Operation 2 is a move without a target; validation runs before any write, so operation 1
		// is not kept either.
		Map<String, Object> batch = FileOpsHelperApi.scheduleOperations(List.of(
				Map.of("type", "delete", "path", "a.txt"), Map.of("type", "move", "source", "a.txt")));
		assertEquals(false, batch.get("ok"));
		assertTrue(((String) batch.get("message")).startsWith("Operation 2:"));
		assertEquals(false, FileOpsHelperApi.scheduleOperations(List.of(
				Map.of("type", "write_bytes", "target", "a", "contentBase64", "%%"))).get("ok"));
		assertEquals(false, FileOpsHelperApi.scheduleOperations(List.of(Map.of("type", "rename", "path", "a"))).get("ok"));
		assertEquals(false, FileOpsHelperApi.scheduleDelete(List.of(" ")).get("ok"));
		assertEquals(0, FileOpsHelperApi.getPendingOperations().get("operationCount"));
		assertFalse(Files.exists(tmp.resolve("pending_file_ops/pending_ops.properties")));

		// A null tmp root leaves no index location, and scheduling reports it.
		FileOpsHelperBootstrap.initialize(game, null);
		Map<String, Object> uninitialized = FileOpsHelperApi.scheduleWriteText("a.txt", "a");
		assertEquals(false, uninitialized.get("ok"));
		assertEquals("FileOps helper tmpRoot is not configured", uninitialized.get("message"));
	}

	@Test
	void failedOperationStaysPending() throws Exception {
		file("a.txt", "a");
		file("b.txt", "b");
		// Without replace the move fails because b.txt exists, so the helper keeps the operation
		// and stamps updatedAt.
		carryOut(FileOpsHelperApi.scheduleMove("a.txt", "b.txt", false));
		assertEquals("b", Files.readString(game.resolve("b.txt")));
		assertEquals(1, FileOpsHelperApi.getPendingOperations().get("operationCount"));
		@SuppressWarnings("unchecked")
		Map<String, Object> op = ((List<Map<String, Object>>) FileOpsHelperApi.getPendingOperations().get("operations")).get(0);
		// Greater or equal, since the failed try can fall in the same millisecond as scheduling.
		assertTrue((long) op.get("updatedAt") >= (long) op.get("createdAt"));
	}
}
