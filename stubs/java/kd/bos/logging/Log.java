/* Stand-in for the form platform's log: writes to stderr. */
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void error(String message) {
        System.err.println("ERROR " + name + " - " + message);
    }

    public void error(String message, Throwable e) {
        error(message + ": " + e);
    }
}
