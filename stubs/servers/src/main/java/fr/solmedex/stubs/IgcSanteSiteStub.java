package fr.solmedex.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in du site de publication de l'IGC-Santé, injoignable ici : un serveur HTTP sur la boucle
 * locale qui sert les fichiers d'un dossier (certificats et CRLs de la PKI de stubs/pki) sous leur
 * nom, à l'URL de base que donne {@link #getBaseUrl()}.
 */
public class IgcSanteSiteStub implements AutoCloseable {

    private final HttpServer server;

    public IgcSanteSiteStub(final Path directory) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            final String name = Path.of(exchange.getRequestURI().getPath()).getFileName() + "";
            final Path file = directory.resolve(name);
            try (exchange) {
                if (!"GET".equals(exchange.getRequestMethod()) || !Files.isRegularFile(file)) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                final byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    public String getBaseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
