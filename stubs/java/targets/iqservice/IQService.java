// Stand-in for IQService (a Windows service that can't run here): a plain server on 127.0.0.1 that
// speaks RPCService's format (one serialized RpcRequest in, one serialized RpcResponse out per
// connection) and carries out the requests of the connectors that reach Windows through it, on an
// in-memory Windows side (local NT users and groups, SharePoint sites, Exchange mailboxes, home
// directories) seeded from stubs/data/iqservice.
package targets.iqservice;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import branobex.object.RpcRequest;
import branobex.object.RpcResponse;

/**
 * Usage: {@code IQService [port [seedDir [name=serviceClass ...]]]}; port 0 or none takes a free one;
 * each name=serviceClass adds a service kept elsewhere (a public Service with a public no-argument
 * constructor) under the name the connectors send. Each request names a
 * service and a method; the service answers it (see the README's "Stand-ins" for the list). A
 * request the service fails is answered with the error's text; an unknown service with
 * "Invalid service". Lists are sent a page at a time (the Application's pageSize): a response with
 * more to come is not complete and carries a request id, which the next call sends back.
 */
public class IQService {

    public static final String DEFAULT_SEED_DIR = "stubs/data/iqservice";
    public static final String VERSION = "8.4.0";

    /** One service of IQService: answers the requests sent to it by method name. */
    public interface Service {
        void handle(String method, Map<String, Object> data, IQService server, RpcResponse response) throws Exception;
    }

    /** The services by the name the connectors send. */
    final Map<String, Service> services = new LinkedHashMap<>();
    final Windows windows;
    /** Request id to the objects not yet sent. */
    private final Map<String, List<Map<String, Object>>> pending = new ConcurrentHashMap<>();
    private final ServerSocket socket;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "iqservice");
        t.setDaemon(true);
        return t;
    });

    IQService(ServerSocket socket, Windows windows) {
        this.socket = socket;
        this.windows = windows;
        services.put("DependancyData", new DependencyData());
        services.put("NTConnector", new NtService());
        services.put("SPServerConnector", new SharePointService(false));
        services.put("SPConnector", new SharePointService(true));
        services.put("ADConnector", new ExchangeService());
        services.put("ScriptExecutor", new ScriptExecutor());
    }

    public static void main(String[] args) throws Exception {
        IQService server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? args[1] : DEFAULT_SEED_DIR);
        for (int i = 2; i < args.length; i++) {
            String[] named = args[i].split("=", 2);
            server.addService(named[0], (Service) Class.forName(named[1]).getDeclaredConstructor().newInstance());
        }
        System.out.println("IQService listening on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }

    /** Seeds the Windows side from seedDir and listens on 127.0.0.1. */
    public static IQService start(int port, String seedDir) throws IOException {
        Windows windows = Windows.load(seedDir);
        ServerSocket ss = new ServerSocket();
        ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        IQService server = new IQService(ss, windows);
        Thread accept = new Thread(server::acceptLoop, "iqservice-accept");
        accept.setDaemon(true);
        accept.start();
        return server;
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** Adds (or replaces) a service by the name the connectors send. */
    public void addService(String name, Service service) {
        services.put(name, service);
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // closing anyway
        }
        pool.shutdownNow();
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                try {
                    pool.execute(() -> serve(s));
                } catch (java.util.concurrent.RejectedExecutionException e) {
                    // accepted as the server closed: the caller is not left waiting for an answer
                    s.close();
                    return;
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket client = s) {
            ObjectInputStream in = new ObjectInputStream(client.getInputStream());
            RpcRequest request = (RpcRequest) in.readObject();
            RpcResponse response = answer(request);
            ObjectOutputStream out = new ObjectOutputStream(client.getOutputStream());
            out.writeObject(response);
            out.flush();
        } catch (Exception e) {
            System.err.println("IQService: " + e);
        }
    }

    /** Carries out one request. */
    @SuppressWarnings("unchecked")
    RpcResponse answer(RpcRequest request) {
        RpcResponse response = new RpcResponse();
        response.setRequestId(request.getRequestId());
        Service service = services.get(request.getService());
        if (service == null) {
            response.addError("Invalid service: " + request.getService());
            return response;
        }
        Map<String, Object> data = (request.getArguments() != null) ? request.getArguments() : new HashMap<>();
        try {
            synchronized (windows) {
                service.handle(request.getMethod(), data, this, response);
            }
        } catch (Exception e) {
            response.addError(e.getMessage() != null ? e.getMessage() : e.toString());
        }
        return response;
    }

    /**
     * The next page of a paged answer: of {@code all} when the response has no request id yet
     * (the first call), else of what is left under that id. Sets the id and completeness.
     */
    public List<Map<String, Object>> nextPage(List<Map<String, Object>> all, int pageSize, RpcResponse response) {
        String id = response.getRequestId();
        List<Map<String, Object>> rest;
        if (id == null) {
            rest = new ArrayList<>(all);
            id = UUID.randomUUID().toString();
            response.setRequestId(id);
        } else {
            rest = pending.remove(id);
            if (rest == null)
                throw new IllegalStateException("Invalid request id " + id);
        }
        if (pageSize < 1)
            pageSize = rest.size();
        List<Map<String, Object>> page = new ArrayList<>(rest.subList(0, Math.min(pageSize, rest.size())));
        List<Map<String, Object>> left = new ArrayList<>(rest.subList(page.size(), rest.size()));
        response.setComplete(left.isEmpty());
        if (!left.isEmpty())
            pending.put(id, left);
        return page;
    }

    /** Forgets what is left of a paged answer. */
    public void dropPages(String requestId) {
        if (requestId != null)
            pending.remove(requestId);
    }

    /** A secret as sent by RPCService.encode. */
    public static String secret(Object encoded) {
        if (encoded == null)
            return null;
        return new String(Base64.getDecoder().decode(encoded.toString()), StandardCharsets.UTF_8);
    }

    public static int intValue(Object o, int dflt) {
        if (o == null || o.toString().trim().isEmpty())
            return dflt;
        return Integer.parseInt(o.toString().trim());
    }

    public static boolean boolValue(Object o) {
        return o != null && Boolean.parseBoolean(o.toString().trim());
    }

    /** The Application map a request carries. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> app(Map<String, Object> data) {
        Object app = data.get("Application");
        return (app instanceof Map) ? (Map<String, Object>) app : new HashMap<>();
    }

    /** The IQService info request of the connection test. */
    static class DependencyData implements Service {
        public void handle(String method, Map<String, Object> data, IQService server, RpcResponse response) {
            if (!"getDependancyData".equals(method))
                throw new IllegalArgumentException("Invalid method: " + method);
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("Name", "IQService");
            info.put("Version", VERSION);
            info.put("highestDotNetVersion", "4.8");
            info.put("Port", server.getPort());
            info.put("TLS Port", 0);
            info.put("PrimaryServiceStatus", "Running");
            Map<String, Object> result = new HashMap<>();
            result.put("IQService", info);
            response.setResultAttributes(result);
        }
    }
}
