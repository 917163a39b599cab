/*
 * Stores the game and temp directories in HelperPaths on every call, then logs a startup message
 * only once.
 */
package com.selladex.dlc_fileops_helper;

import com.selladex.dlc_fileops_helper.core.HelperPaths;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FileOpsHelperBootstrap {
	private static final Logger LOGGER = LoggerFactory.getLogger(FileOpsHelperBootstrap.class);
	private static final AtomicBoolean INITIALIZED = new AtomicBoolean(false);

	private FileOpsHelperBootstrap() {
	}

	public static void initialize(Path gameDir, Path tmpRoot) {
		HelperPaths.configure(gameDir, tmpRoot);
		// compareAndSet lets only the first caller log. The path update above runs before this
		// guard, so each later call still replaces the paths set earlier.
		if (!INITIALIZED.compareAndSet(false, true)) {
			return;
		}
		LOGGER.info("{} initialized. Reflective API class: {}", FileOpsHelperConstants.MOD_NAME,
				"com.selladex.dlc_fileops_helper.api.FileOpsHelperApi");
	}
}
