package com.elmetia.account.api;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestAdapter;
import com.elmetia.core.ElmeTiaAPIInternal;
import com.elmetia.model.AccountInfo;
import com.elmetia.model.UserProfile;

import org.json.JSONObject;

/**
 * The account calls to the community server. Each returns its request's id; the adapter gets a
 * UserProfile on success (the logged-in user for a login), or a KTError.
 */
public class AccountApi {

    private static final ElmeTiaAPIInternal.ResultParser USER = new ElmeTiaAPIInternal.ResultParser() {

        @Override
        public Object parse(Object data) {
            return UserProfile.fromJson((JSONObject) data);
        }
    };

    private static KTNetRequest request(String path) {
        return ElmeTiaAPIInternal.request("account/" + path);
    }

    private static int sendForUser(KTNetRequest request, KTNetRequestAdapter adapter) {
        return ElmeTiaAPIInternal.send(request, USER, adapter);
    }

    public static int registerUser(String username, String password, KTNetRequestAdapter adapter) {
        return sendForUser(request("register").addField("username", username).addField("password", password), adapter);
    }

    public static int loginWithUsername(String username, String password, KTNetRequestAdapter adapter) {
        return sendForUser(request("login").addField("username", username).addField("password", password), adapter);
    }

    public static int loginWithPhone(String phone, String password, KTNetRequestAdapter adapter) {
        return sendForUser(request("login_phone").addField("phone", phone).addField("password", password), adapter);
    }

    public static int loginWithVerifyCode(String phone, String verifyCode, int mode, KTNetRequestAdapter adapter) {
        return sendForUser(request("login_code").addField("phone", phone).addField("code", verifyCode)
                .addField("mode", String.valueOf(mode)), adapter);
    }

    public static int loginGameUser(String gameUserId, KTNetRequestAdapter adapter) {
        return sendForUser(request("login_game").addField("gameUserId", gameUserId), adapter);
    }

    public static int loginWithSns(String platform, String snsUserId, KTNetRequestAdapter adapter) {
        return sendForUser(request("login_sns").addField("platform", platform).addField("snsUserId", snsUserId),
                adapter);
    }

    public static int loginWithSnsId(String platform, String snsUserId, String snsToken, KTNetRequestAdapter adapter) {
        return sendForUser(request("login_sns").addField("platform", platform).addField("snsUserId", snsUserId)
                .addField("snsToken", snsToken), adapter);
    }

    /** The server knows the SNS user by the token the network issued. */
    public static int loginWithSnsToken(String platform, String snsToken, String securityKey, String source,
            KTNetRequestAdapter adapter) {
        return sendForUser(request("login_sns").addField("platform", platform).addField("snsToken", snsToken)
                .addField("securityKey", securityKey).addField("source", source), adapter);
    }

    /** Sends the profile's nickname, gender and city, and the avatar's bytes when given. */
    public static int updateProfile(UserProfile profile, byte[] avatar, KTNetRequestAdapter adapter) {
        return sendForUser(request("update_profile").addField("nickname", profile.nickname)
                .addField("gender", String.valueOf(profile.gender)).addField("city", profile.city)
                .addFile("avatar", avatar), adapter);
    }

    /** The adapter gets the logged-in user's AccountInfo. */
    public static int requestAccountInfo(KTNetRequestAdapter adapter) {
        return ElmeTiaAPIInternal.send(request("info"), new ElmeTiaAPIInternal.ResultParser() {

            @Override
            public Object parse(Object data) {
                return AccountInfo.fromJson((JSONObject) data);
            }
        }, adapter);
    }

    /** Has the server send a verify code to the phone or email. */
    public static int sendVerifyCode(String target, KTNetRequestAdapter adapter) {
        return ElmeTiaAPIInternal.send(request("send_code").addField("target", target), null, adapter);
    }

    /** Sets the logged-in user's email, not yet verified; the adapter gets the user. */
    public static int bindEmail(String email, KTNetRequestAdapter adapter) {
        return sendForUser(request("bind_email").addField("email", email), adapter);
    }

    /** Verifies the logged-in user's email with the code mailed to it; the adapter gets the user. */
    public static int verifyEmail(String email, String code, KTNetRequestAdapter adapter) {
        return sendForUser(request("verify_email").addField("email", email).addField("code", code), adapter);
    }

    /** Binds a phone to the logged-in user with the code sent to it; the adapter gets the user. */
    public static int bindPhone(String phone, String code, KTNetRequestAdapter adapter) {
        return sendForUser(request("bind_phone").addField("phone", phone).addField("code", code), adapter);
    }

    /** The adapter gets the server's answer: where the reset was sent. */
    public static int requestPasswordReset(String username, KTNetRequestAdapter adapter) {
        return ElmeTiaAPIInternal.send(request("reset_password").addField("username", username), null, adapter);
    }
}
