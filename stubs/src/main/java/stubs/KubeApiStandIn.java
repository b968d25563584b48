/*
 * STAND-IN, not part of the product: a Kubernetes API server for trying BackupHandler here. It is
 * fabric8's kubernetes-server-mock in CRUD mode, on plain HTTP at 127.0.0.1 and the port given as
 * the argument (default 8001).
 */
package stubs;

import io.fabric8.kubernetes.client.server.mock.KubernetesCrudDispatcher;
import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;
import io.fabric8.mockwebserver.Context;
import io.fabric8.mockwebserver.MockWebServer;

import java.net.InetAddress;
import java.util.HashMap;

public class KubeApiStandIn {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8001;
        KubernetesMockServer server = new KubernetesMockServer(new Context(), new MockWebServer(), new HashMap<>(),
                new KubernetesCrudDispatcher(), false);
        server.init(InetAddress.getByName("127.0.0.1"), port);
        System.out.println("Kubernetes API stand-in listening on " + server.url("/"));
    }
}
