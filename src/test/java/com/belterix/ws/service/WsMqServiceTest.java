/*
 * Tests the MQTT relay REST services. Posting a message publishes it to its topic. The begin_class
 * and stop_class flags keep a record of each class's teacher. Images in blackboard and screenshot
 * commands are saved to the VFS and stripped before publishing. Group messages fan out and survive
 * a dropped broker connection, and removeConnection reports students and ends a teacher's class.
 * Each test subscribes before posting, then checks what arrives and what getOnClassTeacher
 * answers.
 */
package com.belterix.ws.service;

import static com.belterix.TestEnv.json;
import static com.belterix.TestEnv.next;
import static com.belterix.TestEnv.post;
import static com.belterix.TestEnv.subscribe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belterix.TestEnv;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.BeforeClass;
import org.junit.Test;

public class WsMqServiceTest {

	@BeforeClass
	public static void startProgram() throws Exception {
		TestEnv.start();
	}

	private static String onClassTeacher(String classId) throws Exception {
		JsonObject teacher = json(post("mq/" + classId + "/getOnClassTeacher"));
		// Gives "userId/name". For a class with no recorded teacher both parts are empty, so the
		// result is "/".
		return teacher.get("userId").getAsString() + "/" + teacher.get("name").getAsString();
	}

	@Test
	public void sendMessagePublishesToItsTopicAndBlankTopicFails() throws Exception {
		BlockingQueue<JsonObject> classTopic = subscribe("/topic/event/class/m1");
		// The posted message keeps its ":endTag", and subscribers receive it as parsed JSON.
		String answer = post("mq/teacher/sendmessage", "message", "{\"command\":\"native://quizStart\"}:endTag", "topic", "/topic/event/class/m1", "uid", "m1-t");
		assertEquals("{\"success\":true}", answer);
		assertEquals("native://quizStart", next(classTopic).get("command").getAsString());

		// A blank topic is refused with success false.
		assertEquals("{\"success\":false}", post("mq/teacher/sendmessage", "message", "{}", "topic", " ", "uid", "m1-t"));
	}

	@Test
	public void beginClassRecordsTeacherAndTellsThePreviousOneThenStopClassForgetsIt() throws Exception {
		BlockingQueue<JsonObject> firstTeacher = subscribe("/topic/event/teacher/m2-a");
		// The flag, not the message, carries the event; classId and teacherName record the
		// teacher.
		post("mq/teacher/sendmessage", "message", "{}", "topic", "/m2", "uid", "m2-a", "flag", "begin_class", "classId", "m2", "teacherName", "A");
		assertEquals("m2-a/A", onClassTeacher("m2"));

		// A second teacher beginning the same class replaces the first.
		post("mq/teacher/sendmessage", "message", "{}", "topic", "/m2", "uid", "m2-b", "flag", "begin_class", "classId", "m2", "teacherName", "B");
		JsonObject conflict = next(firstTeacher);
		// The replaced teacher is told on its own topic, with the new teacher's id.
		assertEquals("native://begin_class_conflict", conflict.get("command").getAsString());
		assertEquals("m2-b", conflict.get("teacherId").getAsString());
		assertEquals("m2-b/B", onClassTeacher("m2"));

		post("mq/teacher/sendmessage", "message", "{}", "topic", "/m2", "uid", "m2-b", "flag", "stop_class", "classId", "m2");
		// stop_class clears the record, and a class never begun reads the same.
		assertEquals("/", onClassTeacher("m2"));
		assertEquals("/", onClassTeacher("never-begun"));

		// a teacher who begins a second class and stops it no longer teaches the first
		post("mq/teacher/sendmessage", "message", "{}", "topic", "/m2", "uid", "m2-c", "flag", "begin_class", "classId", "m2-first", "teacherName", "C");
		post("mq/teacher/sendmessage", "message", "{}", "topic", "/m2", "uid", "m2-c", "flag", "begin_class", "classId", "m2-second", "teacherName", "C");
		post("mq/teacher/sendmessage", "message", "{}", "topic", "/m2", "uid", "m2-c", "flag", "stop_class", "classId", "m2-second");
		// Expected "/" because beginning the second class already dropped C from the first.
		assertEquals("/", onClassTeacher("m2-first"));
	}

