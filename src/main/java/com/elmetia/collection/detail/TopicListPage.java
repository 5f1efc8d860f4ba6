/*
 * Shared base for topic list screens. It binds a ListView of ChatItems, keeps those rows in step
 * with topic and reply events posted elsewhere, and turns row actions into page opens, topic
 * operations or a per-topic popup menu. Rows are located by topic id through
 * PageUtils.findItemByKey and then updated or refreshed in place. A deleted topic instead clears
 * the list and reloads it. Subclasses build on this to provide a concrete list.
 */
package com.elmetia.collection.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.event.Event;
import com.kryptanium.net.RequestExecutor;
import com.elmetia.core.ChatAdapter;
import com.elmetia.core.ChatItem;
import com.elmetia.core.base.BaseChatPage;
import com.elmetia.core.base.ClickableListener;
import com.elmetia.core.base.PageUtils;
import com.elmetia.core.base.PopupMenuParams;
import com.elmetia.login.LoginManager;
import com.elmetia.model.ReplyModel;
import com.elmetia.model.SessionSync;
import com.elmetia.model.TopicItem;
import com.elmetia.sdk.R;
import com.elmetia.tools.EventTracker;
import com.elmetia.topic.DraftManager;
import com.elmetia.topic.api.ContentApi;
import com.elmetia.widget.menu.PopupMenu;
import com.elmetia.widget.menu.PopupMenu2;

import java.util.HashMap;

/**
 * Registers itself as the ClickableListener, so row widgets report through onItemAction with an
 * action code and a data object.
 */
public abstract class TopicListPage extends BaseChatPage implements ClickableListener{
	protected ListView listView;
	public TopicListPage(Context context, Intent data,HashMap<String, Object> viewModels) {
        super(context, data,viewModels);        
    }
    
    @Override
    protected void configure(ControllerConfig config) {
        super.configure(config);
        config.layoutId =  R.layout.kryptanium_topic_layout;
        config.pageType = 1;
    }

    @Override
    protected String[] getEventNames() {
        // Only the events listed here reach onEvent; "kt.createdreply" is also observed directly
        // in onItemAction before the reply editor opens.
        return new String[]{ "kt.deletedtopic",
                             "kt.createdtopic",
                             "kt.login.cancel",
                             "kt.createdreply",
                             "kt.deletedreply",
                             "kt.toppedtopics.read",
                             "kt.scrollup",
                             "kt.scrolldown",
                             "kt.favoritedtopic",
                             "kt.unfavoritedtopic",
                             "kt.likedtopic",
                             "kt.unlikedtopic",
                             "kt.reportedtopic",
                             "kt.reportedreply",
                             "kt.toptopicchange",
                             "kt.locktopicchange",
                             "kt.highlighttopicchange",
                             "kt.unhighlighttopicchange"};
    }
    @Override
    protected View createContentView(Context context) {
    	View content = super.createContentView(context);
    	// listView is assigned here, during content creation, so it is already set when initViews
    	// binds it.
    	listView = (ListView) content.findViewById(R.id.kryptanium_topic_listview);
    	return content;
    }
    
