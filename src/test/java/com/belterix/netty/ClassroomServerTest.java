/*
 * Drives the program's TCP classroom server with raw sockets, each bound to its own loopback
 * address, because the server tells users apart by client IP. The tests cover login and teacher
 * discovery, relaying by the all flag and by user list, and the drop notice with resending of a
 * missed command. They also cover framing on ":endTag" across split and joined writes, download
 * state replies and MessageBuilder's resend rule. Each test uses its own teacher id and address
 * range, so state left by other tests does not interfere.
 */
package com.belterix.netty;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belterix.Constants;
import com.belterix.TestEnv;
import com.belterix.netty.common.MessageBuilder;
import com.belterix.netty.model.User;
import com.google.gson.JsonObject;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Clients of the TCP server that the program starts, each from its own loopback address.
 */
public class ClassroomServerTest {

	@BeforeClass
	public static void startProgram() throws Exception {
		TestEnv.start();
	}

	static class Client implements Closeable {
		final Socket socket = new Socket();
		/**
		 * Bytes read but not yet consumed; next() keeps whatever follows one message for the
		 * following call.
		 */
		final StringBuilder received = new StringBuilder();

		Client(String ip) throws IOException {
			// Binding first fixes the source IP the server records as host; port 0 picks any local
			// port.
			socket.bind(new InetSocketAddress(ip, 0));
			socket.connect(new InetSocketAddress("127.0.0.1", Constants.NETTY_PORT));
			// A read waiting over 5 s throws SocketTimeoutException, so a message that never comes
			// fails the test instead of hanging it.
			socket.setSoTimeout(5000);
		}

		void write(String text) throws IOException {
			// Sends the text as is with no terminator, so tests can split or join messages.
			socket.getOutputStream().write(text.getBytes(UTF_8));
		}

		void send(String json) throws IOException {
			write(json + ":endTag");
		}

		void login(String role, String teacherId) throws IOException {
			send("{\"command\":\"native://student\",\"name\":\"" + role + "\",\"teacherId\":\"" + teacherId + "\",\"roleType\":\"" + role + "\"}");
		}

		JsonObject next() throws IOException {
			byte[] buffer = new byte[4096];
			// Reads until a whole message is buffered. A read of -1 means the server closed the
			// connection and fails the assertion.
			while (received.indexOf(":endTag") < 0) {
				int n = socket.getInputStream().read(buffer);
				assertTrue("connection closed", n > 0);
				received.append(new String(buffer, 0, n, UTF_8));
			}
			int end = received.indexOf(":endTag");
			JsonObject message = TestEnv.json(received.substring(0, end));
			// Drops the message and its terminator but keeps bytes of later messages:
			// "{a}:endTag{b" leaves "{b".
			received.delete(0, end + ":endTag".length());
			return message;
		}

		/** Skips the state 1 (loading) messages of a download and gives the state that follows. */
		int stateAfterLoading() throws IOException {
			int state;
			// Each check of the condition reads one message, and the loop ends at the first state
			// other than 1.
			while ((state = next().get("state").getAsInt()) == 1) {
			}
			return state;
		}

		String nextCommand() throws IOException {
			return next().get("command").getAsString();
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}

	@Test
	public void loginTeacherListAndRelay() throws Exception {
		try (Client student1 = new Client("127.0.0.11"); Client teacher = new Client("127.0.0.10"); Client student2 = new Client("127.0.0.12")) {
			// The student logs in first, and the pause lets the server register it before the
			// teacher arrives.
			student1.login("student", "n1");
			Thread.sleep(300);
			teacher.login("teacher", "n1");
			JsonObject studentAlreadyIn = teacher.next();
			assertEquals("native://student", studentAlreadyIn.get("command").getAsString());
			assertEquals("127.0.0.11", studentAlreadyIn.get("host").getAsString());
			// The waiting student is then sent the teacher list, here holding 127.0.0.10.
			JsonObject teachers = student1.next();
			assertEquals("native://searchTeacher", teachers.get("command").getAsString());
			assertEquals("127.0.0.10", teachers.getAsJsonArray("userList").get(0).getAsJsonObject().get("host").getAsString());

			// A student logging in after the teacher is announced to it at once.
			student2.login("student", "n1");
			assertEquals("native://student", teacher.nextCommand());
			student2.send("{\"command\":\"native://searchTeacher\"}");
			assertTrue(student2.next().getAsJsonArray("userList").toString().contains("127.0.0.10"));

			// all:true reaches both students of the teacher.
			teacher.send("{\"command\":\"native://lockStudentScreen\",\"all\":true}");
			assertEquals("native://lockStudentScreen", student1.nextCommand());
			assertEquals("native://lockStudentScreen", student2.nextCommand());
			// A user list reaches only the listed host, 127.0.0.12.
			teacher.send("{\"command\":\"native://quizStart\",\"userList\":[{\"host\":\"127.0.0.12\"}]}");
			assertEquals("native://quizStart", student2.nextCommand());
			teacher.send("{\"command\":\"native://sectionTestStart\",\"all\":true}");
			// student1's next message is sectionTestStart, which shows it never got the quizStart
			// meant for student2.
			assertEquals("native://sectionTestStart", student1.nextCommand());

			student1.send("{\"command\":\"native://student_answer_show\"}");
			// Commands from a student go to its teacher.
			assertEquals("native://student_answer_show", teacher.nextCommand());
		}
	}

