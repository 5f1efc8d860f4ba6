// Stand-in for the community server's account endpoints: users, sessions and profiles in memory, avatars kept as files; the SMS sign-in service's codes are set by a test.
package com.selrora.pet.host;

import com.selrora.pet.host.StandInServer.Failure;
import com.selrora.pet.host.StandInServer.Request;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.json.JSONObject;

/**
 * Every request carries the game's key, and the session's token once a user is logged in; a token
 * the server does not hold is refused with 150101. A user name made of digits is also the user's phone.
 */
public final class CommunityService {
	/** The verify code the SMS or mail service sent to each phone or email, as a test sets it; it is good for one use. */
	public static final Map<String, String> sentCodes = new ConcurrentHashMap<>();

	private static final Map<String, User> USERS = new ConcurrentHashMap<>();
	private static final Map<String, User> SESSIONS = new ConcurrentHashMap<>();
	private static final AtomicInteger IDS = new AtomicInteger(1000);

	private CommunityService() {
	}

	private static final class User {
		final String userId = String.valueOf(IDS.incrementAndGet());
		String username;
		String password;
		String phone;
		String linkedId;
		String nickname;
		String city;
		String avatarUrl;
		String email;
		boolean emailVerified;
		int gender;
	}

	private interface Handler {
		Object handle(Request request, User session) throws Exception;
	}

	static void register() {
		account("register", (r, session) -> {
			String username = r.require("username");
			if (find(u -> username.equals(u.username)) != null) {
				throw new Failure(150201, "User name already taken");
			}
			User user = new User();
			user.username = username;
			user.password = r.require("password");
			user.phone = username.matches("\\d{6,15}") ? username : null;
			return login(user, true);
		});
		account("login", (r, session) -> {
			String username = r.require("username");
			String password = r.require("password");
			return login(checked(find(u -> username.equals(u.username) && password.equals(u.password))), false);
		});
		account("login_phone", (r, session) -> {
			String phone = r.require("phone");
			String password = r.require("password");
			return login(checked(find(u -> phone.equals(u.phone) && password.equals(u.password))), false);
		});
		account("login_code", (r, session) -> {
			String phone = r.require("phone");
			if (!r.require("code").equals(sentCodes.remove(phone))) {
				throw new Failure(150203, "Wrong verify code");
			}
			return loginOrCreate(u -> phone.equals(u.phone), u -> u.phone = phone);
		});
		account("login_game", (r, session) -> linked("game:" + r.require("gameUserId")));
		account("login_sns", (r, session) -> {
			String id = r.field("snsUserId") != null ? r.field("snsUserId") : r.require("snsToken");
			return linked(r.require("platform") + ":" + id);
		});
		account("reset_password", (r, session) -> {
			String username = r.require("username");
			User user = find(u -> username.equals(u.username));
			if (user == null) {
				throw new Failure(150204, "No such user");
			}
			return new JSONObject().put("username", username).put("sentTo", user.phone != null ? user.phone : "email");
		});
		account("update_profile", (r, session) -> {
			User user = loggedIn(session);
			if (r.field("nickname") != null) {
				user.nickname = r.field("nickname");
			}
			if (r.field("city") != null) {
				user.city = r.field("city");
			}
			int gender = Integer.parseInt(r.require("gender"));
			if (gender > 0) {
				user.gender = gender;
			}
			if (r.files.containsKey("avatar")) {
				user.avatarUrl = StandInServer.storeFile(r.files.get("avatar"), "avatar.jpg");
			}
			return json(user);
		});
		account("info", (r, session) -> json(loggedIn(session)));
		account("send_code", (r, session) -> {
			// The SMS or mail service sends a new code to the phone or email; sentCodes is what it sent.
			String code = String.format("%06d", new java.util.Random().nextInt(1000000));
			sentCodes.put(r.require("target"), code);
			return new JSONObject().put("sentTo", r.require("target"));
		});
		account("bind_email", (r, session) -> {
			User user = loggedIn(session);
			user.email = r.require("email");
			user.emailVerified = false;
			return json(user);
		});
		account("verify_email", (r, session) -> {
			User user = loggedIn(session);
			String email = r.require("email");
			if (!email.equals(user.email) || !r.require("code").equals(sentCodes.remove(email))) {
				throw new Failure(150203, "Wrong verify code");
			}
			user.emailVerified = true;
			return json(user);
		});
		account("bind_phone", (r, session) -> {
			User user = loggedIn(session);
			String phone = r.require("phone");
			if (!r.require("code").equals(sentCodes.remove(phone))) {
				throw new Failure(150203, "Wrong verify code");
			}
			if (find(u -> phone.equals(u.phone) && u != user) != null) {
				throw new Failure(150205, "Phone already bound to another user");
			}
			user.phone = phone;
			return json(user);
		});
		account("session", (r, session) -> new JSONObject().put("userId", loggedIn(session).userId).put("role", ContentService.isModerator(loggedIn(session).userId) ? 1 : 0));
	}

