/*
 * A Runnable that downloads one resource into the VFS tmp folder and reports the result over MQTT.
 * run builds the URL either from the server base URL plus a daily MD5 token or, when pdfPath is
 * set, from the CDN host. It saves the stream under tmp/downloadId and then calls sendMessage with
 * COMPLETE or FAIL. sendMessage picks a topic from pushState and noticeId and publishes the text
 * built by buildDownloadMessage. Failures are reported as FAIL and never queued for retry.
 */
package com.belterix.job;

import com.google.gson.Gson;
import com.belterix.Constants;
import com.belterix.netty.model.DownloadState;
import com.belterix.utils.DateUtils;
import com.belterix.utils.HttpClientUtil;
import com.belterix.utils.MD5;
import com.belterix.utils.MapTools;
import com.belterix.utils.MqttManager;
import com.belterix.utils.ServerLog;
import com.belterix.utils.VFSUtil;

import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DownloadTmpFileTask implements Runnable {
	
	private String downloadId;
	
	private String noticeId;
	
	private PushState pushState;
	
	private String pdfPath;
	
	private Gson gson = new Gson();

	
	public DownloadTmpFileTask(String downloadId, String pdfPath, String noticeId, PushState pushState) {
		this.downloadId = downloadId;
		this.noticeId = noticeId;
		this.pushState = pushState;
		this.pdfPath = pdfPath;
	}
	
	@Override
	public void run() {


		// 下载地址格式：{服务器}resource/{资源ID}/download?device=mobile&token={令牌}
		String downloadUrl = Constants.getFleafServerURl() + "resource/" + downloadId  + "/download?device=mobile&token=" + resourceToken(downloadId);
		// A non-blank pdfPath replaces the token URL completely, even though the token has already
		// been computed.
		if(StringUtils.isNotBlank(pdfPath)) {
			downloadUrl = Constants.getCdnHost() + pdfPath;
		}
		
		try {
			InputStream is = HttpClientUtil.getInputStream(downloadUrl, null);
			if (is == null) {
				ServerLog.info("[" + downloadId + "]" + downloadUrl + "：下载失败");
				sendMessage(DownloadState.FAIL, null);
			} else {
				// 下载
				String filePath = "tmp" + File.separator + downloadId;
				try {
					VFSUtil.saveFile(is, filePath);
					ServerLog.info("[" + downloadId + "]：资源同步成功");
					// The reported path uses a fixed prefix with forward slashes, while the save
					// path above uses the platform File.separator.
					sendMessage(DownloadState.COMPLETE, "fleaf_download/tmp/" + downloadId);
				}catch(Exception e) {
					VFSUtil.removeFile(filePath);
					sendMessage(DownloadState.FAIL, null);
					e.printStackTrace();
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
			sendMessage(DownloadState.FAIL, null);
		}
	}

	public void sendMessage(DownloadState state, String filePath) {
		// With no notice id there is no topic to publish to, so the result is dropped without any
		// log entry.
		if(StringUtils.isBlank(noticeId)) {
			return;
		}
		
		String topic = "";
		switch (pushState) {
		case TEACHER:
			topic = "/topic/event/teacher/" + noticeId;
			break;
		case STUDENT:
			topic = "/topic/event/user/" + noticeId;
			break;
		case CLASSALL:
			topic = "/topic/event/class/" + noticeId;
			break;
		default:
			break;
		}
		
		try {
			MqttManager.getInstance().sendMessage(topic, 1, buildDownloadMessage(state, filePath));
		}catch (Exception e) {
			ServerLog.info("推送消息失败noticeId = ："+noticeId);
			e.printStackTrace();
		}
	}

	private String buildDownloadMessage(DownloadState state, String filePath) {
		
		// The map holds the command, the state code as text and downloadId; filePath is added only
		// when given, which in this class happens only for COMPLETE.
		Map downloadMessageMap = MapTools.toMapWithUUID("command", "native://download", "state", state.getStateCode() + "", "downloadId", downloadId);

		if(StringUtils.isNotBlank(filePath)) {
			downloadMessageMap.put("filePath", filePath);
		}
		
		// The ":endTag" suffix follows the JSON, the same framing TeacherManager uses, so the
		// payload is not pure JSON.
		return gson.toJson(downloadMessageMap) + ":endTag";
	}

	private final String resourceToken(String resModuleId){
		// The token is MD5 of the id, today's yyyy-MM-dd date and a fixed suffix, upper-cased, so
		// the URL for the same id gets a different token each calendar day.
		String dateStr = DateUtils.dateToStr(new Date(),"yyyy-MM-dd");
		String str = resModuleId+dateStr+"YOUR_TOKEN_SALT";
		return MD5.getMD5Str(str).toUpperCase();
	}
	
	public static enum PushState{
		TEACHER,STUDENT,CLASSALL
	}

}
