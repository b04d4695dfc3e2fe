/*
 * Exercises the school web service through the static helpers of TestEnv: each test posts to or
 * gets a path under school/, reads the JSON reply, and checks files written below TestEnv.VFS.
 * Downloads start from a post to getResourceInfo and finish with an event on a message topic, so
 * each such test subscribes before posting and then takes the next event. One program, started
 * once, serves all tests, and each test uses its own resource id (s1 to s5), so files and topics
 * don't overlap.
 */
package com.belterix.ws.service;

import static com.belterix.TestEnv.FILES;
import static com.belterix.TestEnv.get;
import static com.belterix.TestEnv.json;
import static com.belterix.TestEnv.next;
import static com.belterix.TestEnv.post;
import static com.belterix.TestEnv.subscribe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.belterix.Constants;
import com.belterix.TestEnv;
import com.google.gson.JsonObject;

import conf.AppContextHolder;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;

import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.interceptor.security.AccessDeniedException;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.apache.cxf.jaxrs.provider.ServerProviderFactory;
import org.apache.cxf.message.MessageImpl;
import org.junit.BeforeClass;
import org.junit.Test;

public class WsSchoolServiceTest {

	/**
	 * Runs once before any test, so Constants.SCHOOL_ID and the files under VFS persist from one
	 * test to the next.
	 */
	@BeforeClass
	public static void startProgram() throws Exception {
		TestEnv.start();
	}

	@Test
	public void resetStoresTheSchoolIdAndReloadsTheSettings() throws Exception {
		// The reset reply echoes 77 as a string, getSchoolId returns the same value, and the
		// static constant then holds it as the int 77.
		assertEquals("77", json(post("school/asyncResource/77/reset")).get("schoolId").getAsString());
		assertEquals("77", json(get("school/getSchoolId")).get("schoolId").getAsString());
		assertEquals(77, Constants.SCHOOL_ID);
	}

	@Test
	public void aCachedOrTmpResourceIsComplete() throws Exception {
		FileUtils.writeStringToFile(new File(TestEnv.VFS, "s1"), "cached", "utf-8");
		FileUtils.writeStringToFile(new File(TestEnv.VFS, "tmp/s2"), "in tmp", "utf-8");
		// A file directly under VFS is reported by its bare name, while one under tmp gets the
		// fleaf_download/tmp/ prefix; both count as complete, state 2.
		assertEquals("{\"filePath\":\"s1\",\"state\":2}", post("school/getResourceInfo/s1"));
		assertEquals("{\"filePath\":\"fleaf_download/tmp/s2\",\"state\":2}", post("school/getResourceInfo/s2"));
	}

	@Test
	public void anUnknownResourceIsDownloadedIntoTmpAndTheClassIsTold() throws Exception {
		FILES.put("/resource/s3/download", "resource s3".getBytes());
		BlockingQueue<JsonObject> classTopic = subscribe("/topic/event/class/s3-class");
		// The immediate reply is state 1, and completion arrives later on the topic named after
		// the classId field.
		assertEquals("{\"state\":1}", post("school/getResourceInfo/s3", "classId", "s3-class", "uid", "s3-u", "role", "teacher"));

		JsonObject done = next(classTopic);
		assertEquals("native://download", done.get("command").getAsString());
		assertEquals("2", done.get("state").getAsString());
		assertEquals("fleaf_download/tmp/s3", done.get("filePath").getAsString());
		assertEquals("resource s3", Files.readString(new File(TestEnv.VFS, "tmp/s3").toPath()));
		// Once downloaded, the resource answers with state 2, like a cached one.
		assertEquals(2, json(post("school/getResourceInfo/s3")).get("state").getAsInt());
	}

	@Test
	public void aPdfComesFromTheCdnAndTheTeacherIsTold() throws Exception {
		FILES.put("/cdn/pdf/s4.pdf", "pdf s4".getBytes());
		BlockingQueue<JsonObject> teacherTopic = subscribe("/topic/event/teacher/s4-t");
		// With pdfPath, the download id is the resource id plus _pdf (s4_pdf), and the event goes
		// to the teacher topic keyed by uid.
		post("school/getResourceInfo/s4", "uid", "s4-t", "role", "teacher", "pdfPath", "pdf/s4.pdf");

		JsonObject done = next(teacherTopic);
		assertEquals("s4_pdf", done.get("downloadId").getAsString());
		assertEquals("2", done.get("state").getAsString());
		assertEquals("pdf s4", Files.readString(new File(TestEnv.VFS, "tmp/s4_pdf").toPath()));
	}

	@Test
	public void aResourceTheServerLacksFailsAndTheStudentIsTold() throws Exception {
		BlockingQueue<JsonObject> studentTopic = subscribe("/topic/event/user/s5-s");
		// Nothing is put in FILES for s5, so the student topic, keyed by uid, gets state -1
		// without a filePath.
		post("school/getResourceInfo/s5", "uid", "s5-s", "role", "student");

		JsonObject failed = next(studentTopic);
		assertEquals("-1", failed.get("state").getAsString());
		assertFalse(failed.has("filePath"));
		assertFalse(new File(TestEnv.VFS, "tmp/s5").exists());
	}

	@Test
	public void accessDeniedAnswers403() {
		// Asks the exception mapper that the REST endpoint registers, rather than sending a
		// request, whether AccessDeniedException becomes status 403.
		Server restServer = AppContextHolder.getContext().getBean("restServer", JAXRSServerFactoryBean.class).getServer();
		ServerProviderFactory providers = (ServerProviderFactory) restServer.getEndpoint().get(ServerProviderFactory.class.getName());
		Response response = providers.createExceptionMapper(AccessDeniedException.class, new MessageImpl()).toResponse(new AccessDeniedException("no"));
		assertEquals(403, response.getStatus());
	}
}
