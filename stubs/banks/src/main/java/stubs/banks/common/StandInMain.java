/** Stand-in plumbing for the bank stand-ins' command lines: their arguments and running until the process is stopped. */
package stubs.banks.common;

/** What every stand-in's {@code main} does with its arguments. */
public final class StandInMain {

    private StandInMain() {
    }

    /** Exits (status 2) printing the usage line when fewer than min arguments are given. */
    public static void usage(String[] args, int min, String usage) {
        if (args.length < min) {
            System.err.println("usage: " + usage);
            System.exit(2);
        }
    }

    /** The optional argument at the index, null when absent. */
    public static String arg(String[] args, int index) {
        return args.length > index ? args[index] : null;
    }

    /** The optional port at the index, 0 (any free port) when absent. */
    public static int port(String[] args, int index) {
        return args.length > index ? Integer.parseInt(args[index]) : 0;
    }

    /** Prints what runs where, then keeps the process running until it is stopped. */
    public static void serve(String banner) throws InterruptedException {
        System.out.println(banner);
        Thread.currentThread().join();
    }
}
