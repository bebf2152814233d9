package fr.solmedex.amo.interop.cxf;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.cxf.ext.logging.event.EventType;
import org.apache.cxf.ext.logging.event.LogEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.FileSystemUtils;

public class AmoCxfExchangeLogRetentioner {

	private static final Logger log = LoggerFactory.getLogger(AmoCxfExchangeLogRetentioner.class);

	@Value("${fr.solmedex.amo.cxf.exchange.retention.max:5}")
	private int nbMaxOfExchangesKept;

	private Path tempDir;
	/**
	 * Insertion order is kept, so the first entry is always the oldest buffered outgoing request;
	 * EXCHANGE_LOG_MAP is only looked up by exchange id.
	 */
	private final Map<String, String> REQ_OUT_LOG_MAP = new LinkedHashMap<>();
	private final Map<String, AmoCxfExchangeFileInfo> EXCHANGE_LOG_MAP = new HashMap<>();

	@PostConstruct
	private void createTempDir() throws IOException {
		// The directory lives for the JVM's lifetime; the shutdown hook below, registered on the
		// first call only, deletes the current one at exit.
		final boolean firstCall = tempDir == null;
		tempDir = Files.createTempDirectory("dbx-amo-cxf-logs");
		log.info("create {}", tempDir.toString());
		if (!firstCall) {
			return;
		}
		Runtime.getRuntime()
				.addShutdownHook(
						new Thread() {
							@Override
							public void run() {
								log.info("delete {}", tempDir.toString());
								FileSystemUtils.deleteRecursively(tempDir.toFile());
							}
						});
	}

	/**
	 * Called for every logged CXF event. At most one exchange is dropped per call, and only while
	 * more than nbMaxOfExchangesKept requests are buffered. With the default of 5, the sixth
	 * request is evicted on a later event. Synchronized, since concurrent calls share this instance.
	 */
	synchronized void handle(LogEvent event, String logMessage) {
		// Removing the oldest (first inserted) exchange of the map
		if (REQ_OUT_LOG_MAP.size() > nbMaxOfExchangesKept && REQ_OUT_LOG_MAP.entrySet().iterator().hasNext()) {
			var key = REQ_OUT_LOG_MAP.entrySet().iterator().next().getKey();
			if (key != null && EXCHANGE_LOG_MAP.containsKey(key)) {
				try {
					var path = EXCHANGE_LOG_MAP.get(key).getPath();
					try {
						log.debug("Delete {}", path);
						if (path != null) {
							path.toFile().delete();
						}
						EXCHANGE_LOG_MAP.remove(key);
					} catch (Throwable exception) {
						log.warn("failed to delete {}", path, exception);
					}
					// The request entry is removed even when the file deletion threw, so the next
					// eviction moves on to another exchange.
					REQ_OUT_LOG_MAP.remove(key);
				} catch (Throwable t) {
					log.warn("Not able to clean exchange {}", key, t);
				}
			} else {
				// A request still without a response is dropped too, so one that never gets it
				// (timeout, connection error) does not stop the eviction.
				REQ_OUT_LOG_MAP.remove(key);
			}
		}

		// An outgoing request is only buffered; any other event writes one file that joins it with
		// the buffered request.
		if (event.getType().equals(EventType.REQ_OUT)) {
			REQ_OUT_LOG_MAP.put(event.getExchangeId(), logMessage);
		} else {
			try {
				ZonedDateTime time = ZonedDateTime.now();
				// The second-precision timestamp prefix orders files by creation. createFile fails
				// if the name already exists, and the catch below logs that.
				Path exchangeLog = Files.createFile(Path.of(tempDir.toString(), time.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
						+ "-dbx-cxf-exchange-"
						+ event.getExchangeId()
						+ ".log"));
				// Without a buffered request the file is left empty but is still recorded.
				if (REQ_OUT_LOG_MAP.containsKey(event.getExchangeId())) {
					com.google.common.io.Files.write(
							(REQ_OUT_LOG_MAP.get(event.getExchangeId()) + "\n" + logMessage).getBytes(StandardCharsets.UTF_8),
							exchangeLog.toFile());
				}
				log.debug("Retention de l'échange soap : {}", exchangeLog);
				EXCHANGE_LOG_MAP.put(event.getExchangeId(), new AmoCxfExchangeFileInfo(time, exchangeLog));
			} catch (Throwable ex) {
				log.warn("impossible de créer le fichier de sauvegarde de l'échange soap {}", event.getExchangeId(), ex);
			}
		}
	}

	public Map<String, AmoCxfExchangeFileInfo> getExchangeLogs() {
		return EXCHANGE_LOG_MAP;
	}

	/**
	 * createTempDir registers no further shutdown hook here; the one hook reads tempDir when it
	 * runs.
	 */
	public synchronized void clear() {
		try {
			EXCHANGE_LOG_MAP.clear();
			REQ_OUT_LOG_MAP.clear();
			FileSystemUtils.deleteRecursively(tempDir.toFile());
			createTempDir();
		} catch (Throwable ex) {
			log.error("Impossible de supprimer la rétention des logs", ex);
		}
	}

	/** Class managing file details stored of exchanges */
	@Data
	@AllArgsConstructor
	public static class AmoCxfExchangeFileInfo {
		private ZonedDateTime time;
		private Path path;
	}
}
