/*
 * Runs ExchangeService end to end against a content server stub started fresh for each test over a
 * temp content directory. The service holds a crypto context over a key storage in a temp home.
 * connect registers over REST and stores the id, host, name and key. Sync then fills a work dir,
 * which the rotator flips and which the afterSync callback turns into a timeline. Other tests
 * cover a closed port, server refusals, an unknown device and a stopped service.
 */
package su.obvaza.adsync.app.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.jbock.util.Either;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.contentserver.ContentServerStub;
import su.obvaza.adsync.app.core.Timeline;
import su.obvaza.adsync.app.core.WorkDirRotator;
import su.obvaza.adsync.app.crypto.BouncyCastleInitializer;
import su.obvaza.adsync.app.crypto.CrossPlatformStorage;
import su.obvaza.adsync.app.crypto.CryptoContext;
import su.obvaza.adsync.app.crypto.ProofCalculator;
import su.obvaza.adsync.app.exchange.CommunicationChannel;
import su.obvaza.adsync.app.exchange.CommunicationChannel.ConnectionState;
import su.obvaza.adsync.app.exchange.RouterMatcher;
import su.obvaza.adsync.app.model.HomeDirectory;

class ExchangeServiceTest {
    static {
        BouncyCastleInitializer.load();
    }

    @TempDir
    Path tmp;
    private Path content;
    private ContentServerStub server;
    private HomeDirectory home;
    private CrossPlatformStorage storage;
    private ExchangeService service;

    @BeforeEach
    void setUp() throws Exception {
        content = Files.createDirectories(tmp.resolve("content"));
        // The only playlist track is a Cyrillic file name, which checks that non-ASCII names
        // survive sync. b.png is there for the removal tests.
        Files.writeString(content.resolve("playlist.ini"), """
                [day]
                name=Day
                startDate=unlimited
                endDate=unlimited
                startTime=unlimited
                endTime=unlimited
                days=Mon,Tue,Wed,Thu,Fri,Sat,Sun
                [day.a]
                url=афиша.png
                timeplay=0
                """);
        // 25,000 seeded random bytes give the same file on every run.
        Files.write(content.resolve("афиша.png"), randomBytes(25_000, 1));
        Files.write(content.resolve("b.png"), randomBytes(100, 2));
        server = new ContentServerStub(content, 0, 0, Duration.ofSeconds(1));

        home = new HomeDirectory(tmp.resolve("home"));
        // The sync port goes into the properties, while the REST port is passed to each connect.
        home.getProperties().setSyncPort(String.valueOf(server.syncPort()));
        storage = CrossPlatformStorage.open(home.getKeyStorageFile(), "123");
        service = new ExchangeService(new CryptoContext(storage), home);
    }

    /**
     * The service stops before the server closes.
     */
    @AfterEach
    void tearDown() {
        service.stop();
        server.close();
    }

    @Test
    void connectRegistersTheDeviceAndStoresItsKey() throws Exception {
        // A null id makes this a fresh registration.
        Either<ExchangeService.ConnectionError, String> result =
                service.connect(null, "localhost", server.restPort(), "Hall 1", DeviceType.DESKTOP);

        String id = result.getRight().orElseThrow();
        assertEquals(id, home.getProperties().getDeviceId());
        assertEquals("localhost", home.getProperties().getCsHost());
        assertEquals("Hall 1", home.getProperties().getName());
        // After connect the storage holds a key that can compute a proof over a 16-byte challenge.
        assertNotNull(new ProofCalculator(storage.get()).calculate(new byte[16]));

        // The server already knows this id: the caller's id is kept, with the host it was reached at.
        assertEquals(id, service.connect(id, "127.0.0.1", server.restPort(), "Hall 2", DeviceType.DESKTOP)
                .getRight().orElseThrow());
        assertEquals("127.0.0.1", home.getProperties().getCsHost());
        assertEquals("Hall 2", home.getProperties().getName());
    }

    @Test
    void connectToAClosedPortReportsServerNotAvailable() throws Exception {
        // The socket is bound to a free port and closed at once, so nothing listens there when
        // connect tries it.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Either<ExchangeService.ConnectionError, String> result =
                service.connect(null, "localhost", closedPort, "Hall 1", DeviceType.DESKTOP);

        assertInstanceOf(ExchangeService.ConnectionError.ServerNoAvailable.class, result.getLeft().orElseThrow());
        assertEquals("Сервер не доступен", result.getLeft().orElseThrow().ruMsg());
        // A failed connect stores no device id.
        assertEquals(null, home.getProperties().getDeviceId());
    }

