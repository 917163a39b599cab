// Stands in for the game and its mod loader, which are not part of this project: it starts the mod
// as the loader would, calls the API by reflection as a DLC manager mod would, then ends like the game.
// Run: java -cp "target/classes:target/dependency/*" examples/GameHost.java GAME_DIR TMP_ROOT PATH...

import com.selladex.dlc_fileops_helper.FileOpsHelperBootstrap;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

public final class GameHost {
	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("Usage: GameHost GAME_DIR TMP_ROOT PATH...");
			return;
		}
		FileOpsHelperBootstrap.initialize(Path.of(args[0]), Path.of(args[1]));
		Class<?> api = Class.forName("com.selladex.dlc_fileops_helper.api.FileOpsHelperApi");
		System.out.println("capabilities: " + api.getMethod("getCapabilities").invoke(null));
		Method scheduleDelete = api.getMethod("scheduleDelete", List.class);
		List<String> paths = Arrays.asList(args).subList(2, args.length);
		System.out.println("scheduleDelete: " + scheduleDelete.invoke(null, paths));
		System.out.println("pending: " + api.getMethod("getPendingOperations").invoke(null));
		System.out.println("The game ends now; the helper process carries out what is pending.");
	}
}
