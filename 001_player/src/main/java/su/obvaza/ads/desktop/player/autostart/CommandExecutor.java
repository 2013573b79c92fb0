package su.obvaza.ads.desktop.player.autostart;

import java.io.IOException;

/**
 * Utility class for executing system commands and retrieving their execution status.
 * <p>
 * This class provides a simple static method to run operating system commands
 * using {@link ProcessBuilder}, wait for their completion, and return their
 * exit code.
 * </p>
 *
 * <p>Example usage:</p>
 * <pre>
 * int exitCode = CommandExecutor.execute("ping", "-c", "4", "google.com");
 * System.out.println("Exit code: " + exitCode);
 * </pre>
 */
public class CommandExecutor {

    /**
     * Executes a system command and waits for its completion.
     * <p>
     * The command is provided as a vararg list of strings, where the first
     * element is the executable and subsequent elements are its arguments.
     * </p>
     *
     * @param command the command and its arguments to execute
     * @return the exit code of the process (0 typically means success)
     * @throws IOException if the command cannot be started
     * @throws InterruptedException if the current thread is interrupted while waiting
     */
    static int execute(String... command) throws IOException, InterruptedException {
        // Blocks until the process exits and returns its exit code unchanged, so each caller
        // decides what a nonzero code means. start throws IOException when the executable cannot
        // be launched.
        return new ProcessBuilder(command)
                .start()
                .waitFor();
    }
}