	@Override
	protected void initViews(Context context, View rootView) {
		super.initViews(context, rootView);		
		bindListView(listView);
	}
	
	
	@Override
	public void onEvent(Event event) {		
		super.onEvent(event);
		
		// A topic deletion clears and reloads the whole list instead of removing a single row.
		if (event.is("kt.deletedtopic")) {
			clearList();
			reloadData();
		} else if (event.is("kt.deletedreply")) {
			ReplyModel reply = (ReplyModel) (event.data);
			// Rows are keyed by the topic id as a string. A reply's topicId finds the row of the
			// topic it belongs to.
			ChatItem item = PageUtils.findItemByKey(listView, String.valueOf(reply.topicId));
			if (item != null) {
				// The reply events pass the affected replyId along with update code 3.
				item.update(3, 0, reply.replyId);
				item.refresh(listView);
			}	

		} else if (event.is("kt.login.cancel")) {
		} else if (event.is("kt.unfavoritedtopic") || event.is("kt.favoritedtopic")) {
			TopicItem topic = (TopicItem) event.data;
			ChatItem item = PageUtils.findItemByKey(listView, String.valueOf(topic.id));
			if (item != null) {
				item.update(2, 0, null);
				item.refresh(listView);
			}
		} else if (event.is("kt.likedtopic") ||  event.is("kt.unlikedtopic")) {
			TopicItem topic = (TopicItem) event.data;
			ChatItem item = PageUtils.findItemByKey(listView, String.valueOf(topic.id));
			if (item != null) {
				item.update(1, 0, null);
				item.refresh(listView);
			}
		} else if (event.is("kt.reportedtopic")) {
			TopicItem topic = (TopicItem) event.data;
			// This branch looks the row up with topic.getId() as the key, while the other branches
			// use String.valueOf(topic.id).
			ChatItem item = PageUtils.findItemByKey(listView, topic.getId());
			if (item != null) {
				ChatAdapter adapter = ChatAdapter.from(listView);
				adapter.removeItem(item);
				adapter.notifyChanged();
			}
			// Besides removing the reported topic's row, this starts a ContentApi request.
			RequestExecutor.execute(ContentApi.getInstance());
		} else if (event.is("kt.reportedreply")) {
			ReplyModel reply = (ReplyModel) (event.data);
			ChatItem item = PageUtils.findItemByKey(listView, String.valueOf(reply.topicId));
			if (item != null) {
				item.update(3, 0, reply.replyId);
				item.refresh(listView);
			}	
		} else if (event.is("kt.toptopicchange")) {
		} else if (event.is("kt.locktopicchange")) {
			TopicItem topic = (TopicItem) event.data;
			ChatItem item = PageUtils.findItemByKey(listView, String.valueOf(topic.id));
			if (item != null) {
				// Only the locked flag is copied onto the row's own model before the row redraws,
				// so its other fields stay as they were.
				TopicItem topicItem = (TopicItem)item.getModel();
				topicItem.locked = topic.locked;
				item.refresh(listView);
			}
		} else if (event.is("kt.highlighttopicchange") || event.is("kt.unhighlighttopicchange")) {
			TopicItem topic = (TopicItem) event.data;
			ChatItem item = PageUtils.findItemByKey(listView, String.valueOf(topic.id));
			if (item != null) {
				TopicItem topicItem = (TopicItem)item.getModel();
				topicItem.highlighted = topic.highlighted;
				item.refresh(listView);
			}
		}
	}
	
	
	