	@Test
	public void aDroppedStudentIsReportedAndGetsTheMissedCommandOnReturn() throws Exception {
		try (Client teacher = new Client("127.0.0.20")) {
			teacher.login("teacher", "n2");
			// Pause so the teacher is registered before the student logs in.
			Thread.sleep(300);
			Client student = new Client("127.0.0.21");
			student.login("student", "n2");
			assertEquals("native://student", teacher.nextCommand());
			// Closing the socket is enough for the server to notice the drop and tell the teacher.
			student.close();
			JsonObject userOff = teacher.next();
			assertEquals("native://student_off", userOff.get("command").getAsString());
			assertEquals("127.0.0.21", userOff.getAsJsonObject("user").get("host").getAsString());

			// Sent while the student is away.
			teacher.send("{\"command\":\"native://homeworkStart\",\"all\":true}");
			try (Client back = new Client("127.0.0.21")) {
				back.login("student", "n2");
				// Logging in again from the same IP brings the missed command first; the teacher
				// is then told of the student as usual.
				assertEquals("native://homeworkStart", back.nextCommand());
				assertEquals("native://student", teacher.nextCommand());

				// A student's student_off is relayed to the teacher like any command.
				back.send("{\"command\":\"native://student_off\"}");
				assertEquals("native://student_off", teacher.nextCommand());
				// The teacher's own student_off removes its entry from MessageBuilder's map,
				// checked after a pause, and takes it out of the teacher list students receive.
				teacher.send("{\"command\":\"native://student_off\"}");
				Thread.sleep(300);
				assertFalse(MessageBuilder.getFinalCommandMap().containsKey("n2"));
				back.send("{\"command\":\"native://searchTeacher\"}");
				assertFalse(back.next().getAsJsonArray("userList").toString().contains("127.0.0.20"));
			}
		}
	}

	@Test
	public void splitAndJoinedMessagesEachActOnceAndMalformedJsonIsSkipped() throws Exception {
		try (Client teacher = new Client("127.0.0.30"); Client student = new Client("127.0.0.31")) {
			teacher.login("teacher", "n3");
			Thread.sleep(300);
			student.login("student", "n3");
			assertEquals("native://student", teacher.nextCommand());

			String first = "{\"command\":\"first\",\"all\":true}:endTag";
			// The first 12 characters are {"command":" so the server first receives an incomplete
			// message.
			teacher.write(first.substring(0, 12));
			Thread.sleep(300);
			// This write ends the first message, holds all of the second and starts the third.
			teacher.write(first.substring(12) + "{\"command\":\"second\",\"all\":true}:endTag{\"command\":");
			Thread.sleep(300);
			teacher.write("\"third\",\"all\":true}:endTag");
			// Each command arrives once and in order despite the split writes.
			assertEquals("first", student.nextCommand());
			assertEquals("second", student.nextCommand());
			assertEquals("third", student.nextCommand());

			// Malformed JSON is skipped, and the message after it still goes through.
			teacher.write("{not json:endTag");
			teacher.send("{\"command\":\"fourth\",\"all\":true}");
			assertEquals("fourth", student.nextCommand());
		}
	}

	@Test
	public void downloadTellsEveryWaitingClientItsState() throws Exception {
		// The path the server fetches d1 from; the file then lands in the VFS as d1.
		TestEnv.FILES.put("/resource/d1/download", "resource d1".getBytes());
		try (Client first = new Client("127.0.0.40"); Client second = new Client("127.0.0.41"); Client later = new Client("127.0.0.42")) {
			// Two clients ask for the same id together, and both are told its state.
			first.send("{\"command\":\"native://download\",\"downloadId\":\"d1\"}");
			second.send("{\"command\":\"native://download\",\"downloadId\":\"d1\"}");
			// The first reply is state 1, loading; after loading comes 2, stored.
			assertEquals(1, first.next().get("state").getAsInt());
			assertEquals(2, first.stateAfterLoading());
			assertEquals(2, second.stateAfterLoading());
			assertEquals("resource d1", Files.readString(TestEnv.awaitVfsFile("d1").toPath()));

			later.send("{\"command\":\"native://download\",\"downloadId\":\"d1\"}");
			// A download already stored is answered with 2 straight away.
			assertEquals(2, later.next().get("state").getAsInt());
			later.send("{\"command\":\"native://download\",\"downloadId\":\"d-missing\"}");
			// An id the resource server lacks goes through loading to -1.
			assertEquals(1, later.next().get("state").getAsInt());
			assertEquals(-1, later.next().get("state").getAsInt());
			later.send("{\"command\":\"native://download\",\"downloadId\":\"../d1\"}");
			// An id containing "../" gets -1 with no loading state first.
			assertEquals(-1, later.next().get("state").getAsInt());
		}
	}

	@Test
	public void aCommandIsResentOnlyWhenTheStudentMissedTheTeachersLast() {
		User user = new User();
		user.setTeacherId("r1");
		user.setHost("127.0.0.50");
		// No last command is recorded for teacher r1, so there is nothing to resend.
		assertFalse(MessageBuilder.isRetrySendCommand(user));
		MessageBuilder.getFinalCommandMap().put("r1", "last");
		// The teacher has a last command and the student has none, so it is resent.
		assertTrue(MessageBuilder.isRetrySendCommand(user));
		MessageBuilder.getFinalStdCommandMap().put("127.0.0.50", "earlier");
		// The student's last command differs from the teacher's, so it is resent.
		assertTrue(MessageBuilder.isRetrySendCommand(user));
		MessageBuilder.getFinalStdCommandMap().put("127.0.0.50", "last");
		// Same last command on both sides: the student is up to date.
		assertFalse(MessageBuilder.isRetrySendCommand(user));
		// Removes the teacher entry so other tests start without it.
		MessageBuilder.removeFinalCommand("r1");
	}
}
