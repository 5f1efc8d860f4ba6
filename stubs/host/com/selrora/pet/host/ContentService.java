// Stand-in for the community server's content endpoints: topics, replies, answers, likes, favourites, votes, reports, searches and collections in memory; an operator's setup calls add categories, report reasons, moderators, vote options, collections (with their share campaigns) and topic share campaigns.
package com.selrora.pet.host;

import com.selrora.pet.host.StandInServer.Failure;
import com.selrora.pet.host.StandInServer.Request;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every request carries the game's key, and the session's token once a user is logged in (the
 * session is CommunityService's); writing needs a logged-in user (11101), and a removed topic or
 * reply answers 150103. Lists are answered as {"items":[…],"total":n,"hasMore":b}.
 */
public final class ContentService {
	private static final long VOTE_SECONDS = 7 * 24 * 3600;
	private static final AtomicLong IDS = new AtomicLong(5000);
	private static final Map<Long, Topic> TOPICS = new ConcurrentHashMap<>();
	private static final Map<Long, Reply> REPLIES = new ConcurrentHashMap<>();
	private static final Map<Long, Answer> ANSWERS = new ConcurrentHashMap<>();
	private static final Map<String, Collection> COLLECTIONS = new ConcurrentHashMap<>();
	private static final Map<String, Integer> SEARCHES = new ConcurrentHashMap<>();
	private static final List<JSONObject> REPORTS = new CopyOnWriteArrayList<>();
	private static final List<JSONObject> CATEGORIES = new CopyOnWriteArrayList<>();
	private static final List<JSONObject> REPORT_TYPES = new CopyOnWriteArrayList<>();
	private static final Set<String> MODERATORS = ConcurrentHashMap.newKeySet();

	private ContentService() {
	}

	private static final class Topic {
		final long id = IDS.incrementAndGet();
		final long createTime = System.currentTimeMillis() / 1000;
		String authorId;
		String title;
		String content;
		int category;
		List<String> images = new ArrayList<>();
		List<String> voteOptions = new ArrayList<>();
		final Map<String, String> votes = new ConcurrentHashMap<>();
		final Set<String> likes = ConcurrentHashMap.newKeySet();
		final Set<String> favorites = ConcurrentHashMap.newKeySet();
		int views;
		boolean locked;
		boolean highlighted;
		boolean top;
		boolean deleted;
		String videoId;
		String coverUrl;
		long duration;
		int videoState;
	}

	private static final class Reply {
		final long id = IDS.incrementAndGet();
		final long createTime = System.currentTimeMillis() / 1000;
		long topicId;
		String authorId;
		String content;
		List<String> images = new ArrayList<>();
		final Set<String> likes = ConcurrentHashMap.newKeySet();
		boolean deleted;
	}

	private static final class Answer {
		final long id = IDS.incrementAndGet();
		final long createTime = System.currentTimeMillis() / 1000;
		long replyId;
		long replyToId;
		String authorId;
		String content;
		boolean deleted;
	}

	private static final class Collection {
		final String id = String.valueOf(IDS.incrementAndGet());
		String title;
		String content;
		String coverUrl;
		List<Long> topicIds = new ArrayList<>();
		final Set<String> viewers = ConcurrentHashMap.newKeySet();
		int views;
	}

	private interface Handler {
		Object handle(Request request, String userId) throws Exception;
	}

	static void register() {
		content("topics", (r, me) -> {
			int category = intField(r, "category");
			// "highlighted" keeps the highlighted topics, "video" the video topics.
			String filter = r.field("filter");
			return page(r, sorted(t -> !t.deleted && (category == 0 || t.category == category)
					&& (!"highlighted".equals(filter) || t.highlighted) && (!"video".equals(filter) || t.videoId != null)),
					t -> json(t, me));
		});
		content("topic", (r, me) -> {
			Topic topic = topic(r);
			return json(topic, me);
		});
		content("user_topics", (r, me) -> {
			String userId = r.require("userId");
			// No topic waits for review here: the stand-in publishes every topic at once.
			boolean inReview = "1".equals(r.field("inReview"));
			return page(r, sorted(t -> !inReview && !t.deleted && userId.equals(t.authorId)), t -> json(t, me));
		});
		content("user", (r, me) -> {
			String userId = r.require("userId");
			JSONObject user = CommunityService.userJson(userId);
			if (user == null) {
				throw new Failure(150204, "No such user");
			}
			return user.put("topicCount", sorted(t -> !t.deleted && userId.equals(t.authorId)).size())
					.put("replyCount", replies(x -> !x.deleted && userId.equals(x.authorId)).size());
		});
		content("user_replies", (r, me) -> {
			String userId = r.require("userId");
			List<Reply> replies = replies(x -> !x.deleted && userId.equals(x.authorId));
			return page(r, replies, x -> event(0, x, null, me));
		});
		content("reply_notifications", (r, me) -> {
			String userId = r.require("userId");
			List<JSONObject> events = new ArrayList<>();
			List<Object> items = new ArrayList<>();
			for (Reply reply : replies(x -> !x.deleted && !userId.equals(x.authorId))) {
				Topic topic = TOPICS.get(reply.topicId);
				if (topic != null && userId.equals(topic.authorId)) {
					items.add(reply);
				}
			}
			for (Answer answer : ANSWERS.values()) {
				Reply reply = REPLIES.get(answer.replyId);
				if (!answer.deleted && reply != null && !userId.equals(answer.authorId)
						&& (userId.equals(reply.authorId) || userId.equals(authorOf(answer.replyToId)))) {
					items.add(answer);
				}
			}
			items.sort(Comparator.comparingLong(ContentService::createTime).reversed());
			for (Object item : items) {
				events.add(item instanceof Reply ? event(0, (Reply) item, null, me)
						: event(1, REPLIES.get(((Answer) item).replyId), (Answer) item, me));
			}
			return page(r, events, e -> e);
		});
		content("summaries", (r, me) -> {
			JSONArray items = new JSONArray();
			for (String id : r.require("ids").split(",")) {
				Topic topic = TOPICS.get(Long.parseLong(id.trim()));
				if (topic != null && !topic.deleted) {
					items.put(summary(topic, me));
				}
			}
			return new JSONObject().put("items", items).put("total", items.length()).put("hasMore", false);
		});
		content("create_topic", (r, me) -> {
			Topic topic = new Topic();
			topic.authorId = loggedIn(me);
			topic.title = r.field("title");
			topic.content = r.field("content");
			topic.category = intField(r, "category");
			topic.images = images(r);
			if (r.field("voteOptions") != null) {
				Collections.addAll(topic.voteOptions, r.field("voteOptions").split(","));
			}
			TOPICS.put(topic.id, topic);
			return json(topic, me);
		});
		content("create_video_topic", (r, me) -> {
			Topic topic = new Topic();
			topic.authorId = loggedIn(me);
			topic.title = r.field("title");
			topic.content = r.field("content");
			topic.category = intField(r, "category");
			topic.videoId = "video-" + topic.id;
			topic.duration = intField(r, "duration");
			if (r.files.containsKey("cover")) {
				topic.coverUrl = StandInServer.storeFile(r.files.get("cover"), "cover.jpg");
			}
			// The topic is shown once its video has been uploaded.
			topic.deleted = true;
			TOPICS.put(topic.id, topic);
			return new JSONObject().put("videoId", topic.videoId).put("uploadKey", topic.videoId + ".mp4")
					.put("uploadToken", Long.toHexString(topic.id * 7919L + topic.createTime));
		});
		content("video_uploaded", (r, me) -> {
			loggedIn(me);
			String videoId = r.require("videoId");
			for (Topic topic : TOPICS.values()) {
				if (videoId.equals(topic.videoId)) {
					topic.videoState = intField(r, "flag");
					topic.deleted = topic.videoState != 1;
					return json(topic, me);
				}
			}
			throw new Failure(150103, "No such video");
		});
		content("delete_topic", (r, me) -> {
			Topic topic = topic(r);
			mayChange(me, topic.authorId);
			topic.deleted = true;
			return null;
		});
		content("like_topic", (r, me) -> {
			Topic topic = topic(r);
			if (topic.likes.add(loggedIn(me))) {
				InboxService.notify(topic.authorId, InboxService.TYPE_LIKE, me, String.valueOf(topic.id), null, null);
			}
			return summary(topic, me);
		});
		content("unlike_topic", (r, me) -> {
			Topic topic = topic(r);
			topic.likes.remove(loggedIn(me));
			return summary(topic, me);
		});
		content("favorite_topic", (r, me) -> {
			Topic topic = topic(r);
			if (topic.favorites.add(loggedIn(me))) {
				InboxService.notify(topic.authorId, InboxService.TYPE_FAVORITE, me, String.valueOf(topic.id), null, null);
			}
			return summary(topic, me);
		});
		content("unfavorite_topic", (r, me) -> {
			Topic topic = topic(r);
			topic.favorites.remove(loggedIn(me));
			return summary(topic, me);
		});
		content("vote", (r, me) -> {
			Topic topic = topic(r);
			String user = loggedIn(me);
			if (topic.voteOptions.isEmpty()) {
				throw new Failure(150106, "The topic has no vote");
			}
			if (topic.votes.containsKey(user)) {
				throw new Failure(150107, "Already voted");
			}
			for (String option : r.require("option").split(",")) {
				int index = Integer.parseInt(option.trim());
				if (index < 1 || index > topic.voteOptions.size()) {
					throw new Failure(-2, "No such option " + option);
				}
			}
			topic.votes.put(user, r.require("option"));
			return json(topic, me);
		});
		content("manage_topic", (r, me) -> {
			Topic topic = topic(r);
			if (!MODERATORS.contains(loggedIn(me))) {
				throw new Failure(150105, "Not a moderator");
			}
			String action = r.require("action");
			boolean on = !action.startsWith("un");
			switch (on ? action : action.substring(2)) {
			case "lock":
				topic.locked = on;
				break;
			case "highlight":
				topic.highlighted = on;
				break;
			case "top":
				topic.top = on;
				break;
			default:
				throw new Failure(-2, "No such action " + action);
			}
			return json(topic, me);
		});
		content("report", (r, me) -> {
			JSONObject report = new JSONObject().put("userId", loggedIn(me)).put("reason", intField(r, "reason"));
			if (r.field("topicId") != null) {
				report.put("topicId", topic(r).id);
			} else {
				report.put("replyId", reply(Long.parseLong(r.require("replyId"))).id);
			}
			REPORTS.add(report);
			return null;
		});
		content("action", (r, me) -> {
			Topic topic = topic(r);
			if (intField(r, "type") == 1) {
				topic.views++;
			}
			return null;
		});
		content("replies", (r, me) -> {
			long topicId = topic(r).id;
			List<Reply> replies = replies(x -> !x.deleted && x.topicId == topicId);
			if (intField(r, "order") == 1) {
				Collections.reverse(replies);
			}
			return page(r, replies, x -> json(x, me));
		});
		content("create_reply", (r, me) -> {
			Topic topic = topic(r);
			if (topic.locked) {
				throw new Failure(150108, "The topic is locked");
			}
			Reply reply = new Reply();
			reply.authorId = loggedIn(me);
			reply.topicId = topic.id;
			reply.content = r.field("content");
			reply.images = images(r);
			REPLIES.put(reply.id, reply);
			InboxService.notify(topic.authorId, InboxService.TYPE_REPLY, reply.authorId, String.valueOf(topic.id),
					reply.content, reply.images.isEmpty() ? null : reply.images.get(0));
			return json(reply, me);
		});
		content("delete_reply", (r, me) -> {
			Reply reply = reply(Long.parseLong(r.require("replyId")));
			Topic topic = TOPICS.get(reply.topicId);
			if (!MODERATORS.contains(loggedIn(me))) {
				mayChange(me, reply.authorId);
			}
			reply.deleted = true;
			return topic == null ? null : summary(topic, me);
		});
		content("like_reply", (r, me) -> {
			Reply reply = reply(Long.parseLong(r.require("replyId")));
			reply.likes.add(loggedIn(me));
			return json(reply, me);
		});
		content("unlike_reply", (r, me) -> {
			Reply reply = reply(Long.parseLong(r.require("replyId")));
			reply.likes.remove(loggedIn(me));
			return json(reply, me);
		});
		content("sub_replies", (r, me) -> {
			long replyId = reply(Long.parseLong(r.require("replyId"))).id;
			return page(r, answers(replyId), a -> json(a));
		});
		content("create_sub_reply", (r, me) -> {
			Reply reply = reply(Long.parseLong(r.require("replyId")));
			Answer answer = new Answer();
			answer.authorId = loggedIn(me);
			answer.replyId = reply.id;
			answer.replyToId = Long.parseLong(r.require("replyToId"));
			answer.content = r.require("content");
			ANSWERS.put(answer.id, answer);
			return json(answer);
		});
		content("delete_sub_reply", (r, me) -> {
			Answer answer = ANSWERS.get(Long.parseLong(r.require("answerId")));
			if (answer == null || answer.deleted) {
				throw new Failure(150103, "The content has been removed");
			}
			if (!MODERATORS.contains(loggedIn(me))) {
				mayChange(me, answer.authorId);
			}
			answer.deleted = true;
			return null;
		});
		content("search", (r, me) -> {
			String keyword = r.require("keyword").trim();
			int category = intField(r, "category");
			JSONArray titles = new JSONArray();
			for (Topic topic : sorted(t -> !t.deleted && (category == 0 || t.category == category)
					&& (contains(t.title, keyword) || contains(t.content, keyword)))) {
				titles.put(topic.title != null && !topic.title.isEmpty() ? topic.title : topic.content);
			}
			return new JSONObject().put("titles", titles);
		});
		content("search_topics", (r, me) -> {
			String keyword = r.require("keyword").trim();
			if (intField(r, "offset") == 0) {
				SEARCHES.merge(keyword.toLowerCase(), 1, Integer::sum);
			}
			return page(r, sorted(t -> !t.deleted && (contains(t.title, keyword) || contains(t.content, keyword))),
					t -> json(t, me));
		});
		content("answer", (r, me) -> {
			Answer answer = ANSWERS.get(Long.parseLong(r.require("answerId")));
			if (answer == null || answer.deleted) {
				throw new Failure(150103, "The content has been removed");
			}
			return json(answer);
		});
		content("hot_keywords", (r, me) -> {
			List<Map.Entry<String, Integer>> words = new ArrayList<>(SEARCHES.entrySet());
			words.sort(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()));
			JSONArray items = new JSONArray();
			for (Map.Entry<String, Integer> word : words) {
				items.put(new JSONObject().put("word", word.getKey()).put("count", word.getValue()));
			}
			return new JSONObject().put("items", items).put("total", items.length()).put("hasMore", false);
		});
		content("categories", (r, me) -> new JSONObject().put("categories", new JSONArray(CATEGORIES))
				.put("reportTypes", new JSONArray(REPORT_TYPES)));
		content("collection", (r, me) -> {
			Collection collection = COLLECTIONS.get(r.require("collectionId"));
			if (collection == null) {
				throw new Failure(150103, "The content has been removed");
			}
			boolean isNew = me == null || collection.viewers.add(me);
			collection.views++;
			return json(collection, me, isNew, true);
		});
		content("collections", (r, me) -> {
			List<Collection> all = new ArrayList<>(COLLECTIONS.values());
			all.sort(Comparator.comparingLong((Collection c) -> Long.parseLong(c.id)).reversed());
			JSONArray items = new JSONArray();
			for (Collection collection : all) {
				items.put(json(collection, me, me == null || !collection.viewers.contains(me), false));
			}
			return new JSONObject().put("items", items).put("total", items.length()).put("hasMore", false);
		});

		// The operator's side: what the portal would set up.
		StandInServer.register("community/admin/category", r -> {
			CATEGORIES.add(new JSONObject().put("id", Integer.parseInt(r.require("id"))).put("name", r.require("name")));
			return null;
		});
		StandInServer.register("community/admin/report_type", r -> {
			REPORT_TYPES.add(new JSONObject().put("id", Integer.parseInt(r.require("id"))).put("name", r.require("name")));
			return null;
		});
		// Vote options (comma separated) on a topic: the app has no way to make a vote topic.
		StandInServer.register("community/admin/vote", r -> {
			Collections.addAll(topic(r).voteOptions, r.require("options").split(","));
			return null;
		});
		StandInServer.register("community/admin/moderator", r -> {
			MODERATORS.add(r.require("userId"));
			return null;
		});
		StandInServer.register("community/admin/collection", r -> {
			Collection collection = new Collection();
			collection.title = r.require("title");
			collection.content = r.field("content") == null ? "" : r.field("content");
			collection.coverUrl = r.field("coverUrl");
			if (r.field("topicIds") != null) {
				for (String id : r.field("topicIds").split(",")) {
					collection.topicIds.add(Long.parseLong(id.trim()));
				}
			}
			COLLECTIONS.put(collection.id, collection);
			if (r.field("rewards") != null) {
				InboxService.setCampaign(InboxService.SHARE_COLLECTION, collection.id, new JSONArray(r.field("rewards")),
						Long.parseLong(r.require("seconds")));
			}
			return new JSONObject().put("id", collection.id);
		});
		StandInServer.register("community/admin/remove_collection", r -> {
			COLLECTIONS.remove(r.require("collectionId"));
			return null;
		});
		// A topic's share campaign: rewards (a JSON list of {name, icon, value}) for the given seconds.
		StandInServer.register("community/admin/topic_campaign", r -> {
			InboxService.setCampaign(InboxService.SHARE_TOPIC, r.require("topicId"), new JSONArray(r.require("rewards")),
					Long.parseLong(r.require("seconds")));
			return null;
		});
	}

	/** A collection as the client reads it: its topics (with their likes in likeCount) only when asked for. */
	private static JSONObject json(Collection collection, String me, boolean isNew, boolean withTopics) throws Exception {
		JSONArray topics = new JSONArray();
		int likes = 0;
		for (long id : collection.topicIds) {
			Topic topic = TOPICS.get(id);
			if (topic != null && !topic.deleted) {
				topics.put(json(topic, me));
				likes += topic.likes.size();
			}
		}
		return new JSONObject().put("id", collection.id).put("title", collection.title)
				.put("content", collection.content).put("description", collection.content)
				.put("coverUrl", collection.coverUrl).put("imageUrl", collection.coverUrl)
				.put("thumbnailUrl", collection.coverUrl)
				.put("shareUrl", StandInServer.BASE + "community/share/collection/" + collection.id)
				.put("likeCount", likes).put("viewCount", collection.views).put("isNew", isNew)
				.put("campaign", InboxService.campaignJson(InboxService.SHARE_COLLECTION, collection.id))
				.put("topics", withTopics ? topics : new JSONArray());
	}

	private static void content(String name, Handler handler) {
		StandInServer.register("community/content/" + name,
				request -> handler.handle(request, CommunityService.sessionUserId(request)));
	}

	static boolean isModerator(String userId) {
		return MODERATORS.contains(userId);
	}

	private static String loggedIn(String userId) throws Failure {
		if (userId == null) {
			throw new Failure(11101, "Not logged in");
		}
		return userId;
	}

	private static void mayChange(String userId, String authorId) throws Failure {
		if (!loggedIn(userId).equals(authorId)) {
			throw new Failure(150109, "Only the author may do this");
		}
	}

	private static int intField(Request r, String name) {
		String value = r.field(name);
		return value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
	}

	private static boolean contains(String text, String keyword) {
		return text != null && text.toLowerCase().contains(keyword.toLowerCase());
	}

	private static List<String> images(Request r) {
		List<String> urls = new ArrayList<>();
		for (int i = 0; r.files.containsKey("image" + i); i++) {
			urls.add(StandInServer.storeFile(r.files.get("image" + i), "image" + i + ".jpg"));
		}
		return urls;
	}

	private static Topic topic(Request r) throws Failure {
		Topic topic = TOPICS.get(Long.parseLong(r.require("topicId")));
		if (topic == null || topic.deleted) {
			throw new Failure(150103, "The content has been removed");
		}
		return topic;
	}

	private static Reply reply(long id) throws Failure {
		Reply reply = REPLIES.get(id);
		if (reply == null || reply.deleted) {
			throw new Failure(150103, "The content has been removed");
		}
		return reply;
	}

	private static String authorOf(long answerId) {
		Answer answer = ANSWERS.get(answerId);
		return answer == null ? null : answer.authorId;
	}

	/** The order of making: replies and answers take their ids from one sequence. */
	private static long createTime(Object item) {
		return item instanceof Reply ? ((Reply) item).id : ((Answer) item).id;
	}

	/** On top first, then newest first. */
	private static List<Topic> sorted(Predicate<Topic> test) {
		List<Topic> topics = new ArrayList<>();
		for (Topic topic : TOPICS.values()) {
			if (test.test(topic)) {
				topics.add(topic);
			}
		}
		topics.sort(Comparator.comparing((Topic t) -> !t.top).thenComparing(t -> -t.id));
		return topics;
	}

	/** Newest first. */
	private static List<Reply> replies(Predicate<Reply> test) {
		List<Reply> replies = new ArrayList<>();
		for (Reply reply : REPLIES.values()) {
			if (test.test(reply)) {
				replies.add(reply);
			}
		}
		replies.sort(Comparator.comparingLong((Reply x) -> -x.id));
		return replies;
	}

	/** Oldest first. */
	private static List<Answer> answers(long replyId) {
		List<Answer> answers = new ArrayList<>();
		for (Answer answer : ANSWERS.values()) {
			if (!answer.deleted && answer.replyId == replyId) {
				answers.add(answer);
			}
		}
		answers.sort(Comparator.comparingLong((Answer a) -> a.id));
		return answers;
	}

	private interface Json<T> {
		JSONObject of(T item) throws Exception;
	}

	private static <T> JSONObject page(Request r, List<T> all, Json<T> json) throws Exception {
		int offset = intField(r, "offset");
		int limit = r.field("limit") == null ? all.size() : intField(r, "limit");
		JSONArray items = new JSONArray();
		for (int i = offset; i < all.size() && i < offset + limit; i++) {
			items.put(json.of(all.get(i)));
		}
		return new JSONObject().put("items", items).put("total", all.size()).put("hasMore", offset + limit < all.size());
	}

	private static Object user(String userId) throws Exception {
		JSONObject user = CommunityService.userJson(userId);
		return user == null ? JSONObject.NULL : user;
	}

	private static int replyCount(Topic topic) {
		return replies(x -> !x.deleted && x.topicId == topic.id).size();
	}

	private static JSONObject summary(Topic topic, String me) {
		return new JSONObject(Map.of("id", topic.id, "replyCount", replyCount(topic), "likeCount", topic.likes.size(),
				"favoriteCount", topic.favorites.size(), "liked", me != null && topic.likes.contains(me),
				"favorited", me != null && topic.favorites.contains(me)));
	}

	private static JSONObject json(Topic topic, String me) throws Exception {
		JSONObject json = summary(topic, me).put("title", topic.title).put("content", topic.content)
				.put("category", topic.category).put("author", user(topic.authorId)).put("createTime", topic.createTime)
				.put("images", new JSONArray(topic.images)).put("locked", topic.locked)
				.put("highlighted", topic.highlighted).put("top", topic.top).put("deleted", topic.deleted)
				.put("viewCount", topic.views)
				.put("url", StandInServer.BASE + "community/share/topic/" + topic.id);
		if (topic.coverUrl != null) {
			json.put("coverUrl", topic.coverUrl);
		}
		if (topic.videoState == 1) {
			json.put("videoUrl", MediaService.VIDEOS.get(topic.videoId + ".mp4")).put("duration", topic.duration);
		}
		json.put("rewardInfo", InboxService.campaignJson(InboxService.SHARE_TOPIC, String.valueOf(topic.id)));
		JSONArray rewardTopics = new JSONArray();
		for (Topic other : TOPICS.values()) {
			if (!other.deleted && InboxService.campaignJson(InboxService.SHARE_TOPIC, String.valueOf(other.id)) != null) {
				rewardTopics.put(new JSONObject().put("id", other.id).put("title", other.title));
			}
		}
		json.put("extra", new JSONObject().put("rewardTopics", rewardTopics));
		if (!topic.voteOptions.isEmpty()) {
			Map<String, Integer> counts = new LinkedHashMap<>();
			for (int i = 1; i <= topic.voteOptions.size(); i++) {
				counts.put(String.valueOf(i), 0);
			}
			for (String vote : topic.votes.values()) {
				for (String option : vote.split(",")) {
					counts.merge(option.trim(), 1, Integer::sum);
				}
			}
			JSONArray options = new JSONArray();
			for (int i = 1; i <= topic.voteOptions.size(); i++) {
				options.put(new JSONObject().put("id", String.valueOf(i)).put("text", topic.voteOptions.get(i - 1))
						.put("count", counts.get(String.valueOf(i))));
			}
			long remaining = topic.createTime + VOTE_SECONDS - System.currentTimeMillis() / 1000;
			json.put("hintType", 1).put("voteOptions", options).put("voteCount", topic.votes.size())
					.put("voteInfo", new JSONObject().put("remainingTime", Math.max(0, remaining)));
			if (me != null && topic.votes.containsKey(me)) {
				json.put("myVote", topic.votes.get(me));
			}
		}
		return json;
	}

	private static JSONObject json(Reply reply, String me) throws Exception {
		List<Answer> answers = answers(reply.id);
		JSONArray first = new JSONArray();
		for (int i = 0; i < answers.size() && i < 3; i++) {
			first.put(json(answers.get(i)));
		}
		return new JSONObject().put("id", reply.id).put("topicId", reply.topicId).put("author", user(reply.authorId))
				.put("content", reply.content).put("images", new JSONArray(reply.images))
				.put("createTime", reply.createTime).put("likeCount", reply.likes.size())
				.put("liked", me != null && reply.likes.contains(me)).put("answerCount", answers.size())
				.put("answers", first).put("locked", TOPICS.containsKey(reply.topicId) && TOPICS.get(reply.topicId).locked);
	}

	private static JSONObject json(Answer answer) throws Exception {
		return new JSONObject().put("id", answer.id).put("replyId", answer.replyId).put("author", user(answer.authorId))
				.put("replyToUser", answer.replyToId == 0 ? JSONObject.NULL : user(authorOf(answer.replyToId)))
				.put("content", answer.content).put("createTime", answer.createTime);
	}

	private static JSONObject event(int type, Reply reply, Answer answer, String me) throws Exception {
		JSONObject event = new JSONObject().put("type", type)
				.put("time", answer != null ? answer.createTime : reply.createTime).put("reply", json(reply, me));
		Topic topic = TOPICS.get(reply.topicId);
		if (topic != null) {
			event.put("topic", json(topic, me));
		}
		if (answer != null) {
			event.put("answer", json(answer));
		}
		return event;
	}
}
