// Stand-in for the community server's inbox, share-reward and user-action endpoints: messages written from what users do to each other's topics (told by ContentService) and from system messages a test sends, blocks, and share-reward campaigns, all in memory.
package com.selrora.pet.host;

import com.selrora.pet.host.StandInServer.Failure;
import com.selrora.pet.host.StandInServer.Request;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every request carries the session's token as CommunityService hands it out; the inbox and the
 * claim of a reward need a logged-in user (11101 otherwise), a share does not.
 */
public final class InboxService {
	/** A message from the community itself. */
	public static final int TYPE_SYSTEM = 0;
	/** Someone replied to the user's topic. */
	public static final int TYPE_REPLY = 1;
	/** Someone liked the user's topic. */
	public static final int TYPE_LIKE = 2;
	/** Someone added the user's topic to favourites. */
	public static final int TYPE_FAVORITE = 3;

	/** Share types, as the client sends them. */
	public static final int SHARE_TOPIC = 0;
	public static final int SHARE_COLLECTION = 1;

	private static final List<Message> MESSAGES = new ArrayList<>();
	private static final AtomicInteger MESSAGE_IDS = new AtomicInteger();
	/** Whom each user has blocked. */
	private static final Map<String, Set<String>> BLOCKED = new ConcurrentHashMap<>();
	/** The campaigns, by "type:contentId". */
	private static final Map<String, Campaign> CAMPAIGNS = new ConcurrentHashMap<>();
	private static final Map<String, Reward> REWARDS = new ConcurrentHashMap<>();
	private static final AtomicInteger REWARD_IDS = new AtomicInteger();

	private InboxService() {
	}

	private static final class Message {
		final int id = MESSAGE_IDS.incrementAndGet();
		final long time = System.currentTimeMillis();
		String userId;
		int type;
		String senderId;
		String title;
		String text;
		String imageUrl;
		String targetType;
		String targetId;
		String status = "0";
		boolean actionRead;
		boolean replied;
	}

	private static final class Campaign {
		JSONArray rewards;
		/** When it ends, in milliseconds. */
		long endTime;

		boolean running() {
			return System.currentTimeMillis() < endTime;
		}
	}

	private static final class Reward {
		final String id = String.valueOf(REWARD_IDS.incrementAndGet());
		String campaign;
		/** Who shared, when logged in. */
		String userId;
		boolean seen;
		String claimedBy;
	}

	private interface Handler {
		Object handle(Request request, String userId) throws Exception;
	}

	/**
	 * Tells the user that someone replied to, liked or favourited the user's topic (type TYPE_REPLY,
	 * TYPE_LIKE or TYPE_FAVORITE; text the reply's text, or null). Nothing is written for the user's
	 * own actions, or when the user has blocked the sender.
	 */
	public static void notify(String userId, int type, String senderId, String topicId, String text, String imageUrl) {
		if (userId == null || userId.equals(senderId) || blocked(userId).contains(senderId)) {
			return;
		}
		Message message = new Message();
		message.userId = userId;
		message.type = type;
		message.senderId = senderId;
		message.text = text;
		message.imageUrl = imageUrl;
		message.targetType = "topic";
		message.targetId = topicId;
		add(message);
	}

	/** Sends the user a message from the community, pointing at a "topic" or "collection" (or at nothing: nulls). */
	public static void sendSystemMessage(String userId, String title, String text, String targetType, String targetId) {
		sendSystemMessage(userId, title, text, null, targetType, targetId);
	}

	/** The same, with an image (a URL the stand-in serves, or null). */
	public static void sendSystemMessage(String userId, String title, String text, String imageUrl, String targetType,
			String targetId) {
		Message message = new Message();
		message.imageUrl = imageUrl;
		message.userId = userId;
		message.type = TYPE_SYSTEM;
		message.title = title;
		message.text = text;
		message.targetType = targetType;
		message.targetId = targetId;
		add(message);
	}