    @Test
    void syncedContentPlaysAndTheNextSyncFlipsToTheChangedFolder() throws Exception {
        Timeline timeline = new Timeline();
        // Each completed sync rebuilds the timeline from the new work dir.
        service.afterSync(timeline::rebuild);
        service.connect(null, "localhost", server.restPort(), "Hall 1", DeviceType.DESKTOP);
        WorkDirRotator rotator = new WorkDirRotator(home);

        // The wait needs both an active channel and b.png in the current work dir, the point at
        // which the first sync has completed.
        await(() -> service.connectionState() == ConnectionState.ACTIVE
                && Files.exists(rotator.getCurrentWorkDir().resolve("b.png")));
        Path firstDir = rotator.getCurrentWorkDir();
        assertArrayEquals(Files.readAllBytes(content.resolve("афиша.png")), Files.readAllBytes(firstDir.resolve("афиша.png")));
        // The timeline plays the absolute path inside the first work dir.
        assertEquals(firstDir.resolve("афиша.png").toAbsolutePath().toString(),
                timeline.at(LocalDateTime.now()).track().path());

        // Only the second block of афиша.png changes, and b.png is removed.
        byte[] changed = Files.readAllBytes(content.resolve("афиша.png"));
        // Flipping one bit keeps the size the same, so only the content decides that the file
        // changed.
        changed[15_000] ^= 1;
        Files.write(content.resolve("афиша.png"), changed);
        Files.delete(content.resolve("b.png"));

        // A changed sync makes the rotator switch to the other work dir.
        await(() -> !rotator.getCurrentWorkDir().equals(firstDir));
        Path secondDir = rotator.getCurrentWorkDir();
        assertArrayEquals(changed, Files.readAllBytes(secondDir.resolve("афиша.png")));
        // b.png was deleted on the server, so the new work dir must not carry it over.
        assertFalse(Files.exists(secondDir.resolve("b.png")));
        assertEquals(secondDir.resolve("афиша.png").toAbsolutePath().toString(),
                timeline.at(LocalDateTime.now()).track().path());
    }

    @Test
    void aStoppedServiceTakesNoMoreContent() throws Exception {
        service.connect(null, "localhost", server.restPort(), "Hall 1", DeviceType.DESKTOP);
        WorkDirRotator rotator = new WorkDirRotator(home);
        await(() -> Files.exists(rotator.getCurrentWorkDir().resolve("b.png")));
        Path synced = rotator.getCurrentWorkDir();

        service.stop();
        Files.delete(content.resolve("b.png"));
        // The pause gives any further sync time to arrive, and the stopped service must not pick
        // it up.
        Thread.sleep(2500);

        assertEquals(synced, rotator.getCurrentWorkDir());
        assertEquals(ConnectionState.CLOSED, service.connectionState());
    }

    @Test
    void refusalsOfTheServerReachTheCaller() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port. The registration path sits under /ads/api.
        HttpServer refusing = HttpServer.create(new InetSocketAddress(0), 0);
        refusing.createContext("/ads/api/registration", exchange -> {
            // First the licence limit, then an answer whose key cannot be used.
            byte[] body = "id=x\npublicKey=AAAA\n".getBytes();
            // The first request gets 403 and later ones get 200. The body is sent with either
            // status.
            exchange.sendResponseHeaders(requests.incrementAndGet() == 1 ? 403 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        refusing.start();
        try {
            int port = refusing.getAddress().getPort();
            // 403 becomes LicenceLimit, and the unusable key in the second answer becomes
            // KeyError.
            assertInstanceOf(ExchangeService.ConnectionError.LicenceLimit.class,
                    service.connect(null, "localhost", port, "Hall 1", DeviceType.DESKTOP).getLeft().orElseThrow());
            assertInstanceOf(ExchangeService.ConnectionError.KeyError.class,
                    service.connect(null, "localhost", port, "Hall 1", DeviceType.DESKTOP).getLeft().orElseThrow());
        } finally {
            refusing.stop(0);
        }
        // Neither refusal stores a device id.
        assertEquals(null, home.getProperties().getDeviceId());
    }

    @Test
    void aDeviceTheServerDoesNotKnowIsRefused() {
        // A stored key and a device id that the stub never registered make start() try to sync as
        // an unknown device.
        storage.save(new SecretKeySpec(new byte[32], "EC"));
        home.getProperties().setDeviceId("unknown-device");
        home.getProperties().setCsHost("localhost");

        service.start();

        // The stub refuses the unknown device, and the service reports REFUSED.
        await(() -> service.connectionState() == ConnectionState.REFUSED);

        // A key that cannot compute a proof fails the connect instead of leaving it pending.
        CommunicationChannel channel = new CommunicationChannel("unknown-device",
                new ProofCalculator(new SecretKeySpec(new byte[5], "AES")), new RouterMatcher());
        try {
            CompletableFuture<Boolean> connected = channel.connect("localhost", server.syncPort());
            // The failed connect must complete the future exceptionally within 20 seconds.
            assertThrows(ExecutionException.class, () -> connected.get(20, TimeUnit.SECONDS));
        } finally {
            channel.close();
        }
    }

    /**
     * A seeded Random gives the same bytes for the same size and seed.
     */
    private static byte[] randomBytes(int size, long seed) {
        byte[] bytes = new byte[size];
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    /**
     * Polls every 100 ms for up to 20 seconds. An interrupt is rethrown as IllegalStateException.
     */
    private static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "condition not reached in time");
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }
}
