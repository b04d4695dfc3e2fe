/*
 * Decodes a base64 image and saves it through VFSUtil. Any failure is logged and swallowed, so
 * callers never learn whether the image was stored.
 */
package com.belterix.utils;

import java.io.ByteArrayInputStream;
import java.util.Base64;

/**
 * 图片工具类
 */
public class ImageUtils {

	/**
	 * 把base64编码的图片保存到VFS根目录下的path
	 */
	public static void generateImageFlie(String base64Image, String path) {
		try {
			// The MIME decoder ignores line breaks and other characters outside the base64
			// alphabet.
			byte[] image = Base64.getMimeDecoder().decode(base64Image);
			VFSUtil.saveFile(new ByteArrayInputStream(image), path);
		} catch (Exception e) {
			ServerLog.error("保存图片失败：" + path);
			e.printStackTrace();
		}
	}

}
