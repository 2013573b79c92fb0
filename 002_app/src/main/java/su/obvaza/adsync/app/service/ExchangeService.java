/*
 * Registers this device with a sync server and keeps at most one communication channel to it.
 * connect closes any current channel, registers through Registrator and stores the device id, host
 * and name in the home directory properties. Its finally block then calls start, whether
 * registration succeeded or not. start builds a channel only when none exists and both id and host
 * are stored, routing requests to responders over the sync directory. stop and restart tear the
 * channel down or rebuild it, and connectionState reports CLOSED whenever no channel exists.
 */
package su.obvaza.adsync.app.service;

import io.jbock.util.Either;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.obvaza.adsync.app.core.WorkDirRotator;
import su.obvaza.adsync.app.crypto.CryptoContext;
import su.obvaza.adsync.app.crypto.ProofCalculator;
import su.obvaza.adsync.app.exchange.AfterSyncAction;
import su.obvaza.adsync.app.exchange.CommunicationChannel;
import su.obvaza.adsync.app.exchange.HashTableResponder;
import su.obvaza.adsync.app.exchange.Registrator;
import su.obvaza.adsync.app.exchange.RemoveFsResponder;
import su.obvaza.adsync.app.exchange.RouterMatcher;
import su.obvaza.adsync.app.exchange.UploadFileResponder;
import su.obvaza.adsync.app.exchange.UploadMetadataResponder;
import su.obvaza.adsync.app.model.HomeDirectory;

public class ExchangeService {

    private static final Logger log = LoggerFactory.getLogger(ExchangeService.class);

    private final CryptoContext cryptoContext;
    private final HomeDirectory homeDirectory;

    /**
     * Volatile so threads calling connectionState or stop see the channel most recently set or
     * cleared by start and stop; null means not running.
     */
    private volatile CommunicationChannel channel;
    /**
     * Optional hook, set through afterSync, that receives the current work dir at start and after
     * each upload sync; null disables it.
     */
    private volatile AfterSyncAction afterSyncAction;

    public Either<ConnectionError, String> connect(String id, String host, int port, String name, DeviceType type) {
        try {
            // Closing first means the start in the finally block builds a fresh channel from
            // whatever properties registration leaves behind.
            stop();
            Either<Registrator.RegistrationError, String> deviceIdResponse = new Registrator(cryptoContext).registration(id, host, port, "/ads/api", name, type);
            // fold applies the first function to a registration error and the second to a new
            // device id; each known error kind maps to one ConnectionError, and any other kind
            // becomes UnknownError.
            return deviceIdResponse.fold(
                    registrationError -> {
                        if (registrationError instanceof Registrator.RegistrationError.ServerAccessError) {
                            return Either.left(new ConnectionError.ServerNoAvailable());
                        }
                        if (registrationError instanceof Registrator.RegistrationError.SecretExchangeError) {
                            return Either.left(new ConnectionError.KeyError());
                        }
                        if (registrationError instanceof Registrator.RegistrationError.AlreadyExistError) {
                            // Already registered counts as success with the caller's id, stored
                            // with the host and name like a new registration.
                            homeDirectory.getProperties().setDeviceId(id);
                            homeDirectory.getProperties().setCsHost(host);
                            homeDirectory.getProperties().setName(name);
                            return Either.right(id);
                        }
                        if (registrationError instanceof Registrator.RegistrationError.LicenceRestrict) {
                            return Either.left(new ConnectionError.LicenceLimit());
                        }
                        return Either.left(new ConnectionError.UnknownError());
                    },
                    deviceId -> {
                        // Stored before the finally block's start runs, so the new channel
                        // connects with this id and host.
                        homeDirectory.getProperties().setDeviceId(deviceId);
                        homeDirectory.getProperties().setCsHost(host);
                        homeDirectory.getProperties().setName(name);
                        return Either.right(deviceId);
                    }
            );
        } finally {
            // Runs on success and failure alike; after a failed registration, any previously
            // stored id and host are used to reconnect.
            start();
        }
    }