	/** Starts a share campaign on a topic or a collection for the given seconds: each user who shares it may claim the rewards (name, icon, value each) once. */
	public static void setCampaign(int shareType, String contentId, JSONArray rewards, long seconds) {
		Campaign campaign = new Campaign();
		campaign.rewards = rewards;
		campaign.endTime = System.currentTimeMillis() + seconds * 1000;
		CAMPAIGNS.put(shareType + ":" + contentId, campaign);
	}

	/** The content's running campaign as {"rewards":[…],"remainTime":seconds}, or null; for ContentService's answers. */
	public static JSONObject campaignJson(int shareType, String contentId) throws Exception {
		Campaign campaign = CAMPAIGNS.get(shareType + ":" + contentId);
		if (campaign == null || !campaign.running()) {
			return null;
		}
		return new JSONObject().put("rewards", campaign.rewards)
				.put("remainTime", (campaign.endTime - System.currentTimeMillis()) / 1000);
	}

	private static synchronized void add(Message message) {
		MESSAGES.add(message);
	}

	private static Set<String> blocked(String userId) {
		return BLOCKED.computeIfAbsent(userId, k -> Collections.synchronizedSet(new HashSet<>()));
	}

	static void register() {
		inbox("msgbox/query_new", (r, userId) -> {
			int after = Integer.parseInt(r.field("lastMsgId") == null ? "0" : r.field("lastMsgId"));
			int count = 0;
			int newest = after;
			synchronized (InboxService.class) {
				for (Message m : MESSAGES) {
					if (userId.equals(m.userId) && m.id > after) {
						newest = Math.max(newest, m.id);
						if ("0".equals(m.status)) {
							count++;
						}
					}
				}
			}
			return new JSONObject().put("count", count).put("lastMsgId", String.valueOf(newest));
		});
		inbox("msgbox/list", (r, userId) -> {
			int before = Integer.parseInt(r.require("lastMsgId"));
			int pageSize = Integer.parseInt(r.require("pageSize"));
			List<Message> mine = new ArrayList<>();
			synchronized (InboxService.class) {
				for (int i = MESSAGES.size() - 1; i >= 0; i--) {
					Message m = MESSAGES.get(i);
					if (userId.equals(m.userId) && (before == 0 || m.id < before)) {
						mine.add(m);
					}
				}
			}
			JSONArray items = new JSONArray();
			String cursor = String.valueOf(before);
			for (int i = 0; i < mine.size() && i < pageSize; i++) {
				items.put(json(mine.get(i)));
				cursor = String.valueOf(mine.get(i).id);
			}
			return new JSONObject().put("items", items).put("lastMsgId", cursor).put("hasMore", mine.size() > pageSize);
		});
		inbox("msgbox/mark_read", (r, userId) -> {
			for (String id : r.require("ids").split(",")) {
				if (!id.isEmpty()) {
					Message m = find(userId, id);
					if (m != null) {
						m.status = "1";
					}
				}
			}
			return null;
		});
		inbox("msgbox/mark_action_read", (r, userId) -> {
			owned(userId, r.require("id")).actionRead = true;
			return null;
		});
		inbox("msgbox/reply", (r, userId) -> {
			Message m = owned(userId, r.require("id"));
			m.replied = true;
			m.status = "1";
			return json(m);
		});
		inbox("msgbox/delete", (r, userId) -> {
			Message m = owned(userId, r.require("id"));
			synchronized (InboxService.class) {
				MESSAGES.remove(m);
			}
			return null;
		});
		inbox("msgbox/clear", (r, userId) -> {
			synchronized (InboxService.class) {
				MESSAGES.removeIf(m -> userId.equals(m.userId));
			}
			return null;
		});
		inbox("user/set_blocked", (r, userId) -> {
			String id = r.require("id");
			Message m = find(userId, id);
			String target = m != null ? m.senderId : id;
			if (target == null || target.equals(userId) || CommunityService.userJson(target) == null) {
				throw new Failure(-3, "No such user");
			}
			if (Boolean.parseBoolean(r.require("blocked"))) {
				blocked(userId).add(target);
			} else {
				blocked(userId).remove(target);
			}
			return new JSONObject().put("userId", target).put("blocked", blocked(userId).contains(target));
		});
		endpoint("reward/share", (r, userId) -> {
			String campaign = Integer.parseInt(r.require("type")) + ":" + r.require("contentId");
			Campaign running = CAMPAIGNS.get(campaign);
			if (running == null || !running.running() || (userId != null && claimed(campaign, userId))) {
				return new JSONObject().put("available", false);
			}
			Reward reward = userId == null ? null : held(campaign, userId);
			if (reward == null) {
				reward = new Reward();
				reward.campaign = campaign;
				reward.userId = userId;
				REWARDS.put(reward.id, reward);
			}
			return new JSONObject().put("available", true).put("rewardId", reward.id).put("rewards", running.rewards);
		});
		endpoint("reward/mark_seen", (r, userId) -> {
			reward(r.require("rewardId")).seen = true;
			return null;
		});
		inbox("reward/claim", (r, userId) -> {
			Reward reward = reward(r.require("rewardId"));
			synchronized (InboxService.class) {
				if (reward.claimedBy != null || claimed(reward.campaign, userId)) {
					throw new Failure(-4, "Reward already claimed");
				}
				reward.claimedBy = userId;
			}
			return new JSONObject().put("available", false).put("rewardId", reward.id)
					.put("rewards", CAMPAIGNS.get(reward.campaign).rewards);
		});
	}

