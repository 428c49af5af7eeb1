/*
 * Mutable static defaults for server address, port and debug flag.
 */
package app.errors;

public abstract class ServerConfig {
    public static String serverAddress = "";
    public static int serverPort = 32800;
    public static boolean debugMode = false;
}
