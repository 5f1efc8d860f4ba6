// Stand-in for the community server's video upload: keeps each uploaded video as a file and answers where it is served.
package com.selrora.pet.host;

import com.selrora.pet.host.StandInServer.Failure;

import org.json.JSONObject;

final class MediaService {
	/** The URL each uploaded video is served at, by its upload key. */
	static final java.util.Map<String, String> VIDEOS = new java.util.concurrent.ConcurrentHashMap<>();

	private MediaService() {
	}

	static void register() {
		StandInServer.register("community/video/upload", request -> {
			request.require("appKey");
			String key = request.require("key");
			request.require("uploadToken");
			byte[] file = request.files.get("file");
			if (file == null || file.length == 0) {
				throw new Failure(-2, "missing file");
			}
			JSONObject answer = new JSONObject();
			answer.put("key", key);
			answer.put("url", StandInServer.storeFile(file, key));
			VIDEOS.put(key, answer.getString("url"));
			answer.put("size", file.length);
			return answer;
		});
	}
}
