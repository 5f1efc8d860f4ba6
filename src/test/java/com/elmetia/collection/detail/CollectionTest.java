package com.elmetia.collection.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.elmetia.core.AppContextHolder;
import com.elmetia.core.ChatAdapter;
import com.elmetia.core.CoreConfig;
import com.elmetia.core.base.PageHolder;
import com.elmetia.fragment.BaseFragment;
import com.elmetia.item.TopicChatItem;
import com.elmetia.login.LoginManager;
import com.elmetia.model.RewardModel;
import com.elmetia.model.TopicItem;
import com.elmetia.sdk.R;
import com.elmetia.tools.Tools;
import com.elmetia.topic.api.ContentApi;
import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestAdapter;
import com.kryptanium.plugin.PluginManager;
import com.kryptanium.plugin.sns.KTSNS;
import com.kryptanium.plugin.sns.KTSNSUser;
import com.selrora.pet.host.Device;
import com.selrora.pet.host.InboxService;
import com.selrora.pet.host.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollectionTest {
    /**
     * Counts the tests run so far; appended to every user name and title so a name such as "cl9",
     * used by two tests, still registers a new user each time.
     */
    private static int serial;
    private static String REWARDS;

    @Before
    public void start() throws Exception {
        StandInServer.start();
        Device.launch();
        // Bumped before any data is made, so the first test sees serial 1 and every title it
        // builds ends in " 1".
        serial++;
        // no network signed in until the test signs in (sign-ins live on in the sandbox)
        ((Map<?, ?>) ReflectionHelpers.getStaticField(PluginManager.class, "PLUGINS")).clear();
        // Only the first start() builds the reward; after that the static text is reused as it
        // stands.
        if (REWARDS == null) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // An 8 by 8 ARGB bitmap encoded as PNG at quality 100 gives real image bytes for the
            // server to store as the reward icon.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            // The icon field holds whatever storeFile returns for the PNG bytes; the
            // recommended-list test reads it back and passes it on as a collection's cover URL.
            REWARDS = new JSONArray().put(new JSONObject().put("name", "Gold").put("value", 5)
                    .put("icon", StandInServer.storeFile(png.toByteArray(), "gold.png"))).toString();
        }
    }

    // ---- the jobs ----

    @Test
    public void notificationOpensCollectionWithItsTopicsAndFooter() throws Exception {
        // A collection of two topics opened the way a notification opens it must show its title,
        // both topic titles and, as its last list entry, the no-more-topics footer.
        login("cl1");
        TopicItem a = topic("Cats " + serial), b = topic("Dogs " + serial);
        // A null rewards argument makes collection() post without rewards or seconds, so this
        // collection has no campaign.
        String id = collection("Best pets " + serial, a.id + "," + b.id, null);
        TopicActionHelper.showCollectionFromNotification(Long.parseLong(id), 0, false);
        Device.settle();
        List<String> texts = Device.texts(PageHolder.getContainerView());
        assertTrue(texts.toString(), texts.contains("Best pets " + serial));
        assertTrue(texts.contains("Cats " + serial));
        assertTrue(texts.contains("Dogs " + serial));
        // The list is taken from the top page's content view rather than the container so the
        // footer check reads the collection page's own adapter.
        ListView list = (ListView) PageHolder.getPanel().getTopPage().getContentView()
                .findViewById(R.id.kryptanium_collections_listview);
        // The footer is built by asking the adapter for its last position with no view to reuse,
        // then its first text is compared with the string resource.
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertEquals(AppContextHolder.getContext().getString(R.string.kt_no_more_topic),
                Device.texts(footer).get(0));
    }

    @Test
    public void rowOpensTopicAndLikeElsewhereCountsOnHeader() throws Exception {
        // Liking the topic through TopicActionHelper, with the open page passed in, must raise the
        // like label on the page; tapping the topic's row must then open the reply page.
        login("cl2");
        TopicItem a = topic("Parrots " + serial);
        CollectionsDetailsController page = open(collection("Birds " + serial, String.valueOf(a.id), null));
        TopicActionHelper.likeTopic(AppContextHolder.getContext(), a, page);
        Device.settle();
        // TopicChatItem.label builds the expected text from the like string and the count 1, so
        // the check follows whatever format that label uses.
        assertTrue(Device.texts(page.getContentView()).contains(TopicChatItem.label(R.string.kt_like, 1)));

        // rowOf climbs from the title's text view to the list row, which is what takes the click.
        rowOf(Device.find(page.getContentView(), "Parrots " + serial)).performClick();
        Device.settle();
        assertTrue(PageHolder.getPanel().getTopPage() instanceof TopicReplyPage);
    }

    @Test
    public void pullsReloadTheCollectionAndARemovedOneShowsErrorAndEmptiesList() throws Exception {
        // A pull while the collection exists reloads it; after the operator removes the
        // collection, two further pulls must leave an empty adapter, the load-failed text and a
        // removal toast.
        login("cl3");
        TopicItem a = topic("Fish " + serial);
        String id = collection("Water " + serial, String.valueOf(a.id), null);
        CollectionsDetailsController page = open(id);
        ListView list = (ListView) page.getContentView().findViewById(R.id.kryptanium_collections_listview);
        Device.pull(list);
        // Removal goes through the admin path, so the app only learns of it on its next load.
        operator("admin/remove_collection", "collectionId", id);
        Device.pull(list);
        Device.pull(list);
        List<String> texts = Device.texts(page.getContentView());
        assertFalse(texts.toString(), texts.contains("Water " + serial));
        assertFalse(texts.contains("Fish " + serial));
        // ChatAdapter.from reads the list's adapter; zero means the old topic rows were cleared,
        // not just hidden.
        assertEquals(0, ChatAdapter.from(list).getCount());
        assertTrue(texts.contains(AppContextHolder.getContext().getString(R.string.kt_page_load_failed)));
        // The toast text is compared as a literal English sentence, not a string resource.
        assertEquals("The content has been removed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapToTryAgainAfterAFailedLoadLoadsTheCollection() throws Exception {
        // The first load is pointed at an unreachable address so the page opens in its failed
        // state; tapping the failure text must then load title and topic from the real server.
        login("cl9");
        TopicItem a = topic("Frogs " + serial);
        String id = collection("Ponds " + serial, String.valueOf(a.id), null);
        String url = CoreConfig.serverUrl;
        // Only the initial open uses this address; nothing listens there, so the load fails.
        CoreConfig.serverUrl = "http://127.0.0.1:1/community/";
        CollectionsDetailsController page;
        try {
            page = open(id);
        } finally {
            CoreConfig.serverUrl = url;
        }
        String failed = AppContextHolder.getContext().getString(R.string.kt_page_load_failed);
        // The failure text itself is the tap target; Device.find returns the view showing it.
        Device.find(page.getContentView(), failed).performClick();
        Device.settle();
        List<String> texts = Device.texts(page.getContentView());
        assertTrue(texts.toString(), texts.contains("Ponds " + serial));
        assertTrue(texts.contains("Frogs " + serial));
        assertFalse(texts.contains(failed));
    }

    @Test
    public void afterAFailedReloadTheCampaignSaysRemovedAndThePageShowsAgain() throws Exception {
        // A reward collection whose reload fails must answer a tap on its campaign view with the
        // already-removed toast, and must come back as the top page when a second collection
        // opened over it is closed with Back.
        signInSns("douban");
        login("cl10");
        TopicItem a = topic("Newts " + serial);
        // One network is signed in so the campaign view exists at all; the rule test below shows
        // it is absent otherwise.
        CollectionsDetailsController page = open(collection("Streams " + serial, String.valueOf(a.id), REWARDS));
        String url = CoreConfig.serverUrl;
        CoreConfig.serverUrl = "http://127.0.0.1:1/community/";
        try {
            // The pull runs while the URL is bad, so this reload fails after the first load
            // succeeded.
            Device.pull(page.getContentView().findViewById(R.id.kryptanium_collections_listview));
        } finally {
            CoreConfig.serverUrl = url;
        }
        // The campaign view is reached through the private field shareCampaignView, since the test
        // has no other handle on it.
        ReflectionHelpers.<View>getField(page, "shareCampaignView").performClick();
        assertEquals(AppContextHolder.getContext().getString(R.string.kt_content_already_removed),
                ShadowToast.getTextOfLatestToast());
        // another collection opened over it, then Back: the failed page shows again
        open(collection("Lakes " + serial, String.valueOf(a.id), null));
        // goBack is given the device's top context; afterwards the same page object, not a fresh
        // one, must be on top.
        PageHolder.getPanel().goBack(Device.top());
        Device.settle();
        assertTrue(PageHolder.getPanel().getTopPage() == page);
    }

    @Test
    public void recommendedListShowsCollectionRowsThatOpenTheCollection() throws Exception {
        // The recommended list must show a collection row with its image_new view visible, must
        // clear a row's cover when that view is rebound to a collection without one, and must open
        // the collection when a row is tapped.
        login("cl4");
        TopicItem a = topic("Hamsters " + serial);
        collection("Small pets " + serial, String.valueOf(a.id), null);
        // This second collection is made through operator() directly so it can carry coverUrl,
        // which collection() never sends; the cover is the reward icon stored in start().
        operator("admin/collection", "title", "Covered " + serial, "topicIds", String.valueOf(a.id), "coverUrl",
                new JSONArray(REWARDS).getJSONObject(0).getString("icon"));
        // The category list page is built with an empty Intent and a null third argument and
        // opened by hand instead of through navigation.
        CategoryTopicsPage list = new CategoryTopicsPage(AppContextHolder.getContext(), new Intent(), null);
        PageHolder.openPage(list);
        Device.settle();
        View row = rowOf(Device.find(list.getContentView(), "Small pets " + serial));
        assertEquals(View.VISIBLE, row.findViewById(R.id.kryptanium_topic_item_image_new).getVisibility());
        // the covered row's view, bound again to the collection with no cover, drops the picture
        View covered = rowOf(Device.find(list.getContentView(), "Covered " + serial));
        ImageView cover = (ImageView) covered.findViewById(R.id.kryptanium_topic_item_image);
        assertNotNull(cover.getDrawable());
        // The rows share one ListView, so its adapter can be asked to rebind any row's position.
        ListView rows = (ListView) row.getParent();
        // Passing the covered row as the view to reuse binds the coverless collection into it; the
        // same ImageView object is then checked, so a stale drawable would show up here.
        rows.getAdapter().getView(rows.getPositionForView(row), covered, rows);
        assertNull(cover.getDrawable());

        // The row bound earlier still represents its own collection, so its click opens the
        // collection that contains the Hamsters topic.
        row.performClick();
        Device.settle();
        BaseFragment top = (BaseFragment) PageHolder.getPanel().getTopPage();
        assertTrue(top instanceof CollectionsDetailsController);
        assertTrue(Device.texts(top.getContentView()).contains("Hamsters " + serial));
    }

    @Test
    public void collectionShareClaimsItsReward() throws Exception {
        // Sharing a reward collection must post its title, show ShareRewardPage with the reward,
        // and on the action button move to ShareRewardCompletePage, with the server's record
        // marked seen and claimed.
        signInSns("douban");
        login("cl5");
        TopicItem a = topic("Turtles " + serial);
        CollectionsDetailsController page = open(collection("Shells " + serial, String.valueOf(a.id), REWARDS));
        assertTrue(Device.texts(page.getContentView()).toString().contains("Gold"));

        // share() taps the title bar icon and, if a network menu appears, picks the entry titled
        // "douban".
        share(page, "douban");
        // last() is the newest entry in KTSNS.posts, so the title checked is the one this share
        // produced.
        assertEquals("Shells " + serial, last().get("title"));
        BaseFragment reward = (BaseFragment) PageHolder.getPanel().getTopPage();
        assertTrue(reward instanceof ShareRewardPage);
        assertTrue(Device.texts(reward.getContentView()).toString().contains("Gold"));

        // kt_action is the reward page's main button; the complete page uses the same id for its
        // own button.
        reward.getContentView().findViewById(R.id.kt_action).performClick();
        Device.settle();
        BaseFragment complete = (BaseFragment) PageHolder.getPanel().getTopPage();
        assertTrue(complete instanceof ShareRewardCompletePage);
        // the server holds the reward as seen and claimed
        Object held = ((Map<?, ?>) ReflectionHelpers.getStaticField(InboxService.class, "REWARDS"))
                .get(((RewardModel) ReflectionHelpers.getField(reward, "model")).rewardId);
        // The record is looked up in the server's private REWARDS map by the rewardId held in the
        // reward page's private model field.
        assertTrue(ReflectionHelpers.<Boolean>getField(held, "seen"));
        assertNotNull(ReflectionHelpers.getField(held, "claimedBy"));
        // The complete page's action must take it off the top; what replaces it is not checked
        // here.
        complete.getContentView().findViewById(R.id.kt_action).performClick();
        Device.settle();
        assertFalse(PageHolder.getPanel().getTopPage() instanceof ShareRewardCompletePage);
    }

    @Test
    public void topicShareFromDetailPageOffersItsReward() throws Exception {
        // A topic with a 600-second campaign, opened directly, must show the reward once the
        // status returns, and sharing it to a chosen network must post that network and the title
        // and open the reward page.
        signInSns("douban");
        signInSns("renren");
        login("cl6");
        TopicItem a = topic("Rabbits " + serial);
        operator("admin/topic_campaign", "topicId", String.valueOf(a.id), "rewards", REWARDS, "seconds", "600");
        TopicReplyPage page = openTopic(a);
        Device.settle();
        // the reward status has come back: the campaign and its rewards show over the topic
        assertTrue(Device.texts(page.getContentView()).toString().contains("Gold"));

        // With two networks signed in, share() picks "renren" by its title in the menu, and the
        // platform field of the post confirms which one was used.
        share(page, "renren");
        assertEquals("renren", last().get("platform"));
        assertEquals("Rabbits " + serial, last().get("title"));
        assertTrue(PageHolder.getPanel().getTopPage() instanceof ShareRewardPage);
    }

    @Test
    public void topicWhoseRewardIconsFailStillShowsTheTopicAndReplies() throws Exception {
        // Reward icons that point at an unreachable address must not stop the topic or its reply
        // from showing, and the reward's name still appears.
        signInSns("douban");
        login("cl11");
        TopicItem a = topic("Moles " + serial);
        // The reply is created with no callback and settled only by the later openTopic settle.
        ContentApi.createReply("Deep down", null, a.id, null);
        // The campaign is posted with an inline reward whose icon URL nothing answers.
        operator("admin/topic_campaign", "topicId", String.valueOf(a.id), "seconds", "600", "rewards",
                new JSONArray().put(new JSONObject().put("name", "Gold").put("value", 5)
                        .put("icon", "http://127.0.0.1:1/gold.png")).toString());
        TopicReplyPage page = openTopic(a);
        Device.settle();
        List<String> texts = Device.texts(page.getContentView());
        assertTrue(texts.toString(), texts.contains("Deep down"));
        assertTrue(texts.toString().contains("Gold"));
    }

    @Test
    public void rewardStatusAnsweringAfterTheTopicClosedIsDropped() throws Exception {
        // Closing the topic page while its reward status request is still out must leave the page
        // destroyed after the late answer is settled.
        signInSns("douban");
        login("cl12");
        TopicItem a = topic("Voles " + serial);
        operator("admin/topic_campaign", "topicId", String.valueOf(a.id), "rewards", REWARDS, "seconds", "600");
        TopicReplyPage page = openTopic(a);
        // the topic has come back and its reward status is asked for: the user closes the page
        while (ReflectionHelpers.getField(page, "previousTopic") == null) {
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // goBack runs before any further settle, so the reward status answer comes in after the
        // page has closed.
        page.goBack(page.getContext());
        Device.settle();
        assertTrue(page.isDestroyed());
    }

    // ---- the rules ----

    @Test
    public void noShareButtonNorCampaignWithoutAPluginThatPosts() throws Exception {
        // With no plugin signed in (start() clears them), a reward collection still opens but has
        // no share icon and no reward text.
        login("cl9");
        TopicItem a = topic("Snails " + serial);
        CollectionsDetailsController page = open(collection("Slow " + serial, String.valueOf(a.id), REWARDS));
        assertTrue(Device.texts(page.getContentView()).contains("Slow " + serial));
        // icon() searches the title bar for an ImageView drawn from the share drawable; null means
        // no such button exists.
        assertNull(icon(page.getAnchorView(), R.drawable.kryptanium_icon_share));
        assertFalse(Device.texts(page.getContentView()).toString().contains("Gold"));
    }

    @Test
    public void noRewardPageWhenNoneIsDue() throws Exception {
        // Two cases: a collection without a campaign shares without opening a reward page, and a
        // campaign already claimed by this user answers a second share with the reward-expired
        // toast.
        signInSns("douban");
        login("cl7");
        TopicItem a = topic("Mice " + serial);
        // no campaign: the share posts, and no reward is asked for
        CollectionsDetailsController plain = open(collection("Plain " + serial, String.valueOf(a.id), null));
        // With no rewards the top page after sharing must still be the same plain page object.
        share(plain, "douban");
        assertEquals("Plain " + serial, last().get("title"));
        assertTrue(PageHolder.getPanel().getTopPage() == plain);

        // a campaign whose reward this user already claimed: the server says none is due
        CollectionsDetailsController page = open(collection("Once " + serial, String.valueOf(a.id), REWARDS));
        // The first share of the campaign opens the reward page; its action claims, and the
        // complete page's action returns to the collection.
        share(page, "douban");
        BaseFragment reward = (BaseFragment) PageHolder.getPanel().getTopPage();
        reward.getContentView().findViewById(R.id.kt_action).performClick();
        Device.settle();
        PageHolder.getPanel().getTopPage().getContentView().findViewById(R.id.kt_action).performClick();
        Device.settle();
        assertTrue(PageHolder.getPanel().getTopPage() == page);
        // A repeat share of the same collection by the same user must leave the page on top and
        // show the expired toast.
        share(page, "douban");
        assertTrue(PageHolder.getPanel().getTopPage() == page);
        assertEquals(AppContextHolder.getContext().getString(R.string.kt_reward_expired), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void claimingWhileLoggedOutAsksForLoginFirst() throws Exception {
        // Logging out twice brackets topicAs: the first clears any session, the second drops the
        // cl8 session that was needed to write the topic, so the collection is then opened logged
        // out.
        signInSns("douban");
        LoginManager.logout();
        Device.settle();
        TopicItem a = topicAs("cl8", "Geckos " + serial);
        LoginManager.logout();
        Device.settle();
        // The collection is created through operator(), which needs no app session.
        CollectionsDetailsController page = open(collection("Lizards " + serial, String.valueOf(a.id), REWARDS));
        share(page, "douban");
        BaseFragment reward = (BaseFragment) PageHolder.getPanel().getTopPage();
        assertTrue(reward instanceof ShareRewardPage);
        // The claim tapped while logged out must not reach the complete page.
        reward.getContentView().findViewById(R.id.kt_action).performClick();
        Device.settle();
        assertFalse(PageHolder.getPanel().getTopPage() instanceof ShareRewardCompletePage);
        // once the user logs in, the page claims the reward
        login("cl8b");
        // Checked right after login() with no extra tap, so the reward page itself must claim once
        // the login lands.
        assertTrue(PageHolder.getPanel().getTopPage() instanceof ShareRewardCompletePage);
    }

    // ---- helpers ----

    private static void login(String name) throws Exception {
        // Registers name-serial with password "pw" and settles, so the request has finished before
        // the caller moves on.
        LoginManager.registerUser(name + "-" + serial, "pw", null);
        Device.settle();
    }

    private static TopicItem topicAs(String user, String title) throws Exception {
        // The topic is written by the user just registered.
        login(user);
        return topic(title);
    }

    private static TopicItem topic(String title) throws Exception {
        // A one-element array lets the anonymous callback hand its result out to the enclosing
        // method.
        final TopicItem[] made = new TopicItem[1];
        // Category 0 and no images; the body is "About " plus the title.
        ContentApi.createTopic(title, "About " + title, 0, null, new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean ok, Object result, Object error) {
                // The ok flag is not consulted; on a failed request whatever comes in result is
                // stored, and the assert below catches a null.
                made[0] = (TopicItem) result;
            }
        });
        Device.settle();
        // Fails the test at once if the topic never arrived or came back empty.
        assertNotNull(made[0]);
        return made[0];
    }

    private static String collection(String title, String topicIds, String rewards) throws Exception {
        // Without rewards only title and topicIds are sent; with rewards a 600-second campaign
        // length is added.
        if (rewards == null) {
            return operator("admin/collection", "title", title, "topicIds", topicIds).getString("id");
        }
        return operator("admin/collection", "title", title, "topicIds", topicIds, "rewards", rewards, "seconds", "600")
                .getString("id");
    }

    /** A call of the server's operator side, as the portal would make it. */
    private static JSONObject operator(String path, String... fields) throws Exception {
        // fields holds name, value pairs and must have an even length, since each step reads
        // fields[i + 1].
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            // Values are URL-encoded as UTF-8: title "A b" and topicIds "1,2" become
            // title=A+b&topicIds=1%2C2, the first pair with no leading ampersand.
            body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection http = (HttpURLConnection) new URL(StandInServer.BASE + "community/" + path).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        // The \A delimiter makes Scanner return the whole response body as one token;
        // getInputStream throws on an error status, failing the test.
        String answer = new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        // Returns the data object of the JSON answer, or null when it has none.
        return new JSONObject(answer).optJSONObject("data");
    }

    private static CollectionsDetailsController open(String id) throws Exception {
        // Opens the collection the way a notification would, with 0 and false as the other
        // arguments.
        TopicActionHelper.showCollectionFromNotification(Long.parseLong(id), 0, false);
        Device.settle();
        // The cast fails the test if anything other than a collection page ended up on top.
        return (CollectionsDetailsController) PageHolder.getPanel().getTopPage();
    }

    private static TopicReplyPage openTopic(TopicItem topic) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("model", topic);
        // The topic is passed in the params map under "model"; the second constructor argument is
        // null.
        TopicReplyPage page = new TopicReplyPage(AppContextHolder.getContext(), null, params);
        PageHolder.openPage(page);
        // No settle here, so callers choose when the topic's requests run; the reward-status test
        // relies on stepping the looper itself.
        return page;
    }

    private static void signInSns(String network) {
        // Signs in a user named after the network, with fixed name, place and the value 1, and no
        // further data.
        KTSNS.signIn(new KTSNSUser(network, network + "-user", "Sam", "Rome", 1, null));
    }

    private static Map<String, String> last() {
        // Throws if nothing has been posted yet.
        return KTSNS.posts.get(KTSNS.posts.size() - 1);
    }

    /** Taps the title bar's share button and, when a menu of networks shows, the network. */
    private static void share(BaseFragment page, String network) throws Exception {
        // the button ignores a tap within 500 ms of the last; the clock starts again with each test
        ReflectionHelpers.setStaticField(Tools.class, "lastClick", Long.MIN_VALUE / 2);
        // Throws a NullPointerException if the page has no share icon, which fails the test.
        icon(page.getAnchorView(), R.drawable.kryptanium_icon_share).performClick();
        Device.settle();
        // the menu of networks, when there is one, is the newest window
        List<View> windows = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.callStaticMethod(
                Class.forName("android.view.WindowManagerGlobal"), "getInstance"), "getWindowViews");
        // Windows are walked from the newest back, stopping at the first one that holds a shown
        // ListView whose first item is a MenuItem.
        ListView menu = null;
        for (int w = windows.size() - 1; menu == null && w >= 0; w--) {
            View top = windows.get(w);
            // Descends through first children only, stopping at a ListView or at a view with no
            // children.
            while (top instanceof ViewGroup && !(top instanceof ListView) && ((ViewGroup) top).getChildCount() > 0) {
                top = ((ViewGroup) top).getChildAt(0);
            }
            // The first adapter item must be a MenuItem, so other lists that happen to be on
            // screen are not taken for the menu.
            if (top instanceof ListView && top.isShown() && ((ListView) top).getAdapter().getItem(0) instanceof MenuItem) {
                menu = (ListView) top;
            }
        }
        // When no menu was found the loop does nothing and the share is left to have posted
        // directly.
        for (int i = 0; menu != null && i < menu.getAdapter().getCount(); i++) {
            if (network.equals(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString())) {
                // Every entry whose title matches is clicked; the loop does not stop at the first.
                menu.performItemClick(menu, i, i);
            }
        }
        Device.settle();
    }

    private static View icon(View root, int drawable) {
        // Compares the resource id the shadow records for the drawable, so only drawables loaded
        // from that resource match.
        if (root instanceof ImageView) {
            Drawable d = ((ImageView) root).getDrawable();
            if (d != null && Shadows.shadowOf(d).getCreatedFromResId() == drawable) {
                return root;
            }
        }
        // Depth-first search over children in order; the first match wins.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = icon(((ViewGroup) root).getChildAt(i), drawable);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when neither this view nor any view under it shows the drawable.
        return null;
    }

    private static View rowOf(View view) {
        // Climbs until the parent is a ListView; the caller must pass a view inside a list row.
        while (!(view.getParent() instanceof ListView)) {
            view = (View) view.getParent();
        }
        return view;
    }
}