	@Override
	public void onItemAction(final ChatItem item,int action,final Object data) {		
		// Action codes come from the row widgets. Codes without a case here are ignored.
		switch(action){
			case 0:{
				PageUtils.openUserPage(this, data);			
				break;
			}
			case 1:{
				Intent intent = new Intent();
				intent.putExtra("from_topic_list", true);
				// Each page opened from a row inherits this page's tracking source as
				// "pageSource".
				intent.putExtra("pageSource", this.getTrackInfo().source);
				
				HashMap<String, Object> viewModels = new HashMap<String, Object>();
				viewModels.put("model", data);				
				TopicReplyPage topicReplyPage = new TopicReplyPage(getContext(), intent,viewModels);
				openPage(getContext(), topicReplyPage);
				break;
			}
			case 3:{
				Intent intent = new Intent();
	    		intent.putExtra("pageSource", this.getTrackInfo().source);
	    		// If the user is not logged in, nothing more happens here; the same intent is
	    		// handed to the login check.
	    		if(PageUtils.ensureLoggedInDefault(this, intent)){
	    			TopicItem topic = (TopicItem)data;
		    		if(topic.locked){
		    			EventTracker.showToast(R.string.kt_tip_reply_locked);
		    		}else{
		    			// Observing the reply event starts only when an editor is actually opened
		    			// from a row, so replies are tracked from that point on.
		    			NotificationCenter.addObserver(this, "kt.createdreply");
		    			Context context = getContext();
		    			HashMap<String, Object> viewModels = new HashMap<String, Object>();		     			
		    			viewModels.put("draft", DraftManager.createTopicDraft(getContext(),(TopicItem)data));	    			
		    			ReplyEditorPage page = new ReplyEditorPage(context, intent, viewModels);
		    			openPage(context, page);
		    		}
	    		}
	    		break;
			}
			case 4:{				
				TopicActionHelper.likeTopic(getContext(), (TopicItem)data, this);
				break;
			}
			case 5:{	
				TopicActionHelper.unlikeTopic(getContext(), (TopicItem)data, this);
				break;
			}
			case 6:{
				TopicActionHelper.favoriteTopic(getContext(), (TopicItem)data, this);
				break;
			}
			case 7:{
				TopicActionHelper.unfavoriteTopic(getContext(), (TopicItem)data, this);
				break;
			}
			case 50:{				
				// For code 50, the data is an image URL string rather than a TopicItem.
				String url = (String) data;
				TopicActionHelper.previewImage(url, listView, this, true);				
				break;
			}
			case 10:{
				// The menu is anchored to the menu button inside the row's own view.
				View anchor =  PageUtils.findViewForItem(listView, item).findViewById(R.id.kt_item_menu);
				PopupMenuParams.Options options = new PopupMenuParams.Options();
				options.anchor = anchor;
				options.gravity = Gravity.TOP| Gravity.RIGHT;
				options.menu = new PopupMenu2(getContext());
				Activity context = (Activity) getContext();
		    	context.getMenuInflater().inflate(R.menu.kryptanium_menu_topic, options.menu);		    	
		    	final TopicItem topic = (TopicItem)data;
		    	// The delete entry is kept only when the topic's author allows deletion. The
		    	// manage entry is removed below when no user is logged in or SessionSync.role is
		    	// 0.
		    	if(!topic.author.canDelete()){
		    		options.menu.removeItem(R.id.kt_menu_delete);
		    	}
		    	if (LoginManager.getCurrentUser() == null ||SessionSync.role == 0) {
            		options.menu.removeItem(R.id.kt_menu_manage);
		    	}
		    	
		    	options.listener = new PopupMenu.PopupMenuListener(){
					@Override
					public void onMenuItemClick(PopupMenu menu, MenuItem item) {
						int id = item.getItemId();
						if(id == R.id.kt_menu_report){
							TopicActionHelper.reportTopic(getContext(), (TopicItem)data, TopicListPage.this);
						}else if(id == R.id.kt_menu_delete){
							TopicActionHelper.deleteTopic(getContext(), (TopicItem)data, TopicListPage.this);
						}else if(id ==  R.id.kt_menu_manage){
							HashMap<String, Object> viewModels = new HashMap<String, Object>();
           		     		viewModels.put("model", topic);
           		     		viewModels.put("type", 1);
           		     	
           		     		Intent data = new Intent();
           		    		// The manage page gets this topic as "model" and 1 as "type".
           		    		data.putExtra("pageSource", TopicListPage.this.getTrackInfo().source);
           		     		ManagePage page = new ManagePage(getContext(), data, viewModels);
                    		openPage(getContext(), page);
						}
					}					
					@Override
					public void onDismiss(PopupMenu menu) {						
					}};		    	
		    	showPopupMenu(options);
				break;
			}
			case 11:{
				// Codes 11 and 110 do the same thing: both pass the row's current view to update
				// code 4.
				item.update(4, 0, PageUtils.findViewForItem(listView, item));
				break;
			}
			case 110:{
				item.update(4, 0, PageUtils.findViewForItem(listView, item));
				break;
			}
		}
	}	
	@Override
	public int[] getListIds() {
		return new int[]{R.id.kryptanium_topic_listview};
	}
	@Override
	protected ListView getListView() {
		return this.listView;
	}
	 @Override
	protected int[] getEmptyTextIds() {
		return new int[]{R.string.kt_no_more_topic,R.string.kt_no_topic_yet};
	}
}