	/** An endpoint that needs a logged-in user. */
	private static void inbox(String path, Handler handler) {
		endpoint(path, (r, userId) -> {
			if (userId == null) {
				throw new Failure(11101, "Not logged in");
			}
			return handler.handle(r, userId);
		});
	}

	private static void endpoint(String path, Handler handler) {
		StandInServer.register("community/" + path,
				request -> handler.handle(request, CommunityService.sessionUserId(request)));
	}

	private static synchronized Message find(String userId, String id) {
		for (Message m : MESSAGES) {
			if (userId.equals(m.userId) && String.valueOf(m.id).equals(id)) {
				return m;
			}
		}
		return null;
	}

	private static Message owned(String userId, String id) throws Failure {
		Message m = find(userId, id);
		if (m == null) {
			throw new Failure(-3, "No such message");
		}
		return m;
	}

	private static Reward reward(String id) throws Failure {
		Reward reward = REWARDS.get(id);
		if (reward == null) {
			throw new Failure(-3, "No such reward");
		}
		return reward;
	}

	private static boolean claimed(String campaign, String userId) {
		for (Reward reward : REWARDS.values()) {
			if (campaign.equals(reward.campaign) && userId.equals(reward.claimedBy)) {
				return true;
			}
		}
		return false;
	}

	/** The unclaimed reward of the campaign the user got from an earlier share, or null. */
	private static Reward held(String campaign, String userId) {
		for (Reward reward : REWARDS.values()) {
			if (campaign.equals(reward.campaign) && userId.equals(reward.userId) && reward.claimedBy == null) {
				return reward;
			}
		}
		return null;
	}

	private static JSONObject json(Message m) throws Exception {
		JSONObject sender = CommunityService.userJson(m.senderId);
		String senderName = sender == null ? null
				: sender.isNull("nickname") ? sender.optString("username", null) : sender.optString("nickname");
		return new JSONObject().put("id", String.valueOf(m.id)).put("type", m.type).put("status", m.status)
				.put("senderId", m.senderId).put("senderName", senderName)
				.put("senderAvatarUrl", sender == null || sender.isNull("avatarUrl") ? null : sender.optString("avatarUrl"))
				.put("title", m.title).put("text", m.text).put("imageUrl", m.imageUrl)
				.put("targetType", m.targetType).put("targetId", m.targetId).put("actionRead", m.actionRead)
				.put("replied", m.replied).put("time", m.time);
	}
}
