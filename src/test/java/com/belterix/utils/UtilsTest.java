/*
 * Checks that VFSUtil writes through a .tmp file and that HttpClientUtil gives its three outcomes
 * against TestEnv's resource server.
 */
package com.belterix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belterix.TestEnv;
import com.belterix.exception.FileException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpException;
import org.junit.BeforeClass;
import org.junit.Test;

public class UtilsTest {

	@BeforeClass
	public static void startProgram() throws Exception {
		TestEnv.start();
	}

	@Test
	public void vfsSavesThroughTmpSoAFailedSaveLeavesNoFile() throws Exception {
		VFSUtil.saveFile(new ByteArrayInputStream("whole".getBytes()), "u1/file");
		assertTrue(VFSUtil.isFileExist("u1/file"));
		// A finished save leaves no .tmp beside the file.
		assertFalse(new File(VFSUtil.getVFSPath("u1/file.tmp")).exists());
		// u1 is now a folder, which isFileExist does not count as a file.
		assertFalse(VFSUtil.isFileExist("u1"));

		// Yields "part" and then fails, like a download cut off midway.
		InputStream broken = new SequenceInputStream(new ByteArrayInputStream("part".getBytes()), new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("connection lost");
			}
		});
		try {
			VFSUtil.saveFile(broken, "u1/broken");
			fail();
		} catch (IOException expected) {
		}
		// The failed copy never reached the target name.
		assertFalse(VFSUtil.isFileExist("u1/broken"));
		// removeFile also deletes the leftover .tmp.
		VFSUtil.removeFile("u1/broken");
		VFSUtil.removeFile("u1/file");
		assertFalse(new File(VFSUtil.getVFSPath("u1/broken.tmp")).exists());
		assertFalse(VFSUtil.isFileExist("u1/file"));
	}

	@Test
	public void httpGetGivesTheBodyOnOkFileExceptionOnNotFoundNullOtherwise() throws Exception {
		TestEnv.FILES.put("/u2", "body".getBytes());
		// try-with-resources closes the stream, as the caller must.
		try (InputStream is = HttpClientUtil.getInputStream(TestEnv.resourceUrl + "u2", null)) {
			assertEquals("body", IOUtils.toString(is, "utf-8"));
		}
		try {
			// The path is not in FILES, so the resource server answers 404.
			HttpClientUtil.getInputStream(TestEnv.resourceUrl + "missing", null);
			fail();
		} catch (FileException expected) {
		}
		// "/busy" answers 503, which gives null rather than an exception.
		assertNull(HttpClientUtil.getInputStream(TestEnv.resourceUrl + "busy", null));
	}

	@Test(expected = HttpException.class)
	public void httpGetThrowsHttpExceptionWhenTheServerIsUnreachable() throws Exception {
		// The refused connection on port 1 must surface as HttpException.
		HttpClientUtil.getInputStream("http://127.0.0.1:1/", null);
	}
}
