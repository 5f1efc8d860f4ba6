// Stand-in for the community server's one-to-one chat endpoints (community/chat/*): the messages users send each other, with their files, read marks and blocks, in memory.
package com.selrora.pet.host;

import com.selrora.pet.host.StandInServer.Failure;
import com.selrora.pet.host.StandInServer.Request;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/** Every endpoint needs a logged-in user (11101 otherwise); a message to a user who blocked the sender is refused (-20). */
public final class ChatService {
	private static final List<Message> MESSAGES = new ArrayList<>();
	private static final AtomicInteger IDS = new AtomicInteger();
	/** Whom each user has blocked in the chat. */
	private static final Map<String, Set<String>> BLOCKED = new ConcurrentHashMap<>();

	private ChatService() {
	}

	private static final class Message {
		final int id = IDS.incrementAndGet();
		final long time = System.currentTimeMillis();
		String from;
		String to;
		int type;
		String text;
		String extra;
		String url;
		long duration;
		boolean read;
		boolean delivered;
		final Set<String> deletedBy = new HashSet<>();
	}

	private interface Handler {
		Object handle(Request request, String userId) throws Exception;
	}

	private static void chat(String path, Handler handler) {
		StandInServer.register("community/chat/" + path, request -> {
			String userId = CommunityService.userIdOf(request.field("token"));
			if (userId == null) {
				throw new Failure(11101, "Not logged in");
			}
			synchronized (MESSAGES) {
				return handler.handle(request, userId);
			}
		});
	}

	private static Set<String> blocked(String userId) {
		return BLOCKED.computeIfAbsent(userId, k -> ConcurrentHashMap.newKeySet());
	}

	private static JSONObject user(String userId) throws Exception {
		JSONObject json = CommunityService.userJson(userId);
		if (json == null) {
			throw new Failure(-21, "No such user");
		}
		return json;
	}

	private static JSONObject json(Message m, String viewer) throws Exception {
		JSONObject json = new JSONObject().put("messageId", String.valueOf(m.id)).put("time", m.time)
				.put("type", m.type).put("text", m.text).put("extra", m.extra).put("url", m.url)
				.put("duration", m.duration).put("sender", user(m.from)).put("receiver", user(m.to));
		return json.put("status", m.from.equals(viewer) ? 0 : m.read ? 2 : 1);
	}

	private static Message find(String userId, String id) throws Failure {
		for (Message m : MESSAGES) {
			if (String.valueOf(m.id).equals(id) && (userId.equals(m.from) || userId.equals(m.to))) {
				return m;
			}
		}
		throw new Failure(-22, "No such message");
	}

	static void register() {
		chat("send", (r, me) -> {
			String to = r.require("to");
			user(to);
			if (blocked(to).contains(me)) {
				throw new Failure(-20, "You cannot send messages to this user");
			}
			Message m = new Message();
			m.from = me;
			m.to = to;
			m.type = Integer.parseInt(r.require("type"));
			m.text = r.field("text");
			m.extra = r.field("extra");
			if (r.field("duration") != null) {
				m.duration = Long.parseLong(r.field("duration"));
			}
			byte[] file = r.files.get("file");
			if (file != null) {
				m.url = StandInServer.storeFile(file, "chat-" + m.id);
			}
			MESSAGES.add(m);
			return new JSONObject().put("messageId", String.valueOf(m.id)).put("time", m.time).put("url", m.url);
		});
		chat("messages", (r, me) -> {
			String peer = r.require("peer");
			int limit = Integer.parseInt(r.require("limit"));
			List<Message> between = new ArrayList<>();
			for (Message m : MESSAGES) {
				boolean ours = me.equals(m.from) && peer.equals(m.to) || peer.equals(m.from) && me.equals(m.to);
				if (ours && !m.deletedBy.contains(me)) {
					between.add(m);
				}
			}
			JSONArray array = new JSONArray();
			for (Message m : between.subList(Math.max(0, between.size() - limit), between.size())) {
				if (me.equals(m.to)) {
					m.delivered = true;
				}
				array.put(json(m, me));
			}
			return array;
		});
		chat("receive", (r, me) -> {
			JSONArray array = new JSONArray();
			for (Message m : MESSAGES) {
				if (me.equals(m.to) && !m.delivered && !m.deletedBy.contains(me)) {
					m.delivered = true;
					array.put(json(m, me));
				}
			}
			return array;
		});
		chat("read", (r, me) -> {
			String id = r.field("messageId");
			for (Message m : MESSAGES) {
				if (me.equals(m.to) && (id == null ? m.from.equals(r.require("peer")) : String.valueOf(m.id).equals(id))) {
					m.read = true;
				}
			}
			return null;
		});
		chat("delete", (r, me) -> {
			find(me, r.require("messageId")).deletedBy.add(me);
			return null;
		});
		chat("userinfo", (r, me) -> {
			String userId = r.require("userId");
			return user(userId).put("isBlocked", blocked(me).contains(userId));
		});
		chat("block", (r, me) -> {
			String userId = r.require("userId");
			user(userId);
			blocked(me).add(userId);
			return null;
		});
	}
}
