package kd.ebg.receipt.example;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;
import kd.bos.context.RequestContext;
import kd.bos.entity.api.ApiResult;
import kd.bos.threads.ThreadPool;
import kd.ebg.receipt.business.receipt.schedule.test.ReceiptTestScheduleJob;
import kd.ebg.receipt.mservice.EBGateway;
import kd.ebg.receipt.mservice.boot.appstarter.EBGReceiptAppStarter;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Plays the host platform's part for this program, and no more: boots the host stand-in (database from the system
 * property {@code ebg.db.url}, ZooKeeper from {@code configUrl} or {@link LocalZooKeeper}, a request context from
 * {@code ebg.tenant}/{@code ebg.account}/{@code ebg.user}), calls
 * {@link EBGReceiptAppStarter#start()} as the host does at boot, then runs one command:
 * <ul>
 *     <li>{@code serve [port]}: serves the web API on 127.0.0.1 (default port 8080); each POST body (JSON) is handed to
 *     {@link EBGateway#doCustomService(Map)} and the {@link ApiResult} is written back as JSON;</li>
 *     <li>{@code task <type>}: runs the scheduled job for one handler type once, as the host scheduler would;</li>
 *     <li>{@code form <plugin class> <action>...}: opens a screen, fires the user actions and prints what it shows
 *     ({@link FormHost}).</li>
 * </ul>
 */
public class Main {

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println("usage: serve [port] | task <type> | form <plugin class> <action>...");
            return;
        }
        // Must come before the starter, so configUrl is already set when the program reads it.
        LocalZooKeeper.startIfNotConfigured();
        // the host boots the program outside any request, then runs each command in a request context
        new EBGReceiptAppStarter().start();
        // This is the context RequestContext.get() returns to the command below.
        RequestContext.create();
        switch (args[0]) {
            case "serve":
                // A non-numeric port fails with NumberFormatException before anything is served.
                serve(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
                break;
            case "task":
                // The type argument is required.
                new ReceiptTestScheduleJob().execute(RequestContext.get(), Collections.singletonMap("type", args[1]));
                // the job hands its tasks to thread pools and returns: wait for them as the host's scheduler run does
                ThreadPool.awaitIdle(TimeUnit.HOURS.toMillis(1));
                // Ends the process explicitly instead of waiting on any threads still alive.
                System.exit(0);
                break;
            case "form":
                int status = 0;
                try {
                    FormHost.run(Arrays.copyOfRange(args, 1, args.length), System.out);
                } catch (Exception e) {
                    e.printStackTrace();
                    status = 1;
                }
                // Exit status is 1 when the screen run throws, 0 otherwise.
                System.exit(status);
                break;
            default:
                System.out.println("unknown command: " + args[0]);
        }
    }

    static void serve(int port) throws Exception {
        // Binds to loopback only; backlog 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // The "/" context takes every path and method alike.
        server.createContext("/", exchange -> {
            // Each request gets a new context rather than one left over from an earlier request.
            RequestContext.create();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            @SuppressWarnings("unchecked")
            Map<String, Object> params = JSON.parseObject(body, Map.class);
            ApiResult result = EBGateway.getInstance().doCustomService(params);
            byte[] answer = JSON.toJSONString(result).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            // Always 200; the outcome travels inside the ApiResult. The length is in bytes, not
            // characters.
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
            RequestContext.set(null);
        });
        server.start();
        // Prints the port actually bound, which differs from the argument when it is 0.
        System.out.println("serving the web API on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
