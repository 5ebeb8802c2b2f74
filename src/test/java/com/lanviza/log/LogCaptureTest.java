package com.lanviza.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanviza.LoopbackServer;
import com.lanviza.Session;
import com.lanviza.util.ProcessUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class LogCaptureTest {

	/** The file that the logcat stand-in prints (LOGCAT_FILE, set by the build). */
	private final Path logcatFile = Path.of(System.getenv("LOGCAT_FILE"));

	private static class Recorder implements LogClient {
		final List<String> lines = new ArrayList<>();
		int failures;

		@Override
		public synchronized void onLog(String level, String tag, String message) {
			lines.add(level + "|" + tag + "|" + message);
		}

		@Override
		public synchronized void onReaderFailed() {
			failures++;
		}
	}

	@Before
	public void setUp() throws Exception {
		// Lines tagged with pid 4242 count as this process's; 4243 doesn't.
		ShadowProcess.setPid(4242);
		Files.createDirectories(logcatFile.getParent());
	}

	@After
	public void tearDown() throws Exception {
		Files.deleteIfExists(logcatFile);
	}

	@Test
	public void logcatHandsOnTheLinesOfThisProcessOnly() throws Exception {
		// The pid may be padded or not, a tag may hold a dot, and a colon in the message is kept.
		Files.writeString(logcatFile, "D/MyTag( 4242): hello there\nI/Other( 4243): not ours\nW/net.Http(4242): slow: 3 s\n");
		Recorder recorder = new Recorder();
		LogcatReader reader = new LogcatReader(recorder);
		reader.start();
		// The join has a timeout, so a reader that never ends fails the assertion instead of
		// hanging the test.
		reader.join(5000);
		assertEquals(Arrays.asList("D|MyTag|hello there", "W|net.Http|slow: 3 s"), recorder.lines);
		assertEquals(0, recorder.failures);
	}

	@Test
	public void readersThatGetNothingFailOnce() throws Exception {
		// An empty source must report failure exactly once, from either reader.
		Files.writeString(logcatFile, "");
		for (LogReader reader : new LogReader[] {new LogcatReader(new Recorder()), new LogfileReader(new Recorder())}) {
			reader.start();
			reader.join(5000);
			assertEquals(1, ((Recorder) reader.client).failures);
		}
	}

	@Test
	public void sessionFallsBackToLogcatAndSendsEachLine() throws Exception {
		Files.writeString(logcatFile, "E/Crash( 4242): boom\n");
		try (LoopbackServer server = new LoopbackServer()) {
			Session session = new Session(server.endpoint());
			session.startLogCapture();
			LoopbackServer.Request request = server.await("logs");
			assertEquals(session.getSessionToken(), request.fields.get("sessionToken"));
			assertEquals("E", request.fields.get("level"));
			assertEquals("Crash", request.fields.get("tag"));
			assertEquals("boom", request.fields.get("message"));
		}
	}

	@Test
	public void processesAreReadFromProc() throws Exception {
		// The child sleeps long enough to stay alive through every check and is destroyed in
		// finally.
		Process child = new ProcessBuilder("sleep", "30").start();
		try {
			String childId = String.valueOf(child.pid());
			// The uid of this process is read from /proc; uid + 1 stands for any other owner.
			int uid = (Integer) Files.getAttribute(new File("/proc/self").toPath(), "unix:uid");
			List<String> ids = ProcessUtils.getProcessIds();
			assertTrue(ids.contains(childId));
			// The listing leaves out the calling process itself.
			assertFalse(ids.contains(String.valueOf(ProcessHandle.current().pid())));
			assertTrue(ProcessUtils.isProcessOwnedBy((int) child.pid(), uid));
			assertFalse(ProcessUtils.isProcessOwnedBy((int) child.pid(), uid + 1));
			assertTrue(Arrays.asList(ProcessUtils.getChildProcessIds((int) ProcessHandle.current().pid()).split(",")).contains(childId));
			// A process with no children gives null, not an empty string.
			assertNull(ProcessUtils.getChildProcessIds((int) child.pid()));
		} finally {
			child.destroy();
		}
	}
}
