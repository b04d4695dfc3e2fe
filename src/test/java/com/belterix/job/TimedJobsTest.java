/*
 * Runs the program's timed jobs by hand through their Spring beans and checks their effects. The
 * resource sync must fetch the listed files into the VFS and page past the highest id. The class
 * watchdog must stop only classes begun too long ago.
 */
package com.belterix.job;

import static com.belterix.TestEnv.FILES;
import static com.belterix.TestEnv.next;
import static com.belterix.TestEnv.post;
import static com.belterix.TestEnv.subscribe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belterix.TestEnv;
import com.belterix.beans.TeacherDetail;
import com.belterix.ws.utils.CacheData;
import com.google.gson.JsonObject;

import conf.AppContextHolder;

import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;

import org.junit.BeforeClass;
import org.junit.Test;

public class TimedJobsTest {

	@BeforeClass
	public static void startProgram() throws Exception {
		TestEnv.start();
	}

	@Test
	public void resourceSyncStoresTheListedFilesAndPagesForward() throws Exception {
		// Keys match download.cdn, which is resourceUrl plus "cdn/", joined with each filepath.
		FILES.put("/cdn/sync/41", "resource 41".getBytes());
		FILES.put("/cdn/sync/42", "resource 42".getBytes());
		TestEnv.syncAnswer = "{\"vfsUrl\":\"" + TestEnv.resourceUrl + "cdn/\",\"resourceList\":[{\"id\":41,\"filepath\":\"sync/41\"},{\"id\":42,\"filepath\":\"sync/42\"}]}";
		post("school/asyncResource/9/reset");
		// The bean comes from the running web app's context, reachable because tests and program
		// share one class loader.
		JobManager jobManager = AppContextHolder.getContext().getBean(JobManager.class);

		jobManager.exec();
		// The job completes in the background, so the test waits for each file. Files are stored
		// under their id, not their filepath.
		assertEquals("resource 41", Files.readString(TestEnv.awaitVfsFile("41").toPath()));
		assertEquals("resource 42", Files.readString(TestEnv.awaitVfsFile("42").toPath()));

		// An empty list lets the next run be checked for its paging field alone.
		TestEnv.syncAnswer = "{\"resourceList\":[]}";
		jobManager.exec();
		// Waits up to 5 s (50 x 100 ms) for the next sync request to name 42, the highest id
		// stored, as the id to start after.
		for (int i = 0; i < 50 && !TestEnv.lastSyncForm.contains("minResourceIdNoIncludeSelf=42"); i++) {
			Thread.sleep(100);
		}
		assertTrue(TestEnv.lastSyncForm, TestEnv.lastSyncForm.contains("minResourceIdNoIncludeSelf=42"));

		// an answer without the VFS url downloads from the stored CDN host
		FILES.put("/cdn/sync/43", "resource 43".getBytes());
		// Downloaded from download.cdn, so the FILES key above with /cdn/ matches.
		TestEnv.syncAnswer = "{\"resourceList\":[{\"id\":43,\"filepath\":\"sync/43\"}]}";
		jobManager.exec();
		assertEquals("resource 43", Files.readString(TestEnv.awaitVfsFile("43").toPath()));

		// a refused request (401) fetches nothing and does not fail the sync
		TestEnv.syncAnswer = null;
		// Called on the service directly rather than through exec, so any exception would fail the
		// test. "{}" is restored afterwards for later runs.
		jobManager.asyncResourceService.getResourceList();
		TestEnv.syncAnswer = "{}";
	}

	@Test
	public void aClassBegunOverTwoHoursAgoIsStopped() throws Exception {
		long now = System.currentTimeMillis();
		CacheData.classCacheMap.put("j1", "j1-t");
		// The last argument lies 3 h (10,800,000 ms) in the past for j1 and is now for j2, on
		// either side of the two-hour limit the test name gives.
		CacheData.teacherCacheMap.put("j1-t", new TeacherDetail("j1-t", "Old", "j1", now - 3 * 60 * 60 * 1000));
		CacheData.classCacheMap.put("j2", "j2-t");
		CacheData.teacherCacheMap.put("j2-t", new TeacherDetail("j2-t", "New", "j2", now));
		// Subscribed before exec, since a subscription sees only later messages.
		BlockingQueue<JsonObject> teacherTopic = subscribe("/topic/event/teacher/j1-t");
		BlockingQueue<JsonObject> classTopic = subscribe("/topic/event/class/j1");

		AppContextHolder.getContext().getBean(TeacherManager.class).exec();
		// The stop goes to both the teacher's topic and the class's topic, and the class message
		// names the teacher.
		assertEquals("native://stop_class", next(teacherTopic).get("command").getAsString());
		JsonObject stop = next(classTopic);
		assertEquals("native://stop_class", stop.get("command").getAsString());
		assertEquals("Old", stop.get("name").getAsString());
		Thread.sleep(500); // the caches are cleared right after the class is told
		assertTrue(!CacheData.classCacheMap.containsKey("j1") && !CacheData.teacherCacheMap.containsKey("j1-t"));
		// The recent class stays cached.
		assertEquals("j2-t", CacheData.classCacheMap.get("j2"));
	}
}