	/** The id of the user whose session the token is, or null; for the other services. */
	static String userIdOf(String token) {
		User user = token == null ? null : SESSIONS.get(token);
		return user == null ? null : user.userId;
	}

	/** The user as the server describes it, or null when there is no such user; for the other services. */
	static JSONObject userJson(String userId) throws Exception {
		User user = userId == null ? null : USERS.get(userId);
		return user == null ? null : json(user);
	}

	private static void account(String name, Handler handler) {
		StandInServer.register("community/account/" + name, request -> handler.handle(request, session(request)));
	}

	/**
	 * The session's user for a request that carries the game's key: null without a token, and 150101
	 * for a token that the server does not hold.
	 */
	private static User session(Request request) throws Failure {
		request.require("appKey");
		String token = request.field("token");
		User session = token == null ? null : SESSIONS.get(token);
		if (token != null && session == null) {
			throw new Failure(150101, "Session expired, please log in again");
		}
		return session;
	}

	/** The id of the session's user, as session(request) finds it; for the other services. */
	static String sessionUserId(Request request) throws Failure {
		User session = session(request);
		return session == null ? null : session.userId;
	}

	private static User find(Predicate<User> test) {
		for (User user : USERS.values()) {
			if (test.test(user)) {
				return user;
			}
		}
		return null;
	}

	private static User checked(User user) throws Failure {
		if (user == null) {
			throw new Failure(150202, "Wrong user name or password");
		}
		return user;
	}

	private static User loggedIn(User session) throws Failure {
		if (session == null) {
			throw new Failure(11101, "Not logged in");
		}
		return session;
	}

	/** The user an SNS or game account stands for. */
	private static JSONObject linked(String linkedId) throws Exception {
		return loginOrCreate(u -> linkedId.equals(u.linkedId), u -> u.linkedId = linkedId);
	}

	/** Logs the user in, made (and set up) on its first login. */
	private static JSONObject loginOrCreate(Predicate<User> test, Consumer<User> setup) throws Exception {
		User user = find(test);
		boolean created = user == null;
		if (created) {
			user = new User();
			setup.accept(user);
		}
		return login(user, created);
	}

	private static JSONObject login(User user, boolean created) throws Exception {
		USERS.put(user.userId, user);
		String token = UUID.randomUUID().toString();
		SESSIONS.put(token, user);
		return json(user).put("token", token).put("newlyRegistered", created).put("needsSync", created);
	}

	private static JSONObject json(User user) throws Exception {
		return new JSONObject().put("userId", user.userId).put("username", user.username).put("phone", user.phone)
				.put("nickname", user.nickname).put("city", user.city).put("avatarUrl", user.avatarUrl)
				.put("gender", user.gender).put("email", user.email).put("emailVerified", user.emailVerified)
				.put("permission", ContentService.isModerator(user.userId) ? 1 : 0);
	}
}