    public ExchangeService start() {
        // Calling start while a channel exists does nothing, so changed properties only take
        // effect through restart or after stop.
        if (channel != null) {
            return this;
        }
        String deviceId = homeDirectory.getProperties().getDeviceId();
        String csHost = homeDirectory.getProperties().getCsHost();
        // Without both a stored id and host there is nothing to connect with, so start returns and
        // connectionState stays CLOSED.
        if (deviceId == null || csHost == null) {
            return this;
        }

        WorkDirRotator workDirRotator = new WorkDirRotator(homeDirectory);
        // The action gets the current work dir once before connecting, not only after syncs.
        if (afterSyncAction != null) {
            afterSyncAction.execute(workDirRotator.getCurrentWorkDir());
        }

        RouterMatcher routerMatcher = new RouterMatcher();
        routerMatcher.registrationResponder(new HashTableResponder(homeDirectory.getSyncDir()));
        routerMatcher.registrationResponder(new RemoveFsResponder(homeDirectory.getSyncDir()));
        routerMatcher.registrationResponder(new UploadMetadataResponder(homeDirectory.getSyncDir()));
        // Uploads report their dir to the rotator first, so the after-sync action receives the
        // work dir as it stands after onSync; the field is read on each call, so a later afterSync
        // applies here too.
        routerMatcher.registrationResponder(new UploadFileResponder(homeDirectory.getSyncDir(), dir -> {
            workDirRotator.onSync(dir);
            if (afterSyncAction != null) {
                afterSyncAction.execute(workDirRotator.getCurrentWorkDir());
            }
        }));

        channel = new CommunicationChannel(
                deviceId,
                new ProofCalculator(cryptoContext.extractKey()),
                routerMatcher
        );

        int syncPort;
        try {
            // A missing or non-numeric value such as "abc" makes Integer.valueOf throw
            // NumberFormatException, so the channel falls back to 7000 and logs both values.
            syncPort = Integer.valueOf(homeDirectory.getProperties().getSyncPort());
        } catch (NumberFormatException ex) {
            log.error("Sync port incorrect {}. Use {}", homeDirectory.getProperties().getSyncPort(), 7000);
            syncPort = 7000;
        }

        channel.connect(csHost, syncPort);
        return this;
    }

    public ExchangeService stop() {
        if (channel != null) {
            channel.close();
            channel = null;
        }
        return this;
    }

    public ExchangeService restart() {
        stop();
        start();
        return this;
    }

    /**
     * CLOSED covers both never started and stopped; otherwise the state comes from the live
     * channel.
     */
    public CommunicationChannel.ConnectionState connectionState() {
        if (channel == null) {
            return CommunicationChannel.ConnectionState.CLOSED;
        } else {
            return channel.getState();
        }
    }

    /**
     * Takes effect for the next start and for uploads on an already running channel.
     */
    public ExchangeService afterSync(AfterSyncAction afterSyncAction) {
        this.afterSyncAction = afterSyncAction;
        return this;
    }

    public ExchangeService(CryptoContext cryptoContext, HomeDirectory homeDirectory) {
        this.cryptoContext = cryptoContext;
        this.homeDirectory = homeDirectory;
    }

    /**
     * Each implementation returns its own fixed message from ruMsg; connect hands one back as the
     * left side of its Either.
     */
    @FunctionalInterface
    public interface ConnectionError {
        String ruMsg();

        class ServerNoAvailable implements ConnectionError {

            @Override
            public String ruMsg() {
                return "Сервер не доступен";
            }
        }

        class KeyError implements ConnectionError {

            @Override
            public String ruMsg() {
                return "Не удалось согласовать ключи";
            }
        }

        class UnknownError implements ConnectionError {

            @Override
            public String ruMsg() {
                return "Не удалось подключить";
            }
        }

        class LicenceLimit implements ConnectionError {

            @Override
            public String ruMsg() {
                return "Подключение отклонено\nПроверьте лицензию сервера";
            }
        }
    }
}