	@Test
	public void blackboardAndScreenshotImagesAreStoredAndStripped() throws Exception {
		String image = Base64.getEncoder().encodeToString("image bytes".getBytes());
		BlockingQueue<JsonObject> classTopic = subscribe("/topic/event/class/m3");
		// A teacher's homeworkStart image is stored under blackboard/ by the message's uuid.
		post("mq/teacher/sendmessage", "message", "{\"command\":\"native://homeworkStart\",\"uuid\":\"m3-board\",\"image\":\"" + image + "\"}:endTag",
				"topic", "/topic/event/class/m3", "uid", "m3-t");
		JsonObject homework = next(classTopic);
		assertEquals("m3-board", homework.get("uuid").getAsString());
		// The relayed message no longer carries the image.
		assertFalse(homework.has("image"));
		assertEquals("image bytes", Files.readString(new File(TestEnv.VFS, "blackboard/m3-board").toPath()));

		post("mq/student/sendmessage", "message", "{\"command\":\"native://imagePlayStart\",\"image\":\"" + image + "\"}:endTag",
				"topic", "/topic/event/class/m3", "uid", "m3-s");
		assertFalse(next(classTopic).has("image"));
		// A student's imagePlayStart image is stored under screenshot/ by the sender's uid.
		assertEquals("image bytes", Files.readString(new File(TestEnv.VFS, "screenshot/m3-s").toPath()));

		// only a student's image play is a screenshot
		post("mq/teacher/sendmessage", "message", "{\"command\":\"native://imagePlayStart\",\"image\":\"" + image + "\"}:endTag",
				"topic", "/topic/event/class/m3", "uid", "m3-t");
		// The image stays in the relayed message, and no file is written.
		assertTrue(next(classTopic).has("image"));
		assertFalse(new File(TestEnv.VFS, "screenshot/m3-t").exists());
	}

	@Test
	public void groupMessageGoesToEveryTopicOfTheList() throws Exception {
		BlockingQueue<JsonObject> first = subscribe("/m4/a");
		BlockingQueue<JsonObject> second = subscribe("/m4/b");
		// topics is a comma-separated list, and each topic gets the message.
		assertEquals("{\"success\":true}", post("mq/teacher/sendGroupMessage", "message", "{\"command\":\"g\"}", "topics", "/m4/a,/m4/b", "uid", "m4-t"));
		assertEquals("g", next(first).get("command").getAsString());
		assertEquals("g", next(second).get("command").getAsString());

		// the program's connection is dropped (a client with its id takes its place): it reconnects,
		// every topic gets the message and the send succeeds
		MqttClient sameId = new MqttClient(TestEnv.brokerUrl, "server", new MemoryPersistence());
		sameId.connect();
		sameId.disconnect();
		// Gives the program time to see the drop before the next send.
		Thread.sleep(500);
		assertEquals("{\"success\":true}", post("mq/teacher/sendGroupMessage", "message", "{\"command\":\"h\"}", "topics", "/m4/a,/m4/b", "uid", "m4-t"));
		assertEquals("h", next(first).get("command").getAsString());
		assertEquals("h", next(second).get("command").getAsString());
	}

	@Test
	public void removeConnectionTellsTheTeacherOfAStudentAndStopsATeachersClass() throws Exception {
		// Begins class m5 with teacher m5-t so removeConnection has a class to act on.
		post("mq/teacher/sendmessage", "message", "{}", "topic", "/m5", "uid", "m5-t", "flag", "begin_class", "classId", "m5", "teacherName", "T");
		BlockingQueue<JsonObject> teacherTopic = subscribe("/topic/event/teacher/m5-t");
		BlockingQueue<JsonObject> classTopic = subscribe("/topic/event/class/m5");

		// A student's removal tells the class's teacher, with the student's id.
		post("mq/removeConnection", "classId", "m5", "uid", "m5-s", "role", "student");
		JsonObject studentOff = next(teacherTopic);
		assertEquals("native://student_off", studentOff.get("command").getAsString());
		assertEquals("m5-s", studentOff.get("userId").getAsString());

		// An empty uid changes nothing, and the teacher record stays.
		post("mq/removeConnection", "classId", "m5", "uid", "", "role", "teacher");
		assertEquals("m5-t/T", onClassTeacher("m5"));

		// The teacher's own removal stops the class on the class topic and clears the record.
		post("mq/removeConnection", "classId", "m5", "uid", "m5-t", "role", "teacher");
		JsonObject stop = next(classTopic);
		assertEquals("native://stop_class", stop.get("command").getAsString());
		assertEquals("m5-t", stop.get("teacherId").getAsString());
		assertEquals("/", onClassTeacher("m5"));
	}
}
