/*
 * Tests KiddEd's settings-driven behaviour: loading the stored language, falling back to English
 * for missing keys, and checking for and installing updates from a local HTTP server.
 * KiddEd.settings, KiddEd.settingsFile, KiddEd.programFile and the language are static, so every
 * test points them at its own temporary files. reset restores the language and settings and stops
 * any server after each test.
 */
package editors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class SettingsTest {
	@TempDir
	File dir;
	private HttpServer server;

	@AfterEach
	void reset() {
		// Language and settings are static, so without this reset the next test would see French
		// or a stale UpdateLocation.
		TextProvider.setLanguage(null);
		KiddEd.settings.clear();
		if (server != null)
			server.stop(0);
	}

	@Test
	void theStoredLanguageIsLoadedAndMissingKeysFallBackToEnglish() throws Exception {
		KiddEd.settingsFile = new File(dir, "settings.properties");
		Files.writeString(KiddEd.settingsFile.toPath(), "Language=French\n");
		KiddEd.loadSettings();
		SwingUtilities.invokeAndWait(() -> {
			KiddEd window = new KiddEd();
			assertEquals("Fichier", window.getJMenuBar().getMenu(0).getText());
			window.dispose();
		});
		// French has no ButtonOK, so the English text is returned.
		assertEquals("OK", TextProvider.get("ButtonOK"));

		File missing = new File("Missing.ini");
		// The file is written as Missing.ini in the working directory and deleted in finally, even
		// if loading it fails.
		TextProvider.writeMissingTranslationsFile();
		Properties keys = new Properties();
		try (InputStream in = Files.newInputStream(missing.toPath())) {
			keys.load(in);
		} finally {
			missing.delete();
		}
		assertTrue(keys.containsKey("ButtonOK"));
		// MenuFile is translated as Fichier, so it is absent from the list; ButtonOK is not
		// translated, so it appears.
		assertFalse(keys.containsKey("MenuFile"));
	}

	/** Serves the version and the program file on this machine */
	private void serve(String version, byte[] program) throws IOException {
		// Port 0 lets the system choose a free port, which is read back below for the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// A path ending in /version gets the version text; any other path gets the program
			// bytes.
			byte[] body = exchange.getRequestURI().getPath().endsWith("/version") ? version.getBytes() : program;
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		KiddEd.settings.setProperty("UpdateLocation", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	@Test
	void anUpdateIsFoundWhenTheServedVersionIsNewer() throws Exception {
		// The version is served with a trailing newline, which the check has to tolerate.
		serve("1.0.1\n", new byte[0]);
		assertTrue(KiddEd.isUpdateAvailable());
		server.stop(0);
		serve(KiddEd.VERSION, new byte[0]);
		assertFalse(KiddEd.isUpdateAvailable());
		server.stop(0);
		// nothing listens there any more
		assertThrows(IOException.class, KiddEd::isUpdateAvailable);
		// The field is cleared so that reset does not stop the server a second time.
		server = null;
	}

	@Test
	void installingReplacesTheProgramFile() throws Exception {
		// The bytes begin with the ZIP local header signature PK 3 4, as a jar file does.
		byte[] program = {'P', 'K', 3, 4, 1, 2};
		serve("2.0", program);
		KiddEd.programFile = new File(dir, "program.jar");
		Files.write(KiddEd.programFile.toPath(), new byte[] {1});
		// With true, checkUpdates ends by showing a dialog titled KiddEd.TITLE, which is answered
		// with OK so the call can return.
		WindowTest.answer(() -> KiddEd.checkUpdates(true), KiddEd.TITLE, "OptionPane.okButtonText");
		assertArrayEquals(program, Files.readAllBytes(KiddEd.programFile.toPath()));
	}
}
